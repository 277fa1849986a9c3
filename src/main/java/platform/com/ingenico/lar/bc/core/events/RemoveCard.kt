/*
 * Turns a remove-card request into a main-controller call, choosing between stopping the card
 * first or removing it directly.
 */
package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import platform.com.ingenico.lar.bc.controller.handlers.RemoveCardHandler

/**
 * This class gives the requested services to handle the remove card event
 */
internal class RemoveCard(
    private val input: String,
    private val outputHandler: PinpadOutputHandler,
    private val isCardStopped: Boolean = false
) : Event {

    override fun handle(mainController: MainController) {
        // By default (false), the card is stopped first, with a RemoveCardHandler holding the same
        // input and output handler.
        if (!isCardStopped) {
            mainController.stopCard(RemoveCardHandler(input, outputHandler))
        } else {
            mainController.removeCard(input, outputHandler)
        }
    }
}
