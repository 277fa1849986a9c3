package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import platform.com.ingenico.lar.bc.core.PinpadState

internal class CommandExecutedHandler(private val ppFunc: String, private val outputHandler: PinpadOutputHandler) : PinpadOutputHandler {

    /**
     * ppFunc is marked complete first, then the wrapped handler runs, so a caller woken by the
     * result can start the same command again (and a handler that reposts it keeps it marked).
     */
    override fun onPinpadResult(output: PinpadOutput) {
        PinpadState.setComplete(ppFunc)
        outputHandler.onPinpadResult(output)
    }
}
