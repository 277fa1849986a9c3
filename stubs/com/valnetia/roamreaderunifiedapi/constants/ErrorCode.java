/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Error codes a reader reports in the ErrorCode entry of an Error response. Order kept as listed;
 * the Landi link errors come last.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ErrorCode {
    FailedToDecodeAudioWaveform, NotEnoughMemory, ReaderTimeout, ByteFormatError, FrameFormatError,
    UnknownError, AudioTrackWriteDataError, AudioRecordReadDataError, ExchangeStateError,
    InvalidCommandResponse, CommandCancelFailedUponReceiptOfACancelWaitCommand,
    NOT_SUPPORTED_BY_READER, MISSING_MANDATORY_PARAMETERS, ERROR_READING_KSN,
    ERROR_READING_VERSION, G4X_FAILED_TO_GET_KSN, G4X_DECODE_SWIPE_FAIL, G4X_DECODE_TAP_FAIL,
    G4X_DECODE_CRC_ERROR, G4X_DECODE_COMM_ERROR, G4X_DECODE_CARD_NOT_SUPPORTED,
    G4x_DECODE_UNKNOWN_ERROR, ReaderInterrupted, ReaderGeneralError, ReaderNotInitialized,
    CardReaderNotConnected, InvalidTransmittedDataLength, InstructionNotSupportedByThisReader,
    InvalidParameters, InvalidDataTransmitted, CommandNotValidAtThisPoint, TimeoutExpired,
    CommandCancelledUponReceiptOfACancelWaitCommand, CardReaderGeneralError,
    CardNotPresentOrNotFullyInserted, CardInterfaceGeneralError,
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued,
    NoBackgroundMagneticCardDataAvailable, MandatoryEMVTLVDataMissing, StorageFull,
    NonEMVCardOrCardError, NoMutuallySupportedAIDs, AIDNotInListOfMutuallySupportedAIDs,
    DOLNotConfigured, RSAKeyNotFound, NoRSAKeysAvailable, DuplicateRSAKey, DuplicateAID,
    ApplicationBlocked, CardBlocked, ExceededAllowedCardInsertions,
    NonCertifiedEMVKernelConfiguration,
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface,
    ICCHasBeenInsertedButInsertionWasDisabled, ContactlessNotPermitted,
    ContactlessApplicationError,
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing,
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B,
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled,
    BatteryTooLowError, CardExpired, CardNotYetValid, InvalidTrackData,
    CommandNotValidAtThisPointE2E, FleetCardPINVerificationFailed,
    FleetCardEncryptionKeyNotAvailable, TDESDUKPTKeyNotFound,
    TDESDUKPTPINEncryptionORMACCalculationFailed, TDESDUKPTKeyInjectionFailed,
    TDESDUKPTPINChangeFailedToCompleteSuccessfully, SecureAreaAlreadyExists,
    MasterOrSessionKeyNotFound, MasterOrSessionPINEncryptionFailed, MasterOrSessionKCVDoesnotMatch,
    SHA1ChecksumDoesnotMatch, SHA1CalculationFailed, PANDecryptionFailed, AESDUKPTKeyNotFound,
    TRACK_READ_ERROR, PIN_PAD_FAILURE, PIN_ENTRY_ABORTED, NO_SSAHANDLE, TIMEOUT_SSAHANDLE,
    PIN_VERIFICATION_FAILED, PIN_TRY_LIMIT_EXCEEDED1, PIN_TRY_LIMIT_EXCEEDED2, PIN_ENTRY_CANCELLED,
    StopContactlessInterface, P2PEncryptionError, DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS, DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_FILEPATH_WRONG, DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN, DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NO_RESPOND_ACK, DOWNLOAD_ERROR_WRONG_FRAM, DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED, DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR, DOWNLOAD_ERROR_SUSPEND_OK, DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_UNKNOWN_ERROR, RkiModeNotEnabled, TriggerRkiFailed,
    CertificateFilesVersionInfoNotAvailable, PIN_BY_PASS, VasBadValue, VasBadLength,
    VasParameterNotSet, VasMaxMerchantLimitReached, CardReaderBusy, TipEntryAborted,
    CustomMenuSelectionAborted, CollectZipCodeAborted, CANCEL_EXCHANGE_SUCCESS,
    BLUETOOTH_CHANNEL_DISCONNECTED, AUDIO_STREAM_INTERRUPTED, MEDIA_SERVICE_TERMINATED_OR_RESTARTED,
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION, DEVICE_NOT_DETECTED;

    /**
     * The error a Landi link reports by number: -1 to -15 are the download errors in the order
     * listed above, 20 a lost Bluetooth link, 21 a reader no longer detected, 22 a cancelled
     * exchange; any other number is UnknownError.
     */
    public static ErrorCode getEnum(int code) {
        if (code >= -15 && code <= -1) return values()[DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE.ordinal() - code - 1];
        switch (code) {
            case 20:
                return BLUETOOTH_CHANNEL_DISCONNECTED;
            case 21:
                return DEVICE_NOT_DETECTED;
            case 22:
                return CANCEL_EXCHANGE_SUCCESS;
            default:
                return UnknownError;
        }
    }
}
