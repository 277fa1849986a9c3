/*
 * Turns the device's reply to an owner-lock command into a numeric result and passes it to the
 * output handler under the "OL1" identifier. onResponse reads the response and error codes from
 * the parameter map, maps them to one result code and sends exactly one result per reply.
 * onProgress only logs.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode

class SetOwnerLockHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")
        // If the map has no response code this stays null, and the check below treats that as
        // success, giving 0.
        val responseCode = data[Parameter.ResponseCode]?.let { ResponseCode.valueOf(it.toString()) }
        val error = data[Parameter.ErrorCode]?.let { ErrorCode.valueOf(it.toString()) }
        // Result codes: 0 success, 11 invalid parameters, 10 command not valid at this point, 40 failure
        val code = if (responseCode == ResponseCode.Error) {
            // For example, Error with InvalidTransmittedDataLength gives 11, and Error with no
            // error code gives 40.
            if (error != null && (error == ErrorCode.InvalidParameters || error == ErrorCode.InvalidTransmittedDataLength)) {
                11
            } else if (error == ErrorCode.CommandNotValidAtThisPoint) {
                10
            } else {
                40
            }
        } else {
            0
        }
        val result = PinpadOutput("OL1", code)
        outputHandler.onPinpadResult(result)
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message $additionalMessage")
    }

    companion object {
        private const val TAG = "SetOwnerLockHandler"
    }
}
