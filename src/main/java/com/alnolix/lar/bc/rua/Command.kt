/*
 * Mirrors the reader library's command constants as a local enum, one entry per command. Each
 * entry keeps the library constant of the identical name in ruaCommand. Callers name a command by
 * this type and pass ruaCommand wherever the library's own type is needed. The heading comments
 * group entries for reading only and change neither values nor behavior. Ordinals follow the
 * declaration order here and need not match the library's order.
 */
package com.alnolix.lar.bc.rua

/**
 * ruaCommand is a val set at construction, so each entry maps to exactly one library constant for
 * the life of the process. Renaming an entry breaks any lookup by name, such as valueOf, even
 * though ruaCommand would still point at the same library constant.
 */
enum class Command(val ruaCommand: com.valnetia.roamreaderunifiedapi.constants.Command) {
    /**
     * Declared ahead of the first heading, so it is the first entry, with ordinal 0 and first
     * place in entries().
     */
    RetrieveKSN(com.valnetia.roamreaderunifiedapi.constants.Command.RetrieveKSN),

    // General Commands
    ResetDevice(com.valnetia.roamreaderunifiedapi.constants.Command.ResetDevice),
    /**
     * ReadVersion and ReadVersionExt further down are separate entries wrapping separate library
     * constants, so choosing one does not imply the other.
     */
    ReadVersion(com.valnetia.roamreaderunifiedapi.constants.Command.ReadVersion),
    ReadCapabilities(com.valnetia.roamreaderunifiedapi.constants.Command.ReadCapabilities),
    /**
     * This entry and StopWaitingForMagneticCardSwipe on the next line are distinct values, and
     * nothing in this enum links them.
     */
    WaitForMagneticCardSwipe(com.valnetia.roamreaderunifiedapi.constants.Command.WaitForMagneticCardSwipe),
    StopWaitingForMagneticCardSwipe(com.valnetia.roamreaderunifiedapi.constants.Command.StopWaitingForMagneticCardSwipe),
    GenerateBeep(com.valnetia.roamreaderunifiedapi.constants.Command.GenerateBeep),
    /**
     * CancelWait is its own entry, distinct from StopWaitingForMagneticCardSwipe above.
     */
    CancelWait(com.valnetia.roamreaderunifiedapi.constants.Command.CancelWait),
    EncryptedDataStatus(com.valnetia.roamreaderunifiedapi.constants.Command.EncryptedDataStatus),

    // ICC Commands
    SubmitAIDsList(com.valnetia.roamreaderunifiedapi.constants.Command.SubmitAIDsList),

    /**
     * The three submit variants (SubmitAIDsList, this one and SubmitContactlessAIDsList) are
     * distinct values. ClearAIDsList is a fourth, unrelated entry.
     */
    SubmitAIDsWithTLVDataList(com.valnetia.roamreaderunifiedapi.constants.Command.SubmitAIDsWithTLVDataList),

    SubmitContactlessAIDsList(com.valnetia.roamreaderunifiedapi.constants.Command.SubmitContactlessAIDsList),

    ClearAIDsList(com.valnetia.roamreaderunifiedapi.constants.Command.ClearAIDsList),

    /**
     * SubmitPublicKey, RevokePublicKey and ClearPublicKeys are independent entries, and nothing
     * here ties a revoke or clear to an earlier submit.
     */
    SubmitPublicKey(com.valnetia.roamreaderunifiedapi.constants.Command.SubmitPublicKey),
    RevokePublicKey(com.valnetia.roamreaderunifiedapi.constants.Command.RevokePublicKey),
    ClearPublicKeys(com.valnetia.roamreaderunifiedapi.constants.Command.ClearPublicKeys),
    ConfigureUserInterfaceOptions(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureUserInterfaceOptions),
    /**
     * The contact DOL entries here are separate from the contactless DOL entries declared further
     * down.
     */
    ConfigureAmountDOLData(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureAmountDOLData),
    ConfigureOnlineDOLData(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureOnlineDOLData),
    ConfigureResponseDOLData(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureResponseDOLData),
    /**
     * The EMV entries from here to EMVTransactionStop, plus EMVResumeTransaction further down, are
     * plain values. This enum enforces no calling order among them.
     */
    EMVStartTransaction(com.valnetia.roamreaderunifiedapi.constants.Command.EMVStartTransaction),
    EMVFinalApplicationSelection(com.valnetia.roamreaderunifiedapi.constants.Command.EMVFinalApplicationSelection),
    EMVTransactionData(com.valnetia.roamreaderunifiedapi.constants.Command.EMVTransactionData),
    EMVCompleteTransaction(com.valnetia.roamreaderunifiedapi.constants.Command.EMVCompleteTransaction),
    EMVTransactionStop(com.valnetia.roamreaderunifiedapi.constants.Command.EMVTransactionStop),
    /**
     * Like every entry, RawCommand carries only ruaCommand, so any data it needs is not stored on
     * the entry.
     */
    RawCommand(com.valnetia.roamreaderunifiedapi.constants.Command.RawCommand),

    // UI Commands
    DisplayControl(com.valnetia.roamreaderunifiedapi.constants.Command.DisplayControl),
    DisplayText(com.valnetia.roamreaderunifiedapi.constants.Command.DisplayText),
    ChangeSystemLanguage(com.valnetia.roamreaderunifiedapi.constants.Command.ChangeSystemLanguage),
    KeyPadControl(com.valnetia.roamreaderunifiedapi.constants.Command.KeyPadControl),
    ReadKeypad(com.valnetia.roamreaderunifiedapi.constants.Command.ReadKeypad),

