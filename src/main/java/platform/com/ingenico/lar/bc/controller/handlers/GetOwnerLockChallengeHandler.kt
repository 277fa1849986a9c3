/*
 * Reports the reader's answer to an owner lock challenge request as an "OL2" result. On success
 * the raw hex response is converted by DataConverter.convertHexToString and passed as data with
 * code 0. On failure the reader's error code decides the result code.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode

internal class GetOwnerLockChallengeHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "ownerLock2() onResponse: $data")
        if (ResponseCode.valueOf(data[Parameter.ResponseCode].toString()) == ResponseCode.Success) {
            val rawResponse = data[Parameter.RawResponse].toString()
            val converted = DataConverter.convertHexToString(rawResponse)
            outputHandler.onPinpadResult(PinpadOutput("OL2", converted, 0))

        } else {
            // ErrorCode.valueOf throws if the entry is absent, so a failed response must carry an
            // error code.
            val receivedErrorCode = ErrorCode.valueOf(data[Parameter.ErrorCode].toString())
            // CommandNotValidAtThisPoint maps to 10; every other error code, under any non-success
            // response code, maps to 40.
            if (receivedErrorCode == ErrorCode.CommandNotValidAtThisPoint) {
                outputHandler.onPinpadResult(PinpadOutput("OL2", 10))
            } else {
                outputHandler.onPinpadResult(PinpadOutput("OL2", 40))
            }
        }
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress - $message - $additionalMessage")
    }

    companion object {
        private const val TAG = "GetOwnerLockChallengeHandler"
    }
}
