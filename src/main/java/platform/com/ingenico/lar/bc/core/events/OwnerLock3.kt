/*
 * Event that, when handled, hands its input string and output handler unchanged to the
 * controller's ownerLock3 call.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class OwnerLock3(
        private val input: String,
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        mainController.ownerLock3(input, outputHandler)
    }
}
