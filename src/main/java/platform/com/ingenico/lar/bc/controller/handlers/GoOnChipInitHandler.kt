/*
 * Forwards the reader's on-chip initialisation reply unchanged to the event queue as a
 * GoOnChipInitResponse, leaving all interpretation to whoever takes that event; progress messages
 * are only logged.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.GoOnChipInitResponse

class GoOnChipInitHandler : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse: $data")
        // The whole data map is passed along, so no response code is checked here.
        EventQueue.post(GoOnChipInitResponse(data))
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress: $message - $additionalMessage")
    }

    companion object {
        private const val TAG = "GoOnChipInitHandler"
    }
}
