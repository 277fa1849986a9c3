/*
 * Event that calls ownerLock2 on the controller with only an output handler and no input string.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class OwnerLock2(
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        mainController.ownerLock2(outputHandler)
    }
}
