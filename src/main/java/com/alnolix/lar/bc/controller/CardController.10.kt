package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler

// This excerpt holds the card-change parameter parser, the inner class that resumes card reading,
// and the companion object, and it declares the controller's state fields. It uses these members
// declared in the other parts of the class:
// val cardState: CardStateMachine.CardStatus
// private fun amount(): Long
// private fun buildOutput(func: String, res: Int)
// private fun lengthSubString(myString: String, start: Int, length: Int): String
// private fun tagHasTwoBytes(tag: String): Boolean
class CardController: CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    companion object

    private var tryCount                  = 0
    private var selectedIndex             = 0
    private var lastCardReadStatus        =  0
    private lateinit var table:           TableController
    private lateinit var manager:         DeviceManagerMultiplatform
    private lateinit var callbacks:       PinpadCallbacks
    private lateinit var state:           CardStateMachine
    private val publicKeys:               MutableList<PublicKey> = ArrayList()
    private var acquirerId:               String? = null
    private lateinit var amount:          String
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private var changeParameters:         Map<Parameter, Any>? = null
    private var isClessEnabled            = false
    private var isInitializing            = false
    private var isCardInserted            = false

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d("CardController", "onProgress - $message - $additionalMessage")
        var result: Int
        // Pin prompts are recognised by the enum name containing "PinEntry"; the first prompt
        // resets the count and each retry, last-try or failure prompt adds one.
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
            // The label shown is the entry at selectedIndex, so that index must be within
            // listOfLabelsToBeSelected when final selection is reported.
            result = callbacks.onShowMessage(5, "SELECIONADO: ${listOfLabelsToBeSelected[selectedIndex]}")
            Logger.d("CardController", "onShowMessage - ${Message.getId(message)} - $message")

        } else {
            result = callbacks.onShowMessage(Message.getId(message), message.toString())
            Logger.d("CardController", "onShowMessage - ${Message.getId(message)} - $message")

            if (message == ProgressMessage.CardInserted) {
                isCardInserted = true
            }

        }
        // Any nonzero callback result drives the state machine into an error carrying that code.
        if (result != 0) {
            state.error(result)
        }
    }

    override fun on(from: CardStateMachine.CardStatus?, to: CardStateMachine.CardStatus?) {
        Logger.d("CardController", "on - from: $from - to: $to")
        when (to) {
            CardStateMachine.CardStatus.GOT_CARD -> buildOutput("GCR", 0)
            CardStateMachine.CardStatus.WENT_ON_CHIP -> buildOutput("GOC", 0)
            // SUCCESS produces FNC output only when coming from FINISH; success reached from other
            // states produces no output here.
            CardStateMachine.CardStatus.SUCCESS -> if(from == CardStateMachine.CardStatus.FINISH) buildOutput("FNC", 0)
            CardStateMachine.CardStatus.ERROR -> when (from) {
                    CardStateMachine.CardStatus.START_GET_CARD -> {

                        // The error codes are folded into a coarse read status: 60, 61, 50 and 76
                        // give 1, 70 and 84 give 2, and every other code gives 0.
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

    fun changeParameter(input: String): Int {
        Logger.d("CardController", "change - begin - input: $input")
        // Parameters can only be changed once the card is known to be a chip card; any other type
        // returns 10 before the input is read.
        if (state.cardType != CardStateMachine.CardType.CHIP) {
            return 10
        }
        val dataNumber = DataNumber.N(2)
        val dynamicField = DynamicField(dataNumber, false)
        val format = Format(dynamicField)
        var ret = 0
        try {
            format.feed(input)
            // The fed field carries a two-digit decimal length prefix; the first three characters
            // of its text are skipped before the hex TLV string, so parsing starts at the first
            // tag.
            val tlvData = dynamicField.data.toString().substring(3).toString()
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
                // A first length byte above 0x7F gives, in its low seven bits, how many following
                // bytes hold the real length. For example, "81" then "C8" means one length byte,
                // so the value is 0xC8 = 200 bytes.
                if (len > 0x7f) { // bit 8 as 1, so this indicate len is more than 1 byte
                    len = len and 0x7f
                    // The string is hex text, so each byte takes two characters; byte counts are
                    // doubled before they are used as string offsets.
                    len *= 2
                    val lenStr = lengthSubString(tlvData, pos, len)
                    pos += len
                    len = lenStr.toInt(16)
                }
                // Doubled here for both length forms, so 200 bytes become 400 characters of value.
                len *= 2
                val value = lengthSubString(tlvData, pos, len)
                pos += len
                // Tags with no matching Parameter are skipped, while pos still moves past their
                // value, so parsing of later tags continues.
                val parameter = Parameter.getEnumByTag(tag)
                if (null != parameter) {
                    map[parameter] = value
                }
            }
            // Only a fully parsed input replaces the stored map; on an exception the previous
            // changeParameters stays as it was.
            this.changeParameters = map
            Logger.d("CardController", "change - end - map: $map - ret: Pinpad.PP_OK")
        } catch (e: Exception) {
            Logger.e("CardController", "change (param problems): ", e)
            // Any parse failure, such as a short string or non-hex length, returns 0x000B instead
            // of throwing.
            ret = 0x000B
        }
        return ret
    }

    inner class GetCardResume(private val acquirerId: String, private val type: Int, private val filter: Map<Int, HashSet<Int>>) {
        fun run() {
            Logger.d("CardController", "GetCardResumer: acquirerId $acquirerId, type $type, filter $filter")
            // An abort that arrives before resuming stops the table preparation and the firmware
            // request.
            if(cardState == CardStateMachine.CardStatus.ABORT) {
                return
            }
            Logger.d("CardController", "table.prepare - acquirerId $acquirerId")
            table.prepare(acquirerId)
            Logger.d("CardController", "table.prepare - type $type , filter $filter")
            table.filterApplicationIdentifiers(type, filter)
            // Contactless can only be switched off here, never on: it stays enabled only if it was
            // already enabled and the table allows it for this amount.
            if (isClessEnabled) {
                isClessEnabled = table.canEnableCless(amount())
            }
            Logger.d("CardController", "GetCardResumer.run - isClessEnabled = $isClessEnabled")

            val capks = table.publicKeys()
            // The key list is rebuilt on every resume so keys from an earlier transaction are not
            // carried over.
            publicKeys.clear()

            Logger.d("CardController", "PKs loaded from table: $capks")


            capks!!.forEach { buffer: CAPK ->
                Logger.d("CardController", "pk = $buffer")
                val exp = buffer.EXP!!
                publicKeys.add(
                    PublicKey(
                        buffer.RID!!,
                        buffer.CAPKIDX!!,
                        buffer.MOD!!,
                        if (exp == "03") exp else "FF"
                    )
                )
            }

            // Set before the checksum request so the response handler can tell this request
            // belongs to initialisation.
            isInitializing = true
            manager.getFirmwareChecksumInfo(CardControllerHandler())

            Logger.d("CardController", "GetCardResumer.run - End")
        }
    }
}
