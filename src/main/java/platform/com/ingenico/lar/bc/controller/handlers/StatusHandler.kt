/*
 * Keeps the shared PinpadState open flag in step with the device connection and reports the
 * outcome of opening under the "OPN" identifier. A connection sets the flag and reports 0. An
 * error clears the flag and reports 31. A disconnect only clears the flag and sends no result.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceStatusHandler
import platform.com.ingenico.lar.bc.core.PinpadState

class StatusHandler(private val outputHandler: PinpadOutputHandler) : DeviceStatusHandler {

    override fun onConnected() {
        PinpadState.setOpen(true)
        Logger.d(TAG, "onConnected - isOpen = true")
        // 0: open succeeded
        val result = PinpadOutput("OPN", 0)
        outputHandler.onPinpadResult(result)
    }

    override fun onDisconnected() {
        PinpadState.setOpen(false)
        Logger.d(TAG, "onDisconnected - isOpen = false")
    }

    override fun onError(error: String) {
        PinpadState.setOpen(false)
        Logger.d(TAG, "onError - isOpen = false")
        // 31: open failed
        val result = PinpadOutput("OPN", 31)
        outputHandler.onPinpadResult(result)
    }

    companion object {
        private const val TAG = "StatusHandler"
    }
}
