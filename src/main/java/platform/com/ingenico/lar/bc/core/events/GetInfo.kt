/*
 * Event for two info stages: an output handler starts a version read wrapped in GetInfoHandler,
 * and a device response handler starts a capabilities read.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import platform.com.ingenico.lar.bc.controller.handlers.GetInfoHandler

class GetInfo(
        private val outputHandler: PinpadOutputHandler? = null,
        private val deviceResponseHandler: DeviceResponseHandler? = null
) : Event {
    override fun handle(mainController: MainController) {
        // If both handlers are given, both stages run, with the version read first.
        outputHandler?.let {
            mainController.getInfoReadVersion(GetInfoHandler(it))
        }
        deviceResponseHandler?.let {
            mainController.getInfoReadCapabilities(it)
        }
    }
}
