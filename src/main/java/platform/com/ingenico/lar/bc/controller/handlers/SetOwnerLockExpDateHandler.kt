/*
 * Turns the reader's reply to setting the owner lock expiry date into an "OL3" result code, with 0
 * for anything but an error.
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

internal class SetOwnerLockExpDateHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")
        // The reader's own enum arrives here, so the response code is matched by name.
        val responseCode = data[Parameter.ResponseCode]?.let { ResponseCode.valueOf(it.toString()) }
        // Starts at 0, so any response code other than Error, including a missing one, reports 0.
        var ret = 0
        // The ?.let leaves errorCode null when the map has no error entry, and a null errorCode
        // under an Error response falls to 40.
        val errorCode = data[Parameter.ErrorCode]?.let { ErrorCode.valueOf(it.toString()) }
        if (responseCode == ResponseCode.Error) {
            // InvalidParameters or InvalidTransmittedDataLength give 11, and any other error code
            // gives 40.
            ret = if (errorCode == ErrorCode.InvalidParameters || errorCode == ErrorCode.InvalidTransmittedDataLength) {
                11
            } else {
                40
            }
        }

        outputHandler.onPinpadResult(PinpadOutput("OL3", ret))
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message $additionalMessage")
    }

    companion object {
        private const val TAG = "SetOwnerLockExpDateHandler"
    }
}
