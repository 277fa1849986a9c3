/*
 * Wraps a device manager held as Any?, casting it to the RUA DeviceManager on each access and
 * reaching its configuration, transaction, display and keypad managers through computed
 * properties. Most methods turn app-level values (ApplicationIdentifier, PublicKey, Parameter,
 * Command, language names) into their RUA counterparts and wrap the caller's DeviceResponseHandler
 * in ResponseHandler before delegating. initialize must run first with a non-null context: it
 * stores the app's status handler and registers this object as the RUA status listener, which logs
 * connect, disconnect and error events and forwards them. The two display methods use their own
 * inline callbacks that turn the RUA response code into a PinpadOutput.
 */
package com.alnolix.lar.bc.kmp

import android.content.Context
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.DeviceType
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.PublicKey
import com.valnetia.roamreaderunifiedapi.ConfigurationManager
import com.valnetia.roamreaderunifiedapi.DeviceManager
import com.valnetia.roamreaderunifiedapi.DisplayControl
import com.valnetia.roamreaderunifiedapi.KeyPadControl
import com.valnetia.roamreaderunifiedapi.TransactionManager
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode

/**
 * The constructor value is kept untyped, and every typed access casts it to DeviceManager, so a
 * null or any other object makes the first such access throw.
 */
class DeviceManagerMultiplatform(
    private val deviceManager: Any?
) : DeviceStatusHandler {

    /**
     * The three status callbacks read the lateinit handler, so they need a successful initialize
     * first; an event arriving earlier throws UninitializedPropertyAccessException.
     */
    override fun onConnected() {
        Logger.d(TAG, "onConnected")
        deviceStatusHandler.onConnected()
    }

    override fun onDisconnected() {
        Logger.d(TAG, "onDisconnected")
        deviceStatusHandler.onDisconnected()
    }

    override fun onError(s: String) {
        Logger.d(TAG, "onError")
        deviceStatusHandler.onError(s)
    }

    /**
     * Set only by initialize, and only when the context is non-null.
     */
    private lateinit var deviceStatusHandler: com.alnolix.lar.bc.rua.DeviceStatusHandler


    /**
     * The return type is Any, but the cast still runs and throws on a value that is not a
     * DeviceManager.
     */
    fun getManagerObject(): Any {
        return deviceManager as DeviceManager
    }

    val manager: DeviceManager
        get() = deviceManager as DeviceManager

    /**
     * The four manager and control properties have no backing field, so each use fetches a fresh
     * reference through the cast.
     */
    private val configManager: ConfigurationManager
        get() {
            return (deviceManager as DeviceManager).configurationManager
        }

    private val transactionManager: TransactionManager
        get() {
            return (deviceManager as DeviceManager).transactionManager
        }

    private val displayControl: DisplayControl
        get() {
            return configManager.displayControl
        }

    private val keyPadControl: KeyPadControl
        get() {
            return configManager.keypadControl
        }

    companion object {
        private const val TAG = "DeviceManagerMultiplatform"
    }

    /**
     * A null context returns false before the handler is stored, so the forwarding callbacks stay
     * unusable until a later call passes a real context. A non-null ctx is cast to Context, and
     * the Boolean returned is whatever the RUA initialize reports.
     */
    fun initialize(ctx: Any?, handler: com.alnolix.lar.bc.rua.DeviceStatusHandler): Boolean {
        if (ctx == null)
            return false
        deviceStatusHandler = handler

        // The RUA layer gets this wrapper, which logs each event and then forwards it to the
        // stored handler.
        return manager.initialize(ctx as Context, this)
    }

    fun release(): Boolean {
        return (getManagerObject() as DeviceManager).release()
    }

    fun getDeviceType(): DeviceType {
        // Maps by name: the RUA type's toString must equal a DeviceType constant name, or valueOf
        // throws IllegalArgumentException.
        return DeviceType.valueOf((getManagerObject() as DeviceManager).type.toString())
    }

    fun clearDisplay(handler: DeviceResponseHandler): Boolean {
        Logger.d(TAG, "Calling displayControl.clearDisplay ...")
        displayControl.clearDisplay(ResponseHandler(handler))
        // Always true; any outcome goes to the wrapped handler, not to this return value.
        return true
    }

    fun enableBackLight(state: Boolean, handler: DeviceResponseHandler): Boolean {
        displayControl.enableBackLight(state, ResponseHandler(handler))
        return true
    }

    /**
     * The message is hex-encoded with DataConverter.toHex and written with arguments 2 and 1.
     * displayEx is the same except that it passes 1 and 1 and tags its result "DEX" rather than
     * "DSP".
     */
    fun display(message: String, handler: PinpadOutputHandler): Boolean {
        Logger.d(TAG, "Calling displayControl.writeText ...")
        displayControl.writeText(2, 1, DisplayTextCharset.EMVL1, DataConverter.toHex(message), object : com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler {
            override fun onProgress(ruaMessage: ProgressMessage?, additionalMessage: String?) {
                Logger.d(TAG, "Display - onProgress: $ruaMessage - $additionalMessage")
            }

            override fun onResponse(responseMap: MutableMap<com.valnetia.roamreaderunifiedapi.constants.Parameter, Any?>?) {
                Logger.d(TAG, "Display - onResponse: $responseMap")
                val code = responseMap!![com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode]
                Logger.d(TAG, "onResponse: $code")
                handler.onPinpadResult(
                    PinpadOutput(
                        command = "DSP",
                        resultCode = if (code == ResponseCode.Success) 0 else 40
                    )
                )
            }

        })
        return true
    }

    fun displayEx(message: String, handler: PinpadOutputHandler): Boolean {
        Logger.d(TAG, "Calling displayControl.writeText ...")
        displayControl.writeText(1, 1, DisplayTextCharset.EMVL1, DataConverter.toHex(message), object : com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler {
            override fun onProgress(ruaMessage: ProgressMessage?, additionalMessage: String?) {
                Logger.d(TAG, "Display - onProgress: $ruaMessage - $additionalMessage")
            }

            override fun onResponse(responseMap: MutableMap<com.valnetia.roamreaderunifiedapi.constants.Parameter, Any?>?) {
                Logger.d(TAG, "Display - onResponse: $responseMap")
                val code = responseMap!![com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode]
                Logger.d(TAG, "onResponse: $code")
                handler.onPinpadResult(
                    PinpadOutput(
                        command = "DEX",
                        resultCode = if (code == ResponseCode.Success) 0 else 40
                    )
                )
            }
        })
        return true
    }

    fun readVersion(handler: DeviceResponseHandler): Boolean {
        configManager.readVersion(ResponseHandler(handler))
        return true
    }

    fun readCapabilities(handler: DeviceResponseHandler): Boolean {
        configManager.getDeviceCapabilities(ResponseHandler(handler))
        return true
    }

    fun configureBeep(disableBeep: Boolean, handler: DeviceResponseHandler): Boolean {
        // The single disableBeep flag is passed as all three beep arguments, so the three settings
        // are always switched together.
        configManager?.configureBeep(disableBeep, disableBeep, disableBeep, ResponseHandler(handler))
        return true
    }

    fun sendRawcommand(command: String, handler: DeviceResponseHandler): Boolean {
        configManager.sendRawcommand(command, ResponseHandler(handler))
        return true
    }

    fun waitForCardRemoval(timeout: Int, handler: DeviceResponseHandler) {
        // The timeout goes through unchanged; its unit and range are left to the RUA transaction
        // manager.
        transactionManager.waitForCardRemoval(timeout, ResponseHandler(handler))
    }

    fun captureKeyPress(keyMask: Int, handler: DeviceResponseHandler): Boolean {
        keyPadControl.captureKeyPress(keyMask, ResponseHandler(handler))
        return true
    }

    fun waitForMagneticCardSwipe(handler: DeviceResponseHandler) {
        transactionManager.waitForMagneticCardSwipe(ResponseHandler(handler))
    }

    fun getCardInsertionStatus(handler: DeviceResponseHandler) {
        configManager.getCardInsertionStatus(ResponseHandler(handler))
    }

    fun getCardPresenceInRFFieldStatus(handler: DeviceResponseHandler) {
        configManager.getCardPresenceInRFFieldStatus(ResponseHandler(handler))
    }

    fun loadSessionKey(
        keyLength: Int,
        sessionKeyLocator: String,
        masterKeyLocator: String,
        encryptedKey: String,
        checkValue: String,
        id: String,
        handler: DeviceResponseHandler
    ) {
        configManager.loadSessionKey(
            keyLength,
            sessionKeyLocator,
            masterKeyLocator,
            encryptedKey,
            checkValue,
            id,
            ResponseHandler(handler)
        )
    }

    fun retrieveKSN(handler: DeviceResponseHandler) {
        configManager.retrieveKSN(ResponseHandler(handler))
    }

    fun readKeyInfo(keyId: String, deviceResponseHandler: DeviceResponseHandler) {
        // keyId is not sent to the device; it goes only to KeyInfoResponse, together with the
        // caller's handler, and the read itself asks for key mapping info with no key argument.
        configManager.readKeyMappingInfo(KeyInfoResponse(keyId, deviceResponseHandler))
    }

    fun promptPinWithEncryptedPAN(
        isMasterSession: Boolean,
        languageCode: String,
        blockFormat: String,
        keyLocator: String,
        cardLast4Digits: String,
        macData: String,
        clearOnlyLastDigitEntered: Boolean,
        interDigitTimeout: Int,
        handler: DeviceResponseHandler
    ): Boolean {
        // The PIN type is set before the prompt, and the language name is converted only while the
        // prompt arguments are evaluated. An unknown name such as "klingon" throws
        // IllegalArgumentException after setPinType has already changed the keypad state.
        if (isMasterSession) {
            keyPadControl.setPinType(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN)
            keyPadControl.promptPinMasterSessionKeyWithEncryptedPAN(
                LanguageCode.valueOf(languageCode.uppercase()),
                blockFormat,
                keyLocator,
                cardLast4Digits,
                clearOnlyLastDigitEntered,
                interDigitTimeout,
                ResponseHandler(handler)
            )
        } else {
            keyPadControl.setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN)
            // Only the TDES block branch passes macData; the master-session prompt takes no MAC
            // data.
            keyPadControl.promptPinTDESBlockWithEncryptedPAN(
                LanguageCode.valueOf(languageCode.uppercase()),
                blockFormat,
                keyLocator,
                cardLast4Digits,
                macData,
                clearOnlyLastDigitEntered,
                interDigitTimeout,
                ResponseHandler(handler)
            )
        }
        return true
    }

    fun getFirmwareChecksumInfo(handler: DeviceResponseHandler) {
        // The checksum type is fixed to DynamicConfiguration, so callers cannot ask for another
        // kind.
        configManager.getFirmwareChecksumInfo(FirmwareChecksumType.DynamicConfiguration, ResponseHandler(handler))
    }

    fun clearAIDSList(handler: DeviceResponseHandler) {
        configManager.clearAIDSList(ResponseHandler(handler))
    }

    fun clearPublicKeys(handler: DeviceResponseHandler) {
        configManager.clearPublicKeys(ResponseHandler(handler))
    }

    fun submitAIDWithTLVDataList(aids: Set<ApplicationIdentifier>, handler: DeviceResponseHandler) {
        // Each wrapper must return a RUA ApplicationIdentifier, or the cast throws
        // ClassCastException. After mapping, toSet drops RUA objects that are equal, so two
        // distinct wrappers with equal RUA identifiers are sent once.
        val ruaAids = aids.map {
            it.getRuaApplicationIdentifier() as com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
        }.toSet()
        Logger.d(TAG, "submitAIDWithTLVDataList - ruaAids: $ruaAids")
        configManager.submitAIDWithTLVDataList(ruaAids, ResponseHandler(handler))
    }

    fun submitContactlessAIDList(aids: Set<ApplicationIdentifier>, handler: DeviceResponseHandler) {
        val ruaAids = aids.map {
            it.getRuaApplicationIdentifier() as com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
        }.toSet()
        configManager.submitContactlessAIDList(ruaAids, ResponseHandler(handler))
    }

    fun submitPublicKey(publicKey: PublicKey, handler: DeviceResponseHandler) {
        // The wrapper holds the RUA PublicKey it was built with.
        configManager.submitPublicKey(publicKey.ruaPK, ResponseHandler(handler))
    }

    fun setAmountDOL(amountDol: List<Parameter>, handler: DeviceResponseHandler) {
        // Order is kept: the RUA DOL lists the RUA parameters in the same order as amountDol. The
        // other DOL setters below map their lists the same way.
        configManager.setAmountDOL(amountDol.map{it.ruaParameter}, ResponseHandler(handler))
    }

    fun setUserInterfaceOptions(handler: DeviceResponseHandler) {
        // Every option value here is fixed, including the PORTUGUESE language code; the caller
        // supplies only the handler.
        configManager.setUserInterfaceOptions(0b00011110, LanguageCode.PORTUGUESE, 0x01, 0x01, ResponseHandler(handler))
    }

    fun setContactlessOnlineDOL(onlineDol: List<Parameter>, handler: DeviceResponseHandler) {
        configManager.setContactlessOnlineDOL(onlineDol.map{it.ruaParameter}, ResponseHandler(handler))
    }

    fun setContactlessResponseDOL(responseDol: List<Parameter>, handler: DeviceResponseHandler) {
        configManager.setContactlessResponseDOL(responseDol.map{it.ruaParameter}, ResponseHandler(handler))
    }

    fun configureContactlessTransactionOptions(handler: DeviceResponseHandler) {
        // Fixed option flags followed by a timeout of 3000
        configManager.configureContactlessTransactionOptions(
            true,
            true,
            true,
            true,
            true,
            false,
            true,
            true,
            false,
            true,
            true,
            3000,
            ResponseHandler(handler)
        )
    }

    /**
     * Only the Command entry's value is converted: its toString must name a Command constant,
     * which is then swapped for that constant's ruaCommand, and an unknown name throws
     * IllegalArgumentException. All other values pass through untouched, keyed by their RUA
     * parameter. If two entries map to the same RUA parameter, toMap keeps the later one.
     */
    fun sendCommand(params: Map<Parameter, Any>, handler: DeviceResponseHandler) {
        transactionManager.sendCommand(params.map {
            when(it.key) {
                Parameter.Command -> it.key.ruaParameter to Command.valueOf(it.value.toString()).ruaCommand
                else -> it.key.ruaParameter to it.value
            }
        }.toMap(), ResponseHandler(handler))
    }

    fun setOnlineDOL(onlineDol: List<Parameter>, handler: DeviceResponseHandler) {
        configManager.setOnlineDOL(onlineDol.map { it.ruaParameter }, ResponseHandler(handler))
    }

    fun setResponseDOL(responseDol: List<Parameter>, handler: DeviceResponseHandler) {
        configManager.setResponseDOL(responseDol.map { it.ruaParameter }, ResponseHandler(handler))
    }

    /**
     * Takes no handler and returns nothing, so the caller gets no direct report of whether a
     * cancel happened.
     */
    fun cancelLastCommand() {
        transactionManager.cancelLastCommand()
    }
}
