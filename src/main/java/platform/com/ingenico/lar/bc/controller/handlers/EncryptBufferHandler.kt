/*
 * Handles the device's reply to an encrypt-buffer request and reports it to the wrapped handler as
 * an ENB pinpad result. An error response code yields status 42. A raw-command reply with a
 * non-blank payload yields that payload with status 0. A raw-command reply with no payload instead
 * posts a new EncryptBuffer event that carries this same handler, so the request is repeated and
 * the next reply comes back here. Progress is only logged.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.EncryptBuffer

internal class EncryptBufferHandler(private val extended: Boolean, private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    companion object {

        private const val TAG = "EncryptBufferHandler"
    }

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")
        // valueOf throws if the parameter's text matches no ResponseCode constant.
        val responseCode = ResponseCode.valueOf(data.get(Parameter.ResponseCode).toString())
        if (responseCode == ResponseCode.Error) {
            val pinpadOutput = PinpadOutput("ENB", 42)
            outputHandler.onPinpadResult(pinpadOutput)
        } else {
            val command = Command.valueOf(data.get(Parameter.Command).toString())
            when (command) {
                Command.RawCommand -> {
                    val payload = data.get(Parameter.RawResponse)
                    // A null payload and a whitespace-only payload both count as empty and lead to
                    // a repost rather than a result.
                    if (payload != null && !payload.toString().isBlank()) {
                        Logger.d(TAG, "Response: $payload")
                        val pinpadOutput = PinpadOutput("ENB", payload.toString(), 0)
                        outputHandler.onPinpadResult(pinpadOutput)
                    } else {
                        // The repost delivers no result to the handler, so the caller waits until
                        // a later reply carries data or an error.
                        EventQueue.post(EncryptBuffer(deviceResponseHandler = this))
                    }
                }
                else -> Logger.e(TAG, "It should never ever happen!!!")
            }
        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message - $additionalMessage")
    }

}
