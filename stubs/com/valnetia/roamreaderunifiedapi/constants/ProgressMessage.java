/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Progress messages a reader sends while a command runs.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ProgressMessage {
    ApplicationSelectionCompleted, ApplicationSelectionStarted, CardHolderPressedCancelKey,
    CardInserted, ContactlessTransactionRevertedToContact, CommandSent, DeviceBusy,
    DecodingStarted, FirstPinEntryPrompt, ErrorReadingContactlessCard, ICCErrorSwipeCard,
    LasttPinEntryPrompt, MultipleContactlessCardsDetected, PinEntryFailed, PinEntryInProgress,
    PinEntrySuccessful, PleaseInsertCard, PleaseRemoveCard, RetrytPinEntryPrompt, SwipeDetected,
    SwipeErrorReswipeMagStripe, TapDetected, WaitingforCardSwipe, WaitingforDevice,
    UpdatingFirmware, ContactlessCardStillInField, PleaseSeePhone, FirstEnterNewPINPrompt,
    ValidateNewPINPrompt, RetryEnterNewPINPrompt, PINChangeFailed, PINChangeEnded,
    PresentCardAgain, CardRemoved, ReinsertCard, CardHolderLanguageChoice, Approved,
    CompleteRemoveCard, Complete, WaitChipCard, WaitSwipeCard, WaitChipAndSwipe, WaitTapCard,
    WaitChipAndTap, WaitSwipeAndTap, WaitChipSwipeAndTap, WaitFallbackSwipe, WaitReinsertChip,
    WaitReinsertAll, WaitSwipeError, WaitTapCardCollision, WaitCardFullRemoval, WaitFallbackChip,
    WaitPleaseSeePhone, WaitTapAgain, WaitTapOther, WaitChipAndTapOther, WaitSwipeChipAndTapOther,
    WaitChipAndSwipeOther, ContactlessInterfaceFailedTryContact, CardBlocked, NotAuthorized,
    CompleteCardRemove, RemoveCard, InsertOrSwipeCard, TransactionVoid, CardReadOkRemoveCard,
    ProcessingTransaction, CardHolderBypassedPIN, NotAccepted, ProcessingDoNotRemoveCard,
    Authorizing, NotAcceptedRemoveCard, CardError, CardErrorRemoveCard, Cancelled,
    CancelledRemoveCard, TransactionVoidRemoveCard, UnknownAID, Unknown;
}
