/*
 * Event that, when handled, hands its text and output handler unchanged to the controller's
 * displayEx call.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class DisplayEx(
        private val text: String,
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        mainController.displayEx(text, outputHandler)
    }
}
