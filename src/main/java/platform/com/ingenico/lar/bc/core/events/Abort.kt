/*
 * An Event that, when handled, asks the controller to abort.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController

class Abort : Event {
    override fun handle(mainController: MainController) {
        mainController.abort()
    }
}
