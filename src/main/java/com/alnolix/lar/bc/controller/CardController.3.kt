package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.handlers.GoOnChipInitHandler

/**
 * Drives the chip and contactless card steps (go-on-chip, finish, resume) through the shared
 * CardStateMachine, and queues device commands into the shared available list and responseDOLList.
 */
class CardController(private val pinpadMultiplatform: PinpadMultiplatform,
                     private var pinpadController: PinpadController,
                     private val responseDOLList: MutableList<Parameter>,
                     private val available: MutableList<Command>,
                     private val state: CardStateMachine) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
    /**
     * Never assigned in this class, yet the contactless stop path in finishChip writes to it, so
     * it must be initialised before that path runs.
     */
    private lateinit var finalDecisionData: DataNumber
    private var fncOutputHandler: PinpadOutputHandler? = null
    private var gcrOutputHandler: PinpadOutputHandler? = null
    /**
     * Lateinit: resume() touches it only when state.resume() accepts, so it must be set by then.
     */
    private lateinit var getCardResume: GetCardResume
    private lateinit var gocInTagsField: DynamicField
    private lateinit var gocInTagsOptField: DynamicField
    private var gocOutputHandler: PinpadOutputHandler? = null
    private var lastCommand: Command? = null
    private var nextClessCommand: Command? = null
    private var runningCommand: Command? = null
    private var tagsToGet: StringBuilder? = null

    private var amount: String? = null
    private var amountOtherData: String? = null
    private var isInBlackListData: String? = null
    private var goOnlineData: String? = null
    private var riskManagementData: String? = null
    private var terminalFloorLimitData: String? = null
    private var targetPercentData: String? = null
    private var thresholdValueData: String? = null
    private var maximumTargetPercentageData: String? = null
    private var comHostStatusData: String? = null
    private var authResponseCodeData: String? = null
    private var fncInIssuerScriptField: String? = null

    fun resume() {
        Logger.d("CardController", "resume - begin")

        var ret = 0
        if (state.resume()) {
            Logger.d("CardController", "resume - Execute getCardResume.run()")
            getCardResume.run()
        } else {
            // A refused resume is not returned to the caller; the code 10 is delivered through
            // gcrOutputHandler instead, and only if that handler is set.
            ret = 10
            Logger.d("CardController", "resume - Execute getCardResume.run()")
        }

        Logger.d("CardController", "resume - ret = $ret")
        if (ret != 0) {
            gcrOutputHandler?.onPinpadResult(PinpadOutput("GCR", ret))
        }
    }

    /**
     * Returns 10 when the state machine refuses, 11 when the input cannot be parsed or the amount
     * does not match, and 0 when the work continues asynchronously.
     */
    fun goOnChip(input: String, outputHandler: PinpadOutputHandler): Int {
        if (!state.startGoOnChip()) {
            return 10
        }

        // Field widths fix the input layout, for example 12 digits of amount followed by 12 digits
        // of cashback, so these two alone take the first 24 characters.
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

        // Parsed but used only for logging here.
        val issuerSpecificData = DynamicField(DataNumber.N(3), false)

        // Kept as members because continueGoOnChip reads them later, possibly from
        // onGoOnChipInitResponse after this call has returned.
        gocInTagsField = DynamicField(DataNumber.N(3))
        gocInTagsOptField = DynamicField(DataNumber.N(3))

        // Order matters: feed consumes the input strictly in this sequence, so reordering shifts
        // every later field.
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
        // A non-chip card must reuse the amount already stored; only a chip card sets it here, so
        // a chip flow is what establishes the amount checked later.
        if (state.cardType != CardStateMachine.CardType.CHIP) {
            if (transactionValue != amount) {
                return 11
            }
        } else {
            amount = transactionValue
        }
        amountOtherData = cashbackData.string
        this.isInBlackListData = isInBlackListData.string
        this.goOnlineData = goOnlineData.string
        this.riskManagementData = riskManagementData.string
        this.terminalFloorLimitData = terminalFloorLimitData.string
        this.targetPercentData = targetPercentData.string
        this.thresholdValueData = thresholdValueData.string
        this.maximumTargetPercentageData = maximumTargetPercentageData.string

        gocOutputHandler = outputHandler
        // Contactless skips pinpad init; for other types init result 0 continues at once, 1 means
        // the reply comes later through onGoOnChipInitResponse and 0 is returned meanwhile, and
        // any other value is passed straight back.
        if (state.cardType != CardStateMachine.CardType.CLESS) {
            val accessMode = 0
            val ret = pinpadController.init(accessMode,
                                            keyIndexData.string,
                                            encryptModeData.int,
                                            workingKeyData.string,
                                            pinpadMultiplatform.keyLocatorMapping,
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

    fun onGoOnChipInitResponse(data: Map<Parameter, Any?>) {
        // A missing ResponseCode becomes an empty name, which the enum valueOf cannot match and
        // throws on.
        if (ResponseCode.valueOf(data[Parameter.ResponseCode]?.toString() ?: "") == ResponseCode.Error) {
            state.error(10)
        } else {
            continueGoOnChip()
        }
    }

    private fun continueGoOnChip(): Int {
        Logger.d("CardController", "gocInTagsField: ${gocInTagsField.data.toString()}")
        Logger.d("CardController", "gocInTagsOptField: ${gocInTagsOptField.data.toString()}")

        if (state.cardType == CardStateMachine.CardType.CHIP) {
            configureOnlineDOL(gocInTagsField.data.toString(), gocInTagsOptField.data.toString())
            // Cleared first so entries from an earlier transaction do not carry into this one.
            responseDOLList.clear();
            responseDOLList.add(Parameter.PAN)
            responseDOLList.add(Parameter.ResultofOnlineProcess)
            responseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
            available.add(Command.ConfigureOnlineDOLData)
            available.add(Command.ConfigureResponseDOLData)
            available.add(Command.EMVTransactionData)

            runNext()

        } else if (state.cardType == CardStateMachine.CardType.CLESS) {
            // Contactless may only continue once the next command is complete or stop; any other
            // value gives 10.
            if (nextClessCommand == Command.EMVTransactionData) {
                return 10

            } else if (nextClessCommand == Command.EMVCompleteTransaction || nextClessCommand == Command.EMVTransactionStop) {
                // Required tags come first, then optional ones, in one string.
                val tagsBuilder = StringBuilder(gocInTagsField.data.toString())
                tagsBuilder.append(gocInTagsOptField.data.toString())
                tagsToGet = tagsBuilder

                // Recorded as if the transaction-data step had run, since contactless replaces it
                // with a raw command.
                lastCommand = Command.EMVTransactionData

                available.add(Command.RawCommand)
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

    fun finishChip(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d("CardController", "finish - Begin: $input")

        // Refused by the state machine before any parsing, so a rejected call leaves the stored
        // fields untouched.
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

        // Unlike goOnChip, parse errors are not caught here and propagate to the caller.
        format.feed(input)

        Logger.d("CardController", "finish - comHostStatusData: $comHostStatusData " +
                "- issuerTypeData: $issuerTypeData - authResponseCodeData: $authResponseCodeData " +
                "- fncInIssuerScriptField: $fncInIssuerScriptField - fncInIssuerSpecField: $fncInIssuerSpecField " +
                "- fncInTagsField: $fncInTagsField")

        fncOutputHandler = outputHandler
        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                configureResponseDOL(fncInTagsField.data.toString())
                available.add(Command.ConfigureResponseDOLData)
                available.add(Command.EMVCompleteTransaction)
                available.add(Command.EMVTransactionStop)
            }

            CardStateMachine.CardType.CLESS -> {
                val cmd = nextClessCommand
                // The stop path reports success straight away and returns before the host data is
                // stored or any command runs.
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
                    // The response DOL is rebuilt from the finish tags before the complete and
                    // stop commands are queued.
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

        // Stored only on the chip path and the contactless complete path, because every other path
        // has already returned.
        this.comHostStatusData = comHostStatusData.string
        this.authResponseCodeData = authResponseCodeData.string
        this.fncInIssuerScriptField = fncInIssuerScriptField.data.toString()
        // Set before runNext so the queued commands see completion as the running step.
        runningCommand = Command.EMVCompleteTransaction
        runNext()

        return 0
    }

}
