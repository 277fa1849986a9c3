/*
 * Runs a two-step remove-card flow. When the reader's reply is not an error, it posts a Display
 * event with the stored message. Only after that display returns 0 does it post a RemoveCard
 * event. Failures from either step reach outputHandler as an "RMC" result.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.Display
import platform.com.ingenico.lar.bc.core.events.RemoveCard

internal class RemoveCardHandler(private val message: String,
                                 private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")

        val responseCode = ResponseCode.valueOf(data[Parameter.ResponseCode].toString())
        // A reader error ends the flow with result code 40 and no message is shown.
        if (responseCode == ResponseCode.Error) {
            outputHandler.onPinpadResult(PinpadOutput("RMC", 40))
        } else {
            // The anonymous handler receives the display result: code 0 goes on to card removal,
            // and any other code is passed on unchanged as the RMC result.
            val display = Display(message, object : PinpadOutputHandler {
                override fun onPinpadResult(output: PinpadOutput) {
                    // Launch removing card action
                    if (output.resultCode == 0) {
                        // The caller's outputHandler goes with the RemoveCard event, so this
                        // handler reports nothing more on the success path.
                        EventQueue.post(RemoveCard(message, outputHandler, true))
                    } else {
                        outputHandler.onPinpadResult(PinpadOutput("RMC", output.resultCode))
                    }
                }
            })

            // Display message
            EventQueue.post(display)

        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message - $additionalMessage")
    }

    companion object {
        private const val TAG = "RemoveCardHandler"
    }
}
