/*
 * Translates reader progress messages into the PinpadCallbacks codes the program reports. The
 * subjectless when compares with == in order and returns the first match, so several messages
 * share one code and any message not listed falls to PROCESSING.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.rua.ProgressMessage
import kotlin.jvm.JvmStatic

object Message {
    @JvmStatic
    fun getId(message: ProgressMessage): Int {
        return when {
            // Both the insert-or-swipe and insert-only prompts report INSERT_SWIPE_CARD.
            message == ProgressMessage.InsertOrSwipeCard -> PinpadCallbacks.INSERT_SWIPE_CARD
            message == ProgressMessage.PleaseInsertCard -> PinpadCallbacks.INSERT_SWIPE_CARD
            message == ProgressMessage.ApplicationSelectionStarted -> PinpadCallbacks.SELECT
            message == ProgressMessage.ApplicationSelectionCompleted -> PinpadCallbacks.SELECT
            message == ProgressMessage.UnknownAID -> PinpadCallbacks.INVALID_APP
            message == ProgressMessage.RetrytPinEntryPrompt -> PinpadCallbacks.WRONG_PIN_S
            message == ProgressMessage.LasttPinEntryPrompt -> PinpadCallbacks.PIN_LAST_TRY
            message == ProgressMessage.CardBlocked -> PinpadCallbacks.CARD_BLOCKED
            message == ProgressMessage.PinEntrySuccessful -> PinpadCallbacks.PIN_VERIFIED
            // Every remove-card variant, whatever the reason, collapses to REMOVE_CARD.
            message == ProgressMessage.CancelledRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.CardErrorRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.RemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.CardReadOkRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.CompleteRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.NotAcceptedRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.PleaseRemoveCard -> PinpadCallbacks.REMOVE_CARD
            message == ProgressMessage.TransactionVoidRemoveCard -> PinpadCallbacks.REMOVE_CARD
            // An in-progress entry and the first prompt both report PIN_STARTING, while a retry
            // prompt reports WRONG_PIN_S.
            message == ProgressMessage.PinEntryInProgress -> PinpadCallbacks.PIN_STARTING
            message == ProgressMessage.PinEntryFailed -> PinpadCallbacks.PIN_FAILED
            message == ProgressMessage.FirstPinEntryPrompt -> PinpadCallbacks.PIN_STARTING
            // Either contactless failure reports CARD_NOT_SUPPORTED_TRY_CONTACT.
            message == ProgressMessage.ContactlessInterfaceFailedTryContact -> PinpadCallbacks.CARD_NOT_SUPPORTED_TRY_CONTACT
            message == ProgressMessage.ErrorReadingContactlessCard -> PinpadCallbacks.CARD_NOT_SUPPORTED_TRY_CONTACT
            else -> PinpadCallbacks.PROCESSING
        }
    }
}
