package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import platform.com.ingenico.lar.bc.core.EventQueue

class DisplayClose(
        private val text: String,
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        // Once the text is shown, queue a Close that reports to the original handler
        mainController.display(text, object : PinpadOutputHandler {
            // The display result itself is discarded; the caller only ever receives the Close
            // result.
            override fun onPinpadResult(output: PinpadOutput) {
                // Posting rather than calling close directly runs the close as a separate queued
                // event.
                EventQueue.post(Close(outputHandler))
            }
        })
    }
}
