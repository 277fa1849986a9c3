/*
 * Event that, when handled, hands its input string and output handler unchanged to the
 * controller's changeParameter call.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class ChangeParameter(
        private val input: String,
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        mainController.changeParameter(input, outputHandler)
    }
}
