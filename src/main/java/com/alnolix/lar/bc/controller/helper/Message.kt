package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.rua.ProgressMessage
import kotlin.jvm.JvmStatic

object Message {
    @JvmStatic
    fun getId(message: ProgressMessage): Int {
        return when {
            message == ProgressMessage.InsertOrSwipeCard -> 2
            message == ProgressMessage.PleaseInsertCard -> 2
            message == ProgressMessage.ApplicationSelectionStarted -> 4
            message == ProgressMessage.ApplicationSelectionCompleted -> 4
            message == ProgressMessage.UnknownAID -> 6
            message == ProgressMessage.RetrytPinEntryPrompt -> 7
            message == ProgressMessage.LasttPinEntryPrompt -> 8
            message == ProgressMessage.CardBlocked -> 11
            message == ProgressMessage.PinEntrySuccessful -> 10
            message == ProgressMessage.CancelledRemoveCard -> 12
            message == ProgressMessage.CardErrorRemoveCard -> 12
            message == ProgressMessage.RemoveCard -> 12
            message == ProgressMessage.CardReadOkRemoveCard -> 12
            message == ProgressMessage.CompleteRemoveCard -> 12
            message == ProgressMessage.NotAcceptedRemoveCard -> 12
            message == ProgressMessage.PleaseRemoveCard -> 12
            message == ProgressMessage.TransactionVoidRemoveCard -> 12
            message == ProgressMessage.PinEntryInProgress -> 15
            message == ProgressMessage.PinEntryFailed -> 17
            message == ProgressMessage.FirstPinEntryPrompt -> 15
            message == ProgressMessage.ContactlessInterfaceFailedTryContact -> 19
            message == ProgressMessage.ErrorReadingContactlessCard -> 19
            else -> 1
        }
    }
}
