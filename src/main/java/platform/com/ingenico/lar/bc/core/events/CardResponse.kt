/*
 * Event that forwards a card-reader reply to the controller as response data, a progress message,
 * or both.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage

class CardResponse(
        private val data: Map<Parameter, Any>? = null,
        private val message: ProgressMessage? = null,
        private val additionalMessage: String? = null
) : Event {
    override fun handle(mainController: MainController) {
        // When both are set, the data goes to the controller before the progress message.
        data?.let { mainController.cardCtrlOnResponse(it) }
        // additionalMessage must be set whenever message is set, or the !! throws.
        message?.let { mainController.cardCtrlOnProgress(it, additionalMessage!!) }
    }
}
