package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.DeviceResponseHandler

/**
 * Retrieves the KSN from the reader.
 *
 * @param deviceResponseHandler Receives the responses of the reader.
 */
internal class RetrieveKSN(
    private val deviceResponseHandler: DeviceResponseHandler
) : Event {

    /**
     * Only forwards the request; the KSN and any failure reach the caller through
     * deviceResponseHandler, not as a return value.
     */
    override fun handle(mainController: MainController) {
        mainController.retrieveKsn(deviceResponseHandler)
    }
}
