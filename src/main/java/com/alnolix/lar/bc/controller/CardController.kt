/*
 * Runs a payment card read and its chip transaction on a card reader in three phases, each started
 * by a fixed-width text request: getCard (GCR), goOnChip (GOC) and finishChip (FNC). Each entry
 * point parses its request with Format fields, checks the CardStateMachine, fills the queue
 * `available` and calls runNext, which sends one reader command at a time; every successful reply
 * reaches onResponse, which stores card data in the output data objects and calls runNext again.
 * Tags missing from a reply are collected in tagsToGet and fetched later with a raw command. State
 * changes come back through on(), which turns the Format of the phase into text for the handler
 * saved by that phase and then drops the handler. getCard must come first, since prepare creates
 * the lateinit data objects the other phases write.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.kmp.DeviceConfigMultiplatform
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.RepeatedField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.controller.handlers.GoOnChipInitHandler
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Takes the platform facade, a PIN controller used for PIN setup and key locators, the table
 * controller that supplies AIDs, public keys and table timestamps, and the callbacks that show
 * menus, messages and PIN prompts. As the state machine listener it gets every transition in on();
 * as a DeviceResponseHandler it gets reader replies in onResponse and progress in onProgress.
 */
public class CardController(
    private val pinpadMultiplatform: PinpadMultiplatform,
    private var pinpadController: PinpadController,
    private var table: TableController,
    private var callbacks: PinpadCallbacks
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    /**
     * Reference to the high level device manager.
     * The !! throws at construction when the platform has no device manager, so an instance always
     * holds a non-null manager.
     */
    private val manager: DeviceManagerMultiplatform = pinpadMultiplatform.deviceManager!!
    /**
     * Passed to DeviceConfigMultiplatform to load and store the reader configuration checksum that
     * decides how much configuration a card read resends.
     */
    private val context: Any? = pinpadMultiplatform.getContext()

    /**
     * Tags the reader is told, by ConfigureAmountDOLData, to report in its first transaction
     * reply; buildGetCardOutput reads PAN, Track 2, labels, service code and the other card fields
     * from that reply.
     */
    private val amountDOL = mutableListOf<Parameter>()
    /**
     * Filled once in init and sent by ConfigureContactlessOnlineDOLData, and only while
     * contactless is enabled.
     */
    private val contactlessOnlineDOLList = mutableListOf<Parameter>()
    /**
     * Starts with the init list and is sent by ConfigureContactlessResponseDOLData;
     * reconfigClessResponseDOL replaces its contents in finishChip, so later configuration
     * sequences send the replaced list rather than the init one.
     */
    private val contactlessResponseDOLList = mutableListOf<Parameter>()
    /**
     * Rebuilt by configureOnlineDOL on every chip goOnChip from the tags the caller asked for plus
     * fixed defaults.
     */
    private var onlineDOLList: MutableList<Parameter> = mutableListOf()
    /**
     * Reset to three defaults in continueGoOnChip and rebuilt from the host's tags in finishChip
     * before ConfigureResponseDOLData sends it.
     */
    private val responseDOLList = mutableListOf<Parameter>()
    /**
     * One handler per phase; buildOutput nulls the handler before calling it, so each request
     * reports at most once and a later transition for the same phase finds no handler.
     */
    private var gcrOutputHandler: PinpadOutputHandler? = null
    private var gocOutputHandler: PinpadOutputHandler? = null
    /**
     * The lateinit data objects from here on are created by prepare and back gcrOutFormat,
     * gocOutFormat and fncOutFormat, so a putString on one of them changes the text the next
     * buildOutput produces. Touching them before the first getCard throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private lateinit var appLabelData: DataString
    private lateinit var selectedAppTypeData: DataString
    private lateinit var track1Data: DataString
    private lateinit var track2Data: DataString
    private lateinit var track3Data: DataString
    private lateinit var panData: DataString
    private lateinit var expDateData: DataString
    private lateinit var cardholderNameData: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var hasSignatureData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var cardTypeData: DataString
    /**
     * Set only in on() when a card read ends in error (1 for codes 60, 61, 50 and 76, 2 for 70 and
     * 84, otherwise 0) and written into the status field by the next read that builds GCR data,
     * since the error output itself carries no Format text.
     */
    private var lastCardReadStatus = 0
    private lateinit var fncOutFormat: Format
    private lateinit var fncOutTagsField: DynamicField
    /**
     * AID selected for the transaction. Can be null.
     */
    private var selectedAppId: AID? = null
    /**
     * Index into listOfLabelsToBeSelected of the application sent for final selection; onProgress
     * uses it to show the chosen label.
     */
    private var selectedIndex = 0
    private lateinit var balanceData: DataString
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private lateinit var pinTryNumberData: DataNumber
    private lateinit var transactionStatusData: DataNumber

    private lateinit var appPANSeqNumberData: DataNumber
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var issuerCountryCodeData: DataString
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var gcrOutFormat: Format
    private lateinit var gocOutFormat: Format
    private lateinit var gocOutTagsField: DynamicField
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var fncOutIssuerScriptField: DynamicField
    private lateinit var gocInTagsField: DynamicField
    private lateinit var gocInTagsOptField: DynamicField
    /**
     * Tells the RawCommand reply which phase asked for the tags: EMVStartTransaction rebuilds the
     * GCR data, EMVTransactionData fills the GOC data and EMVCompleteTransaction fills the FNC
     * tags.
     */
    private var lastCommand: Command? = null
    /**
     * The command whose reply is pending; on a P2P encryption error it is queued again after the
     * key selection command.
     */
    private var runningCommand: Command? = null
    /**
     * The contactless step the reader expects next, chosen from the response type of the start
     * reply: EMVTransactionData for an amount DOL reply, EMVCompleteTransaction for an online DOL
     * reply and EMVTransactionStop for a response DOL reply. goOnChip and finishChip branch on it.
     */
    private var nextClessCommand: Command? = null
    /**
     * Set by the CardInserted progress message; it picks 70 over 84 when the reader reports no
     * mutually supported AIDs.
     */
    private var isCardInserted = false
    /**
     * EMV tags requested by the last DOL configuration.
     */
    private var requestedTags: Set<String>? = null
    /**
     * Filled from a LIST_OF_AIDS reply in the same order as the labels, so index i of one list
     * matches index i of the other; onAppSelected sends the AID at the index the menu returns.
     */
    private lateinit var listOfAidsToBeSelected: ArrayList<String>
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private var fncOutputHandler: PinpadOutputHandler? = null
    private lateinit var statusReadCardData: DataNumber
    private lateinit var finalDecisionData: DataNumber
    /**
     * True from GetCardResume.run until the first checksum reply, which then picks the
     * configuration sequence; a later checksum reply, with this false, stores the new checksum
     * instead.
     */
    private var isInitializing = false
    /**
     * Counted in onProgress from the PIN prompts and reported in the GOC output, capped at 9 since
     * the field holds one digit.
     */
    private var tryCount = 0
    private var acquirerId = ""
    /**
     * Queue of reader commands still to send; next() takes from the front, runNext sends, and each
     * successful reply calls runNext again.
     */
    private val available = mutableListOf<Command>()
    /**
     * The full configuration sequence; it is copied into the queue only when the reader checksum
     * differs from the stored one.
     */
    private val commands = mutableListOf<Command>()
    /**
     * Issuer public keys to be loaded to the device.
     */
    private val publicKeys = mutableListOf<PublicKey>()
    /**
     * Response type of the start reply when tags had to be fetched; the raw command reply uses it
     * to make the same state move the start reply would have made.
     */
    private var lastResponseType: ResponseType? = null
    private val state: CardStateMachine = CardStateMachine(this)
    /**
     * Concatenated hex tag ids that a reply lacked. buildGetCardOutput and buildMagGetCardOutput
     * create a new builder per read and later code uses it with !!, so it must not be reached
     * before one of them runs.
     */
    private var tagsToGet: StringBuilder? = null
    private var timestamp = ""
    /**
     * Diverse Amount data.
     */
    private var amount = ""
    private var amountOtherData = ""
    private var isInBlackListData = ""
    private var goOnlineData = ""
    private var riskManagementData = ""
    private var terminalFloorLimitData = ""
    private var targetPercentData = ""
    private var thresholdValueData = ""
    private var maximumTargetPercentageData = ""
    /**
     * Status of the host.
     * "0" --> on-line succeed.
     * Any other value --> on-line failed.
     */
    private var comHostStatusData = ""
    /**
     * Authorization response code, provided by the host.
     */
    private var authResponseCodeData = ""
    /**
     * TLV data, in hex, parsed into the complete transaction request.
     */
    private var fncInIssuerScriptField = ""
    private var transDate = ""
    private var transTime = ""
    /**
     * Parameters that override the values sent with the transaction commands.
     */
    private var changeParameters: Map<Parameter, Any>? = null
    /**
     * Read from the last character of the getCard request, then narrowed by table.canEnableCless;
     * when false, runNext skips the contactless configuration commands and configureTransaction
     * sets the overall contactless limit to zeros.
     */
    private var isClessEnabled = true
    private lateinit var getCardResume: GetCardResume
    /**
     * Read on every access, so prepare, parseCardData and rebuildGetCardOutput each see the mode
     * current at their own call. It chooses the Track 2 width, the Track 3 framing and whether the
     * PAN comes from SwipedDataWKPAN in hex or from the plain PAN tag.
     */
    private val secure: Boolean get() = PinpadState.isSecureCommMode()
    val cardState: CardStateMachine.CardStatus get() = state.state

    init {
        // Data object lists and the configuration command sequence for the reader
        amountDOL.add(Parameter.TerminalApplicationIdentifier)
        amountDOL.add(Parameter.ApplicationLabel)
        amountDOL.add(Parameter.Track2EquivalentData)
        amountDOL.add(Parameter.PAN)
        amountDOL.add(Parameter.ApplicationInterchangeProfile)
        amountDOL.add(Parameter.DedicatedFileName)
        amountDOL.add(Parameter.CardholderVerificationMethodList)
        amountDOL.add(Parameter.CardHolderName)
        amountDOL.add(Parameter.ApplicationExpirationDate)
        amountDOL.add(Parameter.ApplicationEffectiveDate)
        amountDOL.add(Parameter.IssuerCountryCode)
        amountDOL.add(Parameter.PANSequenceNumber)
        amountDOL.add(Parameter.ApplicationUsageControl)
        amountDOL.add(Parameter.ApplicationVersionNumber)
        amountDOL.add(Parameter.IssuerActionCodeDefault)
        amountDOL.add(Parameter.IssuerActionCodeDenial)
        amountDOL.add(Parameter.IssuerActionCodeOnline)
        amountDOL.add(Parameter.ApplicationPreferredName)
        amountDOL.add(Parameter.ApplicationCurrencyCode)
        amountDOL.add(Parameter.ApplicationCurrencyExponent)
        amountDOL.add(Parameter.IssuerCodeTableIndex)
        amountDOL.add(Parameter.TerminalVerificationResults)
        amountDOL.add(Parameter.TransactionStatusInformation)
        amountDOL.add(Parameter.InterfaceDeviceSerialNumber)
        amountDOL.add(Parameter.ServiceCode)
        amountDOL.add(Parameter.ApplicationIdentifier)
        amountDOL.add(Parameter.AmountAuthorizedNumeric)
        amountDOL.add(Parameter.ApplicationCryptogram)
        amountDOL.add(Parameter.CryptogramInformationData)
        amountDOL.add(Parameter.UnpredictableNumber)
        amountDOL.add(Parameter.CardholderVerificationMethodResult)
        amountDOL.add(Parameter.IssuerApplicationData)
        amountDOL.add(Parameter.ApplicationTransactionCounter)
        amountDOL.add(Parameter.ApplicationPriorityIndicator)
        amountDOL.add(Parameter.SwipedDataWKPAN)
        amountDOL.add(Parameter.RSAKeyIDWM)
        amountDOL.add(Parameter.TransactionCurrencyCode)
        contactlessOnlineDOLList.add(Parameter.ApplicationInterchangeProfile)
        contactlessOnlineDOLList.add(Parameter.DedicatedFileName)
        contactlessOnlineDOLList.add(Parameter.IssuerAuthenticationData)
        contactlessOnlineDOLList.add(Parameter.TerminalVerificationResults)
        contactlessOnlineDOLList.add(Parameter.TransactionDate)
        contactlessOnlineDOLList.add(Parameter.TransactionType)
        contactlessOnlineDOLList.add(Parameter.TransactionCurrencyCode)
        contactlessOnlineDOLList.add(Parameter.PANSequenceNumber)
        contactlessOnlineDOLList.add(Parameter.AmountAuthorizedNumeric)
        contactlessOnlineDOLList.add(Parameter.AmountOtherNumeric)
        contactlessOnlineDOLList.add(Parameter.TerminalApplicationVersionNumber)
        contactlessOnlineDOLList.add(Parameter.IssuerApplicationData)
        contactlessOnlineDOLList.add(Parameter.TerminalCountryCode)
        contactlessOnlineDOLList.add(Parameter.InterfaceDeviceSerialNumber)
        contactlessOnlineDOLList.add(Parameter.ApplicationCryptogram)
        contactlessOnlineDOLList.add(Parameter.CryptogramInformationData)
        contactlessOnlineDOLList.add(Parameter.TerminalCapabilities)
        contactlessOnlineDOLList.add(Parameter.CardholderVerificationMethodResult)
        contactlessOnlineDOLList.add(Parameter.TerminalType)
        contactlessOnlineDOLList.add(Parameter.ApplicationTransactionCounter)
        contactlessOnlineDOLList.add(Parameter.UnpredictableNumber)
        contactlessOnlineDOLList.add(Parameter.TransactionSequenceCounter)
        contactlessOnlineDOLList.add(Parameter.TransactionCategoryCode)
        contactlessOnlineDOLList.add(Parameter.IssuerScriptResultsForProcessor)
        contactlessOnlineDOLList.add(Parameter.FormFactorIndicator)
        contactlessOnlineDOLList.add(Parameter.CustomerExclusiveData)
        contactlessOnlineDOLList.add(Parameter.PAN)
        contactlessOnlineDOLList.add(Parameter.Track2EquivalentData)
        contactlessOnlineDOLList.add(Parameter.CVMOUTresult)
        contactlessOnlineDOLList.add(Parameter.ApplicationExpirationDate)
        contactlessOnlineDOLList.add(Parameter.AuthorizationResponseCode)
        contactlessOnlineDOLList.add(Parameter.TransactionStatusInformation)
        contactlessOnlineDOLList.add(Parameter.TransactionTime)
        contactlessResponseDOLList.add(Parameter.ApplicationInterchangeProfile)
        contactlessResponseDOLList.add(Parameter.DedicatedFileName)
        contactlessResponseDOLList.add(Parameter.IssuerAuthenticationData)
        contactlessResponseDOLList.add(Parameter.TerminalVerificationResults)
        contactlessResponseDOLList.add(Parameter.TransactionDate)
        contactlessResponseDOLList.add(Parameter.TransactionType)
        contactlessResponseDOLList.add(Parameter.TransactionCurrencyCode)
        contactlessResponseDOLList.add(Parameter.PANSequenceNumber)
        contactlessResponseDOLList.add(Parameter.AmountAuthorizedNumeric)
        contactlessResponseDOLList.add(Parameter.AmountOtherNumeric)
        contactlessResponseDOLList.add(Parameter.TerminalApplicationVersionNumber)
        contactlessResponseDOLList.add(Parameter.IssuerApplicationData)
        contactlessResponseDOLList.add(Parameter.TerminalCountryCode)
        contactlessResponseDOLList.add(Parameter.InterfaceDeviceSerialNumber)
        contactlessResponseDOLList.add(Parameter.ApplicationCryptogram)
        contactlessResponseDOLList.add(Parameter.CryptogramInformationData)
        contactlessResponseDOLList.add(Parameter.TerminalCapabilities)
        contactlessResponseDOLList.add(Parameter.CardholderVerificationMethodResult)
        contactlessResponseDOLList.add(Parameter.TerminalType)
        contactlessResponseDOLList.add(Parameter.ApplicationTransactionCounter)
        contactlessResponseDOLList.add(Parameter.UnpredictableNumber)
        contactlessResponseDOLList.add(Parameter.TransactionSequenceCounter)
        contactlessResponseDOLList.add(Parameter.TransactionCategoryCode)
        contactlessResponseDOLList.add(Parameter.IssuerScriptResultsForProcessor)
        contactlessResponseDOLList.add(Parameter.FormFactorIndicator)
        contactlessResponseDOLList.add(Parameter.CustomerExclusiveData)
        contactlessResponseDOLList.add(Parameter.PAN)
        contactlessResponseDOLList.add(Parameter.Track2EquivalentData)
        contactlessResponseDOLList.add(Parameter.CVMOUTresult)
        contactlessResponseDOLList.add(Parameter.CertificationAuthorityPublicKeyIndex)
        contactlessResponseDOLList.add(Parameter.TransactionStatusInformation)
        contactlessResponseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
        // Order matters here: runNext sends these front to back when the checksum changed. The
        // second GetFirmwareChecksumInfo comes after all configuration, so the new checksum is
        // stored only once every step before it got a successful reply, and EMVStartTransaction is
        // last because its reply begins the card handling.
        commands.add(Command.ConfigureUserInterfaceOptions)
        commands.add(Command.ConfigureContactlessTransaction)
        commands.add(Command.ClearAIDsList)
        commands.add(Command.SubmitAIDsWithTLVDataList)
        commands.add(Command.SubmitContactlessAIDsList)
        commands.add(Command.ClearPublicKeys)
        commands.add(Command.SubmitPublicKey)
        commands.add(Command.ConfigureAmountDOLData)
        commands.add(Command.ConfigureContactlessOnlineDOLData)
        commands.add(Command.ConfigureContactlessResponseDOLData)
        commands.add(Command.GetFirmwareChecksumInfo)
        commands.add(Command.EMVStartTransaction)
    }

    /**
     * Drops the queued commands and the three phase handlers, so pending commands are not sent and
     * any later output finds no handler; the state machine and the card data are left as they are.
     */
    fun release() {
        available.clear()
        gcrOutputHandler = null
        gocOutputHandler = null
        fncOutputHandler = null
    }

    /**
     * Returns 0 for an empty amount, as before any request was parsed; otherwise toLong, so
     * "000000001000" gives 1000. It feeds the amount shown with PIN prompts and the check in
     * canEnableCless.
     */
    private fun amount(): Long {
        return if (amount.isEmpty()) {
            0
        } else {
            amount.toLong()
        }
    }

    /**
     * Hands the text of one phase to the handler saved for that phase. The handler is read and
     * nulled before it is called, so a new handler saved while the call runs is not wiped. Result
     * 0 sends the Format text with the code; any other result sends the code alone. An unknown
     * function name does nothing.
     */
    private fun buildOutput(
        func: String,
        res: Int
    ) {
        Logger.d(
            TAG,
            "buildOutput - begin - $func  $res"
        )
        when (func) {
            "GCR" -> {
                val handler = gcrOutputHandler
                val format = gcrOutFormat
                gcrOutputHandler = null
                val output = if ((0 == res)) {
                    PinpadOutput(
                        func,
                        format.toString(),
                        res
                    )
                } else {
                    PinpadOutput(
                        func,
                        res
                    )
                }
                handler?.onPinpadResult(output)
                Logger.d(
                    TAG,
                    "buildOutput - end - $func $res $output"
                )
            }
            "GOC" -> {
                val handler = gocOutputHandler
                val format = gocOutFormat
                gocOutputHandler = null
                val output = if ((0 == res)) {
                    PinpadOutput(
                        func,
                        format.toString(),
                        res
                    )
                } else {
                    PinpadOutput(
                        func,
                        res
                    )
                }
                handler?.onPinpadResult(output)
                Logger.d(
                    TAG,
                    "buildOutput - end - $func $res $output"
                )
            }
            "FNC" -> {
                val handler = fncOutputHandler
                val format = fncOutFormat
                fncOutputHandler = null
                val output = if ((0 == res)) {
                    PinpadOutput(
                        func,
                        format.toString(),
                        res
                    )
                } else {
                    PinpadOutput(
                        func,
                        res
                    )
                }
                handler?.onPinpadResult(output)
                Logger.d(
                    TAG,
                    "buildOutput - end - $func $res $output"
                )
            }
            else -> {
            }
        }
    }

    /**
     * Resets the per-read values and creates fresh data objects and output Formats, so the data
     * fields of a previous card are not carried into the next output. Every build method writes
     * into the objects made here, so prepare must run before them; getCard calls it before parsing
     * its request.
     */
    private fun prepare() {
        Logger.d(TAG, "prepare")

        acquirerId = ""
        timestamp = ""
        amount = ""
        transDate = ""
        transTime = ""
        tryCount = 0
        isClessEnabled = true

        cardTypeData = DataNumber.N(CARD_TYPE_SIZE)
        statusReadCardData = DataNumber.N(STATUS_READ_CARD_SIZE)
        selectedAppTypeData = DataNumber.N(APP_TYPE_SIZE)
        selectedAcquirerIdData = DataNumber.N(TABLE_ACQ_SIZE)
        selectedTableRegIdData = DataNumber.N(TABLE_REG_ID_SIZE)
        track1Data = DataAlphaNumeric.A(TRACK1_MAX_SIZE)
        // The track 2 width depends on secure: 40 when it is true and 37 when it is false.
        // The same flag also chooses how track 3 is framed below.
        track2Data = DataAlphaNumeric.A(if (secure) TRACK2_NO_PAN_SIZE else TRACK2_COMPLETE_SIZE)
        track3Data = DataAlphaNumeric.A(TRACK3_MAX_SIZE)
        panData = DataAlphaNumeric.A(PAN_MAX_SIZE)
        appPANSeqNumberData = DataNumber.N(APP_PAN_SEQUENCE_NUM_SIZE)
        appLabelData = DataAlphaNumeric.A(APP_LABEL_SIZE)
        serviceCodeData = DataNumber.N(SERVICE_CODE_SIZE)
        cardholderNameData = DataAlphaNumeric.A(CARDHOLDER_NAME_SIZE)
        expDateData = DataNumber.N(EXP_DATE_SIZE)
        balanceData = DataNumber.N(BALANCE_SIZE)
        issuerCountryCodeData = DataNumber.N(ISSUER_COUNTRY_CODE_SIZE)

        // Trailing zero-filled padding field
        val paddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))

        // The list order is the GCR text layout. The Track 3 framing depends on secure, like the
        // Track 2 width above, and the unnamed free-size field between expiry date and balance is
        // never written by this class.
        val gcrFormatList = listOf(
            FixedField.field(cardTypeData, ' '),
            FixedField.field(statusReadCardData, ' '),
            FixedField.field(selectedAppTypeData, ' '),
            FixedField.field(selectedAcquirerIdData, ' '),
            FixedField.field(selectedTableRegIdData, ' '),
            SizedField.fieldWithSize(track1Data, ' '),
            SizedField.fieldWithSize(track2Data, ' '),
            if (secure) FixedField.field(track3Data, ' ') else SizedField.fieldWithSize(track3Data, ' '),
            SizedField.fieldWithSize(panData, ' '),
            FixedField.field('0', appPANSeqNumberData),
            FixedField.field(appLabelData, ' '),
            FixedField.field(serviceCodeData, ' '),
            FixedField.field(cardholderNameData, ' '),
            FixedField.field(expDateData, ' '),
            SizedField.fieldWithSize(DataAlphaNumeric.A(FREE_SIZE), ' '),
            FixedField.field(balanceData, ' '),
            FixedField.field(issuerCountryCodeData, ' '),
            FixedField.field(paddingData)
        )

        gcrOutFormat = Format(gcrFormatList)

        // One-digit flags written by buildGoOnChipOutput: the transaction status from the
        // cryptogram information, the others from the CVM result bits.
        transactionStatusData = DataNumber.N(1)
        hasSignatureData = DataNumber.N(1)
        isPinOfflineData = DataNumber.N(1)
        pinTryNumberData = DataNumber.N(1)
        isPinBlockedData = DataNumber.N(1)
        isPinOnlineData = DataNumber.N(1)
        encPinData = DataHex.H(ENCRYPTED_PIN_SIZE)
        ksnData = DataHex.H(KSN_SIZE)
        gocOutTagsSizeData = DataNumber.N(TAGS_SIZE_LEN)
        gocOutTagsField = DynamicField(gocOutTagsSizeData)
        val gocPaddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))

        val gocFormatList = listOf(
            FixedField.field('0', transactionStatusData),
            FixedField.field('0', hasSignatureData),
            FixedField.field('0', isPinOfflineData),
            FixedField.field('0', pinTryNumberData),
            FixedField.field('0', isPinBlockedData),
            FixedField.field('0', isPinOnlineData),
            FixedField.field(encPinData, '0'),
            FixedField.field(ksnData, '0'),
            gocOutTagsField,
            FixedField.field(gocPaddingData)
        )

        gocOutFormat = Format(gocFormatList)

        // Final decision digit, set by buildFinishOutput to 0, 1 or 2, or set to 2 by finishChip
        // for a declined contactless card.
        finalDecisionData = DataNumber.N(1)
        // Two-digit byte count of the issuer script results, written in buildFinishOutput.
        issuerScriptSizeData = DataNumber.N(ISSUER_SCRIPT_SIZE_LEN)
        fncOutIssuerScriptField = DynamicField(issuerScriptSizeData)
        val fncPaddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))
        fncOutTagsSizeData = DataNumber.N(TAGS_SIZE_LEN)
        fncOutTagsField = DynamicField(fncOutTagsSizeData)

        val fncFormatList = listOf(
            FixedField.field('0', finalDecisionData),
            fncOutTagsField,
            fncOutIssuerScriptField,
            FixedField.field('0', fncPaddingData)
        )

        fncOutFormat = Format(fncFormatList)
    }

    /*
   REQ FORMAT:
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
  | Acquirer   | App type  | Amount    | Trans Date | Trans Time | Timestamp | T.Id List   | Contactless |
  | id table   |           |           |            |            |           |             | enabled     |
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
  |  2 digit   |  2 digit  |  12 digit |   6 digit  |  6 digit   | 10 digit  | 2 digit     | 1 char      |
  |            |           |           |            |            |           | count +     | "1": true   |
  |            |           |           |            |            |           | 2+2 digit   | (default 1) |
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
   */
    fun getCard(input: String, outputHandler: PinpadOutputHandler): Int {
        // Returns 11 when the request can't be parsed, 10 when the state machine refuses to start
        // a read, 20 when the table timestamp is out of date and 0 when the read started; the card
        // data itself comes later through the handler as GCR text. With 20 the read waits until
        // resume() is called.
        Logger.d(TAG, "get - input: $input")

        val acquirerIdData = DataNumber.N(2)
        val appTypeData = DataNumber.N(2)
        val initialAmountAuthData = DataNumber.N(12)
        val transDateData = DataNumber.N(6)
        val transTimeData = DataNumber.N(6)
        val timestampData = DataNumber.N(10)
        val repeatCountData = DataNumber.N(REPEAT_LEN)

        val tableFormat = Format(
            listOf<FormatField>(
                FixedField.field(DataNumber.N(TABLE_ACQ_SIZE), "tableAcq"),
                FixedField.field(DataNumber.N(TABLE_REG_ID_SIZE), "tableRegId")
            )
        )

        val tableIdList = RepeatedField(repeatCountData, tableFormat)
        val isClessEnabledData = DataAlphaNumeric.A(1)

        val getCardFields = listOf(
            FixedField.field(acquirerIdData),
            FixedField.field(appTypeData),
            FixedField.field(initialAmountAuthData),
            FixedField.field(transDateData),
            FixedField.field(transTimeData),
            FixedField.field(timestampData),
            tableIdList,
            FixedField.field('1', isClessEnabledData)
        )

        val inFormat = Format(getCardFields)
        // Maps each acquirer table id to the set of its register ids taken from the request's
        // repeated list.
        val filter = hashMapOf<Int, HashSet<Int>>()
        val reasonCode: Int

        // prepare runs inside the try and before feed, so the data objects are rebuilt even for a
        // request that is then rejected with 11.
        try {
            prepare()
            inFormat.feed(input)

            acquirerId = acquirerIdData.string
            timestamp = timestampData.string

            // A false comparison means the stored table does not match the request timestamp; the
            // read is then parked rather than refused.
            val status = table.compareTableTimestamp(timestamp, acquirerId)

            if (!status) {
                Logger.d(TAG, "get - PP_TABEXP")
                PinpadState.setTableExpired(timestamp, acquirerId)
                reasonCode = 20
            } else {
                reasonCode = 0
            }

            Logger.d(
                TAG,
                "GetCard: acquirerIdData=$acquirerIdData appType=$appTypeData initialAmountAuthData=$initialAmountAuthData transDateData=$transDateData transTimeData=$transTimeData timestampData=$timestampData filterField=$tableIdList isClessEnabledData=$isClessEnabledData"
            )

            // Each repeated entry is a pair of two-digit ids. With count "02" and entries "0103"
            // and "0105" the filter becomes {1=[3, 5]}; a duplicate pair adds nothing, since the
            // value is a set.
            for (item in tableIdList.fields) {
                val entry = item as Format
                val acquirerIdItem = entry.getFieldById("tableAcq").data as DataNumber
                val regIdItem = entry.getFieldById("tableRegId").data as DataNumber
                Logger.d(TAG, "acqId: $acquirerIdItem - regId: $regIdItem - filter: $filter")
                if (!filter.containsKey(acquirerIdItem.int)) {
                    filter[acquirerIdItem.int] = HashSet()
                }
                filter[acquirerIdItem.int]?.add(regIdItem.int)
            }

            Logger.d(TAG, "get - filter: $filter")

            amount = initialAmountAuthData.string
            transTime = transTimeData.string
            transDate = transDateData.string
            // Any character other than "1" turns contactless off for this read.
            isClessEnabled = isClessEnabledData.string == "1"

            Logger.d(TAG, "get - isClessEnabled: $isClessEnabled")
        } catch (e: Exception) {
            Logger.e(TAG, "get (param problems): ", e)
            return 11
        }

        // The state checks run after parsing, so a malformed request returns 11 without touching
        // the state machine.
        if (!state.clear()) {
            Logger.d(TAG, "get !state.clear()")
            return 10
        }

        if (!state.startGetCard()) {
            Logger.d(TAG, "get !state.startGetCard()")
            return 10
        }

        // Saved only after the state machine accepted the read, so a refused request leaves the
        // handler of a running read in place.
        this.gcrOutputHandler = outputHandler

        // The state goes to expired and GetCardResume is still created but not run; resume() runs
        // it later once the state machine allows.
        if (reasonCode == 20) {
            Logger.d(TAG, "get - Setting state to \"expired\"")
            state.expired()
            PinpadState.setTableExpired(timestamp, acquirerId)
        }

        Logger.d(TAG, "get - Create GetCardResume")
        getCardResume = GetCardResume(acquirerId, appTypeData.int, filter)
        if (reasonCode == 0) {
            getCardResume.run()
        }

        Logger.d(TAG, "get - ret = $reasonCode")
        return reasonCode
    }

    /**
     * Continues a read parked by an expired table: when state.resume() allows it, the saved
     * GetCardResume restarts reader configuration with the request values kept from getCard;
     * otherwise the GCR handler gets 10. getCard must have run first, since getCardResume is
     * lateinit.
     */
    fun resume() {
        Logger.d("CardController", "resume - begin")

        var ret = 0
        if (state.resume()) {
            Logger.d("CardController", "resume - Execute getCardResume.run()")
            getCardResume.run()
        } else {
            ret = 10
            Logger.d("CardController", "resume - Execute getCardResume.run()")
        }

        Logger.d("CardController", "resume - ret = $ret")
        if (ret != 0) {
            gcrOutputHandler?.onPinpadResult(PinpadOutput("GCR", ret))
        }
    }

    /**
     * Returns 10 when the state machine refuses the phase and 11 for a malformed request or, on a
     * non-chip card, an amount other than the one from getCard. For cards other than contactless
     * it first sets up PIN entry: init result 0 goes straight on, 1 means the setup finishes later
     * and onGoOnChipInitResponse continues it, and any other code is returned as is. Contactless
     * cards go straight on.
     */
    fun goOnChip(input: String, outputHandler: PinpadOutputHandler): Int {
        if (!state.startGoOnChip()) {
            return 10
        }

        val amountData = DataNumber.N(12)
        val cashbackData = DataNumber.N(12)
        val isInBlackListData = DataNumber.N(1)
        val goOnlineData = DataNumber.N(1)
        val needPasswordData = DataNumber.N(1)
        val encryptModeData = DataNumber.N(1)
        val keyIndexData = DataNumber.N(2)
        val workingKeyData = DataHex.H(32)
        val riskManagementData = DataNumber.N(1)
        val terminalFloorLimitData = DataHex.H(8)
        val targetPercentData = DataNumber.N(2)
        val thresholdValueData = DataHex.H(8)
        val maximumTargetPercentageData = DataNumber.N(2)

        val issuerSpecificData = DynamicField(DataNumber.N(3), false)

        // Kept as members, not locals, because continueGoOnChip may run later from the PIN init
        // callback and still needs the requested tags.
        gocInTagsField = DynamicField(DataNumber.N(3))
        gocInTagsOptField = DynamicField(DataNumber.N(3))

        val format = Format(listOf(
                FixedField.field(amountData),
                FixedField.field(cashbackData),
                FixedField.field(isInBlackListData),
                FixedField.field(goOnlineData),
                FixedField.field(needPasswordData),
                FixedField.field(encryptModeData),
                FixedField.field(keyIndexData),
                FixedField.field(workingKeyData),
                FixedField.field(riskManagementData),
                FixedField.field(terminalFloorLimitData),
                FixedField.field(targetPercentData),
                FixedField.field(thresholdValueData),
                FixedField.field(maximumTargetPercentageData),
                issuerSpecificData,
                gocInTagsField,
                gocInTagsOptField
        ))

        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e("CardController", "chip (param problems): ", e)
            return 11
        }

        Logger.d("CardController", "GOC: Transaction value: $amountData")
        Logger.d("CardController", "GOC: Cashback: $cashbackData")
        Logger.d("CardController", "GOC: Black list: $isInBlackListData")
        Logger.d("CardController", "GOC: Go online: $goOnlineData")
        Logger.d("CardController", "GOC: Pin required: $needPasswordData")
        Logger.d("CardController", "GOC: Encrypt mode: $encryptModeData")
        Logger.d("CardController", "GOC: Key index: $keyIndexData")
        Logger.d("CardController", "GOC: Working key: ****")
        Logger.d("CardController", "GOC: Risk management: $riskManagementData")
        Logger.d("CardController", "GOC: Floor limit: $terminalFloorLimitData")
        Logger.d("CardController", "GOC: Target percent: $targetPercentData")
        Logger.d("CardController", "GOC: Threshold: $thresholdValueData")
        Logger.d("CardController", "GOC: Maximum target percent: $maximumTargetPercentageData")

        Logger.d("CardController", "GOC: Issuer specific data: ${issuerSpecificData.data}")
        Logger.d("CardController", "GOC: Required tags: ${gocInTagsField.data}")
        Logger.d("CardController", "GOC: Optional tags: ${gocInTagsOptField.data}")

        // For non-chip cards the amount must match the one already in use
        val transactionValue = amountData.string
        // The comparison is of strings, so "000000001000" and "1000" do not match. For a chip card
        // the GOC amount replaces the getCard amount, and the replaced value is what
        // getEMVTransactionData sends.
        if (state.cardType != CardStateMachine.CardType.CHIP) {
            if (transactionValue != amount) {
                return 11
            }
        } else {
            amount = transactionValue
        }
        amountOtherData = cashbackData.string
        // Kept as strings for getEMVTransactionData, which builds the reader command from them
        // when its turn in the queue comes.
        this.isInBlackListData = isInBlackListData.string
        this.goOnlineData = goOnlineData.string
        this.riskManagementData = riskManagementData.string
        this.terminalFloorLimitData = terminalFloorLimitData.string
        this.targetPercentData = targetPercentData.string
        this.thresholdValueData = thresholdValueData.string
        this.maximumTargetPercentageData = maximumTargetPercentageData.string

        // Saved before the PIN init so that a result arriving through the init callback still
        // finds a handler.
        gocOutputHandler = outputHandler
        if (state.cardType != CardStateMachine.CardType.CLESS) {
            val ret = pinpadController.init(PinpadController.TYPE_PIN,
                                            keyIndexData.string,
                                            encryptModeData.int,
                                            workingKeyData.string,
                                            pinpadMultiplatform.getKeyLocatorMapping(),
                                            GoOnChipInitHandler())

            when (ret) {
                0 -> return continueGoOnChip()
                1 -> return 0
                else -> return ret
            }
        } else {
            return continueGoOnChip()
        }
    }

    /**
     * An Error response code ends the phase with error 10, which on() reports as GOC output; any
     * other code runs continueGoOnChip, whose own return value is dropped here.
     */
    fun onGoOnChipInitResponse(data: Map<Parameter, Any?>) {
        if (ResponseCode.valueOf(data[Parameter.ResponseCode]?.toString() ?: "") == ResponseCode.Error) {
            state.error(10)
        } else {
            continueGoOnChip()
        }
    }

    /**
     * For a chip card it configures the online and response DOLs and queues the transaction data
     * command. For a contactless card the start reply already carried the contactless result, so
     * it fetches the requested tags with a raw command and marks lastCommand as EMVTransactionData
     * so the raw reply goes to the GOC branch of onResponse. Returns 10 if the contactless step
     * pending is transaction data or is unknown; any other card type ends in error 10 but returns
     * 0.
     */
    private fun continueGoOnChip(): Int {
        Logger.d("CardController", "gocInTagsField: ${gocInTagsField.data.toString()}")
        Logger.d("CardController", "gocInTagsOptField: ${gocInTagsOptField.data.toString()}")

        if (state.cardType == CardStateMachine.CardType.CHIP) {
            configureOnlineDOL(gocInTagsField.data.toString(), gocInTagsOptField.data.toString())
            // Three defaults only; finishChip rebuilds this list from the host's tags before the
            // response DOL is sent again.
            responseDOLList.clear();
            responseDOLList.add(Parameter.PAN)
            responseDOLList.add(Parameter.ResultofOnlineProcess)
            responseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
            available.add(Command.ConfigureOnlineDOLData)
            available.add(Command.ConfigureResponseDOLData)
            available.add(Command.EMVTransactionData)

            runNext()

        } else if (state.cardType == CardStateMachine.CardType.CLESS) {
            if (nextClessCommand == Command.EMVTransactionData) {
                return 10

            } else if (nextClessCommand == Command.EMVCompleteTransaction || nextClessCommand == Command.EMVTransactionStop) {
                // Required and optional tags are fetched together in one raw command built by
                // getTagCommand.
                val tagsBuilder = StringBuilder(gocInTagsField.data.toString())
                tagsBuilder.append(gocInTagsOptField.data.toString())
                tagsToGet = tagsBuilder

                lastCommand = Command.EMVTransactionData

                available.add(Command.RawCommand)
                // After a response DOL reply a stop follows the raw command; its reply, seen in
                // START_GO_ON_CHIP with this next step, moves the state to offline and then
                // success.
                if (nextClessCommand == Command.EMVTransactionStop) {
                    available.add(Command.EMVTransactionStop)
                }
                runNext()
            } else {
                return 10
            }
        } else {
            state.error(10)
        }
        return 0
    }

    /**
     * Returns 10 when the state machine refuses or the card type has no finish step. For a chip
     * card it sends the host's result to the card; for a contactless card whose next step is the
     * stop it decides locally without any reader command. The FNC text comes through on() once the
     * state reaches success from FINISH.
     */
    fun finishChip(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d("CardController", "finish - Begin: $input")

        if (!state.finish()) {
            return 10
        }

        val comHostStatusData = DataNumber.N(1)
        val issuerTypeData = DataNumber.N(1)
        val authResponseCodeData = DataAlphaNumeric.A(2)
        val fncInIssuerScriptField = DynamicField(DataNumber.N(3))
        val fncInIssuerSpecField = DynamicField(DataNumber.N(3), false)
        val fncInTagsField = DynamicField(DataNumber.N(3))

        val format = Format(listOf(
                FixedField.field(comHostStatusData, '0'),
                FixedField.field(issuerTypeData, '0'),
                FixedField.field(authResponseCodeData),
                fncInIssuerScriptField,
                fncInIssuerSpecField,
                fncInTagsField
        ))

        // Not wrapped in a try, unlike goOnChip and getCard, so a malformed request throws out of
        // finishChip after the state machine already moved to finish.
        format.feed(input)

        Logger.d("CardController", "finish - comHostStatusData: $comHostStatusData " +
                "- issuerTypeData: $issuerTypeData - authResponseCodeData: $authResponseCodeData " +
                "- fncInIssuerScriptField: $fncInIssuerScriptField - fncInIssuerSpecField: $fncInIssuerSpecField " +
                "- fncInTagsField: $fncInTagsField")

        fncOutputHandler = outputHandler
        // Chip: the response DOL is rebuilt from the host's tags, then complete transaction and
        // stop are queued; the stop reply in FINISH is what reaches success.
        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                configureResponseDOL(fncInTagsField.data.toString())
                available.add(Command.ConfigureResponseDOLData)
                available.add(Command.EMVCompleteTransaction)
                available.add(Command.EMVTransactionStop)
            }

            CardStateMachine.CardType.CLESS -> {
                val cmd = nextClessCommand
                if (cmd == Command.EMVTransactionStop) {
                    /* Marks the final decision as declined unless the host status is 0
                     * and the response code is "00", then reports success
                     */
                    if (comHostStatusData.int != 0
                            || authResponseCodeData.string != "00") {
                        finalDecisionData.putInt(2)
                    }
                    state.success()
                    return 0
                }
                else if (cmd == Command.EMVCompleteTransaction) {
                    // Replaces the contactless response DOL with the host's tags before sending it
                    // and completing.
                    reconfigClessResponseDOL(fncInTagsField.data.toString())
                    available.add(Command.ConfigureContactlessResponseDOLData)
                    available.add(Command.EMVCompleteTransaction)
                    available.add(Command.EMVTransactionStop)
                } else {
                    return 10
                }
            }

            else -> {
                return 10
            }
        }

        // Stored only when a reader command follows; the contactless stop path returns above and
        // leaves the earlier values.
        this.comHostStatusData = comHostStatusData.string
        this.authResponseCodeData = authResponseCodeData.string
        this.fncInIssuerScriptField = fncInIssuerScriptField.data.toString()
        // runNext overwrites this right away with the first queued command.
        runningCommand = Command.EMVCompleteTransaction
        runNext()

        return 0
    }

    /**
     * Builds the set of EMV application identifiers from the AID table, each with its TLV data.
     * [isCless] selects the contactless AIDs (using their contactless limits) instead of the
     * contact AIDs.
     */
    private fun configureAIDList(isCless: Boolean): Set<ApplicationIdentifier> {
        val aidList = hashSetOf<ApplicationIdentifier>()

        val tableList = table.applicationIdentifiers()
        tableList?.forEach { aidItem ->
            val aid = aidItem.AID
            // AIDs of ten characters or fewer are skipped. The first ten hex characters (five
            // bytes) become the key and the rest the name: "A0000000991234" gives key "A000000099"
            // and name "1234".
            if (aid != null && aid.length > 10) {
                val aidKey = aid.substring(0, 10)
                val aidName = aid.substring(10)
                val appVer1 = aidItem.APPVER1 ?: "0000"
                val appVer2 = aidItem.APPVER2 ?: "0000"
                val appVer3 = aidItem.APPVER3 ?: "0000"

                // Sort versions, highest first
                val sortedVers: List<String> = listOf(appVer1, appVer2, appVer3).sortedByDescending {
                    it
                }

                val allVerBiggerNonZero = sortedVers[0]
                val allVerSmallerNonZero = sortedVers.filter {
                    it != "0000"
                }.lastOrNull() ?: "0000" // Default all bytes zero
                // Each header is a tag and a one-byte length followed by the table value, appended
                // as stored except for country, currency and exponent, formatted with '0' fill to
                // 4, 4 and 2 digits, and the merchant, terminal and category codes, converted with
                // DataConverter.toHex. A missing TRMCNTRY, TRMCURR, TRMCURREXP, MERCHID, TRMID,
                // TRMCAPAB or TCC throws NullPointerException through the !!.
                val aidStr = StringBuilder("9F01060000000000")
                aidStr.append(aidItem.ACQ)
                aidStr.append("9F1A02")
                    .append(DataConverter.toFormattedStr('0', 4, aidItem.TRMCNTRY!!.toLong()))
                aidStr.append("5F2A02")
                    .append(DataConverter.toFormattedStr('0', 4, aidItem.TRMCURR!!.toLong()))
                aidStr.append("5F3601")
                    .append(DataConverter.toFormattedStr('0', 2, aidItem.TRMCURREXP!!.toLong()))
                aidStr.append("9F160F").append(DataConverter.toHex(aidItem.MERCHID!!))
                aidStr.append("9F1502").append(aidItem.MCC)
                aidStr.append("9F1C08").append(DataConverter.toHex(aidItem.TRMID!!))
                aidStr.append("9F3303").append(aidItem.TRMCAPAB!!)
                aidStr.append("9F4005").append(aidItem.ADDTRMCP)
                aidStr.append("9F3501").append(aidItem.TRMTYPE)
                aidStr.append("9F5301").append(DataConverter.toHex(aidItem.TCC!!))
                // With isCless false every AID gets a contact entry; with isCless true only AIDs
                // whose CTLSMODE is not "0" get one, and the rest give null and are left out.
                val entry: ApplicationIdentifier? = if (isCless && aidItem.CTLSMODE != "0") {
                    Logger.d("CardController", "Cless AID: $aid")
                    val floorLimit = aidItem.CTLSFLRLIM ?: ""
                    val cvmLimit = aidItem.CTLSCVMLIM ?: ""
                    val txnLimit = aidItem.CTLSTRNLIM ?: ""
                    val termCaps = aidItem.TRMCAPAB ?: ""
                    Logger.d(
                        "CardController",
                        "floorLimit: $floorLimit, cvmLimit: $cvmLimit, txnLimit: $txnLimit, termCaps: $termCaps"
                    )
                    aidStr.append("DF0305").append(aidItem.CTLSTACDEF)
                    aidStr.append("DF0405").append(aidItem.CTLSTACDEN)
                    aidStr.append("DF0505").append(aidItem.CTLSTACONL)
                    // The last tag in this literal lacks its final digit, which is the mode digit
                    // appended below, so the two appends must stay adjacent.
                    aidStr.append("DF0704000003E8" + "DF080114" + "DF090150" + "DF6C02000")

                    // The contactless mode is completed with one digit mapped from CTLSMODE
                    var aidMode = ""

                    // Example: CTLSMODE "4" gives "2" and "9" gives "6"; a null or unlisted mode
                    // gives "0".
                    val modeTbl = mapOf(
                        "1" to "3", "2" to "3",
                        "3" to "2", "4" to "2",
                        "5" to "4", "6" to "4",
                        "7" to "7",
                        "8" to "6", "9" to "6",
                        "0" to "0",
                    )
                    aidMode = modeTbl[aidItem.CTLSMODE] ?: "0"

                    aidStr.append(aidMode)
                    // Modes "3" and "4" add two further tag groups; APPTYPE "01" selects the first
                    // of two fixed variants.
                    if (aidItem.CTLSMODE == "3"
                        || aidItem.CTLSMODE == "4"
                    ) {
                        Logger.d(
                            "CardController",
                            "Adding tags for PayPass"
                        )
                        aidStr.append("DF84020108")
                        if (aidItem.APPTYPE == "01") {
                            aidStr.append("DF840101609F1D086C7A800000000000")
                        } else {
                            aidStr.append("DF840101409F1D084C7A800000000000")
                        }
                    }
                    Logger.d(
                        "CardController",
                        "AID: contactless tlvData $aidStr"
                    )

                    // Contactless limits and capabilities come from the table as stored, as empty
                    // strings when missing.
                    ApplicationIdentifier(
                        aidKey = aidKey,
                        aidName = aidName,
                        aidBiggerVer = allVerBiggerNonZero,
                        aidSmallerVer = allVerSmallerNonZero,
                        dataFormat = "00",
                        version = "01",
                        floorLimit = floorLimit,
                        cvmLimit = cvmLimit,
                        txnLimit = txnLimit,
                        termCaps = termCaps,
                        tlvData = aidStr.toString()
                    )
                } else if (!isCless) {
                    Logger.d(
                        "CardController",
                        "Contact AID: $aid $aidKey $aidName $allVerBiggerNonZero $allVerSmallerNonZero"
                    )

                    aidStr.append("DF0305").append(aidItem.TACDEF)
                    aidStr.append("DF0405").append(aidItem.TACDEN)
                    aidStr.append("DF0505").append(aidItem.TACONL)
                    aidStr.append("9F1B04").append(aidItem.FLRLIMIT)
                    Logger.d(
                        "CardController",
                        "AID: contact tlvData $aidStr"
                    )

                    ApplicationIdentifier(
                        aidKey = aidKey,
                        aidName = aidName,
                        aidBiggerVer = allVerBiggerNonZero,
                        aidSmallerVer = allVerSmallerNonZero,
                        dataFormat = "00",
                        version = "01",
                        tlvData = aidStr.toString()
                    )
                } else {
                    null
                }

                // Entries land in a hash set, so two equal entries collapse into one.
                if (entry != null) {
                    Logger.d("CardController", "AID: $entry")
                    aidList.add(entry)
                }
            }
        }
        return aidList
    }
    /**
     * Builds the EMVStartTransaction parameters from the first AID of the table, so GetCardResume
     * must have filtered it first. A LinkedHashMap keeps insertion order with Command first. An
     * absent or empty table gives an empty map. Missing table fields throw NullPointerException,
     * and a non-numeric country, currency, exponent or amount throws NumberFormatException, which
     * runNext turns into error 40.
     */
    private fun configureTransaction(): Map<Parameter, Any> {
        Logger.d("CardController", "configureTransaction - begin")
        val tableList = table.applicationIdentifiers()
        if (tableList != null) {
            if (tableList.isNotEmpty()) {
                val aidItem = tableList[0]

                Logger.d("CardController", "configureTransaction Table: $aidItem")

                val parameters = LinkedHashMap<Parameter, Any>()
                parameters[Parameter.Command] =
                    Command.EMVStartTransaction       // Always first TAG
                parameters[Parameter.TerminalCountryCode] =
                    DataConverter.toFormattedStr('0', 4, aidItem.TRMCNTRY!!.toLong())
                parameters[Parameter.TransactionCurrencyCode] =
                    DataConverter.toFormattedStr('0', 4, aidItem.TRMCURR!!.toLong())
                parameters[Parameter.TransactionCurrencyExponent] =
                    DataConverter.toFormattedStr('0', 2, aidItem.TRMCURREXP!!.toLong())

                parameters[Parameter.TerminalCapabilities] = aidItem.TRMCAPAB!!

                parameters[Parameter.AdditionalTerminalCapabilities] =
                    aidItem.ADDTRMCP!!

                parameters[Parameter.TerminalType] = aidItem.TRMTYPE!!
                parameters[Parameter.DefaultValueForTDOL] = aidItem.TDOLDEF!!
                parameters[Parameter.DefaultValueForDDOL] = aidItem.DDOLDEF!!
                // The amount goes twice: as the 12 digits from the request and as 8 hex digits, so
                // "000000001000" becomes 1000 and then "000003E8". The other amount is zero in
                // this map; goOnChip sends the cashback later through getEMVTransactionData.
                parameters[Parameter.AmountAuthorizedNumeric] = amount
                parameters[Parameter.AmountAuthorizedBinary] =
                    DataConverter.toFormattedStr('0', 8, amount.toLong(), 16)
                parameters[Parameter.AmountOtherNumeric] = "000000000000"
                parameters[Parameter.AmountOtherBinary] = "00000000"

                val appVer1: String = aidItem.APPVER1 ?: "0000"
                val appVer2: String = aidItem.APPVER2 ?: "0000"
                val appVer3: String = aidItem.APPVER3 ?: "0000"

                // Use the highest of the 3 versions
                val allVer = mutableListOf<String>().apply {
                    add(appVer1)
                    add(appVer2)
                    add(appVer3)
                }
                val sortedVers: List<String> = allVer.sortedByDescending { it }

                // Only the highest version is sent here; configureAIDList also passes the lowest
                // non-zero one per AID.
                parameters[Parameter.TerminalApplicationVersionNumber] = sortedVers.get(0)

                parameters[Parameter.MerchantIdentifier] = DataConverter.toHex(aidItem.MERCHID!!)
                parameters[Parameter.MerchantCategoryCode] = aidItem.MCC!!
                parameters[Parameter.TerminalIdentification] = DataConverter.toHex(aidItem.TRMID!!)
                parameters[Parameter.TerminalActionCodeDefault] = aidItem.TACDEF!!
                parameters[Parameter.TerminalActionCodeDenial] = aidItem.TACDEN!!
                parameters[Parameter.TerminalActionCodeOnline] = aidItem.TACONL!!
                parameters[Parameter.TerminalFloorLimit] = aidItem.FLRLIMIT!!

                parameters[Parameter.TransactionCategoryCode] = DataConverter.toHex(aidItem.TCC!!)

                val authorizationList = "59315A3159325A3259335A333030303530313034"
                parameters[Parameter.AuthorizationResponseCodeList] = authorizationList
                parameters[Parameter.TransactionTime] = transTime
                parameters[Parameter.TransactionDate] = transDate
                parameters[Parameter.ExtraProgressMessageFlag] = "01"
                parameters[Parameter.POSEntryMode] = "00"

                // All F is sent when contactless stays on; zeros when it was turned off by the
                // request or by canEnableCless.
                if (isClessEnabled) {
                    parameters[Parameter.OverallContactlessTransactionLimit] = "FFFFFFFF"
                } else {
                    parameters[Parameter.OverallContactlessTransactionLimit] = "00000000"
                }
                parameters[Parameter.OnlinePINBlockFormat] = "00"

                // The key locator from the PIN controller is used when there is one; otherwise a
                // fixed fallback value goes in its place.
                val pinKey = pinpadController.getClssPinKeyLocator(
                    keyLocatorMapping = pinpadMultiplatform.getKeyLocatorMapping()
                )?.also {
                    parameters[Parameter.OnlinePINKeyLocator] = it
                }
                if (pinKey == null) {
                    parameters[Parameter.OnlinePINKeyLocator] = "00010001"
                }
                parameters[Parameter.TransactionType] = "00"
                Logger.d("CardController", "configureTransaction - end - $parameters")

                return parameters
            }

        }

        return mapOf()
    }    /**
     * Returns up to [length] characters of [myString] starting at [start]. When [start] + [length]
     * goes past the end of the string, returns all characters till the end of the string instead
     * of throwing.
     */
    private fun lengthSubString(myString: String, start: Int, length: Int): String {
        // A start past the end of the string still throws from substring, since endIndex is then
        // below start.
        val endIndex = com.alnolix.lar.bc.controller.helper.Math.min(length + start, myString.length)
        return myString.substring(startIndex = start, endIndex = endIndex)
    }
    /**
     * Determines whether [tag] has more than one byte, e.g. "5F34", "DF01", "9F41".
     *
     * The first byte of [tag] is read as a hex value; when its 5 lowest bits are all set
     * (value & 0x1F == 0x1F), the tag continues in the following byte.
     */
    private fun tagHasTwoBytes(tag: String): Boolean {
        val firstByte = lengthSubString(tag, 0, 2)

        // HEX to DEC
        val intByte = firstByte.toInt(16)

        // Example: "9F" is 10011111, whose low five bits are all ones, so true; "5A" is 01011010,
        // so false. Only the first two characters are read.
        return (intByte and 0x1f) == 0x1f
    }

    /**
     * Reads a hex string of concatenated tag ids with no lengths or values. A tag whose first byte
     * has all five low bits set continues while each further byte has its high bit set: "9F265A"
     * gives "9F26" and "5A", and "DF8101" gives one tag. An odd length or a tag cut short throws
     * StringIndexOutOfBoundsException.
     */
    private fun parseListOfEMVTags(psTags: String): List<String> {
        Logger.d("CardController", "parseListOfEMVTags - Begin - psTags: $psTags")
        var i = 0
        val tags = mutableListOf<String>()

        while (i < psTags.length) {
            val tag = StringBuilder()

            // Reading upper byte.
            tag.append(psTags[i++]).append(psTags[i++])

            // If lower five bits of upper byte are set to 1, read next byte of tag
            if (tagHasTwoBytes(tag.toString())) {

                var read: String
                do {
                    // Read the next byte of the tag
                    read = (psTags[i++].toString() + psTags[i++])

                    tag.append(read)

                    // A set high bit means another byte follows
                } while ((read.toInt(16) and 128) > 0)
            }
            tags.add(tag.toString())
        }
        Logger.d("CardController", "parseListOfEMVTags - End - tags: $tags")
        return tags
    }
    /**
     * These three tags are dropped from the contact DOL requests; the contactless response DOL
     * keeps them.
     */
    private fun removeCLESSTags(tags: MutableList<String>) {
        tags.removeAll { it == "9F66" || it == "9F6C" || it == "9F6E" }
        Logger.d("CardController", "Removing 9F66, 9F6C and 9F6E: $tags")
    }

	/**
	 * requestedTags keeps every parsed tag, even those Parameter does not know, so filterTlvData
	 * can queue the missing ones; onlineDOLList gets only tags that map to a Parameter. The
	 * defaults appended below are always asked of the reader but reach the tag output only if the
	 * caller requested them, since filterTlvData keeps requested tags only.
	 */
	private fun configureOnlineDOL(psTags: String?, psTagsOpt: String?) {
		Logger.d(TAG, "configureOnlineDOL - Begin - psTags: $psTags psTagsOpt: $psTagsOpt")
		
		var tags = ArrayList<String>()
		if (psTags != null) {
			tags.addAll(parseListOfEMVTags(psTags))
		}
		
		if (psTagsOpt != null) {
			tags.addAll(parseListOfEMVTags(psTagsOpt))
		}
		
		removeCLESSTags(tags)
		requestedTags = HashSet(tags)
		onlineDOLList.clear()
		tags.forEach {
			Parameter.getEnumByTag(it)?.let { parameter ->
				onlineDOLList += parameter
			}
		}
		
		// Add the default parameters
		if (!onlineDOLList.contains(Parameter.PAN)) {
			onlineDOLList += Parameter.PAN
		}
		if (!onlineDOLList.contains(Parameter.Track2EquivalentData)) {
			onlineDOLList += Parameter.Track2EquivalentData
		}
		if (!onlineDOLList.contains(Parameter.OnlinePINBlock)) {
			onlineDOLList += Parameter.OnlinePINBlock
		}
		if (!onlineDOLList.contains(Parameter.OnlinePINSMID)) {
			onlineDOLList += Parameter.OnlinePINSMID
		}
		if (!onlineDOLList.contains(Parameter.CVMOUTresult)) {
			onlineDOLList += Parameter.CVMOUTresult
		}
		if (!onlineDOLList.contains(Parameter.IssuerCodeTableIndex)) {
			onlineDOLList += Parameter.IssuerCodeTableIndex
		}
		if (!onlineDOLList.contains(Parameter.ApplicationPreferredName)) {
			onlineDOLList += Parameter.ApplicationPreferredName
		}
		if (!onlineDOLList.contains(Parameter.ApplicationLabel)) {
			onlineDOLList += Parameter.ApplicationLabel
		}
		if (!onlineDOLList.contains(Parameter.KSN)) {
			onlineDOLList += Parameter.KSN
		}
		if (!onlineDOLList.contains(Parameter.EncryptedTrack)) {
			onlineDOLList += Parameter.EncryptedTrack
		}
		
		Logger.d(TAG, "configureOnlineDOL - End - onlineDOLList: $onlineDOLList")
	}
	
	/**
	 * Builds the EMVTransactionData command from the GOC request values and the selected
	 * application's action codes. It throws when no application was selected by buildGetCardOutput
	 * or rebuildGetCardOutput. Values from changeParameter override the built ones, except the key
	 * locator and PIN block format, which are set after the overrides.
	 */
	private fun getEMVTransactionData(): Map<Parameter, Any> {
		Logger.d(TAG, "getEMVTransactionData - begin")
		
		val map = HashMap<Parameter, Any>()
		
		if (selectedAppId == null) throw UninitializedPropertyAccessException("selectedAppId")
		
		// A black list flag "1" becomes "01".
		var hotlistValue = "0".plus(isInBlackListData)
		var floorLimit = "00000000"
		var targetPercent = "00"
		var maximumTargetPercentage = "00"
		var thresholdValue = "00000000"
		
		// Risk management is on when the stored flag contains "1"; then the host's floor limit,
		// percentages and threshold are used, otherwise all zero.
		if (riskManagementData.contains("1")) {
			floorLimit = this.terminalFloorLimitData
			targetPercent = this.targetPercentData
			thresholdValue = this.thresholdValueData
			maximumTargetPercentage = this.maximumTargetPercentageData
		}
		
		map[Parameter.Command] = Command.EMVTransactionData
		map[Parameter.AmountAuthorizedNumeric] = amount
		map[Parameter.AmountOtherNumeric] = amountOtherData
		map[Parameter.CardIsInTheHotlist] = hotlistValue
		// A go-online flag "1" sends a zero floor limit whatever risk management says.
		map[Parameter.TerminalFloorLimit] = if(goOnlineData != "1") floorLimit else "00000000"
		map[Parameter.TargetPercentage] = targetPercent
		map[Parameter.ThresholdValue] = thresholdValue
		map[Parameter.Maximumtargetpercentage] = maximumTargetPercentage
		map[Parameter.TerminalActionCodeDefault] = selectedAppId!!.TACDEF!!
		map[Parameter.TerminalActionCodeDenial] = selectedAppId!!.TACDEN!!
		map[Parameter.TerminalActionCodeOnline] = selectedAppId!!.TACONL!!
		
		Logger.d(TAG, "getEMVTransactionData - before change - map: $map")
		
		// changeParameters stays set after this call; it is cleared in getEMVCompleteTransaction
		// when the host succeeded and by the next buildGetCardOutput.
		if (changeParameters != null && !changeParameters!!.isEmpty()) {
			for (parameter in changeParameters!!.keys) {
				val value = changeParameters!![parameter]
				if (value != null) {
					map[parameter] = value
				}
			}
		}
		
		Logger.d(TAG, "getEMVTransactionData - after change - map: $map")
		
		// The key locator is the one left by the last PIN init; null sends an empty string.
		map[Parameter.OnlinePINKeyLocator] = pinpadController.keyLocator ?: ""
		map[Parameter.OnlinePINBlockFormat] = "00"
		
		Logger.d(TAG, "getEMVTransactionData - end - map: $map")
		
		return map
	}

	/**
	 * Same steps as configureOnlineDOL for one tag list: the requested set now holds only the
	 * host's finish tags, replacing the goOnChip set, and the three defaults are appended when
	 * absent.
	 */
	private fun configureResponseDOL(psTags: String?) {
		Logger.d(TAG, "configureResponseDOL - Begin - psTags: $psTags")

		var tags = ArrayList<String>()
		if (psTags != null) {
			tags.addAll(parseListOfEMVTags(psTags))
		}

		removeCLESSTags(tags)
		requestedTags = HashSet(tags)
		responseDOLList.clear()
		tags.forEach {
			Parameter.getEnumByTag(it)?.let { parameter ->
				responseDOLList += parameter
			}
		}
		
		// Add the default parameters
		if (!responseDOLList.contains(Parameter.PAN)) {
			responseDOLList += Parameter.PAN
		}
		if (!responseDOLList.contains(Parameter.ResultofOnlineProcess)) {
			responseDOLList += Parameter.ResultofOnlineProcess
		}
		if (!responseDOLList.contains(Parameter.TerminalDecisionafterGenerateAC)) {
			responseDOLList += Parameter.TerminalDecisionafterGenerateAC
		}

		Logger.d(TAG, "configureResponseDOL - End - responseDOLList: $responseDOLList")
	}

	/**
	 * Unlike the contact lists, the three contactless tags are not removed here. requestedTags is
	 * replaced as well, so the FNC tag filter works on this set.
	 */
	private fun reconfigClessResponseDOL(psTags: String?) {
		Logger.d(TAG, "reconfigClessResponseDOL - Begin - psTags: $psTags")

		val tags = ArrayList<String>()
		if (psTags != null) {
			tags.addAll(parseListOfEMVTags(psTags))
		}

		requestedTags = HashSet(tags)
		contactlessResponseDOLList.clear()
		tags.forEach {
			Parameter.getEnumByTag(it)?.let { parameter ->
				contactlessResponseDOLList += parameter
			}
		}
		
		// Add the default parameters
		if (!contactlessResponseDOLList.contains(Parameter.PAN)) {
			contactlessResponseDOLList += Parameter.PAN
		}
		if (!contactlessResponseDOLList.contains(Parameter.ResultofOnlineProcess)) {
			contactlessResponseDOLList += Parameter.ResultofOnlineProcess
		}
		if (!contactlessResponseDOLList .contains(Parameter.TerminalDecisionafterGenerateAC)) {
			contactlessResponseDOLList += Parameter.TerminalDecisionafterGenerateAC
		}

		Logger.d(TAG, "reconfigClessResponseDOL - End - contactlessResponseDOLList: $contactlessResponseDOLList")
	}
	
	/**
	 * Host status "0" means the host answered: result "01", the host's response code and every
	 * known tag from the issuer script TLV go to the reader. Any other status sends result "02"
	 * with response code "00" and also stores "00" in authResponseCodeData.
	 */
	private fun getEMVCompleteTransaction(): Map<Parameter, Any> {
		Logger.d(TAG, "getEMVCompleteTransaction - begin")
		
		val map = HashMap<Parameter, Any>()
		
		if (comHostStatusData == "0") {
			map[Parameter.Command] = Command.EMVCompleteTransaction
			map[Parameter.ResultofOnlineProcess] = "01"
			map[Parameter.AuthorizationResponseCode] = authResponseCodeData
			
			Logger.d(TAG, "getEMVCompleteTransaction: fncInIssuerScriptField = $fncInIssuerScriptField")
			
			// Walk the TLV data: tag (one or two bytes), length (short or long form), value
			var index = 0
			// Two-byte tags only: a first byte with the low five bits set takes one more byte.
			// Example "9F1801AB": tag "9F18", length 1, value "AB". A length byte over 0x7F is
			// long form: "81" means one more byte holds the length.
			while (index < fncInIssuerScriptField.length) {
				var tag = lengthSubString(fncInIssuerScriptField, index, 2)
				index += 2
				if (tagHasTwoBytes(tag)) {
					tag += lengthSubString(fncInIssuerScriptField, index, 2)
					index += 2
				}
				var length = lengthSubString(fncInIssuerScriptField, index, 2).toInt(16)
				index += 2
				if (length > 0x7f) {
					val moreBytes = length - 0x80
					length = lengthSubString(fncInIssuerScriptField, index, moreBytes * 2).toInt(16)
					index += moreBytes * 2
				}
				val dataSize = length * 2
				val value = lengthSubString(fncInIssuerScriptField, index, dataSize)
				index += dataSize
				Logger.d(TAG, "getEMVCompleteTransaction: tag = $tag")
				
				// A TLV for AuthorizationResponseCode overrides the host's code put above; unknown
				// tags are skipped.
				Parameter.getEnumByTag(tag)?.let { parameter -> map[parameter] = value }
			}
			Logger.d(TAG, "getEMVCompleteTransaction - map: $map")
			
			var authRespCode = map[Parameter.AuthorizationResponseCode]?.toString() ?: ""
			// Hex the AuthorizationResponseCode
			if (authRespCode.isNotEmpty()){
				// The response code, from the request or from the TLV, goes through
				// DataConverter.toHex before sending; changeParameters values are applied after
				// this and go as given.
				authRespCode = DataConverter.toHex(authRespCode)
				map[Parameter.AuthorizationResponseCode] = authRespCode
			}
			
			Logger.d(TAG, "getEMVCompleteTransaction - before change - map: $map")
			
			if (changeParameters != null && !changeParameters!!.isEmpty()) {
				for (parameter in changeParameters!!.keys) {
					val value = changeParameters!![parameter]
					if (value != null) {
						map[parameter] = value
					}
				}
			}
			
			Logger.d(TAG, "getEMVCompleteTransaction - after change - map: $map")
			
			// Reset the changeParameters once applied
			changeParameters = null
		} else {
			map[Parameter.Command] = Command.EMVCompleteTransaction
			map[Parameter.ResultofOnlineProcess] = "02"
			authResponseCodeData = "00"
			map[Parameter.AuthorizationResponseCode] = authResponseCodeData
		}
		
		return map
	}
	
	/**
	 * A move of the state to ABORT makes on() call callbacks.onAbort; then the pending reader
	 * command is cancelled and the executing state cleared. A GetCardResume run after the abort
	 * returns at once.
	 */
	fun abort () {
		Logger.d(TAG, "abort - begin")
		
		state.abort()
		manager.cancelLastCommand()
		PinpadState.clearExecutingState()
		
		Logger.d(TAG, "abort - end")
	}
	
	/**
	 * Sends a stop with the caller's handler instead of the queue, so the reply goes to that
	 * handler; nothing in this class's queue or state changes here.
	 */
	fun stop(handler: DeviceResponseHandler) {
		Logger.d(TAG, "stopEMV - begin")
		
		val map = mutableMapOf(Parameter.Command to Command.EMVTransactionStop)
		manager.sendCommand(map, handler)
		
		Logger.d(TAG, "stopEMV - end")
	}
	
	/**
	 * Wraps tagsToGet in the raw command: a fixed header, the tag byte count as two hex digits,
	 * the tags and a trailing "00". "5A5F24" (three bytes) gives length "03". An empty buffer
	 * gives an empty command.
	 */
	private fun getTagCommand(): String {
		if (tagsToGet!!.isNotEmpty()) {
			return "FF81300000" + DataConverter.toFormattedStr('0', 2, tagsToGet!!.length.toLong() / 2, 16) + tagsToGet + "00"
		} else return ""
		
	}
	
	/**
	 * Pops the next command and sends it; the reply comes back through onResponse, which calls
	 * runNext again, so the queue moves one reply at a time. A step that sends nothing recurses
	 * straight to the next. A NumberFormatException ends the phase with error 40 and the queue
	 * still moves on; other exceptions leave runNext.
	 */
	private fun runNext() {
		Logger.d(TAG, "runNext - begin: $available")
		
		runningCommand = next()
		
		Logger.d(TAG, "runNext - runningCommand = $runningCommand")
		
		if (runningCommand == null) {
			Logger.d(TAG, "runNext - end")
			return
		}
		
		// When no command is sent to the device, move on to the next one
		var success = true
		try {
			when (runningCommand) {
				
				Command.ClearAIDsList -> {
					manager.clearAIDSList(CardControllerHandler())
				}
				
				Command.ClearPublicKeys -> {
					manager.clearPublicKeys(CardControllerHandler())
				}
				
				Command.SubmitAIDsWithTLVDataList -> {
					manager.submitAIDWithTLVDataList(configureAIDList(false), CardControllerHandler())
				}
				
				Command.ConfigureUserInterfaceOptions -> {
					manager.setUserInterfaceOptions(CardControllerHandler())
				}
				
				Command.ConfigureAmountDOLData -> {
					manager.setAmountDOL(amountDOL, CardControllerHandler())
				}
				
				Command.GetFirmwareChecksumInfo -> {
					manager.getFirmwareChecksumInfo(CardControllerHandler())
				}
				
				Command.RawCommand -> {
					Logger.d(TAG, "Calling rawCommand to get tags: $tagsToGet")
					manager.sendRawcommand(getTagCommand(), CardControllerHandler())
				}
				
				Command.ConfigureOnlineDOLData -> {
					manager.setOnlineDOL(onlineDOLList, CardControllerHandler())
				}
				
				Command.ConfigureResponseDOLData -> {
					manager.setResponseDOL(responseDOLList, CardControllerHandler())
				}
				
				Command.EMVStartTransaction -> {
					manager.sendCommand(configureTransaction(), CardControllerHandler())
				}
				
				Command.EMVTransactionData -> {
					manager.sendCommand(getEMVTransactionData(), CardControllerHandler())
				}
				
				Command.EMVCompleteTransaction -> {
					manager.sendCommand(getEMVCompleteTransaction(), CardControllerHandler())
				}
				
				Command.EMVTransactionStop -> {
					val map = mutableMapOf(Parameter.Command to Command.EMVTransactionStop)
					manager.sendCommand(map, CardControllerHandler())
				}
				
				// When contactless is off, the contactless configuration steps send nothing and
				// the queue moves on.
				Command.ConfigureContactlessTransaction -> {
					if (isClessEnabled) {
						manager.configureContactlessTransactionOptions(CardControllerHandler())
					} else {
						success = false
					}
				}
				
				Command.SubmitPublicKey -> {
					// With no keys left the command sends nothing and the queue moves on.
					if (publicKeys.size > 0) {
						// Keys are taken from the end of the list. next() leaves SubmitPublicKey
						// at the front while more than one key remains, so each key costs one
						// command and one reply.
						val pk = publicKeys.removeAt(publicKeys.size - 1)
						
						Logger.d(TAG, "runNext - pk.getFormattedString: ${pk.formattedString}")
						Logger.d(TAG, "runNext - pk.getCAPublicKeyIndex: ${pk.cAPublicKeyIndex}")
						Logger.d(TAG, "runNext - pk.getChecksum: ${pk.checksum}")
						Logger.d(TAG, "runNext - pk.getExponentOfPublicKey: ${pk.exponentOfPublicKey}")
						Logger.d(TAG, "runNext - pk.getKey: ${pk.key}")
						Logger.d(TAG, "runNext - pk.getRID: ${pk.rID}")
						
						manager.submitPublicKey(pk, CardControllerHandler())
					} else success = false
				}
				
				Command.SubmitContactlessAIDsList -> {
					if (isClessEnabled) {
						val listAID = configureAIDList(true)
						if (!listAID.isEmpty()) {
							manager.submitContactlessAIDList(listAID, CardControllerHandler())
						} else {
							success = false
						}
					} else {
						success = false
					}
				}
				
				// Queued only after a P2P encryption error, ahead of the failed command being
				// tried again.
				Command.SelectE2EKey -> {
					val cmd =
						"FF8430008432be516a093bcde757ebfbbd209f20a49a250e4aa3df44dfed0e3446d036f5a3e2d5169e211be66af83488d7bd781ff5544873609bc4f36a456298e822328b8ee505b1a481c63b48560c25f993409cd2a18f43fcbf46c8c5ddd72a5636d49c8472e89f34a65529dd1dcf626a9213f0841e692c075660fbae5783c537ef1366acf901000100"
					manager.sendRawcommand(cmd, CardControllerHandler())
				}
				
				Command.ConfigureContactlessOnlineDOLData -> {
					if (isClessEnabled) {
						manager.setContactlessOnlineDOL(contactlessOnlineDOLList, CardControllerHandler())
					} else {
						success = false
					}
				}
				
				Command.ConfigureContactlessResponseDOLData -> {
					if (isClessEnabled) {
						// A copy is passed, so later changes to the member list do not alter what
						// was handed over.
						manager.setContactlessResponseDOL(contactlessResponseDOLList.toList(), CardControllerHandler())
					} else {
						success = false
					}
				}
				
				else -> {
					success = false
				}
			}
		} catch (e: NumberFormatException) {
			Logger.e(TAG, "runNext - Error", e)
			success = false
			state.error(40)
		}
		
		if (!success) {
			runNext()
		}
		
		Logger.d(TAG, "runNext - end")
	}
	
	// Keeps SubmitPublicKey at the head of the queue while more than one key is left
	private fun next(): Command? {
		// Trace with three keys: the first two calls return SubmitPublicKey without removing it
		// (three, then two keys left), the third removes it with one key left, and the keys run
		// out after three sends. With no keys and SubmitPublicKey at the front it is removed and
		// sends nothing.
		return if (available.size > 0 && available[0] == Command.SubmitPublicKey && publicKeys.size > 1) {
			available[0]
		} else if (available.size > 0) {
			available.removeAt(0)
		} else {
			null
		}
	}

  /**
   * Writes card type, PAN, Track 2 and cardholder name from a reader reply, queueing in tagsToGet
   * each value that is missing. Card types other than the three listed leave cardTypeData as
   * prepare made it.
   */
  private fun parseCardData(data: Map<Parameter, Any>) {
    Logger.d(TAG, "parseCardData - begin")
    // CardType.valueOf throws IllegalArgumentException when the reply has no card type.
    val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
    when (cardType) {
      CardType.MagneticStripe -> {
        // Magnetic Stripe Card
        cardTypeData.putString("00")
      }
      CardType.ContactEMV -> {
        // Integrated Chip Card
        cardTypeData.putString("03")
      }
      CardType.ContactlessEMV -> {
        // Contactless Card
        cardTypeData.putString("06")
      }
      else -> {}
    }

    Logger.d(TAG, "parseCardData: secure - " + secure)
    var swipedData: String

    // In secure mode the PAN comes from SwipedDataWKPAN, a hex string turned into text; otherwise
    // from the PAN tag.
    if (secure) {
      val swipedDataWK = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
      if (swipedDataWK.isNotEmpty()) {
        swipedData = DataConverter.convertHexToString(swipedDataWK)

      } else {
        tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
        tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
        swipedData = ""
      }
    } else {
      swipedData = data[Parameter.PAN]?.toString() ?: ""
      if (swipedData.isNotEmpty()) {
        // PAN is limited to 19 digits
        if (swipedData.length > 19) {
          // Example: "1234567890123456F" is cut at the F to "1234567890123456".
          swipedData = swipedData.substring(0, 19)
        }
        // strip the 'F' padding
        val index = swipedData.indexOf("F")
        if (index >= 0) {
          swipedData = swipedData.substring(0, index)
        }

      } else {
        tagsToGet!!.append(Parameter.PAN.tag)
        tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
      }
    }

    // Track 2 is rebuilt as PAN, "=", then what follows the 'D' separator: "1234D567F" with PAN
    // "1234" gives "1234=567". With an empty Track 2 the separator index is -1 and the result is
    // the PAN followed by "=". The result is cut to the field width.
    val track2 = data[Parameter.Track2EquivalentData]?.toString() ?: ""
    if (swipedData.isNotEmpty()) {
      val index = track2.indexOf('D')
      val evenLen = track2.endsWith('F', ignoreCase = true)

      // PAN '=' the track2 data after the 'D' separator, without the trailing 'F' pad
      val track2EquivalentData = buildString {
        append(swipedData).append("=").append(track2.substring(index + 1, track2.length - if (evenLen) 1 else 0))
      }.let {
        it.take(if (secure) TRACK2_NO_PAN_SIZE else TRACK2_COMPLETE_SIZE) // max size of cardholderDataTrack2
      }

      track2Data.putString(track2EquivalentData)
      panData.putString(swipedData)
    } else {
      // Without a PAN, Track 2 is not written and all three sources are queued again, so a tag can
      // appear in tagsToGet more than once.
      tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
      tagsToGet!!.append(Parameter.PAN.tag)
      tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
    }

    // The name from this reply is written as is; rebuildGetCardOutput converts a fetched one from
    // hex.
    val cardHolderName = data[Parameter.CardHolderName]?.toString() ?: ""
    if (cardHolderName.isNotEmpty()) {
      cardholderNameData.putString(cardHolderName)
    } else {
      tagsToGet!!.append(Parameter.CardHolderName.tag)
    }

    Logger.d(TAG, "parseCardData - end: tagsToGet = $tagsToGet")
  }

  /**
   * Magnetic cards carry no chip data, so the chip-only fields are filled with spaces and the
   * acquirer with "00" before the shared card fields are parsed.
   */
  private fun buildMagGetCardOutput(data: Map<Parameter, Any>) {
    tagsToGet = StringBuilder()
    statusReadCardData.putInt(lastCardReadStatus)

    selectedAppTypeData.putString("  ")
    selectedAcquirerIdData.putString("00")
    selectedTableRegIdData.putString("  ")
    appPANSeqNumberData.putString("  ")
    appLabelData.putString("                ")
    serviceCodeData.putString("   ")
    expDateData.putString("      ")
    balanceData.putString("        ")
    issuerCountryCodeData.putString("   ")

    parseCardData(data)
  }

  // Picks the first configured application whose AID is contained in the card's AID,
  // skipping applications with contactless mode "0" when the check fails
  private fun getSelectedApp(aid: String, check: ()->Boolean): AID? {
    // Candidates are sorted by AID length, longest first, so the most specific table entry wins:
    // for a card AID "A0000000991234", the entry "A0000000991234" is chosen over "A000000099". An
    // entry with no AID counts as "", which every card AID contains, so it matches last. When
    // check() is false, entries with CTLSMODE "0" are skipped.
    var selectedApp: AID? = null
    if (aid.isNotEmpty()) {
      Logger.d(TAG, "getSelectedApp: aid = $aid")

      val tableAID = table.applicationIdentifiers() ?: emptyList()

      val applications = tableAID
        .filter { aid.contains(it.AID ?: "") }
        .sortedByDescending { it.AID?.length ?: 0 }

      for (application in applications) {
        Logger.d(TAG, "getSelectedApp: application = $application")
        if (!check() && application.CTLSMODE == "0") {
          continue
        }

        selectedApp = application
        break
      }
    }
    return selectedApp
  }
  /**
   * Build GetCard output from card data
   */
  private fun buildGetCardOutput(data: Map<Parameter, Any>) {
    // Fills the GCR data from the start or final selection reply and starts a new tagsToGet for
    // whatever is missing. changeParameters is reset so overrides from the previous card are not
    // sent.
    Logger.d(TAG, "buildGetCardOutput - begin")
    val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
    changeParameters = null
    tagsToGet = StringBuilder()

    // read card values
    statusReadCardData.putInt(lastCardReadStatus)
    var selectedApp: AID? = null

    var aid = data[Parameter.ApplicationIdentifier]?.toString() ?: ""
    if (aid.isEmpty()) {
      aid = data[Parameter.DedicatedFileName]?.toString() ?: ""
    }

    if (aid.isEmpty()) {
      tagsToGet!!.append(Parameter.ApplicationIdentifier.tag)
      tagsToGet!!.append(Parameter.DedicatedFileName.tag)
    } else {
      // For a contactless card the check is false, so applications not enabled for contactless are
      // skipped.
      selectedApp = getSelectedApp(aid) { cardType != CardType.ContactlessEMV }
    }

    Logger.d(TAG, "buildGetCardOutput: selectedApp = $selectedApp")
    if (selectedApp != null) {
      selectedAppId = selectedApp

      // A missing APPTYPE, RECIDX or ACQ in the table throws NullPointerException through the !!.
      selectedAppTypeData.putString(selectedApp.APPTYPE!!)
      selectedTableRegIdData.putString(selectedApp.RECIDX!!)
      selectedAcquirerIdData.putString(selectedApp.ACQ!!)
    }

    val issuerCountryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
    try {
      // The issuer country code is read as a decimal number and written with three digits: "0076"
      // gives "076". An empty or non-numeric value throws NumberFormatException, which queues the
      // tag.
      issuerCountryCodeData.putString(DataConverter.toFormattedStr('0', 3, issuerCountryCode.toLong()))
    } catch (e: NumberFormatException) {
      tagsToGet!!.append(Parameter.IssuerCountryCode.tag)
    }


    val panSeqNumber = data[Parameter.PANSequenceNumber]?.toString() ?: ""
    if (panSeqNumber.isNotEmpty()) {
      appPANSeqNumberData.putString(panSeqNumber)
    } else {
      tagsToGet!!.append(Parameter.PANSequenceNumber.tag)
    }

    var appLabel = data[Parameter.ApplicationPreferredName]?.toString() ?: ""
    val issuerCTI = data[Parameter.IssuerCodeTableIndex]?.toString() ?: ""
    // The preferred name is used unless it is missing or the code table index is "05"; then the
    // label is used, and when that is missing too both tags are queued.
    if (appLabel.isEmpty() || issuerCTI == "05") {
      appLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
      if (appLabel.isEmpty()) {
        tagsToGet!!.append(Parameter.ApplicationPreferredName.tag)
        tagsToGet!!.append(Parameter.ApplicationLabel.tag)
      } else {
        appLabelData.putString(appLabel)
      }
    } else {
      appLabelData.putString(appLabel)
    }

    var serviceCode = data[Parameter.ServiceCode]?.toString() ?: ""
    if (serviceCode.isNotEmpty()) {
      // Example: "0201" gives "201", matching the three-digit field.
      serviceCode = serviceCode.substring(1) // remove the first character
      serviceCodeData.putString(serviceCode)
    } else {
      tagsToGet!!.append(Parameter.ServiceCode.tag)
    }

    val expDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
    if (expDate.isNotEmpty()) {
      expDateData.putString(expDate)
    } else {
      tagsToGet!!.append(Parameter.ApplicationExpirationDate.tag)
    }

    parseCardData(data)

    val responseType = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")

    // A contactless reply of the online or response DOL kind is also read as GOC data here, so the
    // flags are filled from this same reply; isGetCard true leaves the tag field empty.
    if (cardType == CardType.ContactlessEMV &&
      (responseType == ResponseType.CONTACTLESS_RESPONSE_DOL
          || responseType == ResponseType.CONTACTLESS_ONLINE_DOL)
    ) {
      buildGoOnChipOutput(data, true)
    }

    Logger.d(TAG, "buildGetCardOutput - end")
  }

    /**
     * Fills GCR data from tags fetched by the raw command, whose values are hex; only non-empty
     * values are written, so fields already set by buildGetCardOutput stay. Unlike
     * buildGetCardOutput it queues nothing, and the label, name and secure PAN are converted from
     * hex to text.
     */
    private fun rebuildGetCardOutput(
        data: Map<Parameter, Any?>
    ) {
        Logger.d(TAG, "rebuildGetCardOutput: data = $data")

        val aid = (
            data[Parameter.ApplicationIdentifier]?.toString()
                ?: ""
            ).ifEmpty {
            data[Parameter.DedicatedFileName]?.toString()
                ?: ""
        }

        Logger.d(TAG, "rebuildGetCardOutput: aid = $aid")

        // The check holds only when the parked start reply was a contact amount DOL, so for other
        // replies applications with CTLSMODE "0" are skipped.
        val selectedApp = getSelectedApp(aid) {
            lastResponseType == ResponseType.CONTACT_AMOUNT_DOL
        }

        Logger.d(TAG, "rebuildGetCardOutput: selectedApp = $selectedApp")

        selectedApp?.let {
            selectedAppId = selectedApp
            selectedAppTypeData.putString(it.APPTYPE!!)
            selectedTableRegIdData.putString(it.RECIDX!!)
            selectedAcquirerIdData.putString(it.ACQ!!)
        }

        val issuerCountryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
        if (issuerCountryCode.isNotEmpty()) {
            // toInt without a catch: a non-numeric value throws out of onResponse here, where
            // buildGetCardOutput queues the tag instead.
            val issuerCountryCodeDecimal = issuerCountryCode.toInt()
            issuerCountryCodeData.putString(
                DataConverter.toFormattedStr(
                    '0',
                    3,
                    issuerCountryCodeDecimal.toLong()
                )
            )
        }

        val appPANSequenceNumber =
            data[Parameter.PANSequenceNumber]?.toString() ?: ""
        if (appPANSequenceNumber.isNotEmpty()) {
            appPANSeqNumberData.putString(appPANSequenceNumber)
        }

        val preferredAppName =
            data[Parameter.ApplicationPreferredName]?.toString()
                ?: ""
        val codeTableIndex =
            data[Parameter.IssuerCodeTableIndex]?.toString()
                ?: ""

        if (preferredAppName.isNotEmpty() && codeTableIndex != "05") {
            appLabelData.putString(
                DataConverter.convertHexToString(preferredAppName)
            )

        } else {
            // Preferred Name not available or code table index is 05
            val appLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
            if (appLabel.isNotEmpty()) {
                appLabelData.putString(
                    DataConverter.convertHexToString(appLabel)
                )
            }
        }

        val serviceCode = data[Parameter.ServiceCode]?.toString() ?: ""
        if (serviceCode.isNotEmpty()){
            serviceCodeData.putString(serviceCode.substring(1))
        }

        if (data.containsKey(Parameter.ApplicationExpirationDate)) {
            val expirationDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
            if (expirationDate.isNotEmpty()) {
                expDateData.putString(expirationDate)
            }
        }

        var pan = "" // This will be used after to complete the Track2
        Logger.d(TAG, "rebuildGetCardOutput: secure - ${secure}")
        if (secure) {
            val swipedDataWKPan = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
            if (swipedDataWKPan.isNotEmpty()) {
                pan = DataConverter.convertHexToString(swipedDataWKPan)
                panData.putString(pan)
            }
        } else {
            pan = data[Parameter.PAN]?.toString() ?: ""
            if (pan.isNotEmpty()) {
                // PAN shall have 19 digits maximum
                if (pan.length > 19) {
                    pan = pan.substring(0, 19)
                }
                // Removing 'F' pad digit
                val f = pan.indexOf("F")
                if (f >= 0) pan = pan.substring(0, f)
                panData.putString(pan)
            }
        }

        // Getting Track 2 data
        val track2 = data[Parameter.Track2EquivalentData]?.toString() ?: ""
        if (track2.isNotEmpty()) {
            if (pan.isNotEmpty()) {
                // With a known PAN, Track 2 is rebuilt as in parseCardData: "1234D567F" gives
                // "1234=567".
                val fieldSeparatorIndex = track2.indexOf('D')

                // Checking for 'F' padding
                val padding =
                    if (track2.endsWith('F', true)) 1 else 0

                var newTrack2 = pan + "=" +
                    track2.substring(fieldSeparatorIndex + 1, track2.length - padding)
                val maxLength = if (secure) TRACK2_NO_PAN_SIZE else TRACK2_COMPLETE_SIZE
                if (newTrack2.length > maxLength) {
                    newTrack2 = newTrack2.substring(0, maxLength)
                }

                track2Data.putString(newTrack2)
            } else {
                // PAN not available
                val fSepIndex = track2.indexOf('D')

                // Without a PAN it is taken from Track 2 up to the separator, and only the first
                // 'D' becomes '=': "1234D567F" gives PAN "1234" and "1234=567F", the trailing F
                // kept, then cut to the field width.
                pan = track2.substring(0, fSepIndex)
                panData.putString(pan)

                var newTrack2 = track2.replaceFirst(
                    Regex("D"),
                    "="
                )
                val maxLength = if (secure) TRACK2_NO_PAN_SIZE else TRACK2_COMPLETE_SIZE
                if (newTrack2.length > maxLength) {
                    newTrack2 = newTrack2.substring(0, maxLength)
                }
                track2Data.putString(newTrack2)
            }
        }

        val chName = data[Parameter.CardHolderName]?.toString() ?: ""
        if (chName.isNotEmpty()) {
            cardholderNameData.putString(DataConverter.convertHexToString(chName))
        }

        // PIN block and KSN fetched with the tags go into the GOC data objects, which the GOC text
        // uses.
        val pinBlock = data[Parameter.OnlinePINBlock]?.toString() ?: ""
        if (pinBlock.isNotEmpty()) {
            encPinData.putString(pinBlock)
        }

        val ksn = data[Parameter.OnlinePINSMID]?.toString() ?: ""
        if (ksn.isNotEmpty()){
            ksnData.putString(ksn)
        }
    }

    /**
     * Bits are counted from the least significant bit of each byte: bit 1 is value 0x02 of byte 0,
     * bit 9 is 0x02 of byte 1. A CVM result "0A" (00001010) has bits 1 and 3 set.
     */
    private fun isBitSet(arr: ByteArray, bit: Int): Boolean {
        val index = bit / 8
        val bitPosition = bit % 8
        return (arr[index].toInt() shr bitPosition) and 1 == 1
    }

    /**
     * Walks the reader's TLV hex and keeps only the requested tags, each at most once, since each
     * hit is removed from a copy of requestedTags. Requested tags that never arrived are added to
     * tagsToGet. A malformed or truncated element ends the walk and keeps what came before. With
     * no requested set the result is empty and nothing is queued.
     */
    private fun filterTlvData(tlvData: String): String {
        var tlv = ""

        val resultTlv = StringBuilder("")

        val lastRaw = StringBuilder("")

        var replaceTlv = false
        var labelTlv = ""
        var preferredNameTlv = ""

        val tags = requestedTags?.toMutableSet()

        var i = 0

        parse@ while (i < tlvData.length) {
            var tag: String
            var tempTag = ""
            var valueText: String

            var len: String /** To take tag length, tag value encoded in HEX */
            var rawLen: String

            val value = StringBuilder("")

            // TAG
            if (tlvData.length - i < 2) break@parse
            tempTag += tlvData[i++]
            tempTag += tlvData[i++]

            tag = tempTag
            // Low five bits all set: the tag continues in the following bytes
            if (tag.toInt(16) and 0x1f == 31) {
                do {
                    if (tlvData.length - i < 2) break@parse
                    tempTag = ""
                    tempTag += tlvData[i++]
                    tempTag += tlvData[i++]
                    tag += tempTag
                } while (tempTag.toInt(16) and 0x80 > 0)
            }
            // This fixes the long tags

            if (tlvData.length - i < 2) break@parse
            len = "" + tlvData[i++] + tlvData[i++]
            rawLen = len

            // Long form: the low bits give the number of length bytes
            if (len.toInt(16) and 0x80 > 0) {
                // Long form example: "82" gives (0x82 xor 0x80) × 2 = 4 hex digits of length that
                // follow.
                var lengthDigits = (len.toInt(16) xor 0x80) * 2
                if (tlvData.length - i < lengthDigits) break@parse
                len = ""
                while (lengthDigits-- > 0) {
                    len += tlvData[i++]
                }
                rawLen += len
            }

            val iLen = len.toIntOrNull(16) ?: break@parse
            // A length that would run past the input ends the walk rather than throwing.
            if (iLen < 0 || iLen > (tlvData.length - i) / 2) break@parse
            for (j in 0 until iLen * 2) {
                value.append(tlvData[i++])
            }
            lastRaw.clear()
            // lastRaw keeps the element exactly as received, with its original length bytes, so it
            // can be copied to the output or used in the label swap.
            lastRaw.append("$tag$rawLen${value.toString()}")


            Logger.d(TAG, "TLV received: $lastRaw")


            when (tag) {
                "9F11" -> {
                    // Code table index 05: the preferred name (9F12) is replaced by the label (50)
                    if (value.toString() == "05") replaceTlv = true
                }

                "50" -> {
                    labelTlv = lastRaw.toString()
                }

                "9F12" -> {
                    preferredNameTlv = lastRaw.toString()
                }
            }

            valueText = value.toString()
            tempTag = ""

            if (tags != null && tags.remove(tag)) {

                Logger.d(TAG, "Tag requested. Adding to output...")
                // Removing the F padding from the PAN
                if (tag == "5A" && valueText.contains("F")) {
                    tempTag += valueText.substring(0, valueText.indexOf("F"))
                    if (tempTag.length % 2 == 1) tempTag += "F"
                    tempTag =
                        tag + DataConverter.toFormattedStr('0', 2, tempTag.length / 2.toLong(), 16) +
                            tempTag
                    Logger.d(TAG, "Replacing $lastRaw by $tempTag")
                    resultTlv.append(tempTag)
                } else {
                    resultTlv.append(lastRaw)
                }
            }

        }

        Logger.d(TAG, "tlvData received: $tlvData")

        Logger.d(TAG, "Filtered tlvData: $resultTlv")
        Logger.d(TAG, "Tags not received: $tags")

        if (tags != null) {
            tags.forEach { tagsToGet!!.append(it) }

            Logger.d(TAG, "Tags to get using rawCommand: $tagsToGet")
        }

        if (replaceTlv) {
            var replacedTlv: String

            // preferredNameTlv is used as a regex pattern, which is safe here only because a hex
            // TLV string holds no regex metacharacters; if 9F12 never arrived it is empty and the
            // pattern matches at every position.
            val t = Regex(preferredNameTlv).replace(resultTlv, labelTlv)
            // If the preferred name was not in the output the replace leaves it unchanged, and the
            // label element is appended instead.
            replacedTlv = if (t == "$resultTlv") t + labelTlv else t

            Logger.d(TAG, "New TLV: $replacedTlv")
            tlv = replacedTlv
        } else {
            tlv = resultTlv.toString()
        }
        return tlv
    }

    /**
     * Sets the GOC transaction status and CVM flags from a reader reply. From the cryptogram
     * information, "40" gives 0, "00" gives 1, "80" gives 1 when the terminal decision is "00" and
     * 2 otherwise, anything else 2; with no cryptogram information the terminal decision alone
     * gives 1 or 2. onResponse then reads 0 as offline, 1 as offline with success and 2 as online.
     */
    private fun buildGoOnChipOutput(dataReceived: Map<Parameter, Any>, isGetCard: Boolean) {
        Logger.d(TAG, "buildGoOnChipOutput - begin")
        
        val crypInfData = dataReceived[Parameter.CryptogramInformationData]?.toString() ?: ""
        when {
            crypInfData.isNotBlank() -> when (crypInfData) {
                "40" -> transactionStatusData.putString("0")
                "80" ->  {
                    val terminalDecision = dataReceived[Parameter.TerminalDecisionafterGenerateAC]?.toString()
                    when (terminalDecision) {
                        "00" -> transactionStatusData.putString("1")
                        else -> transactionStatusData.putString("2")
                    }
                }
                "00" -> transactionStatusData.putString("1")
                else -> transactionStatusData.putString("2")
            }
            else -> {
                val terminalDecision = dataReceived[Parameter.TerminalDecisionafterGenerateAC]?.toString()
                when (terminalDecision) {
                    "00" -> transactionStatusData.putString("1")
                    else ->  transactionStatusData.putString("2")
                }
            }
        }
        
        val cvmOut = dataReceived[Parameter.CVMOUTresult]?.toString() ?: ""
        Logger.d(TAG, "buildGoOnChipOutput - Parameter: ${Parameter.CVMOUTresult} cvmOut: $cvmOut")
        if (cvmOut.isNotEmpty()) {
            // A CVM result that can't be converted becomes one zero byte, so all four flags read
            // 0. Bit 1 is signature, bit 2 online PIN, bit 3 offline PIN and bit 5 PIN blocked.
            val cvmOutBytes = DataConverter.convertHexToByteArray(cvmOut) ?: ByteArray(1)
            if (isBitSet(cvmOutBytes, 1))
                hasSignatureData.putString("1")
            else
                hasSignatureData.putString("0")
            
            if (isBitSet(cvmOutBytes, 3))
                isPinOfflineData.putString("1")
            else
                isPinOfflineData.putString("0")
            
            pinTryNumberData.putInt(if(tryCount > 9) 9 else tryCount)
            if ((isBitSet(cvmOutBytes, 5)))
                isPinBlockedData.putString("1")
            else
                isPinBlockedData.putString("0")
            
            if (isBitSet(cvmOutBytes, 2))
                isPinOnlineData.putString("1")
            else
                isPinOnlineData.putString("0")
        }
        
        // On the getCard path the tag field is left empty; the TLV is filtered only for goOnChip.
        if (!isGetCard) {
            val emvTlvData = dataReceived[Parameter.EMVTLVData]?.toString() ?: ""
            if (emvTlvData.isNotEmpty()) {
                val tlvData = filterTlvData(emvTlvData)
                // The three-digit size is the byte count, half the hex length: 120 hex characters
                // give "060".
                gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, tlvData.length / 2.toLong()))
                gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(tlvData))
            }
        }
        
        // Missing PIN block or KSN tags are queued to be requested later
        val encPIN = dataReceived[Parameter.OnlinePINBlock]?.toString() ?: ""
        if (encPIN.isNotEmpty()) encPinData.putString(encPIN)
        else tagsToGet!!.append(Parameter.OnlinePINBlock.tag)
        val ksn = dataReceived[Parameter.OnlinePINSMID]?.toString() ?: ""
        if (ksn.isNotEmpty()) ksnData.putString(ksn)
        else tagsToGet!!.append(Parameter.OnlinePINSMID.tag)
        
        Logger.d(TAG, "buildGoOnChipOutput - end")
    }
    
    /**
     * Writes only what the raw command brought back, so values already set from the transaction
     * data reply stay when missing here; the raw reply is filtered like a normal TLV reply.
     */
    private fun rebuildGoOnChipOutput(dataReceived: Map<Parameter, Any>) {
        Logger.d(TAG, "rebuildGoOnChipOutput - begin")
        
        with (dataReceived[Parameter.OnlinePINBlock]?.toString() ?: "") {
            if (isNotEmpty()) encPinData.putString(this)
        }
        
        with (dataReceived[Parameter.OnlinePINSMID]?.toString() ?: "") {
            if (isNotEmpty()) ksnData.putString(this)
        }
    
        with(dataReceived[Parameter.EMVTLVData]?.toString() ?: "") {
            if (isNotEmpty()) {
                val tlvData = filterTlvData(this)
                gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, tlvData.length / 2.toLong()))
                gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(tlvData))
            }
        }
        
        Logger.d(TAG, "rebuildGoOnChipOutput - end")
    }
    
    /**
     * Sets the FNC final decision. Cryptogram information "40" gives 0. If the host answered, a
     * response code of "00", "01", "Y1", "Y2" or "Y3" gives 0 when the terminal decision is "01"
     * and 1 otherwise, and any other code gives 2. If the host failed, the terminal decision alone
     * gives 0 or 1. The check uses the host's code as received, not the hex form sent to the
     * reader.
     */
    private fun buildFinishOutput(dataReceived: Map<Parameter, Any>) {
        Logger.d(TAG, "buildFinishOutput - begin")
    
        val crypInfData = dataReceived[Parameter.CryptogramInformationData] as String?
        val terminalDecision = dataReceived[Parameter.TerminalDecisionafterGenerateAC] as String?
    
        Logger.d(TAG, "buildFinishOutput: "
                + "crypInfData $crypInfData"
                + ", terminalDecision $terminalDecision"
                + ", comHostStatusData $comHostStatusData")
    
        when {
            crypInfData?.isNotEmpty() == true && crypInfData == "40" -> finalDecisionData.putString("0")
            comHostStatusData == "0" -> {
                when {
                    authResponseCodeData == "00" || authResponseCodeData == "01"
                            || authResponseCodeData == "Y1" || authResponseCodeData == "Y2"
                            || authResponseCodeData == "Y3" -> {
                        when {
                            terminalDecision != null && terminalDecision == "01" -> finalDecisionData.putString("0")
                            else -> finalDecisionData.putString("1")
                        }
                    }
                    else -> finalDecisionData.putString("2")
                }
            }
            else -> {
                when {
                    terminalDecision != null && terminalDecision == "01" -> finalDecisionData.putString("0")
                    else -> finalDecisionData.putString("1")
                }
            }
        }
    
        with(dataReceived[Parameter.EMVTLVData]?.toString() ?: "") {
            if (isNotEmpty()) {
                val tlvData = filterTlvData(this)
                fncOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, tlvData.length / 2.toLong()))
                fncOutTagsField.build().data.putBytes(DataConverter.toByteArray(tlvData))
            }
        }
        
        val issuerScriptResult = dataReceived[Parameter.IssuerScriptResults]?.toString() ?: ""
        val issuerScript = if (issuerScriptResult.isEmpty()) "" else issuerScriptResult
        // The two-digit size is the byte count of the converted issuer script results.
        issuerScriptSizeData.putString(DataConverter.toFormattedStr('0', 2, DataConverter.toByteArray(issuerScript).size.toLong()))
        fncOutIssuerScriptField.build().data.putBytes(DataConverter.toByteArray(issuerScript))
    
        Logger.d(TAG, "buildFinishOutput - end")
    }
    
    // Each tag in the response is followed by a one-byte hex length and its value
    private fun parseTagsReceived(response: String): MutableMap<Parameter, Any> {
        Logger.d(TAG, "parseTagsReceived - begin - $response")
        
        var tagLength: Int
        var tagValue: String
        var tagIndex: Int
        val tagsArray = HashMap<Parameter, Any>()
        
        var lastIndex = -1
        val listOfTags = parseListOfEMVTags(tagsToGet.toString())
        for (tag: String in listOfTags) {
            tagIndex = response.indexOf(tag, lastIndex)
            Logger.d(TAG, "tag: $tag tagIndex: $tagIndex")
            if (tagIndex >= 0) {
                val endLen = tagIndex + tag.length + 2
                tagLength = response.substring(tagIndex + tag.length, endLen).toInt(16)
                tagLength *= 2
                lastIndex = endLen + tagLength
                tagValue = response.substring(endLen, lastIndex)
                Logger.d(TAG, "tag: $tag, length: $tagLength, value: $tagValue")
                tagsArray[Parameter.getEnumByTag(tag)!!] = tagValue
            }
        }
        
        Logger.d(TAG, "parseTagsReceived - end - $tagsArray")
        
        return tagsArray
    }
    
    /**
     * A result of 0 with a valid index sends the final selection, whose reply builds the GCR data.
     * An index past the list or a nonzero result ends the read with that result code, which is 0
     * when only the index was out of range.
     */
    fun onAppSelected(resultCode: Int, selected: Int) {
        Logger.d(TAG, "onAppSelected - $resultCode - $selected")
        if (selected >= listOfLabelsToBeSelected.size) {
            Logger.e(TAG, "menuResult.setResult#[sel >= labels.length]")
        } else if (resultCode == 0) {
            val response: MutableMap<Parameter, Any> = mutableMapOf()
            response[Parameter.Command] = Command.EMVFinalApplicationSelection
            response[Parameter.ApplicationIdentifier] = listOfAidsToBeSelected[selected]!!
            selectedIndex = selected
            manager.sendCommand(response, CardControllerHandler())
            return
        }
    
        state.error(resultCode)
    }

    /**
     * Error replies end the phase with a result code mapped from the reader error, except a P2P
     * encryption error, which retries after key selection, and a cancel seen while a read waits.
     * Successful replies update the data objects and the state and then call runNext. The error
     * branch does not call runNext, so commands still queued stay in available.
     */
    override fun onResponse(data: Map<Parameter, Any>) {
        val commandName = data[Parameter.Command]?.toString() ?: "Command not valid"
        val responseCode = data[Parameter.ResponseCode]?.toString() ?: ""

        Logger.d("CardController", "onResponse with data: $data")

        when (ResponseCode.valueOf(responseCode)) {
            ResponseCode.Error -> {
                val errorCode = data[Parameter.ErrorCode]?.toString()
                var errorCodeEnum = ErrorCode.UnknownError

                if (!errorCode.isNullOrEmpty()) {
                    errorCodeEnum = ErrorCode.valueOf(errorCode)
                }

                Logger.d("CardController", "$errorCode - $errorCodeEnum")

                // 40 is the result for any error not mapped below, including
                // MandatoryEMVTLVDataMissing on commands other than EMVTransactionData.
                var errorRes = 40
                when (errorCodeEnum) {
                    ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand,
                    ErrorCode.PIN_ENTRY_ABORTED -> {
                        // An aborted PIN entry tells the UI the PIN was cancelled, with the
                        // amount, and ends the phase with 13.
                        if (errorCodeEnum == ErrorCode.PIN_ENTRY_ABORTED) {
                            callbacks.onShowPinEntry(PinpadCallbacks.PIN_CANCELLED, "PinEntryCancelled", amount())
                        } else if (state.isGettingCard()) {
                            // An abort takes a read that waits for its card to ABORT, so a cancel
                            // seen while a read waits is the late answer of a read aborted before
                            // it, and this read goes on.
                            return
                        }
                        errorRes = 13
                    }
                    ErrorCode.TimeoutExpired -> errorRes = 12
                    ErrorCode.CardInterfaceGeneralError -> errorRes = 71
                    ErrorCode.CardReaderGeneralError -> errorRes = 62
                    ErrorCode.ContactlessApplicationError,
                    ErrorCode.ContactlessNotPermitted -> errorRes = 85
                    ErrorCode.NonEMVCardOrCardError -> errorRes = 60
                    ErrorCode.ApplicationBlocked,
                    ErrorCode.AIDNotInListOfMutuallySupportedAIDs -> errorRes = 71
                    ErrorCode.BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued,
                    ErrorCode.TRACK_READ_ERROR -> errorRes = 41
                    ErrorCode.CardBlocked -> errorRes = 67
                    ErrorCode.CardNotPresentOrNotFullyInserted -> errorRes = 61
                    ErrorCode.CardReaderBusy -> errorRes = 44
                    ErrorCode.InstructionNotSupportedByThisReader -> errorRes = 777
                    ErrorCode.NoMutuallySupportedAIDs -> {
                        // 70 when the reader reported a card inserted, 84 otherwise.
                        if (isCardInserted) {
                            errorRes = 70
                        } else if (!isCardInserted) {
                            errorRes = 84
                        }
                    }
                    ErrorCode.P2PEncryptionError -> {
                        available.add(Command.SelectE2EKey)
                        // The failed command is queued behind the key selection, or a stop when
                        // none was running; no error is reported.
                        runningCommand?.let { available.add(it) } ?: available.add(Command.EMVTransactionStop)
                        runNext()
                        return
                    }
                    ErrorCode.MandatoryEMVTLVDataMissing -> {
                        if (Command.valueOf(commandName) == Command.EMVTransactionData) {
                            // 42 when no online PIN key locator is set, 40 otherwise.
                            errorRes = if (pinpadController.keyLocator.isNullOrBlank()) 42 else 40
                        }
                    }
                    else -> errorRes = 40
                }

                state.error(errorRes)
                Logger.d("CardController", "onResponse - Failed runningCommand = $runningCommand")
                // Cleared so that a later P2P error can't resend the failed command.
                runningCommand = null
            }

            else -> {
                when (Command.valueOf(commandName)) {
                    Command.EMVFinalApplicationSelection -> {
                        // The final selection reply carries the card data, and the chip read is
                        // then reported.
                        buildGetCardOutput(data)
                        state.gotCard(CardStateMachine.CardType.CHIP)
                    }

                    Command.EMVStartTransaction -> {
                        val responseType = data[Parameter.ResponseType]?.toString() ?: ""
                        // Several applications on the card: those also in the table are offered.
                        // One match is selected at once; several are shown in a menu with their
                        // table labels; none leaves the reader's own labels in the menu.
                        if (ResponseType.valueOf(responseType) == ResponseType.LIST_OF_AIDS) {
                            data[Parameter.ListOfApplicationIdentifiers]?.also { foundAIDs ->
                                foundAIDs as List<*>

                                listOfLabelsToBeSelected = ArrayList<String>(foundAIDs.size)
                                listOfAidsToBeSelected = ArrayList<String>(foundAIDs.size)

                                foundAIDs.forEach { aid ->
                                    ApplicationIdentifier.getInstanceByRua(aid!!).also { appId ->
                                        listOfLabelsToBeSelected.add(appId.getApplicationLabel())
                                        listOfAidsToBeSelected.add(appId.getAID())
                                    }
                                }

                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                val matchedAIDs = (table.applicationIdentifiers() ?: emptyList())
                                    .filter { listOfAidsToBeSelected.contains(it.AID) }

                                if (matchedAIDs.size == 1) {
                                    Logger.d("CardController", "Selected the matched AID")

                                    val map = mutableMapOf<Parameter, Any>().apply {
                                        put(Parameter.Command, Command.EMVFinalApplicationSelection)
                                        put(Parameter.ApplicationIdentifier, matchedAIDs[0].AID!!)
                                    }

                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()

                                    listOfLabelsToBeSelected.add(matchedAIDs[0].DEFLABEL ?: "")
                                    listOfAidsToBeSelected.add(matchedAIDs[0].AID!!)

                                    selectedIndex = 0

                                    manager.sendCommand(map, CardControllerHandler())
                                    // A single match is selected directly, without showing the menu
                                    return@also
                                } else if (matchedAIDs.size > 1){
                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()
                                    matchedAIDs.forEach { app ->
                                        listOfLabelsToBeSelected.add(app.DEFLABEL ?: "")
                                        listOfAidsToBeSelected.add(app.AID!!)
                                    }
                                }

                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                callbacks.onShowMenu(PinpadCallbacks.SELECT, null, listOfLabelsToBeSelected.toTypedArray(), SelectAppHandler)
                            }
                        } else if (data[Parameter.ResponseType]?.toString() == ResponseType.MAGNETIC_CARD_DATA.name ||
                            data[Parameter.CardType]?.toString() == CardType.MagneticStripe.name) {
                            // Magnetic stripe data: the reader transaction is stopped first, and
                            // the stop reply, seeing cardTypeData "00" while getting card, reports
                            // the magnetic read.
                            buildMagGetCardOutput(data)
                            available.add(Command.EMVTransactionStop)
                        } else  {
                            buildGetCardOutput(data)
                            val type = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")

                            // Missing tags are fetched with a raw command before the read is
                            // reported, except for a contact amount DOL reply, which is reported
                            // at once; the response type is kept for the raw reply.
                            if (tagsToGet!!.isNotEmpty() && type != ResponseType.CONTACT_AMOUNT_DOL) {
                                available.add(Command.RawCommand)
                                lastCommand = Command.EMVStartTransaction
                                lastResponseType = type
                            } else {
                                when (type) {
                                    ResponseType.CONTACT_AMOUNT_DOL -> {
                                        state.gotCard(CardStateMachine.CardType.CHIP)
                                    }
                                    // The contactless kinds set the next step that goOnChip and
                                    // finishChip expect; a response DOL reply also queues a stop.
                                    ResponseType.CONTACTLESS_AMOUNT_DOL -> {
                                        nextClessCommand = Command.EMVTransactionData
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                    }
                                    ResponseType.CONTACTLESS_ONLINE_DOL -> {
                                        nextClessCommand = Command.EMVCompleteTransaction
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                    }
                                    ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                                        nextClessCommand = Command.EMVTransactionStop
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                        available.add(Command.EMVTransactionStop)
                                    }
                                    else -> state.error(40)
                                }
                            }
                        }
                    }
                    Command.EMVTransactionData -> {
                        // Cleared so that only tags missing from this reply are collected.
                        tagsToGet!!.clear()

                        if (ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "") == ResponseType.CONTACT_RESPONSE_DOL) {
                            // A contact response DOL reply is followed by a stop; its reply, in
                            // WENT_ON_CHIP, gives success.
                            available.add(Command.EMVTransactionStop)
                        }

                        buildGoOnChipOutput(data, false)

                        Logger.d("CardController", "onResponse: $transactionStatusData")
                        when (transactionStatusData.int) {
                            0 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                            }
                            1 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                state.success()
                            }
                            2 -> {
                                state.wentOnChip(CardStateMachine.TransType.ONLINE)
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }

                    Command.EMVCompleteTransaction -> {
                        // Only the data is built here; the state moves when the queued stop
                        // replies in FINISH.
                        buildFinishOutput(data)
                    }

                    Command.EMVTransactionStop -> {
                        // The stop reply ends whichever step is open: a magnetic read, a chip or
                        // contactless transaction, or a finish. Any other state gives error 40.
                        when {
                            state.isGettingCard() && cardTypeData.string == "00" -> {
                                state.gotCard(CardStateMachine.CardType.MAG)
                            }
                            state.state == CardStateMachine.CardStatus.WENT_ON_CHIP -> {
                                state.success()
                            }
                            state.state == CardStateMachine.CardStatus.GOT_CARD && state.cardType == CardStateMachine.CardType.CLESS -> {
                                state.success()
                            }
                            state.state == CardStateMachine.CardStatus.START_GO_ON_CHIP && nextClessCommand == Command.EMVTransactionStop -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                state.success()
                            }
                            state.state == CardStateMachine.CardStatus.FINISH -> {
                                state.success()
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }

                    Command.GetFirmwareChecksumInfo -> {
                        // The first checksum reply decides the queue: a match with the stored
                        // checksum keeps AIDs and DOLs but skips user interface options,
                        // contactless transaction options, public keys and the second checksum
                        // query; a mismatch resends everything. clear() drops anything queued
                        // before.
                        if (isInitializing) {
                            isInitializing = false

                            val info = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                            val infoModified = DeviceConfigMultiplatform.parseCfgChecksum(info)
                            val old = DeviceConfigMultiplatform.loadCfgChecksum(context)

                            Logger.d("CardController", "Current checksum: $infoModified")
                            Logger.d("CardController", "Stored Checksum: $old")

                            available.clear()
                            if (infoModified == old) {
                                available.add(Command.ClearAIDsList)
                                available.add(Command.SubmitAIDsWithTLVDataList)
                                available.add(Command.SubmitContactlessAIDsList)
                                available.add(Command.ConfigureAmountDOLData)
                                available.add(Command.ConfigureContactlessOnlineDOLData)
                                available.add(Command.ConfigureContactlessResponseDOLData)
                                available.add(Command.EMVStartTransaction)
                            } else {
                                available.addAll(commands)
                            }
                        } else {
                            // The second query, at the end of the full sequence, stores the
                            // checksum so the next read can take the short path.
                            val info = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                            val infoModified = DeviceConfigMultiplatform.parseCfgChecksum(info)

                            DeviceConfigMultiplatform.storeCfgChecksum(context, infoModified)

                            Logger.d("CardController", "New checksum: $infoModified")
                        }
                    }

                    Command.RawCommand -> {
                        val response = data[Parameter.RawResponse]?.toString() ?: ""

                        // Which data the raw reply fills depends on lastCommand: start transaction
                        // rebuilds GCR data; transaction data on the contactless path writes the
                        // reply straight into the GOC tags; complete transaction fills the FNC
                        // tags.
                        if (lastCommand == null || lastCommand != Command.EMVStartTransaction) {
                            if (lastCommand == Command.EMVTransactionData && nextClessCommand != Command.EMVTransactionData) {
                                // The contactless raw reply goes into the GOC tag field
                                // unfiltered, with its byte count: 40 hex characters give "020".
                                if (response.isNotEmpty()) {
                                    gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, response.length / 2L))
                                    gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(response))
                                }

                                when (nextClessCommand) {
                                    Command.EMVCompleteTransaction -> {
                                        // Online completion: the GOC text goes out now and
                                        // finishChip follows.
                                        state.wentOnChip(CardStateMachine.TransType.ONLINE)
                                    }
                                    Command.EMVTransactionStop -> {
                                        //no-op
                                    }
                                    else -> {
                                        state.error(40)
                                    }
                                }
                            } else if (lastCommand == Command.EMVTransactionData) {
                                // Transaction data path with missing tags: the fetched tags
                                // refresh the GOC data, then the state moves as for a transaction
                                // data reply.
                                Logger.d("CardController", "Tags to get: $tagsToGet")

                                if (response.isNotEmpty()) {
                                    val tagsReceived = parseTagsReceived(response).apply {
                                        put(Parameter.EMVTLVData, response)
                                    }

                                    rebuildGoOnChipOutput(tagsReceived)
                                }

                                when (transactionStatusData.int) {
                                    0 -> {
                                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                    }
                                    1 -> {
                                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                        state.success()
                                    }
                                    2 -> {
                                        state.wentOnChip(CardStateMachine.TransType.ONLINE)
                                    }
                                    else -> {
                                        state.error(40)
                                    }
                                }
                            } else if (lastCommand == Command.EMVCompleteTransaction) {
                                if (response.isNotEmpty()) {
                                    fncOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, response.length / 2L))
                                    fncOutTagsField.build().data.putBytes(DataConverter.toByteArray(response))
                                }
                            }
                        } else {
                            // The parked start reply: the fetched tags complete the GCR data and
                            // the response type saved earlier picks the state move.
                            if (response.isNotEmpty()) {
                                val outputData = parseTagsReceived(response)

                                rebuildGetCardOutput(outputData)
                            }

                            when (lastResponseType) {
                                ResponseType.CONTACT_AMOUNT_DOL -> {
                                    state.gotCard(CardStateMachine.CardType.CHIP)
                                }
                                ResponseType.CONTACTLESS_AMOUNT_DOL -> {
                                    nextClessCommand = Command.EMVTransactionData
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                ResponseType.CONTACTLESS_ONLINE_DOL -> {
                                    nextClessCommand = Command.EMVCompleteTransaction
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                                    nextClessCommand = Command.EMVTransactionStop
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                else -> {
                                    state.error(40)
                                }
                            }
                        }
                    }
                    else -> {
                        Logger.d("CardController", "onResponse: No action for this command: $commandName")
                    }
                }

                runNext()
            }
        }

        Logger.d("CardController", "onResponse: executed $commandName")
    }

    /**
     * PIN prompts are found by message name; the first prompt resets the try count and a retry,
     * last try or failure adds one. The message for final application selection shows the chosen
     * label. Any nonzero callback result ends the phase with that code.
     */
    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d("CardController", "onProgress - $message - $additionalMessage")
        var result: Int
        if (message.toString().contains("PinEntry")) {
            if (message == ProgressMessage.FirstPinEntryPrompt) {
                tryCount =  0
            }
            if ((message == ProgressMessage.RetrytPinEntryPrompt) || (message == ProgressMessage.LasttPinEntryPrompt) || (message == ProgressMessage.PinEntryFailed)) {
                tryCount++
            }
            Logger.d("CardController", "onProgress: tryCount = $tryCount")

            result = callbacks.onShowPinEntry(Message.getId(message), message.toString(), amount())
        } else if (additionalMessage.contains("EMVFinalApplicationSelection")) {
            result = callbacks.onShowMessage(PinpadCallbacks.SELECTED_S, "SELECIONADO: ${listOfLabelsToBeSelected[selectedIndex]}")
            Logger.d("CardController", "onShowMessage - ${Message.getId(message)} - $message")

        } else {
            result = callbacks.onShowMessage(Message.getId(message), message.toString())
            Logger.d("CardController", "onShowMessage - ${Message.getId(message)} - $message")

            if (message == ProgressMessage.CardInserted) {
                isCardInserted = true
            }

        }
        if (result != 0) {
            state.error(result)
        }
    }

    /**
     * Turns state changes into output: GOT_CARD sends GCR, WENT_ON_CHIP sends GOC and success from
     * FINISH sends FNC; success from any other state sends nothing. An error is reported to the
     * handler of the phase that failed, and ABORT calls onAbort.
     */
    override fun on(from: CardStateMachine.CardStatus, to: CardStateMachine.CardStatus) {
        Logger.d("CardController", "on - from: $from - to: $to")
        when (to) {
            CardStateMachine.CardStatus.GOT_CARD -> buildOutput("GCR", 0)
            CardStateMachine.CardStatus.WENT_ON_CHIP -> buildOutput("GOC", 0)
            CardStateMachine.CardStatus.SUCCESS -> if(from == CardStateMachine.CardStatus.FINISH) buildOutput("FNC", 0)
            CardStateMachine.CardStatus.ERROR -> when (from) {
                    CardStateMachine.CardStatus.START_GET_CARD -> {

                        lastCardReadStatus = when (state.error) {
                            60, 61, 50, 76 -> {
                                1
                            }
                            70, 84 -> {
                                2
                            }
                            else -> {
                                0
                            }
                        }
                        buildOutput("GCR", state.error)
                    }
                CardStateMachine.CardStatus.START_GO_ON_CHIP -> buildOutput("GOC", state.error)
                CardStateMachine.CardStatus.FINISH -> buildOutput("FNC", state.error)
                else -> Logger.e("CardController", "Wrong state change")
            }
            CardStateMachine.CardStatus.ABORT -> callbacks.onAbort()
            else -> Logger.e("CardController", "Wrong state change")
        }
    }

    /**
     * Only for chip cards; otherwise 10. The request is one DynamicField; after its first three
     * characters the rest is read as TLV, and every tag that maps to a Parameter becomes an
     * override: "9F1B0400001388" gives tag "9F1B" with value "00001388". The map replaces any
     * earlier overrides; a malformed request returns 11 (0x000B) and keeps the old ones.
     */
    fun changeParameter(input: String): Int {
        Logger.d("CardController", "change - begin - input: $input")
        if (state.cardType != CardStateMachine.CardType.CHIP) {
            return 10
        }
        val dataNumber = DataNumber.N(2)
        val dynamicField = DynamicField(dataNumber, false)
        val format = Format(dynamicField)
        var ret = 0
        try {
            format.feed(input)
            val tlvData = dynamicField.data.toString().substring(3)
            val tlvDataLen = tlvData.length
            Logger.d("CardController", "tlvData: $tlvData")
            val map = HashMap<Parameter, String>()
            var pos = 0
            while (pos < tlvDataLen) {
                var tag = lengthSubString(tlvData, pos, 2)
                pos += 2
                if (tagHasTwoBytes(tag)) {
                    tag += lengthSubString(tlvData, pos, 2)
                    pos += 2
                }
                var len = lengthSubString(tlvData, pos, 2).toInt(16)
                pos += 2
                // Long form example: "81" keeps 0x01, one byte, so two hex digits hold the length;
                // "8190" gives 144 bytes, read as 288 hex characters.
                if (len > 0x7f) { // bit 8 as 1, so this indicate len is more than 1 byte
                    len = len and 0x7f
                    len *= 2
                    val lenStr = lengthSubString(tlvData, pos, len)
                    pos += len
                    len = lenStr.toInt(16)
                }
                len *= 2
                val value = lengthSubString(tlvData, pos, len)
                pos += len
                val parameter = Parameter.getEnumByTag(tag)
                if (null != parameter) {
                    map[parameter] = value
                }
            }
            this.changeParameters = map
            Logger.d("CardController", "change - end - map: $map - ret: Pinpad.PP_OK")
        } catch (e: Exception) {
            Logger.e("CardController", "change (param problems): ", e)
            ret = 0x000B
        }
        return ret
    }

    /**
     * Holds the getCard values for a read that may be parked; run loads the acquirer's table,
     * filters the AIDs, narrows contactless by amount, rebuilds the public key list and asks the
     * reader for its checksum, whose reply fills the queue and calls runNext.
     */
    inner class GetCardResume(private val acquirerId: String, private val type: Int, private val filter: Map<Int, HashSet<Int>>) {
        fun run() {
            Logger.d("CardController", "GetCardResumer: acquirerId $acquirerId, type $type, filter $filter")
            if(cardState == CardStateMachine.CardStatus.ABORT) {
                return
            }
            Logger.d("CardController", "table.prepare - acquirerId $acquirerId")
            table.prepare(acquirerId)
            Logger.d("CardController", "table.prepare - type $type , filter $filter")
            table.filterApplicationIdentifiers(type, filter)
            if (isClessEnabled) {
                isClessEnabled = table.canEnableCless(amount())
            }
            Logger.d("CardController", "GetCardResumer.run - isClessEnabled = $isClessEnabled")

            val capks = table.publicKeys()
            publicKeys.clear()

            Logger.d("CardController", "PKs loaded from table: $capks")


            // A null key list throws through the !!, as does a key missing RID, index, modulus or
            // exponent. An exponent other than "03" is sent as "FF".
            capks!!.forEach { capk: CAPK ->
                Logger.d("CardController", "pk = $capk")
                val exp = capk.EXP!!
                publicKeys.add(
                    PublicKey(
                        capk.RID!!,
                        capk.CAPKIDX!!,
                        capk.MOD!!,
                        if (exp == "03") exp else "FF"
                    )
                )
            }

            // Set before the query so its reply is taken as the initial one that picks the
            // configuration sequence.
            isInitializing = true
            manager.getFirmwareChecksumInfo(CardControllerHandler())

            Logger.d("CardController", "GetCardResumer.run - End")
        }
    }

    /**
     * Field widths, in characters, of the request and output layouts.
     */
    companion object {
        private const val TAG = "CardController"

        private const val CARD_TYPE_SIZE = 2
        private const val STATUS_READ_CARD_SIZE = 1
        private const val APP_TYPE_SIZE = 2
        private const val TABLE_ACQ_SIZE = 2
        private const val TABLE_REG_ID_SIZE = 2
        private const val TRACK1_MAX_SIZE = 76
        /**
         * The Track 2 width is picked by secure: 37 for the plain form and 40 for the secure form.
         */
        private const val TRACK2_COMPLETE_SIZE = 37
        private const val TRACK2_NO_PAN_SIZE = 40
        private const val TRACK3_MAX_SIZE = 104
        private const val PAN_MAX_SIZE = 19
        private const val APP_LABEL_SIZE = 16
        private const val APP_PAN_SEQUENCE_NUM_SIZE = 2
        private const val SERVICE_CODE_SIZE = 3
        private const val CARDHOLDER_NAME_SIZE = 26
        private const val EXP_DATE_SIZE = 6
        private const val BALANCE_SIZE = 8
        private const val ISSUER_COUNTRY_CODE_SIZE = 3
        private const val FREE_SIZE = 19
        private const val PADDING_SIZE = 3
        private const val ENCRYPTED_PIN_SIZE = 16
        private const val KSN_SIZE = 20

        private const val ISSUER_SCRIPT_SIZE_LEN = 2
        private const val TAGS_SIZE_LEN = 3
        private const val REPEAT_LEN = 2
    }
}
