/*
 * Event that initializes the controller from params and, only if that succeeds, opens it with the
 * database access object, callbacks and handler.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO

class Open(
        private val params: Map<String, Any?>,
        private val dao: BCDatabaseDAO,
        private val callbacks: PinpadCallbacks,
        private val outputHandler: PinpadOutputHandler
) : Event {
    override fun handle(mainController: MainController) {
        if (mainController.initialize(params)) {
            mainController.open(dao, callbacks, outputHandler)
        } else {
            // When initialize returns false, open is skipped and OPN is reported with result 31.
            outputHandler.onPinpadResult(PinpadOutput("OPN", 31))
        }
    }
}
