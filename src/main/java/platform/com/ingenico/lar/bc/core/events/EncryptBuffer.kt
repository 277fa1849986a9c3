/*
 * Event for two encryption stages: an output handler starts encryptBufferInit, and a device
 * response handler calls encryptBuffer.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.DeviceResponseHandler

class EncryptBuffer(
        private val input: String? = null,
        private val outputHandler: PinpadOutputHandler? = null,
        private val deviceResponseHandler: DeviceResponseHandler? = null
) : Event {
    override fun handle(mainController: MainController) {
        // input must be set together with outputHandler, or the !! throws.
        outputHandler?.let { mainController.encryptBufferInit(input!!, it) }
        deviceResponseHandler?.let { mainController.encryptBuffer(it) }
    }
}
