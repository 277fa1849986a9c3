/*
 * Event with no data that tells the controller to resume getCard.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController

class GetCardResume : Event {
    override fun handle(mainController: MainController) {
        mainController.resumeGetCard()
    }
}
