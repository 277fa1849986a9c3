/*
 * Mirrors the reader library's progress messages as a local enum, so callers can use them without
 * importing the library type. Each constant stores the library constant of the identical name in
 * ruaProgressMessage, which is how a value is handed back to the library. Because every name
 * matches its library constant, ProgressMessage.valueOf(libraryValue.name) turns a library message
 * back into this enum. That call throws IllegalArgumentException for any library name not declared
 * here.
 */
package com.alnolix.lar.bc.rua

/**
 * ruaProgressMessage is fixed per constant when the class loads. A constant that names a library
 * value which does not exist fails to compile, so any addition must follow the library's spelling
 * exactly.
 */
enum class ProgressMessage (val ruaProgressMessage: RuaProgressMessage)
{
    /**
     * Declaration order sets ordinal() and the order of values() here, and it need not match the
     * library enum's order, so convert through ruaProgressMessage or the name and never by index.
     * For example, ApplicationSelectionCompleted has ordinal 0 here whatever its ordinal is in the
     * library.
     */
    ApplicationSelectionCompleted(RuaProgressMessage.ApplicationSelectionCompleted),
    ApplicationSelectionStarted(RuaProgressMessage.ApplicationSelectionStarted),
    CardHolderPressedCancelKey(RuaProgressMessage.CardHolderPressedCancelKey),
    CardInserted(RuaProgressMessage.CardInserted),
    ContactlessTransactionRevertedToContact(RuaProgressMessage.ContactlessTransactionRevertedToContact),
    CommandSent(RuaProgressMessage.CommandSent),
    DeviceBusy(RuaProgressMessage.DeviceBusy),
    DecodingStarted(RuaProgressMessage.DecodingStarted),
    FirstPinEntryPrompt(RuaProgressMessage.FirstPinEntryPrompt),
    ErrorReadingContactlessCard(RuaProgressMessage.ErrorReadingContactlessCard),
    ICCErrorSwipeCard(RuaProgressMessage.ICCErrorSwipeCard),
    /**
     * Keep this name exactly as written, since it must equal the library constant's name both for
     * the reference on this line and for conversion by name.
     */
    LasttPinEntryPrompt(RuaProgressMessage.LasttPinEntryPrompt),
    MultipleContactlessCardsDetected(RuaProgressMessage.MultipleContactlessCardsDetected),
    PinEntryFailed(RuaProgressMessage.PinEntryFailed),
    PinEntryInProgress(RuaProgressMessage.PinEntryInProgress),
    PinEntrySuccessful(RuaProgressMessage.PinEntrySuccessful),
    PleaseInsertCard(RuaProgressMessage.PleaseInsertCard),
    PleaseRemoveCard(RuaProgressMessage.PleaseRemoveCard),
    RetrytPinEntryPrompt(RuaProgressMessage.RetrytPinEntryPrompt),
    SwipeDetected(RuaProgressMessage.SwipeDetected),
    SwipeErrorReswipeMagStripe(RuaProgressMessage.SwipeErrorReswipeMagStripe),
    TapDetected(RuaProgressMessage.TapDetected),
    WaitingforCardSwipe(RuaProgressMessage.WaitingforCardSwipe),
    WaitingforDevice(RuaProgressMessage.WaitingforDevice),
    UpdatingFirmware(RuaProgressMessage.UpdatingFirmware),
    ContactlessCardStillInField(RuaProgressMessage.ContactlessCardStillInField),
    PleaseSeePhone(RuaProgressMessage.PleaseSeePhone),
    FirstEnterNewPINPrompt(RuaProgressMessage.FirstEnterNewPINPrompt),
    ValidateNewPINPrompt(RuaProgressMessage.ValidateNewPINPrompt),
    RetryEnterNewPINPrompt(RuaProgressMessage.RetryEnterNewPINPrompt),
    PINChangeFailed(RuaProgressMessage.PINChangeFailed),
    PINChangeEnded(RuaProgressMessage.PINChangeEnded),
    PresentCardAgain(RuaProgressMessage.PresentCardAgain),
    CardRemoved(RuaProgressMessage.CardRemoved),
    ReinsertCard(RuaProgressMessage.ReinsertCard),
    CardHolderLanguageChoice(RuaProgressMessage.CardHolderLanguageChoice),
    Approved(RuaProgressMessage.Approved),
    CompleteRemoveCard(RuaProgressMessage.CompleteRemoveCard),
    Complete(RuaProgressMessage.Complete),
    /**
     * The Wait entries from here on are separate constants from the earlier Waitingfor and Please
     * entries. Each maps only to its own library value, and none is an alias of another.
     */
    WaitChipCard(RuaProgressMessage.WaitChipCard),
    WaitSwipeCard(RuaProgressMessage.WaitSwipeCard),
    WaitChipAndSwipe(RuaProgressMessage.WaitChipAndSwipe),
    WaitTapCard(RuaProgressMessage.WaitTapCard),
    WaitChipAndTap(RuaProgressMessage.WaitChipAndTap),
    WaitSwipeAndTap(RuaProgressMessage.WaitSwipeAndTap),
    WaitChipSwipeAndTap(RuaProgressMessage.WaitChipSwipeAndTap),
    WaitFallbackSwipe(RuaProgressMessage.WaitFallbackSwipe),
    WaitReinsertChip(RuaProgressMessage.WaitReinsertChip),
    WaitReinsertAll(RuaProgressMessage.WaitReinsertAll),
    WaitSwipeError(RuaProgressMessage.WaitSwipeError),
    WaitTapCardCollision(RuaProgressMessage.WaitTapCardCollision),
    WaitCardFullRemoval(RuaProgressMessage.WaitCardFullRemoval),
    WaitFallbackChip(RuaProgressMessage.WaitFallbackChip),
    WaitPleaseSeePhone(RuaProgressMessage.WaitPleaseSeePhone),
    WaitTapAgain(RuaProgressMessage.WaitTapAgain),
    WaitTapOther(RuaProgressMessage.WaitTapOther),
    WaitChipAndTapOther(RuaProgressMessage.WaitChipAndTapOther),
    WaitSwipeChipAndTapOther(RuaProgressMessage.WaitSwipeChipAndTapOther),
    WaitChipAndSwipeOther(RuaProgressMessage.WaitChipAndSwipeOther),
    ContactlessInterfaceFailedTryContact(RuaProgressMessage.ContactlessInterfaceFailedTryContact),
    CardBlocked(RuaProgressMessage.CardBlocked),
    NotAuthorized(RuaProgressMessage.NotAuthorized),
    CompleteCardRemove(RuaProgressMessage.CompleteCardRemove),
    RemoveCard(RuaProgressMessage.RemoveCard),
    InsertOrSwipeCard(RuaProgressMessage.InsertOrSwipeCard),
    TransactionVoid(RuaProgressMessage.TransactionVoid),
    CardReadOkRemoveCard(RuaProgressMessage.CardReadOkRemoveCard),
    ProcessingTransaction(RuaProgressMessage.ProcessingTransaction),
    CardHolderBypassedPIN(RuaProgressMessage.CardHolderBypassedPIN),
    NotAccepted(RuaProgressMessage.NotAccepted),
    ProcessingDoNotRemoveCard(RuaProgressMessage.ProcessingDoNotRemoveCard),
    Authorizing(RuaProgressMessage.Authorizing),
    NotAcceptedRemoveCard(RuaProgressMessage.NotAcceptedRemoveCard),
    CardError(RuaProgressMessage.CardError),
    CardErrorRemoveCard(RuaProgressMessage.CardErrorRemoveCard),
    Cancelled(RuaProgressMessage.Cancelled),
    CancelledRemoveCard(RuaProgressMessage.CancelledRemoveCard),
    TransactionVoidRemoveCard(RuaProgressMessage.TransactionVoidRemoveCard),
    UnknownAID(RuaProgressMessage.UnknownAID),
    /**
     * Unknown is declared last, so with the 80 constants declared it has ordinal 79 and equals
     * values().last(). Adding a constant above it changes that number.
     */
    Unknown(RuaProgressMessage.Unknown);
}
