/*
 * Event that calls getKey on the controller and passes along the handler for its result.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class GetKey(private val outputHandler: PinpadOutputHandler) : Event {

    override fun handle(mainController: MainController) {
        mainController.getKey(outputHandler)
    }
}
