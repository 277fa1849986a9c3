/*
 * Event that delivers the parameter map from the go-on-chip init step to the controller.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.Parameter

class GoOnChipInitResponse(private val data: Map<Parameter, Any>) : Event {
    override fun handle(mainController: MainController) {
        mainController.onGoOnChipInitResponse(data)
    }
}
