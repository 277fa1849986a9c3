/*
 * Contract for every event: handle performs its action on the given MainController.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController

interface Event {
    fun handle(mainController: MainController)
}
