package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Drives card reading through CardStateMachine and receives reader replies as a
 * DeviceResponseHandler. Results for the GCR, GOC and FNC requests are delivered through the
 * handler stored for each request, and each handler is used once.
 */
public class CardController(
    private val pinpadMultiplatform: PinpadMultiplatform,
    private var pinpadController: PinpadController,
    private var table: TableController,
    private var callbacks: PinpadCallbacks
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    /**
     * The !! throws at construction when the platform has no device manager, so an instance always
     * holds a non-null manager.
     */
    private val manager: DeviceManagerMultiplatform = pinpadMultiplatform.deviceManager!!
    private val context: Any? = pinpadMultiplatform.context

    private val amountDOL = mutableListOf<Parameter>()
    private val contactlessOnlineDOLList = mutableListOf<Parameter>()
    private val contactlessResponseDOLList = mutableListOf<Parameter>()
    private var onlineDOLList: MutableList<Parameter> = mutableListOf()
    private val responseDOLList = mutableListOf<Parameter>()
    private var gcrOutputHandler: PinpadOutputHandler? = null
    private var gocOutputHandler: PinpadOutputHandler? = null
    private var selectedTableRegIdData: DataString? = null
    private var selectedAcquirerIdData: DataString? = null
    private var appLabelData: DataString? = null
    private var selectedAppTypeData: DataString? = null
    private var track1Data: DataString? = null
    private var track2Data: DataString? = null
    private var track3Data: DataString? = null
    private var panData: DataString? = null
    private var expDateData: DataString? = null
    private var cardholderNameData: DataString? = null
    private var serviceCodeData: DataString? = null
    private var hasSignatureData: DataNumber? = null
    private var isPinOnlineData: DataNumber? = null
    private var isPinOfflineData: DataNumber? = null
    private var isPinBlockedData: DataNumber? = null
    private var cardTypeData: DataString? = null
    private var lastCardReadStatus = 0
    private lateinit var fncOutFormat: Format
    private var fncOutTagsField: DynamicField? = null
    private var selectedAppId: AID? = null
    private var selectedIndex = 0
    private var balanceData: DataString? = null
    private var encPinData: DataString? = null
    private var ksnData: DataString? = null
    private var pinTryNumberData: DataNumber? = null
    private var transactionStatusData: DataNumber? = null

    private var appPANSeqNumberData: DataNumber? = null
    private var fncOutTagsSizeData: DataNumber? = null
    private var issuerCountryCodeData: DataString? = null
    private var issuerScriptSizeData: DataNumber? = null
    private lateinit var gcrOutFormat: Format
    private lateinit var gocOutFormat: Format
    private var gocOutTagsField: DynamicField? = null
    private var gocOutTagsSizeData: DataNumber? = null
    private var fncOutIssuerScriptField: DynamicField? = null
    private var gocInTagsField: DynamicField? = null
    private var gocInTagsOptField: DynamicField? = null
    private var lastCommand: Command? = null
    private var runningCommand: Command? = null
    private var nextClessCommand: Command? = null
    private var isCardInserted = false
    private var requestedTags: Set<String>? = null
    private var listOfAidsToBeSelected: ArrayList<String>? = null
    private var listOfLabelsToBeSelected: ArrayList<String>? = null
    private var fncOutputHandler: PinpadOutputHandler? = null
    private var statusReadCardData: DataNumber? = null
    private var finalDecisionData: DataNumber? = null
    private var isInitializing = false
    private var tryCount = 0
    private var acquirerId = ""
    private val available = mutableListOf<Command>()
    private val commands = mutableListOf<Command>()
    private val publicKeys = mutableListOf<PublicKey>()
    private var lastResponseType: ResponseType? = null
    private val state: CardStateMachine = CardStateMachine(this)
    private var tagsToGet: StringBuilder? = null
    private var timestamp = ""
    private var amount = ""
    private var amountOtherData = ""
    private var isInBlackListData = ""
    private var goOnlineData = ""
    private var riskManagementData = ""
    private var terminalFloorLimitData = ""
    private var targetPercentData = ""
    private var thresholdValueData = ""
    private var maximumTargetPercentageData = ""
    private var comHostStatusData = ""
    private var authResponseCodeData = ""
    private var fncInIssuerScriptField = ""
    private var transDate = ""
    private var transTime = ""
    private var changeParameters: Map<Parameter, Any>? = null
    private var isClessEnabled = true
    private var getCardResume: GetCardResume? = null
    /**
     * Read from PinpadState on every access rather than cached, so a change of communication mode
     * takes effect on the next use.
     */
    private val secure: Boolean get() = PinpadState.isSecureCommMode
    /**
     * Delegates to the state machine, so callers always see its current status and never a copy
     * kept here.
     */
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
        // The contactless online list shares most tags with the response list below. Only this
        // list adds ApplicationExpirationDate, AuthorizationResponseCode and TransactionTime, so
        // an edit meant for both lists must be made in both.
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
        // CertificationAuthorityPublicKeyIndex and TerminalDecisionafterGenerateAC appear only in
        // the response list.
        contactlessResponseDOLList.add(Parameter.CertificationAuthorityPublicKeyIndex)
        contactlessResponseDOLList.add(Parameter.TransactionStatusInformation)
        contactlessResponseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
        // The list order is the order the steps are kept in. Each Clear step comes before the
        // matching Submit step (AIDs, then public keys), the three DOL configuration steps follow
        // the key steps, and EMVStartTransaction is last.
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
     * Dropping the handlers means any result that arrives after release reaches no caller, because
     * buildOutput only invokes a non-null handler. The DOL lists and the command list are kept, so
     * the instance can be reused without running init again.
     */
    fun release() {
        available.clear()
        gcrOutputHandler = null
        gocOutputHandler = null
        fncOutputHandler = null
    }

    /**
     * An empty amount string counts as zero, so "" gives 0 and "1500" gives 1500. A string that is
     * not a plain integer, such as "15.00", makes toLong throw NumberFormatException.
     */
    private fun amount(): Long {
        return if (amount.isEmpty()) {
            0
        } else {
            amount.toLong()
        }
    }

    /**
     * Hands the result of one request to its waiting handler. A res of 0 sends the formatted
     * output text along with the code, and any other res sends the code alone.
     */
    private fun buildOutput(
        func: String,
        res: Int
    ) {
        Logger.d(
            TAG,
            "buildOutput - begin - $func  $res"
        )
        // Any func other than GCR, GOC or FNC falls through to the empty branch, leaves every
        // handler in place and produces no callback.
        when (func) {
            "GCR" -> {
                // The handler is copied to a local and the field is cleared before the callback
                // runs. A second buildOutput for the same func then finds null and does nothing. A
                // callback that starts a new GCR request can store its own handler without it
                // being wiped afterwards.
                val handler = gcrOutputHandler
                // gcrOutFormat is lateinit and is read even when res is non-zero. It must have
                // been assigned before buildOutput is called for GCR, or the access throws
                // UninitializedPropertyAccessException before the handler is cleared.
                val format = gcrOutFormat
                gcrOutputHandler = null
                // format.toString() is taken at the moment of the callback, so the text holds
                // whatever the format contains at that point.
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
                // Same one-shot rule as GCR: capture the handler, clear the field, then call back.
                val handler = gocOutputHandler
                // gocOutFormat must already be assigned, for the same reason as gcrOutFormat.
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
                // Same one-shot rule as GCR for the FNC handler.
                val handler = fncOutputHandler
                // fncOutFormat must already be assigned, for the same reason as gcrOutFormat.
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

    companion object {
        private const val TAG = "CardController"
    }
}
