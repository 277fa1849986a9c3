/*
 * Event that closes the controller and then, optionally, reports CLO with result 0.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

class Close(
        private val outputHandler: PinpadOutputHandler? = null
) : Event {
    override fun handle(mainController: MainController) {
        mainController.close()
        // Runs only after close() returns, and is skipped when no handler was supplied.
        outputHandler?.onPinpadResult(PinpadOutput("CLO", 0))
    }
}
