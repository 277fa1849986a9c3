package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler

class CardController(private val manager: DeviceManagerMultiplatform, private val state: CardStateMachine) :
    CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
    private companion object {
        const val TAG = "CardController"
    }

    private lateinit var listOfAidsToBeSelected: ArrayList<String>
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private var selectedIndex = 0
    private lateinit var transactionStatusData: DataNumber
    private lateinit var hasSignatureData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var pinTryNumberData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var gocOutTagsField: DynamicField
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private var tagsToGet: StringBuilder? = null
    private lateinit var finalDecisionData: DataNumber
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var fncOutTagsField: DynamicField
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var fncOutIssuerScriptField: DynamicField
    private var tryCount: Int = 0
    private var comHostStatusData: String? = null
    private var authResponseCodeData: String? = null // resposta host
    
    private fun buildGoOnChipOutput(dataReceived: Map<Parameter, Any>, isGetCard: Boolean) {
        Logger.d(TAG, "buildGoOnChipOutput - begin")
        
        val crypInfData = dataReceived[Parameter.CryptogramInformationData]?.toString() ?: ""
        when {
            // A cryptogram type of "40" marks approval ("0"), "00" and an "80" with terminal
            // decision "00" give "1", anything else gives "2"; with no cryptogram type only the
            // terminal decision is used.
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
            // An unparseable CVM result falls back to one zero byte, which reports every flag as
            // "0".
            val cvmOutBytes = DataConverter.convertHexToByteArray(cvmOut) ?: ByteArray(1)
            if (isBitSet(cvmOutBytes, 1))
                hasSignatureData.putString("1")
            else
                hasSignatureData.putString("0")
            
            if (isBitSet(cvmOutBytes, 3))
                isPinOfflineData.putString("1")
            else
                isPinOfflineData.putString("0")
            
            // The try count is capped at 9 so it fits a single digit.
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
        
        // The TLV output is skipped when only the card is being read.
        if (!isGetCard) {
            val emvTlvData = dataReceived[Parameter.EMVTLVData]?.toString() ?: ""
            if (emvTlvData.isNotEmpty()) {
                val tlvData = filterTlvData(emvTlvData)
                // The size is counted in bytes, two hex characters each, padded to three digits;
                // e.g. 74 hex characters give "037".
                gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, tlvData.length / 2.toLong()))
                gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(tlvData))
            }
        }
        
        // Missing PIN block or KSN tags are queued to be requested later
        val encPIN = dataReceived[Parameter.OnlinePINBlock]?.toString() ?: ""
        // A missing PIN block or KSN is appended to tagsToGet, which must already be set or this
        // throws; the later response is read by parseTagsReceived.
        if (encPIN.isNotEmpty()) encPinData.putString(encPIN)
        else tagsToGet!!.append(Parameter.OnlinePINBlock.tag)
        val bKSN = dataReceived[Parameter.OnlinePINSMID]?.toString() ?: ""
        if (bKSN.isNotEmpty()) ksnData.putString(bKSN)
        else tagsToGet!!.append(Parameter.OnlinePINSMID.tag)
        
        Logger.d(TAG, "buildGoOnChipOutput - end")
    }
    
    /**
     * Refills only the fields that arrived in the follow-up response, leaving the status and CVM
     * flags from buildGoOnChipOutput as they were.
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
    
    private fun buildFinishOutput(dataReceived: Map<Parameter, Any>) {
        Logger.d(TAG, "buildFinishOutput - begin")
    
        val crypInfData = dataReceived[Parameter.CryptogramInformationData] as String?
        val terminalDecision = dataReceived[Parameter.TerminalDecisionafterGenerateAC] as String?
    
        Logger.d(TAG, "buildFinishOutput: "
                + "crypInfData $crypInfData"
                + ", terminalDecision $terminalDecision"
                + ", comHostStatusData $comHostStatusData")
    
        when {
            // A "40" cryptogram overrides the host outcome; otherwise a host status of "0" means
            // the host answered, and its response code decides between decline codes and the
            // terminal decision.
            crypInfData?.isNotEmpty() == true && crypInfData == "40" -> finalDecisionData.putString("0")
            comHostStatusData == "0" -> {
                when {
                    // Only these authorisation codes let the terminal decision apply; any other
                    // host answer gives a final decision of "2".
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
        // An empty result produces a size of "00" and an empty script field.
        val issuerScript = if (issuerScriptResult.isEmpty()) "" else issuerScriptResult
        // The issuer script size is padded to only two digits, unlike the three used for TLV
        // sizes.
        issuerScriptSizeData.putString(DataConverter.toFormattedStr('0', 2, DataConverter.toByteArray(issuerScript).size.toLong()))
        fncOutIssuerScriptField.build().data.putBytes(DataConverter.toByteArray(issuerScript))
    
        Logger.d(TAG, "buildFinishOutput - end")
    }
    
    // Each tag in the response is followed by a one-byte hex length and its value
    private fun parseTagsReceived(response: String): Map<Parameter, Any?> {
        Logger.d(TAG, "parseTagsReceived - begin - $response")
        
        var tagLength: Int
        var tagValue: String
        var tagIndex: Int
        val tagsArray = HashMap<Parameter, Any?>()
        
        var lastIndex = -1
        val listOfTags = parseListOfEMVTags(tagsToGet.toString())
        for (tag: String in listOfTags) {
            // Searching from the end of the previous value keeps a tag name from matching inside
            // earlier data, so tags must appear in the response in the same order they were
            // queued.
            tagIndex = response.indexOf(tag, lastIndex)
            Logger.d(TAG, "tag: $tag tagIndex: $tagIndex")
            if (tagIndex >= 0) {
                val endLen = tagIndex + tag.length + 2
                // The length is the two hex characters right after the tag, counted in bytes, so
                // it is doubled to get hex characters; e.g. tag "9F27" followed by "01" means 2
                // value characters.
                tagLength = response.substring(tagIndex + tag.length, endLen).toInt(16)
                tagLength *= 2
                lastIndex = endLen + tagLength
                tagValue = response.substring(endLen, lastIndex)
                Logger.d(TAG, "tag: $tag, length: $tagLength, value: $tagValue")
                // A tag with no matching Parameter throws here; tags absent from the response are
                // simply left out of the map.
                tagsArray[Parameter.getEnumByTag(tag)!!] = tagValue
            }
        }
        
        Logger.d(TAG, "parseTagsReceived - end - $tagsArray")
        
        return tagsArray
    }
    
    fun onAppSelected(resultCode: Int, selected: Int) {
        Logger.d(TAG, "onAppSelected - $resultCode - $selected")
        // An index past the label list is logged and reported as an error instead of being sent to
        // the device.
        if (selected >= listOfLabelsToBeSelected.size) {
            Logger.e(TAG, "menuResult.setResult#[sel >= labels.length]")
        } else if (resultCode == 0) {
            val response: MutableMap<Parameter, Any> = mutableMapOf()
            response[Parameter.Command] = Command.EMVFinalApplicationSelection
            response[Parameter.ApplicationIdentifier] = listOfAidsToBeSelected[selected]!!
            // The index is kept only once a valid, successful selection is sent to the device.
            selectedIndex = selected
            manager.sendCommand(response, CardControllerHandler())
            return
        }
    
        // A nonzero result code or an out-of-range index both end in a state error with that code.
        state.error(resultCode)
    }
}
