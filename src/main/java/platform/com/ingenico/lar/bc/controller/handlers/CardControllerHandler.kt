/*
 * Forwards device reader callbacks to the shared EventQueue as CardResponse events. A final
 * response carries the parameter map, and a progress update carries the message and its extra
 * text, so a consumer reads whichever fields are set.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.CardResponse

internal class CardControllerHandler : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        EventQueue.post(CardResponse(data = data))
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        EventQueue.post(CardResponse(message = message, additionalMessage = additionalMessage))
    }
}
