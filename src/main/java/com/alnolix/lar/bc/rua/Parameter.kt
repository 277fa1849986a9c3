/*
 * Mirrors the card reader library's Parameter constants as an app-side enum, so the rest of the
 * program can name reader data fields without using the library type directly. Each entry stores
 * the library constant it stands for in ruaParameter. The tag property reads that constant's tag
 * string each time it is accessed. getEnumByTag goes the other way: it asks the library which
 * constant matches a tag string, then finds the entry here by that constant's text name. That
 * reverse step works by name, not through the stored ruaParameter, so entry names must stay
 * spelled exactly like the library constants.
 */
package com.alnolix.lar.bc.rua

/**
 * Each entry is a singleton whose ruaParameter is set once, when the enum class is initialised,
 * and never changes. The property is public, so callers can pass it straight to library calls. The
 * library type is written with its full package because both types share the simple name
 * Parameter, and the full name keeps every reference unambiguous.
 */
enum class Parameter(val ruaParameter: com.valnetia.roamreaderunifiedapi.constants.Parameter) {


    /**
     * Every entry below passes the library constant of the same name, and getEnumByTag relies on
     * that. It converts the library constant to a string and calls valueOf with it. valueOf is
     * exact and case-sensitive, so renaming an entry, even slightly, makes the reverse lookup for
     * its constant throw IllegalArgumentException instead of returning the entry. Declaration
     * order sets ordinal and the order of entries and values(). Inserting in the middle shifts the
     * ordinal of everything after it, which matters to any code that stores or compares ordinals.
     * It does not matter to tag lookups.
     */
    AcquirerExclusionList(com.valnetia.roamreaderunifiedapi.constants.Parameter.AcquirerExclusionList),
    AcquirerIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.AcquirerIdentifier),
    AdditionalTerminalCapabilities(com.valnetia.roamreaderunifiedapi.constants.Parameter.AdditionalTerminalCapabilities),
    AlternateMessageForRemoveCardPrompt(com.valnetia.roamreaderunifiedapi.constants.Parameter.AlternateMessageForRemoveCardPrompt),
    /**
     * The Amex and Discover pseudo track entries are four separate constants, apart from
     * Track1Data and Track2Data further down. If the library resolves a tag to one of them,
     * getEnumByTag returns that same entry here, never a generic track entry.
     */
    AmexExpresspayPseudoTrack1Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmexExpresspayPseudoTrack1Data),
    AmexExpresspayPseudoTrack2Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmexExpresspayPseudoTrack2Data),
    DiscoverDPASPseudoTrack1Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.DiscoverDPASPseudoTrack1Data),
    DiscoverDPASPseudoTrack2Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.DiscoverDPASPseudoTrack2Data),
    AmexExpresspayUnpredictableNumberRange(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmexExpresspayUnpredictableNumberRange),
    /**
     * The binary and numeric amount entries are separate constants, each with its own
     * ruaParameter. getEnumByTag tells them apart only as far as the library's own tag lookup
     * returns different constants for their tags.
     */
    AmountAuthorizedBinary(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountAuthorizedBinary),
    AmountAuthorizedNumeric(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountAuthorizedNumeric),
    AmountOfLasttransactionWithSameCard(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountOfLasttransactionWithSameCard),
    AmountOtherBinary(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountOtherBinary),
    AmountOtherNumeric(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountOtherNumeric),
    AmountReferenceCurrency(com.valnetia.roamreaderunifiedapi.constants.Parameter.AmountReferenceCurrency),
    ApplicationCurrencyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationCurrencyExponent),
    ApplicationCurrencyCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationCurrencyCode),
    ApplicationCryptogram(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationCryptogram),
    ApplicationDiscretionaryData(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationDiscretionaryData),
    ApplicationEffectiveDate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationEffectiveDate),
    ApplicationExpirationDate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationExpirationDate),
    ServiceCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.ServiceCode),
    ApplicationFileLocator(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationFileLocator),
    ApplicationIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationIdentifier),
    ApplicationInterchangeProfile(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationInterchangeProfile),
    ApplicationLabel(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationLabel),
    ApplicationPreferredName(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationPreferredName),
    ApplicationPriorityIndicator(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationPriorityIndicator),
    ApplicationTemplate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationTemplate),
    ApplicationTransactionCounter(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationTransactionCounter),
    ApplicationUsageControl(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationUsageControl),
    ApplicationVersionNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationVersionNumber),
    TerminalApplicationVersionNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalApplicationVersionNumber),
    AuthorizationCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.AuthorizationCode),
    AuthorizationResponseCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.AuthorizationResponseCode),
    AuthorizationResponseCodeList(com.valnetia.roamreaderunifiedapi.constants.Parameter.AuthorizationResponseCodeList),
    /**
     * This name must stay character for character as the library constant is spelled. A spelling
     * that differs only here would make valueOf in getEnumByTag throw for this constant.
     */
    BankIndentifierCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.BankIndentifierCode),
    BatteryLevel(com.valnetia.roamreaderunifiedapi.constants.Parameter.BatteryLevel),
    IsDeviceCharging(com.valnetia.roamreaderunifiedapi.constants.Parameter.IsDeviceCharging),
    CanadianFlag(com.valnetia.roamreaderunifiedapi.constants.Parameter.CanadianFlag),
    CardAdditionalProcesses(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardAdditionalProcesses),
    CardExpDate(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardExpDate),
    CardholderLanguage(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardholderLanguage),
    CardHolderName(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardHolderName),
    CardholderVerificationMethodList(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardholderVerificationMethodList),
    CardholderVerificationMethodResult(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardholderVerificationMethodResult),
    CardIsInTheHotlist(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardIsInTheHotlist),
    CardRiskManagementDataObjectList1(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardRiskManagementDataObjectList1),
    CardRiskManagementDataObjectList2(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardRiskManagementDataObjectList2),
    CardType(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardType),
    CertificationAuthorityPublicKeyIndex(com.valnetia.roamreaderunifiedapi.constants.Parameter.CertificationAuthorityPublicKeyIndex),
    CertificationVerificationValue(com.valnetia.roamreaderunifiedapi.constants.Parameter.CertificationVerificationValue),
    Command(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command),
    ContactlessInformationOut(com.valnetia.roamreaderunifiedapi.constants.Parameter.ContactlessInformationOut),
    ContactlessKernelIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.ContactlessKernelIdentifier),
    ContactlessSignatureCheckResult(com.valnetia.roamreaderunifiedapi.constants.Parameter.ContactlessSignatureCheckResult),
    CryptogramInformationData(com.valnetia.roamreaderunifiedapi.constants.Parameter.CryptogramInformationData),
    CustomerExclusiveData(com.valnetia.roamreaderunifiedapi.constants.Parameter.CustomerExclusiveData),
    /**
     * Irregular casing, as in CVMOUTresult here and in Maximumtargetpercentage,
     * ResultofOnlineProcess and TerminalDecisionafterGenerateAC below, follows the library names.
     * These entries cannot be recased on their own: valueOf compares names case-sensitively, so
     * the reverse lookup would fail for them.
     */
    CVMOUTresult(com.valnetia.roamreaderunifiedapi.constants.Parameter.CVMOUTresult),
    DedicatedFileName(com.valnetia.roamreaderunifiedapi.constants.Parameter.DedicatedFileName),
    DefaultValueForDDOL(com.valnetia.roamreaderunifiedapi.constants.Parameter.DefaultValueForDDOL),
    DefaultValueForTDOL(com.valnetia.roamreaderunifiedapi.constants.Parameter.DefaultValueForTDOL),
    DirectoryDefinitionFile(com.valnetia.roamreaderunifiedapi.constants.Parameter.DirectoryDefinitionFile),
    DirectoryDiscretionaryTemplate(com.valnetia.roamreaderunifiedapi.constants.Parameter.DirectoryDiscretionaryTemplate),
    DynamicDataAuthenticationDataObjectList(com.valnetia.roamreaderunifiedapi.constants.Parameter.DynamicDataAuthenticationDataObjectList),
    PackedEncryptedTrack(com.valnetia.roamreaderunifiedapi.constants.Parameter.PackedEncryptedTrack),
    EMVTLVData(com.valnetia.roamreaderunifiedapi.constants.Parameter.EMVTLVData),
    EncryptedTrackDataMode(com.valnetia.roamreaderunifiedapi.constants.Parameter.EncryptedTrackDataMode),
    ErrorCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode),
    ErrorDetails(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorDetails),
    ExtraProgressMessageFlag(com.valnetia.roamreaderunifiedapi.constants.Parameter.ExtraProgressMessageFlag),
    FileControlInformationIssuerDiscretionaryData(com.valnetia.roamreaderunifiedapi.constants.Parameter.FileControlInformationIssuerDiscretionaryData),
    FileControlInformationTemplate(com.valnetia.roamreaderunifiedapi.constants.Parameter.FileControlInformationTemplate),
    FDDAVersion(com.valnetia.roamreaderunifiedapi.constants.Parameter.FDDAVersion),
    FormatID(com.valnetia.roamreaderunifiedapi.constants.Parameter.FormatID),
    FormFactorIndicator(com.valnetia.roamreaderunifiedapi.constants.Parameter.FormFactorIndicator),
    GenerateACControl(com.valnetia.roamreaderunifiedapi.constants.Parameter.GenerateACControl),
    HandOverCardFlag(com.valnetia.roamreaderunifiedapi.constants.Parameter.HandOverCardFlag),
    ICCDynamicNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCDynamicNumber),
    ICCPINEnciphermentPublicKeyCertificate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPINEnciphermentPublicKeyCertificate),
    ICCPINEnciphermentPublicKeyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPINEnciphermentPublicKeyExponent),
    ICCPINEnciphermentPublicKeyRemainder(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPINEnciphermentPublicKeyRemainder),
    ICCPublicKeyCertificate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPublicKeyCertificate),
    ICCPublicKeyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPublicKeyExponent),
    ICCPublicKeyRemainder(com.valnetia.roamreaderunifiedapi.constants.Parameter.ICCPublicKeyRemainder),
    InterfaceDeviceSerialNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.InterfaceDeviceSerialNumber),
    InternationalBankAccountNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.InternationalBankAccountNumber),
    IssuerApplicationData(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerApplicationData),
    IssuerAuthenticationData(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerAuthenticationData),
    IssuerCountryCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerCountryCode),
    IssuerCountryCodeAlpha2(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerCountryCodeAlpha2),
    IssuerCountryCodeAlpha3(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerCountryCodeAlpha3),
    IssuerIdentificationNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerIdentificationNumber),
    IssuerPublicKeyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerPublicKeyExponent),
    IssuerPublicKeyRemainder(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerPublicKeyRemainder),
    IssuerScript1(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScript1),
    IssuerScript2(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScript2),
    IssuerScriptCommand(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScriptCommand),
    IssuerScriptResults(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScriptResults),
    IssuerScriptResultsForProcessor(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScriptResultsForProcessor),
    /**
     * KSN and OnGuardKSN, near the end of the list, are distinct entries mapped to distinct
     * library constants. Code that looks up one by tag gets only that one, never the other.
     */
    KSN(com.valnetia.roamreaderunifiedapi.constants.Parameter.KSN),
    EncryptedIsoPinBlock(com.valnetia.roamreaderunifiedapi.constants.Parameter.EncryptedIsoPinBlock),
    ListOfTransactionTypesUsedByTheApplication(com.valnetia.roamreaderunifiedapi.constants.Parameter.ListOfTransactionTypesUsedByTheApplication),
    LanguagePreference(com.valnetia.roamreaderunifiedapi.constants.Parameter.LanguagePreference),
    Last4PANDigits(com.valnetia.roamreaderunifiedapi.constants.Parameter.Last4PANDigits),
    ListOfApplicationIdentifiers(com.valnetia.roamreaderunifiedapi.constants.Parameter.ListOfApplicationIdentifiers),
    LogFormat(com.valnetia.roamreaderunifiedapi.constants.Parameter.LogFormat),
    MACData(com.valnetia.roamreaderunifiedapi.constants.Parameter.MACData),
    MACDOL(com.valnetia.roamreaderunifiedapi.constants.Parameter.MACDOL),
    MACInitialisationVector(com.valnetia.roamreaderunifiedapi.constants.Parameter.MACInitialisationVector),
    MasterSessionKeyLocator(com.valnetia.roamreaderunifiedapi.constants.Parameter.MasterSessionKeyLocator),
    Maximumtargetpercentage(com.valnetia.roamreaderunifiedapi.constants.Parameter.Maximumtargetpercentage),
    MerchantCategoryCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.MerchantCategoryCode),
    MerchantIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.MerchantIdentifier),
    OnGuardModeStatus(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnGuardModeStatus),
    OnlinePINBlock(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnlinePINBlock),
    OnlinePINBlockFormat(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnlinePINBlockFormat),
    OnlinePINBlockKeyLocator(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnlinePINBlockKeyLocator),
    OnlinePINSMID(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnlinePINSMID),
    OverallContactlessTransactionLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.OverallContactlessTransactionLimit),
    /**
     * PAN, ManuallyEnteredPAN, Last4PANDigits and First6PANDigits are four unrelated entries as
     * far as this enum is concerned. Nothing here links them or derives one from another. Each
     * only forwards to its own library constant.
     */
    PAN(com.valnetia.roamreaderunifiedapi.constants.Parameter.PAN),
    PANSequenceNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.PANSequenceNumber),
    PartialTrackData(com.valnetia.roamreaderunifiedapi.constants.Parameter.PartialTrackData),
    PayPassThirdPartyData(com.valnetia.roamreaderunifiedapi.constants.Parameter.PayPassThirdPartyData),
    PayPassTransactionOutcome(com.valnetia.roamreaderunifiedapi.constants.Parameter.PayPassTransactionOutcome),
    PINEntryDisplayPromptString(com.valnetia.roamreaderunifiedapi.constants.Parameter.PINEntryDisplayPromptString),
    POSEntryMode(com.valnetia.roamreaderunifiedapi.constants.Parameter.POSEntryMode),
    ProcessingOptionsDataObjectList(com.valnetia.roamreaderunifiedapi.constants.Parameter.ProcessingOptionsDataObjectList),
    ReaderRiskParameterRecord(com.valnetia.roamreaderunifiedapi.constants.Parameter.ReaderRiskParameterRecord),
    ReaderVersion(com.valnetia.roamreaderunifiedapi.constants.Parameter.ReaderVersion),
    ResponseCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode),
    ResponseMessageTemplateFormat1(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseMessageTemplateFormat1),
    ResponseMessageTemplateFormat2(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseMessageTemplateFormat2),
    ResponseType(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseType),
    ResultofOnlineProcess(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResultofOnlineProcess),
    RetryConfigurationFlag(com.valnetia.roamreaderunifiedapi.constants.Parameter.RetryConfigurationFlag),
    RoamEncryptedEMVdata(com.valnetia.roamreaderunifiedapi.constants.Parameter.RoamEncryptedEMVdata),
    EncryptedTrack(com.valnetia.roamreaderunifiedapi.constants.Parameter.EncryptedTrack),
    SwipedDataWKPAN(com.valnetia.roamreaderunifiedapi.constants.Parameter.SwipedDataWKPAN),
    ManuallyEnteredPAN(com.valnetia.roamreaderunifiedapi.constants.Parameter.ManuallyEnteredPAN),
    ManuallyEnteredExpiryDate(com.valnetia.roamreaderunifiedapi.constants.Parameter.ManuallyEnteredExpiryDate),
    /**
     * RawResponse and RawResponseWithResponseCode are separate entries. Like every entry, each
     * carries only its library constant, and its tag comes from that constant.
     */
    RawResponse(com.valnetia.roamreaderunifiedapi.constants.Parameter.RawResponse),
    RawResponseWithResponseCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.RawResponseWithResponseCode),
    SignedDynamicApplicationData(com.valnetia.roamreaderunifiedapi.constants.Parameter.SignedDynamicApplicationData),
    SignedStaticApplicationData(com.valnetia.roamreaderunifiedapi.constants.Parameter.SignedStaticApplicationData),
    StaticDataAuthenticationTagList(com.valnetia.roamreaderunifiedapi.constants.Parameter.StaticDataAuthenticationTagList),
    TargetPercentage(com.valnetia.roamreaderunifiedapi.constants.Parameter.TargetPercentage),
    TerminalActionCodeDefault(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalActionCodeDefault),
    TerminalActionCodeDenial(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalActionCodeDenial),
    TerminalActionCodeOnline(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalActionCodeOnline),
    TerminalApplicationIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalApplicationIdentifier),
    TerminalCapabilities(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalCapabilities),
    TerminalConfiguration(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalConfiguration),
    TerminalCountryCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalCountryCode),
    TerminalDecisionafterGenerateAC(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalDecisionafterGenerateAC),
    TerminalFloorLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalFloorLimit),
    TerminalIdentification(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalIdentification),
    TerminalOptions(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalOptions),
    TerminalRiskManagementData(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalRiskManagementData),
    TerminalType(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalType),
    ThresholdValue(com.valnetia.roamreaderunifiedapi.constants.Parameter.ThresholdValue),
    Track1Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track1Data),
    Track2Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2Data),
    Track3Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track3Data),
    Track1Status(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track1Status),
    Track2Status(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2Status),
    Track3Status(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track3Status),
    VirtualTrackData(com.valnetia.roamreaderunifiedapi.constants.Parameter.VirtualTrackData),
    /**
     * VirtualTrack5Data here and VirtualTrack6Data near the end sit far apart in declaration
     * order. Only their ordinals reflect that. Name and tag lookups are unaffected by where an
     * entry is placed.
     */
    VirtualTrack5Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.VirtualTrack5Data),

    /**
     * The Track 2 variants in this block and Track2DataContactless further down are each their own
     * entry. A tag resolves to exactly one of them, whichever library constant getEnum returns.
     */
    Track2DataMasterCard(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2DataMasterCard),
    Track2EquivalentData(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2EquivalentData),
    TransactionCertificateDataObjectList(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionCertificateDataObjectList),
    TransactionCertificateHashValue(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionCertificateHashValue),
    TransactionClass(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionClass),
    TransactionCurrencyCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionCurrencyCode),
    TransactionCurrencyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionCurrencyExponent),
    TransactionDate(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionDate),
    TransactionForcedOnline(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionForcedOnline),
    TransactionPersonalIdentificationNumberData(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionPersonalIdentificationNumberData),
    TransactionReferenceCurrency(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionReferenceCurrency),
    TransactionReferenceCurrencyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionReferenceCurrencyExponent),
    TransactionSequenceCounter(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionSequenceCounter),
    TransactionStatusInformation(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionStatusInformation),
    TransactionTime(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionTime),
    TransactionType(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionType),
    TransactionTypeDescription(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionTypeDescription),
    TerminalVerificationResults(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalVerificationResults),
    UnpredictableNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.UnpredictableNumber),
    VerificationonlyTransactionFlag(com.valnetia.roamreaderunifiedapi.constants.Parameter.VerificationonlyTransactionFlag),
    TransactionCategoryCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.TransactionCategoryCode),
    VisaContactlessOfflineAvailableSpendingAmount(com.valnetia.roamreaderunifiedapi.constants.Parameter.VisaContactlessOfflineAvailableSpendingAmount),
    VisaDebitOptOut(com.valnetia.roamreaderunifiedapi.constants.Parameter.VisaDebitOptOut),
    VisaTerminalEntryCapability(com.valnetia.roamreaderunifiedapi.constants.Parameter.VisaTerminalEntryCapability),
    WrapperforIssuerScriptTagWithIncorrectLength(com.valnetia.roamreaderunifiedapi.constants.Parameter.WrapperforIssuerScriptTagWithIncorrectLength),
    ApplicationReferenceCurrency(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationReferenceCurrency),
    ApplicationReferenceCurrencyExponent(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationReferenceCurrencyExponent),

    /**
     * Blank lines between blocks only group the source. They have no effect on ordinals beyond
     * declaration order and no effect on lookups, so an entry can move between blocks without
     * changing getEnumByTag.
     */
    CardholderNameExtended(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardholderNameExtended),
    DataAuthenticationCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.DataAuthenticationCode),
    FCITemplate(com.valnetia.roamreaderunifiedapi.constants.Parameter.FCITemplate),
    IssuerActionCodeDefault(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerActionCodeDefault),
    IssuerActionCodeDenial(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerActionCodeDenial),
    IssuerActionCodeOnline(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerActionCodeOnline),
    IssuerCodeTableIndex(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerCodeTableIndex),
    IssuerPublicKeyCertificate(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerPublicKeyCertificate),
    LowerConsecutiveOfflineLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.LowerConsecutiveOfflineLimit),
    PersonalIdentificationNumberTryCounter(com.valnetia.roamreaderunifiedapi.constants.Parameter.PersonalIdentificationNumberTryCounter),
    ShortFileIndicator(com.valnetia.roamreaderunifiedapi.constants.Parameter.ShortFileIndicator),
    Track1DiscretionaryData(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track1DiscretionaryData),
    Track2DiscretionaryData(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2DiscretionaryData),
    UpperConsecutiveOfflineLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.UpperConsecutiveOfflineLimit),

    /**
     * CVC3, PCVC3 and the per-track CVC3 and NATC entries below are all separate constants.
     * Keeping their exact library spellings, including the PUNATC prefix, is what lets valueOf
     * find them by name.
     */
    CVC3(com.valnetia.roamreaderunifiedapi.constants.Parameter.CVC3),
    PCVC3(com.valnetia.roamreaderunifiedapi.constants.Parameter.PCVC3),
    LogEntry(com.valnetia.roamreaderunifiedapi.constants.Parameter.LogEntry),
    IssuerURL(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerURL),
    VLPAvailableFunds(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPAvailableFunds),
    VLPFundsLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPFundsLimit),
    VLPIssuerAuthorisationCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPIssuerAuthorisationCode),
    VLPSingleTransactionLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPSingleTransactionLimit),
    TerminalCompatibilityIndicator(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalCompatibilityIndicator),
    VLPResetThreshold(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPResetThreshold),
    VLPTerminalTransactionLimit(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPTerminalTransactionLimit),
    LastOnlineApplicationTransactionCounterRegister(com.valnetia.roamreaderunifiedapi.constants.Parameter.LastOnlineApplicationTransactionCounterRegister),
    PUNATCTrack1(com.valnetia.roamreaderunifiedapi.constants.Parameter.PUNATCTrack1),

    /**
     * PUNATCTrack1 sits in the block above and PUNATCTrack2 in the block below. Splitting a pair
     * across blocks changes nothing for lookups, since valueOf searches the whole enum by name.
     */
    NATCTrack2(com.valnetia.roamreaderunifiedapi.constants.Parameter.NATCTrack2),
    CVC3Track1(com.valnetia.roamreaderunifiedapi.constants.Parameter.CVC3Track1),
    NATCTrack1(com.valnetia.roamreaderunifiedapi.constants.Parameter.NATCTrack1),
    PCVC3Track2(com.valnetia.roamreaderunifiedapi.constants.Parameter.PCVC3Track2),
    Track2DataContactless(com.valnetia.roamreaderunifiedapi.constants.Parameter.Track2DataContactless),

    /**
     * Entries can be appended to any block as the library gains constants. Each new entry must
     * pass the library constant of the same name, or getEnumByTag will throw when the library
     * returns that constant.
     */
    CertificationAuthorityPKI(com.valnetia.roamreaderunifiedapi.constants.Parameter.CertificationAuthorityPKI),
    IssuerScriptIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.IssuerScriptIdentifier),
    MerchantNameLocation(com.valnetia.roamreaderunifiedapi.constants.Parameter.MerchantNameLocation),
    VLPTerminalSupportIndicator(com.valnetia.roamreaderunifiedapi.constants.Parameter.VLPTerminalSupportIndicator),
    AccountType(com.valnetia.roamreaderunifiedapi.constants.Parameter.AccountType),
    PUNATCTrack2(com.valnetia.roamreaderunifiedapi.constants.Parameter.PUNATCTrack2),
    CardTransactionQualifiers(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardTransactionQualifiers),
    P2Field(com.valnetia.roamreaderunifiedapi.constants.Parameter.P2Field),

    /**
     * Nothing in this enum treats the SystemCount entries as a set: there is no grouping property
     * or range. Code that needs them together has to select them by name or list them itself.
     */
    SystemCountPowerON(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountPowerON),
    SystemCountKeyHit(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountKeyHit),
    SystemCountTotalSwipes(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountTotalSwipes),
    SystemCountAudioJackInsertions(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountAudioJackInsertions),
    SystemCountUSBEvent(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountUSBEvent),
    SystemCountBadSwipes(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountBadSwipes),
    SystemCountFallbackSwipes(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountFallbackSwipes),
    SystemCountChipInsertions(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountChipInsertions),
    SystemCountPowerOnFailForChipCards(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountPowerOnFailForChipCards),
    SystemCountAPDUFailForChipCards(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountAPDUFailForChipCards),
    SystemCountRFWupa(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountRFWupa),
    SystemCountClessActivateFail(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountClessActivateFail),
    SystemCountClessAPDUFail(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountClessAPDUFail),
    SystemCountCharges(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCharges),
    SystemCountBluetoothConnectionsLost(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountBluetoothConnectionsLost),
    SystemCountOutOfBattery(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountOutOfBattery),
    SystemCountCompleteCharge(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCompleteCharge),
    SystemCountCommands(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCommands),

    /**
     * ReaderVersion, further up, and ReaderVersionInfo and ReaderVersionInfoExt, here, are three
     * separate entries. A caller must pick the exact one, since none falls back to another.
     */
    ReaderVersionInfo(com.valnetia.roamreaderunifiedapi.constants.Parameter.ReaderVersionInfo),
    KeyMappingInfo(com.valnetia.roamreaderunifiedapi.constants.Parameter.KeyMappingInfo),
    CertificateFilesVersionInfo(com.valnetia.roamreaderunifiedapi.constants.Parameter.CertificateFilesVersionInfo),
    FirmwareChecksum(com.valnetia.roamreaderunifiedapi.constants.Parameter.FirmwareChecksum),
    FirmwareVersion(com.valnetia.roamreaderunifiedapi.constants.Parameter.FirmwareVersion),
    ZipCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.ZipCode),
    TipAmount(com.valnetia.roamreaderunifiedapi.constants.Parameter.TipAmount),
    CaptureKeyPress(com.valnetia.roamreaderunifiedapi.constants.Parameter.CaptureKeyPress),
    ReaderVersionInfoExt(com.valnetia.roamreaderunifiedapi.constants.Parameter.ReaderVersionInfoExt),
    CardInsertionStatus(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardInsertionStatus),
    IsCardPresentInRFField(com.valnetia.roamreaderunifiedapi.constants.Parameter.IsCardPresentInRFField),
    CustomMenuSelectionResponse(com.valnetia.roamreaderunifiedapi.constants.Parameter.CustomMenuSelectionResponse),
    DeviceLogs(com.valnetia.roamreaderunifiedapi.constants.Parameter.DeviceLogs),
    ApplicationProgramIdentifier(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationProgramIdentifier),
    OutcomeParameterSet(com.valnetia.roamreaderunifiedapi.constants.Parameter.OutcomeParameterSet),
    /**
     * The Enable and Force entries here and below are ordinary entries like the rest. This enum
     * attaches no value, default or behaviour to them beyond the library constant and its tag.
     */
    ForceOnlinePIN(com.valnetia.roamreaderunifiedapi.constants.Parameter.ForceOnlinePIN),
    EnableContactlessPINBypass(com.valnetia.roamreaderunifiedapi.constants.Parameter.EnableContactlessPINBypass),
    POSCardholderInteractionInformation(com.valnetia.roamreaderunifiedapi.constants.Parameter.POSCardholderInteractionInformation),
    EnableUSQuickChipMode(com.valnetia.roamreaderunifiedapi.constants.Parameter.EnableUSQuickChipMode),
    MinBatteryLevel(com.valnetia.roamreaderunifiedapi.constants.Parameter.MinBatteryLevel),

    /**
     * BluetoothDeviceRssi and UsbDeviceInfo are wrapped like the card data entries. Their tag
     * property reads tagString from the library constant in the same way, whatever the constant
     * represents.
     */
    RedactedCardNumber(com.valnetia.roamreaderunifiedapi.constants.Parameter.RedactedCardNumber),
    BluetoothDeviceRssi(com.valnetia.roamreaderunifiedapi.constants.Parameter.BluetoothDeviceRssi),
    UsbDeviceInfo(com.valnetia.roamreaderunifiedapi.constants.Parameter.UsbDeviceInfo),
    OnlinePINKeyLocator(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnlinePINKeyLocator),
    PinByPassCFG(com.valnetia.roamreaderunifiedapi.constants.Parameter.PinByPassCFG),
    MobileCVMResults(com.valnetia.roamreaderunifiedapi.constants.Parameter.MobileCVMResults),
    EnablePinOnGlass(com.valnetia.roamreaderunifiedapi.constants.Parameter.EnablePinOnGlass),
    EnableUSDebitCreditMenu(com.valnetia.roamreaderunifiedapi.constants.Parameter.EnableUSDebitCreditMenu),
    USDebitCreditMenuFilter(com.valnetia.roamreaderunifiedapi.constants.Parameter.USDebitCreditMenuFilter),

    /**
     * The RSA data and key-ID entries form two pairs, one named with OAEP and one with WM. Each of
     * the four maps to its own library constant, so looking up one tag never yields its partner.
     */
    MagStripeFallbackRules(com.valnetia.roamreaderunifiedapi.constants.Parameter.MagStripeFallbackRules),
    CardSecurityCode(com.valnetia.roamreaderunifiedapi.constants.Parameter.CardSecurityCode),
    RSAEncryptedDataWM(com.valnetia.roamreaderunifiedapi.constants.Parameter.RSAEncryptedDataWM),
    RSAEncryptedDataOAEP(com.valnetia.roamreaderunifiedapi.constants.Parameter.RSAEncryptedDataOAEP),
    RSAKeyIDOAEP(com.valnetia.roamreaderunifiedapi.constants.Parameter.RSAKeyIDOAEP),
    RSAKeyIDWM(com.valnetia.roamreaderunifiedapi.constants.Parameter.RSAKeyIDWM),

    /**
     * If an entry is missing here, the library constant still exists. getEnumByTag for its tag
     * then reaches valueOf with a name that is not declared and throws, rather than returning
     * null.
     */
    ApplicationSelectionRegisteredProprietaryData(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationSelectionRegisteredProprietaryData),
    VirtualTrack6Data(com.valnetia.roamreaderunifiedapi.constants.Parameter.VirtualTrack6Data),
    First6PANDigits(com.valnetia.roamreaderunifiedapi.constants.Parameter.First6PANDigits),
    OnGuardKSN(com.valnetia.roamreaderunifiedapi.constants.Parameter.OnGuardKSN),


    /**
     * The lone semicolon ends the entry list. Kotlin requires it when an enum declares members
     * after its entries, as the companion object and the tag property do here.
     */
    ;

    /**
     * The companion holds the reverse lookup, so callers reach it as Parameter.getEnumByTag(tag)
     * without needing an entry first.
     */
    companion object {
        /**
         * Maps a tag string back to an entry in three steps: the library resolves the tag to its
         * own constant, that constant is turned into a name, and the name is looked up here. The
         * result is null when the library finds no constant or the name is empty. It throws
         * IllegalArgumentException when the library returns a constant that has no same-named
         * entry in this enum. For example, if the library resolves a tag to its PAN constant, name
         * becomes "PAN" and the result is Parameter.PAN.
         */
        fun getEnumByTag(tag: String): Parameter? {
            // The result is used through a safe call, so a null from getEnum is treated as no
            // match and leads to a null return instead of an exception.
            val parameter = com.valnetia.roamreaderunifiedapi.constants.Parameter.getEnum(tag)
            // toString on an enum constant returns its declared name unless the enum overrides it.
            // The lookup below depends on that text matching an entry name here.
            val name = parameter?.toString()
            // The empty check keeps valueOf from being called with an empty string, which would
            // throw. Any other name not declared above still throws, so a null result here means
            // only "no library constant" or "empty name", never "not declared in this enum". For
            // an entry p, getEnumByTag(p.tag) returns p only if the library's getEnum maps that
            // tag back to the same constant p wraps.
            return if (name != null && name.isNotEmpty()) valueOf(name) else null
        }
    }

    /**
     * A getter with no backing field: each access reads tagString from the wrapped library
     * constant. This enum stores no tag of its own and cannot override one. Two entries whose
     * library constants report the same tag string would report equal tags here too.
     */
    val tag: String
        get() = ruaParameter.tagString
}
