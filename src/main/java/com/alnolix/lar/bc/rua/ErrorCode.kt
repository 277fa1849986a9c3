/*
 * Gives this package its own error type: each entry is tied to a single error value from the
 * reader library, and callers reach that value through ruaErrorCode. Data goes one way, from a
 * chosen entry to the library constant it stores. Nothing is declared that maps a library value
 * back to an entry. No methods are declared and no state changes, since ruaErrorCode is a val. The
 * entries are built once, when the enum class is first initialized, so no call order is needed.
 */
package com.alnolix.lar.bc.rua

/**
 * Each constant wraps the library constant of the same name, so this enum mirrors the library's
 * error codes one to one and ruaErrorCode gives back the library value. A constant added here
 * needs a matching library constant, or the file will not compile. Declaration order sets this
 * enum's ordinal and values() order, which need not match the library's.
 */
enum class ErrorCode(val ruaErrorCode: com.valnetia.roamreaderunifiedapi.constants.ErrorCode) {
    /**
     * This first entry has ordinal 0 and each later entry is one higher, so the 117 entries run
     * from 0 to 116. Inserting a constant anywhere but the end shifts the ordinal of every entry
     * after it, and so does removing one.
     */
    FailedToDecodeAudioWaveform(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.FailedToDecodeAudioWaveform),
    NotEnoughMemory(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NotEnoughMemory),
    /**
     * ReaderTimeout and the later TimeoutExpired are separate entries that wrap separate library
     * values, so == against one of them never matches the other.
     */
    ReaderTimeout(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ReaderTimeout),
    ByteFormatError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ByteFormatError),
    FrameFormatError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.FrameFormatError),
    /**
     * UnknownError, G4x_DECODE_UNKNOWN_ERROR and DOWNLOAD_ERROR_UNKNOWN_ERROR are three distinct
     * entries. Code that wants every "unknown" outcome has to test all three.
     */
    UnknownError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.UnknownError),
    AudioTrackWriteDataError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AudioTrackWriteDataError),
    AudioRecordReadDataError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AudioRecordReadDataError),
    ExchangeStateError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ExchangeStateError),
    InvalidCommandResponse(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InvalidCommandResponse),
    /**
     * This entry and CommandCancelledUponReceiptOfACancelWaitCommand further down differ only in
     * Failed versus Cancelled, and each wraps its own library constant. Picking the wrong one
     * compiles without complaint.
     */
    CommandCancelFailedUponReceiptOfACancelWaitCommand(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand),
    /**
     * From this entry on, some names use upper case with underscores. Each one still repeats the
     * library spelling exactly, because the argument names the same identifier as the entry.
     */
    NOT_SUPPORTED_BY_READER(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NOT_SUPPORTED_BY_READER),
    MISSING_MANDATORY_PARAMETERS(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MISSING_MANDATORY_PARAMETERS),
    /**
     * ERROR_READING_KSN and G4X_FAILED_TO_GET_KSN are separate entries, so a check on one does not
     * cover the other.
     */
    ERROR_READING_KSN(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ERROR_READING_KSN),
    ERROR_READING_VERSION(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ERROR_READING_VERSION),
    G4X_FAILED_TO_GET_KSN(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_FAILED_TO_GET_KSN),
    G4X_DECODE_SWIPE_FAIL(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_DECODE_SWIPE_FAIL),
    G4X_DECODE_TAP_FAIL(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_DECODE_TAP_FAIL),
    G4X_DECODE_CRC_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_DECODE_CRC_ERROR),
    G4X_DECODE_COMM_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_DECODE_COMM_ERROR),
    G4X_DECODE_CARD_NOT_SUPPORTED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED),
    /**
     * The lowercase x sets this name apart from the G4X entries above it. A name-string lookup
     * such as valueOf must use this exact spelling, and changing it here alone would break the
     * same-name pairing with the library.
     */
    G4x_DECODE_UNKNOWN_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.G4x_DECODE_UNKNOWN_ERROR),
    ReaderInterrupted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ReaderInterrupted),
    ReaderGeneralError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ReaderGeneralError),
    ReaderNotInitialized(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ReaderNotInitialized),
    CardReaderNotConnected(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardReaderNotConnected),
    InvalidTransmittedDataLength(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InvalidTransmittedDataLength),
    InstructionNotSupportedByThisReader(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InstructionNotSupportedByThisReader),
    InvalidParameters(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InvalidParameters),
    InvalidDataTransmitted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InvalidDataTransmitted),
    /**
     * This entry and CommandNotValidAtThisPointE2E are distinct, even though one name is the other
     * plus a suffix, so an equality test picks out only one of them.
     */
    CommandNotValidAtThisPoint(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CommandNotValidAtThisPoint),
    TimeoutExpired(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TimeoutExpired),
    CommandCancelledUponReceiptOfACancelWaitCommand(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand),
    CardReaderGeneralError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardReaderGeneralError),
    CardNotPresentOrNotFullyInserted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardNotPresentOrNotFullyInserted),
    CardInterfaceGeneralError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardInterfaceGeneralError),
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued),
    NoBackgroundMagneticCardDataAvailable(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NoBackgroundMagneticCardDataAvailable),
    MandatoryEMVTLVDataMissing(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MandatoryEMVTLVDataMissing),
    StorageFull(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.StorageFull),
    NonEMVCardOrCardError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NonEMVCardOrCardError),
    NoMutuallySupportedAIDs(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NoMutuallySupportedAIDs),
    AIDNotInListOfMutuallySupportedAIDs(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AIDNotInListOfMutuallySupportedAIDs),
    DOLNotConfigured(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOLNotConfigured),
    RSAKeyNotFound(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.RSAKeyNotFound),
    NoRSAKeysAvailable(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NoRSAKeysAvailable),
    DuplicateRSAKey(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DuplicateRSAKey),
    DuplicateAID(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DuplicateAID),
    ApplicationBlocked(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ApplicationBlocked),
    CardBlocked(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardBlocked),
    ExceededAllowedCardInsertions(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ExceededAllowedCardInsertions),
    NonCertifiedEMVKernelConfiguration(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NonCertifiedEMVKernelConfiguration),
    /**
     * This entry and
     * RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled
     * share a prefix but are unrelated values. Matching on the start of name would group them,
     * while == would not.
     */
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface),
    ICCHasBeenInsertedButInsertionWasDisabled(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ICCHasBeenInsertedButInsertionWasDisabled),
    ContactlessNotPermitted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ContactlessNotPermitted),
    ContactlessApplicationError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ContactlessApplicationError),
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing),
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B),
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled),
    BatteryTooLowError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.BatteryTooLowError),
    CardExpired(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardExpired),
    CardNotYetValid(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardNotYetValid),
    /**
     * InvalidTrackData and the later TRACK_READ_ERROR are separate entries with separate library
     * values.
     */
    InvalidTrackData(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.InvalidTrackData),
    CommandNotValidAtThisPointE2E(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CommandNotValidAtThisPointE2E),
    FleetCardPINVerificationFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.FleetCardPINVerificationFailed),
    FleetCardEncryptionKeyNotAvailable(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.FleetCardEncryptionKeyNotAvailable),
    TDESDUKPTKeyNotFound(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TDESDUKPTKeyNotFound),
    TDESDUKPTPINEncryptionORMACCalculationFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TDESDUKPTPINEncryptionORMACCalculationFailed),
    TDESDUKPTKeyInjectionFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TDESDUKPTKeyInjectionFailed),
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TDESDUKPTPINChangeFailedToCompleteSuccessfully),
    SecureAreaAlreadyExists(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.SecureAreaAlreadyExists),
    MasterOrSessionKeyNotFound(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MasterOrSessionKeyNotFound),
    MasterOrSessionPINEncryptionFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MasterOrSessionPINEncryptionFailed),
    MasterOrSessionKCVDoesnotMatch(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MasterOrSessionKCVDoesnotMatch),
    SHA1ChecksumDoesnotMatch(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.SHA1ChecksumDoesnotMatch),
    SHA1CalculationFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.SHA1CalculationFailed),
    PANDecryptionFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PANDecryptionFailed),
    AESDUKPTKeyNotFound(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AESDUKPTKeyNotFound),
    /**
     * A when branch that should cover track failures needs both this entry and InvalidTrackData,
     * since the enum keeps no grouping of its own.
     */
    TRACK_READ_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TRACK_READ_ERROR),
    PIN_PAD_FAILURE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_PAD_FAILURE),
    /**
     * PIN_ENTRY_ABORTED and PIN_ENTRY_CANCELLED are different entries. Callers that handle one and
     * not the other will treat the second as a different case.
     */
    PIN_ENTRY_ABORTED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_ENTRY_ABORTED),
    NO_SSAHANDLE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.NO_SSAHANDLE),
    TIMEOUT_SSAHANDLE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TIMEOUT_SSAHANDLE),
    PIN_VERIFICATION_FAILED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_VERIFICATION_FAILED),
    /**
     * PIN_TRY_LIMIT_EXCEEDED1 and PIN_TRY_LIMIT_EXCEEDED2 are two unequal entries, so handling for
     * the try-limit case has to name both.
     */
    PIN_TRY_LIMIT_EXCEEDED1(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_TRY_LIMIT_EXCEEDED1),
    PIN_TRY_LIMIT_EXCEEDED2(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_TRY_LIMIT_EXCEEDED2),
    PIN_ENTRY_CANCELLED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_ENTRY_CANCELLED),
    StopContactlessInterface(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.StopContactlessInterface),
    P2PEncryptionError(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.P2PEncryptionError),
    /**
     * The DOWNLOAD_ERROR_ entries sit together up to DOWNLOAD_ERROR_UNKNOWN_ERROR. Grouping them
     * by the name prefix or by an ordinal range works only while every entry keeps that prefix and
     * no other entry is inserted among them.
     */
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED),
    DOWNLOAD_ERROR_FILEPATH_WRONG(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK),
    DOWNLOAD_ERROR_WRONG_FRAM(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR),
    /**
     * DOWNLOAD_ERROR_SUSPEND_OK and DOWNLOAD_ERROR_SUSPEND_FAILED are separate entries, so code
     * that reacts to a suspend result must compare against the one it means.
     */
    DOWNLOAD_ERROR_SUSPEND_OK(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK),
    DOWNLOAD_ERROR_SUSPEND_FAILED(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR),
    /**
     * RkiModeNotEnabled and TriggerRkiFailed are two distinct entries. Neither equals any other
     * entry, even where the names look related.
     */
    RkiModeNotEnabled(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.RkiModeNotEnabled),
    TriggerRkiFailed(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TriggerRkiFailed),
    CertificateFilesVersionInfoNotAvailable(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CertificateFilesVersionInfoNotAvailable),
    PIN_BY_PASS(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.PIN_BY_PASS),
    /**
     * The four Vas entries are adjacent. A check by ordinal from VasBadValue to
     * VasMaxMerchantLimitReached holds only while nothing is added between them.
     */
    VasBadValue(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.VasBadValue),
    VasBadLength(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.VasBadLength),
    VasParameterNotSet(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.VasParameterNotSet),
    VasMaxMerchantLimitReached(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.VasMaxMerchantLimitReached),
    /**
     * CardReaderBusy wraps its own library value, separate from CardReaderGeneralError and
     * CardReaderNotConnected, so each needs its own comparison.
     */
    CardReaderBusy(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CardReaderBusy),
    TipEntryAborted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.TipEntryAborted),
    CustomMenuSelectionAborted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CustomMenuSelectionAborted),
    /**
     * This semicolon ends the entry list. It can be dropped while the class body holds nothing
     * else, but it must stay if properties or functions are added after the entries. Appending a
     * new entry also breaks any exhaustive when over this enum that has no else branch, until that
     * when gets a branch for the new entry.
     */
    CollectZipCodeAborted(com.valnetia.roamreaderunifiedapi.constants.ErrorCode.CollectZipCodeAborted);
}
