package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import platform.com.ingenico.lar.bc.core.PinpadState

internal class CommandExecutedHandler(private val ppFunc: String, private val outputHandler: PinpadOutputHandler) : PinpadOutputHandler {

    /**
     * The wrapped handler runs first, then ppFunc is marked complete. If the delegate throws,
     * PinpadState is not updated.
     */
    override fun onPinpadResult(output: PinpadOutput) {
        outputHandler.onPinpadResult(output)
        PinpadState.setComplete(ppFunc)
    }
}
