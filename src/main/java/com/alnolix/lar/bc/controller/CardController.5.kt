package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.PublicKey
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.core.PinpadState


private const val TAG = "CardController"


class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

	/**
	 * AID selected for the transaction. Can be null.
	 */
	private var selectedAppId: AID? = null
	
	/**
	 * Issuer public keys to be loaded to the device.
	 */
	private lateinit var publicKeys: MutableList<PublicKey>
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
	/**
	 * EMV tags requested by the last DOL configuration.
	 */
	private var requestedTags : Set<String>? = null
	
	/**
	 * Parameters that override the values sent with the transaction commands.
	 */
	private var changeParameters: Map<Parameter, Any>? = null
	
	private var onlineDOLList: MutableList<Parameter> = mutableListOf()
	private val responseDOLList: MutableList<Parameter> = mutableListOf()
	private val contactlessOnlineDOLList: MutableList<Parameter> = mutableListOf()
	private val contactlessResponseDOLList: MutableList<Parameter> = mutableListOf()
	
	private val amountDOL : List<Parameter> = mutableListOf()
	private var isClessEnabled = false
	
	/**
	 * Reference to the high level device manager.
	 */
	private lateinit var manager: DeviceManagerMultiplatform
	private lateinit var state: CardStateMachine
	
	private lateinit var pinpadController: PinpadController
	
	private var runningCommand : Command? = null
	
	private var tagsToGet : StringBuilder? = null
	
	private lateinit var available: MutableList<Command>
	
	private fun configureOnlineDOL(psTags: String?, psTagsOpt: String?) {
		Logger.d(TAG, "configureOnlineDOL - Begin - psTags: $psTags psTagsOpt: $psTagsOpt")
		
		var tags = ArrayList<String>()
		if (psTags != null) {
			tags.addAll(parseListOfEMVTags(psTags))
		}
		
		if (psTagsOpt != null) {
			tags.addAll(parseListOfEMVTags(psTagsOpt))
		}
		
		// Contactless-only tags are dropped before building the contact online DOL.
		// reconfigClessResponseDOL keeps them.
		removeCLESSTags(tags)
		// Each DOL configuration replaces requestedTags, so it reflects only the most recent call.
		// This includes tags with no matching Parameter.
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
	
	private fun getEMVTransactionData(): Map<Parameter, Any> {
		Logger.d(TAG, "getEMVTransactionData - begin")
		
		val map = HashMap<Parameter, Any>()
		
		// Fails before any field is built, because the terminal action codes come from the
		// selected AID. A null tacdef, tacden or taconl throws a NullPointerException below.
		if (selectedAppId == null) throw UninitializedPropertyAccessException("selectedAppId")
		
		// The hotlist value is the black-list flag prefixed with "0", e.g. "1" becomes "01".
		var riskManagementData1 = "0".plus(isInBlackListData)
		var terminalFloorLimitData1 = "00000000"
		var targetPercentData1 = "00"
		var maximumTargetPercentageData1 = "00"
		var thresholdValueData1 = "00000000"
		
		// Floor limit, target percentages and threshold are only sent when risk management
		// contains a "1"; otherwise zeroed defaults are used.
		if (riskManagementData.contains("1")) {
			terminalFloorLimitData1 = this.terminalFloorLimitData
			targetPercentData1 = this.targetPercentData
			thresholdValueData1 = this.thresholdValueData
			maximumTargetPercentageData1 = this.maximumTargetPercentageData
		}
		
		map[Parameter.Command] = Command.EMVTransactionData
		map[Parameter.AmountAuthorizedNumeric] = amount
		map[Parameter.AmountOtherNumeric] = amountOtherData
		map[Parameter.CardIsInTheHotlist] = riskManagementData1
		// goOnlineData "1" forces a zero floor limit, even when risk management supplied one.
		map[Parameter.TerminalFloorLimit] = if(goOnlineData != "1") terminalFloorLimitData1 else "00000000"
		map[Parameter.TargetPercentage] = targetPercentData1
		map[Parameter.ThresholdValue] = thresholdValueData1
		map[Parameter.Maximumtargetpercentage] = maximumTargetPercentageData1
		map[Parameter.TerminalActionCodeDefault] = selectedAppId!!.tacdef!!
		map[Parameter.TerminalActionCodeDenial] = selectedAppId!!.tacden!!
		map[Parameter.TerminalActionCodeOnline] = selectedAppId!!.taconl!!
		
		Logger.d(TAG, "getEMVTransactionData - before change - map: $map")
		
		// Overrides are applied after the defaults, so they can replace any field, including
		// Command. OnlinePINKeyLocator and OnlinePINBlockFormat are set afterwards and cannot be
		// overridden.
		if (changeParameters != null && !changeParameters!!.isEmpty()) {
			for (parameter in changeParameters!!.keys) {
				val value = changeParameters!![parameter]
				if (value != null) {
					map[parameter] = value
				}
			}
		}
		
		Logger.d(TAG, "getEMVTransactionData - after change - map: $map")
		
		map[Parameter.OnlinePINKeyLocator] = pinpadController.keyLocator ?: ""
		map[Parameter.OnlinePINBlockFormat] = "00"
		
		Logger.d(TAG, "getEMVTransactionData - end - map: $map")
		
		return map
	}

	private fun configureResponseDOL(psTags: String?) {
		Logger.d(TAG, "configureResponseDOL - Begin - psTags: $psTags")

		var tags = ArrayList<String>()
		if (psTags != null) {
			tags.addAll(parseListOfEMVTags(psTags))
		}

		// Same filtering as the online DOL. PAN and the online/decision results are always
		// requested in the response.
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
	
	private fun getEMVCompleteTransaction(): Map<Parameter, Any> {
		Logger.d(TAG, "getEMVCompleteTransaction - begin")
		
		val map = HashMap<Parameter, Any>()
		
		// Only status "0" counts as an online success. Any other value, including empty, sends
		// result "02" and forces the authorization response code to "00", ignoring the host data.
		if (comHostStatusData == "0") {
			map[Parameter.Command] = Command.EMVCompleteTransaction
			map[Parameter.ResultofOnlineProcess] = "01"
			map[Parameter.AuthorizationResponseCode] = authResponseCodeData
			
			Logger.d(TAG, "getEMVCompleteTransaction: fncInIssuerScriptField = $fncInIssuerScriptField")
			
			// Walk the TLV data: tag (one or two bytes), length (short or long form), value
			var index = 0
			while (index < fncInIssuerScriptField.length) {
				var tag = lengthSubString(fncInIssuerScriptField, index, 2)
				index += 2
				if (tagHasTwoBytes(tag)) {
					tag += lengthSubString(fncInIssuerScriptField, index, 2)
					index += 2
				}
				// Length byte above 0x7F is the long form: the low bits give how many following
				// bytes hold the real length. Example: "8201F4" reads 0x82, so two more bytes
				// "01F4" give a length of 500 bytes, i.e. 1000 hex chars of value.
				var length = lengthSubString(fncInIssuerScriptField, index, 2).toInt(16)
				index += 2
				if (length > 0x7f) {
					val moreBytes = length - 0x80
					length = lengthSubString(fncInIssuerScriptField, index, moreBytes * 2).toInt(16)
					index += moreBytes * 2
				}
				// Lengths count bytes while the string holds hex, so each byte is two characters.
				val dataSize = length * 2
				val value = lengthSubString(fncInIssuerScriptField, index, dataSize)
				index += dataSize
				Logger.d(TAG, "getEMVCompleteTransaction: tag = $tag")
				
				// Tags with no matching Parameter are skipped, but the index has already moved
				// past their value, so parsing continues at the next TLV.
				Parameter.getEnumByTag(tag)?.let { parameter -> map[parameter] = value }
			}
			Logger.d(TAG, "getEMVCompleteTransaction - map: $map")
			
			// The value may be the host code or a 8A-style tag parsed from the script data, which
			// replaces it. It is converted to hex only when non-empty.
			var authRespCode = map[Parameter.AuthorizationResponseCode]?.toString() ?: ""
			// Hex the AuthorizationResponseCode
			if (authRespCode.isNotEmpty()){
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
	
	fun abort () {
		Logger.d(TAG, "abort - begin")
		
		// The state machine is aborted first, then the pending device command is cancelled, then
		// the shared pinpad executing state is cleared.
		state.abort()
		manager.cancelLastCommand()
		PinpadState.clearExecutingState()
		
		Logger.d(TAG, "abort - end")
	}
	
	/**
	 * Responses go to the caller's handler rather than this controller, so the command queue is
	 * not advanced.
	 */
	fun stop(handler: DeviceResponseHandler) {
		Logger.d(TAG, "stopEMV - begin")
		
		val map = mutableMapOf(Parameter.Command to Command.EMVTransactionStop)
		manager.sendCommand(map, handler)
		
		Logger.d(TAG, "stopEMV - end")
	}
	
	private fun getTagCommand(): String {
		if (tagsToGet!!.isNotEmpty()) {
			// Builds the raw get-tags command. The length byte is the number of tag bytes (hex
			// chars / 2) as two hex digits, e.g. "9F2695" is 6 chars, so "03". Throws if tagsToGet
			// was never set. Returns "" when no tags are queued.
			return "FF81300000" + DataConverter.toFormattedStr('0', 2, tagsToGet!!.length.toLong() / 2, 16) + tagsToGet + "00"
		} else return ""
		
	}
	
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
				
				Command.ConfigureContactlessTransaction -> {
					if (isClessEnabled) {
						manager.configureContactlessTransactionOptions(CardControllerHandler())
					} else {
						success = false
					}
				}
				
				Command.SubmitPublicKey -> {
					// With no keys left the command sends nothing, yet success stays true, so the
					// queue does not advance by itself.
					if (publicKeys.size > 0) {
						val pk = publicKeys.removeAt(publicKeys.size - 1)
						
						Logger.d(TAG, "runNext - pk.getFormattedString: ${pk.formattedString}")
						Logger.d(TAG, "runNext - pk.getCAPublicKeyIndex: ${pk.caPublicKeyIndex}")
						Logger.d(TAG, "runNext - pk.getChecksum: ${pk.checksum}")
						Logger.d(TAG, "runNext - pk.getExponentOfPublicKey: ${pk.exponentOfPublicKey}")
						Logger.d(TAG, "runNext - pk.getKey: ${pk.key}")
						Logger.d(TAG, "runNext - pk.getRID: ${pk.rid}")
						
						manager.submitPublicKey(pk, CardControllerHandler())
					}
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
						// A copy is passed, so later reconfiguration does not alter the list
						// already handed to the manager.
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
		
		// Commands that sent nothing to the device (contactless disabled, empty contactless AID
		// list, unhandled command, or a NumberFormatException) recurse straight into the next
		// command. Otherwise the queue only advances when a device response arrives.
		if (!success) {
			runNext()
		}
		
		Logger.d(TAG, "runNext - end")
	}
	
	// Keeps SubmitPublicKey at the head of the queue while more than one key is left
	private fun next(): Command? {
		// Re-offers SubmitPublicKey without dequeuing it while publicKeys holds more than one key,
		// so each call submits one key (taken from the end of the list). Only when one key is left
		// is the command removed, so the final key is sent and the queue then advances. With three
		// keys: calls 1 and 2 peek, call 3 removes.
		return if (available.size > 0 && available[0] == Command.SubmitPublicKey && publicKeys.size > 1) {
			available[0]
		} else if (available.size > 0) {
			available.removeAt(0)
		} else {
			null
		}
	}
}
