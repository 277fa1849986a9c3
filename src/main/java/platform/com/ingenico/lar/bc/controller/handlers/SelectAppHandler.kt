/*
 * Serves as one shared receiver for menu selections. It posts the result code and chosen index to
 * the event queue as a GetCardAppSelected event.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadCallbacks
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.GetCardAppSelected

object SelectAppHandler : PinpadCallbacks.MenuResult {

    override fun setResult(resultCode: Int, selected: Int) {
        EventQueue.post(GetCardAppSelected(resultCode, selected))
    }
}
