/*
 * Turns the device's reply to a working-key definition into a DWK pinpad result for the wrapped
 * handler. The raw reply ends in a four-character status code. 9000 passes the preceding data back
 * with status 0 and switches PinpadState into secure communication mode. Other codes map to error
 * statuses with no data. Progress callbacks are only logged.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.PinpadState

internal class DefineWKPANHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    companion object {

        private const val TAG = "DefineWKPANHandler"
    }

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")

        val responseCodeWithData = data.get(Parameter.RawResponseWithResponseCode).toString()
        // The last four characters are split off as the status code, so "ABCD9000" gives data
        // "ABCD" and code "9000". A missing parameter becomes the text "null", which gives empty
        // data and code "null".
        val responseData = responseCodeWithData.substring(0, responseCodeWithData.length - 4)
        val responseCode = responseCodeWithData.substring(responseCodeWithData.length - 4)

        when (responseCode) {
            "9000" -> {
                Logger.d(TAG, "setWKPAN - Response: $responseData")
                // Secure mode is set before the result is delivered, so the handler already sees
                // the new mode when it runs.
                PinpadState.setSecureCommMode(true)
                val pinpadOutput = PinpadOutput("DWK", responseData, 0)
                outputHandler.onPinpadResult(pinpadOutput)
            }
            "8E05" -> {
                val pinpadOutput = PinpadOutput("DWK", 11)
                outputHandler.onPinpadResult(pinpadOutput)
            }
            "8F0A" -> {
                val pinpadOutput = PinpadOutput("DWK", 42)
                outputHandler.onPinpadResult(pinpadOutput)
            }
            else -> {
                // Any unlisted status, including "null" from a missing parameter, reports 40.
                val pinpadOutput = PinpadOutput("DWK", 40)
                outputHandler.onPinpadResult(pinpadOutput)
            }
        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message - $additionalMessage")
    }

}
