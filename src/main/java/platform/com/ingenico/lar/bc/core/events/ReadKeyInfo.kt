/*
 * Event that, when handled, passes its key id and device response handler unchanged to the
 * controller's readKeyInfo call.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.DeviceResponseHandler

class ReadKeyInfo(
        private val keyId: String,
        private val deviceResponseHandler: DeviceResponseHandler
) : Event {
    override fun handle(mainController: MainController) {
        mainController.readKeyInfo(keyId, deviceResponseHandler)
    }
}
