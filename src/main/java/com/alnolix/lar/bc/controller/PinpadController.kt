/*
 * Drives a PIN pad through a device manager by parsing fixed-layout request strings into typed
 * fields, resolving a key locator from a mapping, and sending hex raw commands whose replies go to
 * response handlers. The object keeps state between calls: init stores the mode and key locator,
 * and encryptBufferInit stores the parsed operation mode and plain text. encryptBuffer and prompt
 * then read that state, so init must run first, either directly or through encryptBufferInit or
 * getDUKPT. Methods return integer codes: 0 for success, 11 for parse failures, 17 for unsupported
 * modes, 42 for a missing key locator and 40 for a failed send.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.KeyLocatorMappingMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.handlers.DefineWKPANHandler
import platform.com.ingenico.lar.bc.controller.handlers.EncryptBufferHandler
import platform.com.ingenico.lar.bc.controller.handlers.GetDUKPTHandler
import platform.com.ingenico.lar.bc.controller.handlers.GetOwnerLockChallengeHandler
import platform.com.ingenico.lar.bc.controller.handlers.SetOwnerLockExpDateHandler
import platform.com.ingenico.lar.bc.controller.handlers.SetOwnerLockHandler
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.PinpadState
import platform.com.ingenico.lar.bc.core.events.ReadKeyInfo

/**
 * The manager is the only path to the device, and every raw command and PIN prompt goes through
 * it.
 */
class PinpadController(var manager: DeviceManagerMultiplatform) {

    /**
     * Both lateinit fields are assigned only in encryptBufferInit and read in encryptBuffer, so
     * calling encryptBuffer first throws UninitializedPropertyAccessException.
     */
    private lateinit var opMode: DataNumber
    private lateinit var plainTextData: DataHex
    /**
     * True when the encrypt request starts with "3", which selects the longer field layout and
     * lets opMode choose between ECB and CBC.
     */
    private var extended = false

    /**
     * Read-only view of the locator resolved by the last init call, logged on each read and null
     * until init finds one.
     */
    val keyLocator: String?
        get() {
            Logger.d(TAG, "keyLocator: $keyLocatorValue")
            return keyLocatorValue
        }

    private var keyLocatorValue: String? = null
    /**
     * Holds the encryption mode from the last init call, and encryptBuffer and prompt branch on
     * it.
     */
    private var mode = 0

    /**
     * Owner lock state
     */
    enum class OwnerLockState {

        UNKNOWN("unknown"),
        DISABLED("@"),
        ENABLED("#"),
        LOCKED("$"),
        UNSUPPORTED(" ");

        private val status:String

        constructor(status:String) {
            this.status = status;
        }

        override fun toString(): String {
            return status
        }
    }



    /**
     * Each constant's toString yields its hex command prefix, which sendRawCommand prepends to the
     * length and the payload.
     */
    private enum class RawCommand {

        OL1("FF843101"),
        OL2("FF843102"),
        OL3("FF843103"),
        ENB_3DES_ECB("FF870500"),
        ENB_3DES_CBC("FF870501"),
        ENB_3DES_DUKPT_ECB("FF870502"),
        ENB_3DES_DUKPT_CBC("FF870503"),
        ENB_3DES_ECB_WKPAN("FF870510"),
        ENB_3DES_CBC_WKPAN("FF870511"),
        ENB_3DES_DUKPT_ECB_WKPAN("FF870512"),
        ENB_3DES_DUKPT_CBC_WKPAN("FF870513"),
        LOAD_SESSION_KEY("FF870101");

        private val command: String

        constructor(command: String) {
            this.command = command
        }

        override fun toString(): String {
            return command
        }
    }


    /**
     * Uses PIN_BLOCK_FORMAT "00" as the lookup index for the contactless DUKPT PIN key type, and
     * returns null when the mapping has no entry.
     */
    fun getClssPinKeyLocator(keyLocatorMapping: KeyLocatorMappingMultiplatform):String? {
        return keyLocatorMapping.getKeyLocator(PIN_BLOCK_FORMAT, KeyLocatorMappingMultiplatform.KeyType.CTLSS_DUKPT_3DES_PIN)
    }

