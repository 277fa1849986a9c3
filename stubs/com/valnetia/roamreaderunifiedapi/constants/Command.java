/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Commands a reader answers, named in the Command entry of each response.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum Command {
    RetrieveKSN, ResetDevice, ReadVersion, ReadCapabilities, WaitForMagneticCardSwipe,
    StopWaitingForMagneticCardSwipe, GenerateBeep, CancelWait, EncryptedDataStatus, SubmitAIDsList,
    SubmitAIDsWithTLVDataList, SubmitContactlessAIDsList, ClearAIDsList, SubmitPublicKey,
    RevokePublicKey, ClearPublicKeys, ConfigureUserInterfaceOptions, ConfigureAmountDOLData,
    ConfigureOnlineDOLData, ConfigureResponseDOLData, EMVStartTransaction,
    EMVFinalApplicationSelection, EMVTransactionData, EMVCompleteTransaction, EMVTransactionStop,
    RawCommand, DisplayControl, DisplayText, ChangeSystemLanguage, KeyPadControl, ReadKeypad,
    LoadSessionKey, ConfigureContactlessOnlineDOLData, ConfigureContactlessResponseDOLData,
    UpdateFirmware, EnableFirmwareUpdateMode, ConfigureContactlessTransaction, BatteryInfo,
    BatteryInfoWithChargingStatus, DeviceStatistics, EnableContactless, DisableContactless,
    EnergySaverModeTime, CollectKeyedCardData, ShutDownModeTime, WaitForCardRemoval,
    ReadKeyMappingInfo, ReadCertificateFilesVersion, EnableRkiMode, TriggerRki,
    GetFirmwareChecksumInfo, ConfigureBeep, SetFirmwareVersion, GetFirmwareVersion, CollectZipCode,
    CollectTipAmount, EMVResumeTransaction, SetApplicationSelectionFlag, CaptureKeyPress,
    ReadVersionExt, SelectE2EKey, CardInsertionStatus, CardPresenceInRFFieldStatus,
    CustomMenuSelection, StartLogRecord, StopLogRecord, StartLogRecordViaUSB, StopLogRecordViaUSB,
    RetrieveLog, DeleteLog, ResetLog, InternalUseOnly_StartLedSequence,
    InternalUseOnly_RestartLedSequence, InternalUseOnly_CancelLedSequence,
    InternalUseOnly_ConfirmLedSequence;
}
