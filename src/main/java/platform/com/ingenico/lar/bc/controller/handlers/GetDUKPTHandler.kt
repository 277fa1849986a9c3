/*
 * Reports the device's reply to a DUKPT key query as a GDU pinpad result. An error response code
 * gives status 42. Otherwise the key-mapping info text is passed on with status 0. Progress
 * callbacks are only logged.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode

internal class GetDUKPTHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    companion object {

        private const val TAG = "GetDUKPTHandler"
    }

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")
        // valueOf throws if the response code's text matches no ResponseCode constant.
        val responseCode = ResponseCode.valueOf(data.get(Parameter.ResponseCode).toString())
        if (responseCode == ResponseCode.Error) {
            outputHandler.onPinpadResult(PinpadOutput("GDU", 42))
        } else {
            // toString turns a missing parameter into the text "null", which is then passed on as
            // data with status 0.
            val keyMappingInfo = data.get(Parameter.KeyMappingInfo).toString()
            Logger.d(TAG, "getDUKPT - end - output: $keyMappingInfo")
            outputHandler.onPinpadResult(PinpadOutput("GDU", keyMappingInfo, 0))
        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message - $additionalMessage")
    }

}
