/*
 * Event that hands a result code and the selected value to cardCtrlAppSelected on the controller.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController

class GetCardAppSelected(
        private val resultCode: Int,
        private val selected: Int
) : Event {
    override fun handle(mainController: MainController) {
        mainController.cardCtrlAppSelected(resultCode, selected)
    }

}