    /**
     * Encrypt buffer.
     *
     * @param input              Data to encrypt.
     * @param keyLocatorMapping  Key locator mapping.
     * @param outputHandler      Pinpad output handler.
     * @return Error code.
     */
    fun encryptBufferInit(input: String, keyLocatorMapping: KeyLocatorMappingMultiplatform,
                          outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "encryptBufferInit - Begin")
        // Inputs starting with "3" use the layout with an operation mode and a dynamic-length
        // plain text of up to 512 hex chars, and all others use a fixed 32-char working key and
        // 16-char plain text.
        extended = input.startsWith("3")
        val encryptMode = DataNumber.N(1)
        val modeType = DataNumber.N(2)
        opMode = DataNumber.N(1)
        val workingKey = DataHex.H(32) // Working Key.
        plainTextData = DataHex.H(if (extended) 512 else 16) // Plain text Data.
        val format0 = Format(listOf(
                FixedField.field(encryptMode),
                FixedField.field(modeType),
                FixedField.field(workingKey),
                FixedField.field(plainTextData)
        ))
        val format1 = Format(listOf(
                FixedField.field(encryptMode),
                FixedField.field(modeType),
                FixedField.field(opMode),
                SizedField.fieldHexDynamic(plainTextData)
        ))
        // Both layouts share the same encryptMode and modeType field objects, so the reads below
        // work whichever layout was fed.
        val format = if (extended) format1 else format0
        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "encryptBuffer (param problems): ", e)
            return 11
        }
        val index = modeType.string
        val modeValue = encryptMode.int
        val workingKeyValue = workingKey.string
        // init stores the mode and key locator that encryptBuffer reads next, and a separate
        // handler instance is built for each call.
        val errorCode = init(TYPE_DATA, index, modeValue, workingKeyValue, keyLocatorMapping, EncryptBufferHandler(extended, outputHandler))
        // A result of 0 means no session key was needed, so the encryption command goes out at
        // once, while 1 means init already sent the session key load and the caller receives
        // success.
        return when (errorCode) {
            0 -> encryptBuffer(EncryptBufferHandler(extended, outputHandler))
            // 1: the session key load command was sent
            1 -> 0
            else -> errorCode
        }
    }

    /**
     * Initialize.
     *
     * @param type              0 PIN Entry 1 Data Encryption.
     * @param index             Key locator index.
     * @param mode              Encryption mode.
     * @param workingKey        Working key.
     * @param keyLocatorMapping Reference to current key locator mapping instance.
     * @param handler           Pinpad output handler.
     * @return Error code.
     */
    fun init(type: Int, index: String?, mode: Int, workingKey: String?, keyLocatorMapping: KeyLocatorMappingMultiplatform,
             handler: DeviceResponseHandler): Int {
        Logger.d(TAG, "init - type: $type index: $index  mode: $mode")
        // The mode is stored before the unsupported-mode check, so a rejected DES call still
        // overwrites the mode that prompt and encryptBuffer read later.
        this.mode = mode
        if (mode == DES_MKSK || mode == DES_DUKPT) {
            return 17
        }
        // A null index becomes an empty string. The key type depends on type and mode: for
        // example, TYPE_PIN with mode 3 looks up DUKPT_3DES_PIN, and TYPE_DATA with mode 1 looks
        // up MK_3DES_BLOCK.
        keyLocatorValue = keyLocatorMapping.getKeyLocator(index.orEmpty(),
                if (type == TYPE_PIN) {
                    when (mode) {
                        TDES_DUKPT -> { KeyLocatorMappingMultiplatform.KeyType.DUKPT_3DES_PIN  }
                        else -> { KeyLocatorMappingMultiplatform.KeyType.MK_3DES_PIN }
                    }
                } else {
                    when (mode) {
                        TDES_DUKPT -> { KeyLocatorMappingMultiplatform.KeyType.DUKPT_3DES_BLOCK }
                        else -> { KeyLocatorMappingMultiplatform.KeyType.MK_3DES_BLOCK }
                    }
                }
        )
        Logger.d(TAG, "keyLocator: $keyLocatorValue")
        if (keyLocatorValue == null) {
            return 42
        }
        // For TDES_MKSK the working key is loaded as a session key before encryption, so
        // workingKey must be non-null here or the !! throws, and the caller sees 1 instead of 0.
        if (mode == TDES_MKSK) {
            sendRawCommand(RawCommand.LOAD_SESSION_KEY,
                    keyLocatorValue.toString() + "01020000" + keyLocatorValue + "00000000" + workingKey!! + "0000000000000000", handler)
            return 1
        }
        return 0
    }

    /**
     * Raw command: encrypt buffer.
     *
     * @param handler Device manager handler.
     * @return Error code.
     */
    fun encryptBuffer(handler: DeviceResponseHandler): Int {
        // Non-extended requests always use ECB, and extended ones take the opMode digit parsed by
        // encryptBufferInit, compared against ECB=0 and CBC=1.
        val encryptMode = if (extended) opMode.int else ECB
        val wkpanEnabled = PinpadState.isSecureCommMode()
        var enbCommand: RawCommand? = null
        // The command is chosen from the mode, the cipher mode and whether secure communication is
        // on. For example, TDES_DUKPT with ECB and secure mode selects ENB_3DES_DUKPT_ECB_WKPAN,
        // and any other stored mode returns 40.
        when (mode) {
            TDES_MKSK -> enbCommand = if (encryptMode == ECB && !wkpanEnabled) RawCommand.ENB_3DES_ECB
            else if (encryptMode == ECB && wkpanEnabled) RawCommand.ENB_3DES_ECB_WKPAN
            else if (encryptMode == CBC && !wkpanEnabled) RawCommand.ENB_3DES_CBC
            else RawCommand.ENB_3DES_CBC_WKPAN
            TDES_DUKPT -> enbCommand = if (encryptMode == ECB && !wkpanEnabled) RawCommand.ENB_3DES_DUKPT_ECB
            else if (encryptMode == ECB && wkpanEnabled) RawCommand.ENB_3DES_DUKPT_ECB_WKPAN
            else if (encryptMode == CBC && !wkpanEnabled) RawCommand.ENB_3DES_DUKPT_CBC
            else RawCommand.ENB_3DES_DUKPT_CBC_WKPAN
            else -> return 40
        }
        // In secure communication mode the plain text is right-padded with '0' to 32 chars, so a
        // 16-char block becomes 16 data chars followed by 16 zeros, and longer data is left as is.
        val plainData = if (wkpanEnabled) plainTextData.string.padEnd(32, '0') else plainTextData.string
        return if (!sendRawCommand(enbCommand,
                        keyLocatorValue + "00000000" + plainData, handler)) 40 else 0
    }

    /**
     * Prompt pin with encrypted PAN.
     *
     * @param pan      Card PAN.
     * @param handler  Pinpad handler.
     * @return Error code.
     */
    fun prompt(pan: String, handler: DeviceResponseHandler?): Int {
        // Only the last four PAN characters are passed to the device, and a PAN shorter than four
        // chars throws StringIndexOutOfBoundsException.
        val last4Digits = pan.substring(pan.length - 4)
        Logger.d(TAG, "prompt: promptPinWithEncryptedPAN")
        // Modes 0 and 1 are master/session key modes, and the DUKPT modes 2 and 3 pass false.
        val isMksk = mode == DES_MKSK || mode == TDES_MKSK
        // keyLocatorValue must already be set by init, and handler must be non-null, or the !!
        // operators throw before anything is sent.
        return if (manager.promptPinWithEncryptedPAN(isMksk,
                        "ENGLISH", PIN_BLOCK_FORMAT, keyLocatorValue!!, last4Digits, "", false, INTER_DIGIT_TIMEOUT, handler!!)) 0 else 40
    }

    /**
     * Private command: Set owner lock.
     *
     * @param data    Data.
     * @param handler Device manager handler.
     * @return Error code.
     */
    private fun setOwnerLock(data: String, handler: DeviceResponseHandler): Int {
        return if (!sendRawCommand(RawCommand.OL1, data, handler)) 40 else 0
    }

    /**
     * Get Owner Lock challenge.
     *
     * @param outputHandler Pinpad output handler.
     * @return Error code.
     */
    fun getOwnerLockChallenge(outputHandler: PinpadOutputHandler): Int {
        // The challenge request carries no length or payload and only appends "00" to the OL2
        // prefix, so it bypasses sendRawCommand.
        val command = RawCommand.OL2.toString() + "00"
        return if (!manager.sendRawcommand(command, GetOwnerLockChallengeHandler(outputHandler))) 40 else 0
    }

    /**
     * Private command: Set Owner Lock expiration date.
     *
     * @param data    Data.
     * @param handler Device manager handler.
     * @return Error code.
     */
    private fun setOwnerLockExpirationDate(data: String, handler: DeviceResponseHandler): Int {
        return if (!sendRawCommand(RawCommand.OL3, data, handler)) 40 else 0
    }

    /**
     * Define WKPAN.
     *
     * @param input        Data.
     * @param outputHandler Pinpad output handler.
     * @return Error code.
     */
    fun defineWKPAN(input: String, outputHandler: PinpadOutputHandler): Int {
        // The command prefix is fixed, and the branch below appends either key-id data or WKPAN
        // data, followed by a trailing "00".
        val cmd = StringBuilder("FF843000")
        val wkpanType = DataNumber.N(1)
        val wkpanKeyType = DataNumber.N(1)
        val wkpanKeyId = DataNumber.N(2)
        val mksk = DataHex.H(32)
        val wkpan = DataHex.H(256)
        val pan = DataHex.H(6)
        val format: Format
        // The first input character picks the layout: '1' reads key type, key id and a 32-char
        // key, and any other character reads a 256-char WKPAN and a 6-char PAN.
        format = if (input[0] == '1') Format(listOf(
                FixedField.field(wkpanType),
                FixedField.field(wkpanKeyType),
                FixedField.field(wkpanKeyId),
                FixedField.field(mksk)
        )) else Format(listOf(
                FixedField.field(wkpanType),
                FixedField.field(wkpan),
                FixedField.field(pan)
        ))
        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "chip (param problems): ", e)
            return 11
        }
        when (wkpanType.int) {
            1 -> {
                // Only key type 1 is accepted for type 1, and other values return 17 before
                // anything is sent.
                if (wkpanKeyType.int != 1) {
                    return 17
                }
                // The key id is added to 30 numerically and appended in decimal, so id 2
                // contributes "32" and id 15 contributes "45".
                cmd.append("133131").append(wkpanKeyId.int + 30).append(mksk.string)
            }
            2 -> {
                cmd.append("8432").append(wkpan.string).append(pan.string)
            }
            else -> return 11
        }
        cmd.append("00")
        Logger.d(TAG, "defineWKPAN - type: ${wkpanType.int}")
        return if (!manager.sendRawcommand(cmd.toString(), DefineWKPANHandler(outputHandler))) 40 else 0
    }

    /**
     * Send raw command.
     *
     * @param type    Command.
     * @param data    Data.
     * @param handler Device manager handler.
     * @return Result
     */
    private fun sendRawCommand(type: RawCommand, data: String, handler: DeviceResponseHandler): Boolean {
        // The length field counts bytes, half the hex-char count, written in lowercase hex and
        // zero-padded to four digits. For example, 40 data chars give 20 bytes, which becomes
        // "0014".
        val dataLength = (data.length / 2).toString(16)
        val paddedLength = dataLength.padStart(4, '0')
        // drop keeps only the last four length digits, so a byte count above 0xFFFF loses its high
        // digits.
        val finalCommand = type.toString() + paddedLength.drop(paddedLength.length - 4) + data + "00"
        Logger.d(TAG, "sendRawCommand - $type")
        return manager.sendRawcommand(finalCommand, handler)
    }

    /**
     * Get DUKPT.
     *
     * @param input             Encryption type and key set index.
     * @param keyLocatorMapping Key locator mapping.
     * @param outputHandler     Pinpad output handler.
     * @return Error code.
     */
    fun getDUKPT(input: String, keyLocatorMapping: KeyLocatorMappingMultiplatform,
                 outputHandler: PinpadOutputHandler): Int {
        val encryptType = DataNumber.N(1) // Encryption type: 3 DES DUKPT.
        val keySetIndex = DataNumber.N(2) // Key set index.
        val format = Format(listOf(
                FixedField.field(encryptType),
                FixedField.field(keySetIndex)
        ))
        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "getDUKPT (param problems): ", e)
            return 11
        }
        val encryptionType = encryptType.int
        // Only TDES_DUKPT (3) is accepted, and any other encryption digit returns 10 without
        // touching the stored locator.
        if (encryptionType != TDES_DUKPT) {
            return 10
        }
        val handler = GetDUKPTHandler(outputHandler)
        val index = keySetIndex.string
        // With mode 3, init skips both the unsupported-mode check and the session-key step, so it
        // returns 0 or 42 and leaves keyLocatorValue set or null.
        val errorCode = init(TYPE_PIN, index, encryptionType, null, keyLocatorMapping, handler)
        return if (keyLocatorValue != null) {
            // The last locator character is read as a hex digit and reduced by one. For example, a
            // locator ending in "A" gives 10 - 1 = 9 and the key info "BD09".
            val dukptKeyInfo = "BD0" + (keyLocatorValue!!.last().toString().toInt(16) - 1)
            if (errorCode == 0) {
                // The key info read is queued as an event instead of sent directly, and its result
                // is delivered through the GetDUKPTHandler.
                EventQueue.post(ReadKeyInfo(dukptKeyInfo, handler))
                0
            } else {
                errorCode
            }
        } else {
            42
        }
    }

    /**
     * Function for Owner Lock 1.
     *
     * @param input        Owner lock data.
     * @param outputHandler Pinpad output handler.
     * @return Error code.
     */
    fun ownerLock1(input: String, outputHandler: PinpadOutputHandler): Int {
        // The field is declared as DataString but built as a 3-digit number, so the later .string
        // read returns those three digits.
        val sysCode: DataString = DataNumber.N(3)
        val keyWarn = DynamicField(DataNumber.N(3))
        val operationMode = DynamicField(DataNumber.N(2))
        val format = Format(listOf(
                FixedField.field(sysCode),
                keyWarn,
                operationMode
        ))
        return try {
            format.feed(input)
            val sysCodeHex = DataConverter.toHex(sysCode.string)
            // Only the first three chars of each dynamic field's text go through
            // DataConverter.toHex, and the rest is appended unchanged. A field shorter than that
            // throws and ends in 11.
            val keyWarnHex = DataConverter.toHex(keyWarn.toString().substring(0, 3))
            val keyWarnRest = keyWarn.toString().substring(3)
            val operationModeHex = DataConverter.toHex(operationMode.toString().substring(0, 2))
            val operationModeRest = operationMode.toString().substring(2)
            Logger.d(TAG, "ownerLock1: $sysCodeHex $keyWarnHex $keyWarnRest $operationModeHex $operationModeRest")
            // The converted pieces are joined in input order into the OL1 payload, and
            // sendRawCommand then adds the prefix, the byte length and the trailing "00".
            setOwnerLock(sysCodeHex + keyWarnHex + keyWarnRest + operationModeHex + operationModeRest, SetOwnerLockHandler(outputHandler))
        } catch (e: Exception) {
            Logger.e(TAG, "ownerLock1 (param problems): ", e)
            11
        }
    }

    /**
     * Function for Owner Lock 3.
     *
     * @param input        Owner lock expiration data.
     * @param outputHandler Pinpad output handler.
     * @return Error code.
     */
    fun ownerLock3(input: String, outputHandler: PinpadOutputHandler): Int? {
        return try {
            // The first three input chars are hex-converted and the rest is passed through. An
            // input shorter than three chars throws and returns 11.
            val expirationData = DataConverter.toHex(input.substring(0, 3)) + input.substring(3)
            setOwnerLockExpirationDate(expirationData, SetOwnerLockExpDateHandler(outputHandler))
        } catch (e: Exception) {
            11
        }
    }

    companion object {

        private const val TAG = "PinpadController"
        /**
         * Evaluates to 12800 and is passed to the device as the inter-digit timeout for the PIN
         * prompt.
         */
        private const val INTER_DIGIT_TIMEOUT = 100 * 128
        const val PIN_BLOCK_FORMAT = "00"
        /**
         * Values 0–3 are the encryption modes stored by init, and only 1 and 3 are supported
         * there. ECB and CBC are the cipher modes compared against opMode, and the TYPE constants
         * choose PIN or block key types in init.
         */
        private const val DES_MKSK = 0
        private const val TDES_MKSK = 1
        const val DES_DUKPT = 2
        const val TDES_DUKPT = 3
        private const val ECB = 0
        private const val CBC = 1
        const val TYPE_PIN = 0
        const val TYPE_DATA = 1
    }


}
