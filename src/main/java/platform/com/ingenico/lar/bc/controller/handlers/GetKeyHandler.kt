/*
 * Turns a captured key press into a "GKY" result code and passes reader progress messages to the
 * app's display callback. onResponse acts only on CaptureKeyPress replies, and replies to other
 * commands produce no result.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode

internal class GetKeyHandler(private val callbacks: PinpadCallbacks, private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        // Both lookups throw if the reader leaves out the entry or sends an unknown name.
        val command = Command.valueOf(data[Parameter.Command].toString())
        val responseCode = ResponseCode.valueOf(data[Parameter.ResponseCode].toString())

        Logger.d(TAG, "getKey() onResponse: $data")
        if (command == Command.CaptureKeyPress) {
            if (responseCode == ResponseCode.Success) {
                // Key names map to codes: "Clear Key" gives 8, "Enter Key" gives 0 and "Cancel
                // Key" gives 13. Any other name, or a missing value, gives 40.
                val keyName = data[Parameter.CaptureKeyPress] as String?

                val ret: Int
                when (keyName) {
                    "Clear Key" -> ret = 8
                    "Enter Key" -> ret = 0
                    "Cancel Key" -> ret = 13
                    else -> ret = 40
                }
                outputHandler.onPinpadResult(PinpadOutput("GKY", ret))
            } else {
                // Any non-success response code for the key capture gives 12.
                outputHandler.onPinpadResult(PinpadOutput("GKY", 12))
            }
        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress - $message - $additionalMessage")

        // The callback's return value decides whether the request ends early: 0 lets it go on, and
        // any other value is reported as the GKY result code.
        val result = callbacks.onShowMessage(Message.getId(message), message.toString())
        if (result != 0) {
            outputHandler.onPinpadResult(PinpadOutput("GKY", result))
        }
    }

    companion object {
        private const val TAG = "GetKeyHandler"
    }
}