    // Security
    LoadSessionKey(com.valnetia.roamreaderunifiedapi.constants.Command.LoadSessionKey),

    ConfigureContactlessOnlineDOLData(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureContactlessOnlineDOLData),
    ConfigureContactlessResponseDOLData(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureContactlessResponseDOLData),

    UpdateFirmware(com.valnetia.roamreaderunifiedapi.constants.Command.UpdateFirmware),

    EnableFirmwareUpdateMode(com.valnetia.roamreaderunifiedapi.constants.Command.EnableFirmwareUpdateMode),
    ConfigureContactlessTransaction(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureContactlessTransaction),
    /**
     * BatteryInfo and BatteryInfoWithChargingStatus wrap different library constants, so picking
     * one never yields the other.
     */
    BatteryInfo(com.valnetia.roamreaderunifiedapi.constants.Command.BatteryInfo),
    BatteryInfoWithChargingStatus(com.valnetia.roamreaderunifiedapi.constants.Command.BatteryInfoWithChargingStatus),
    DeviceStatistics(com.valnetia.roamreaderunifiedapi.constants.Command.DeviceStatistics),
    EnableContactless(com.valnetia.roamreaderunifiedapi.constants.Command.EnableContactless),
    DisableContactless(com.valnetia.roamreaderunifiedapi.constants.Command.DisableContactless),
    EnergySaverModeTime(com.valnetia.roamreaderunifiedapi.constants.Command.EnergySaverModeTime),
    CollectKeyedCardData(com.valnetia.roamreaderunifiedapi.constants.Command.CollectKeyedCardData),
    ShutDownModeTime(com.valnetia.roamreaderunifiedapi.constants.Command.ShutDownModeTime),
    WaitForCardRemoval(com.valnetia.roamreaderunifiedapi.constants.Command.WaitForCardRemoval),
    ReadKeyMappingInfo(com.valnetia.roamreaderunifiedapi.constants.Command.ReadKeyMappingInfo),
    ReadCertificateFilesVersion(com.valnetia.roamreaderunifiedapi.constants.Command.ReadCertificateFilesVersion),
    EnableRkiMode(com.valnetia.roamreaderunifiedapi.constants.Command.EnableRkiMode),
    TriggerRki(com.valnetia.roamreaderunifiedapi.constants.Command.TriggerRki),
    GetFirmwareChecksumInfo(com.valnetia.roamreaderunifiedapi.constants.Command.GetFirmwareChecksumInfo),
    ConfigureBeep(com.valnetia.roamreaderunifiedapi.constants.Command.ConfigureBeep),

    /**
     * SetFirmwareVersion and GetFirmwareVersion are separate entries wrapping separate constants.
     */
    SetFirmwareVersion(com.valnetia.roamreaderunifiedapi.constants.Command.SetFirmwareVersion),

    GetFirmwareVersion(com.valnetia.roamreaderunifiedapi.constants.Command.GetFirmwareVersion),
    CollectZipCode(com.valnetia.roamreaderunifiedapi.constants.Command.CollectZipCode),
    CollectTipAmount(com.valnetia.roamreaderunifiedapi.constants.Command.CollectTipAmount),
    EMVResumeTransaction(com.valnetia.roamreaderunifiedapi.constants.Command.EMVResumeTransaction),
    SetApplicationSelectionFlag(com.valnetia.roamreaderunifiedapi.constants.Command.SetApplicationSelectionFlag),
    CaptureKeyPress(com.valnetia.roamreaderunifiedapi.constants.Command.CaptureKeyPress),
    ReadVersionExt(com.valnetia.roamreaderunifiedapi.constants.Command.ReadVersionExt),
    SelectE2EKey(com.valnetia.roamreaderunifiedapi.constants.Command.SelectE2EKey),
    CardInsertionStatus(com.valnetia.roamreaderunifiedapi.constants.Command.CardInsertionStatus),
    CardPresenceInRFFieldStatus(com.valnetia.roamreaderunifiedapi.constants.Command.CardPresenceInRFFieldStatus),
    CustomMenuSelection(com.valnetia.roamreaderunifiedapi.constants.Command.CustomMenuSelection),
    /**
     * The four start/stop log entries come in pairs, one pair plain and one via USB. They are
     * followed by three separate entries for retrieving, deleting and resetting the log.
     */
    StartLogRecord(com.valnetia.roamreaderunifiedapi.constants.Command.StartLogRecord),
    StopLogRecord(com.valnetia.roamreaderunifiedapi.constants.Command.StopLogRecord),
    StartLogRecordViaUSB(com.valnetia.roamreaderunifiedapi.constants.Command.StartLogRecordViaUSB),
    StopLogRecordViaUSB(com.valnetia.roamreaderunifiedapi.constants.Command.StopLogRecordViaUSB),
    RetrieveLog(com.valnetia.roamreaderunifiedapi.constants.Command.RetrieveLog),
    DeleteLog(com.valnetia.roamreaderunifiedapi.constants.Command.DeleteLog),
    /**
     * Being last, this entry holds the highest ordinal. The semicolon ends the entry list and
     * would be required before any members added to the enum body.
     */
    ResetLog(com.valnetia.roamreaderunifiedapi.constants.Command.ResetLog);
}
