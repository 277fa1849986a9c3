/*
 * Turns calls on the Pinpad API into queued device events, acting as the front end of the pinpad
 * library. Most commands check the shared PinpadState, validate their input, flag themselves as
 * executing and post an event object to EventQueue; the device result later reaches the caller's
 * PinpadOutputHandler, which is wrapped in CommandExecutedHandler. The suspend overloads reuse the
 * callback versions through executeSync or executeSyncInt, which suspend until that handler fires.
 * Table loading and timestamps go straight to a TableLoader backed by a SQLDelight database built
 * at construction. Apart from open, the command methods here refuse to run until PinpadState
 * reports the pinpad as open.
 */
package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.database.BCLibDB
import com.alnolix.lar.bc.database.TableLoader
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.kmp.DeviceConfigMultiplatform
import com.alnolix.lar.bc.kmp.SqlDriverMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.squareup.sqldelight.db.SqlDriver

import kotlinx.coroutines.sync.Semaphore

import platform.com.ingenico.lar.bc.controller.handlers.CommandExecutedHandler
import platform.com.ingenico.lar.bc.core.events.Abort
import platform.com.ingenico.lar.bc.core.events.ChangeParameter
import platform.com.ingenico.lar.bc.core.events.CheckEvent
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.core.events.DefineWKPAN
import platform.com.ingenico.lar.bc.core.events.Display
import platform.com.ingenico.lar.bc.core.events.DisplayClose
import platform.com.ingenico.lar.bc.core.events.DisplayEx
import platform.com.ingenico.lar.bc.core.events.EncryptBuffer
import platform.com.ingenico.lar.bc.core.events.FinishChip
import platform.com.ingenico.lar.bc.core.events.GetCard
import platform.com.ingenico.lar.bc.core.events.GetCardResume
import platform.com.ingenico.lar.bc.core.events.GetDUKPT
import platform.com.ingenico.lar.bc.core.events.GetInfo
import platform.com.ingenico.lar.bc.core.events.GetKey
import platform.com.ingenico.lar.bc.core.events.GoOnChip
import platform.com.ingenico.lar.bc.core.events.Open
import platform.com.ingenico.lar.bc.core.events.OwnerLock1
import platform.com.ingenico.lar.bc.core.events.OwnerLock2
import platform.com.ingenico.lar.bc.core.events.OwnerLock3
import platform.com.ingenico.lar.bc.core.events.RemoveCard

/**
 * params is read here only under the "context" key, which goes to the SQL driver builder and to
 * the config checksum reset; the whole map is also handed to the Open event.
 */
class PinpadProvider(private val params: Map<String, Any?>,
                     private val callbacks: PinpadCallbacks): Pinpad() {

    /**
     * The DAO is built once in init and shared by the table loader and every Open event, so all of
     * them use the same database.
     */
    private var databaseDAO: BCDatabaseDAO
    private var tableLoader: TableLoader

    /**
     * Counts consecutive "31" results from checkEvent; it is an instance field, so it survives
     * across re-posted CheckEvent events, and every path that forwards a result sets it back to 0.
     */
    private var ctlsRetryCount = 0

    /**
     * The database driver is built during construction, so a provider can only exist once a driver
     * can be built from the supplied context.
     */
    init {
        val driver: SqlDriver = SqlDriverMultiplatform().build(params["context"])
        val database = BCLibDB(driver)
        databaseDAO = BCDatabaseDAO(database)
        tableLoader = TableLoader(databaseDAO, callbacks)
    }


    /**
     * The semaphore starts with one permit, which is taken at once, so the second acquire suspends
     * until onPinpadResult releases it. If the handler fires before that second acquire, the
     * released permit lets it return immediately. When the callback returns a non-OK code, every
     * method in this class returns before posting, so no wait happens; for example, getInfo("01")
     * yields PinpadOutput("GIN", "", PP_INVPARM).
     */
    internal suspend fun executeSync(command: String, callback: (handler: PinpadOutputHandler) -> Int): PinpadOutput {
        Logger.d(TAG, "executeSync - sync - begin")
        var res:PinpadOutput
        var resultCode = Errors.PP_OK
        var result: String = ""
        val resultReady = Semaphore(1)
        val handleResponse = object : PinpadOutputHandler {
            override fun onPinpadResult(output: PinpadOutput) {
                resultCode = output.resultCode
                result = output.result
                resultReady.release()
            }
        }
        // Takes the only permit so that the wait below blocks until the handler releases it.
        resultReady.acquire()
        resultCode = callback(handleResponse)
        // Waits only when an event was actually posted; otherwise nothing would ever release the
        // permit.
        if (resultCode == Errors.PP_OK) resultReady.acquire()
        res = PinpadOutput(command, result, resultCode)
        Logger.d(TAG, "executeSync - sync - end: $res")
        return res
    }

    /**
     * Works like executeSync but keeps only the code. On success, the code delivered to the
     * handler replaces the PP_OK that the callback returned.
     */
    internal suspend fun executeSyncInt(callback: (handler: PinpadOutputHandler) -> Int): Int {
        Logger.d(TAG, "executeSync - sync - begin")
        var resultCode = Errors.PP_OK
        val resultReady = Semaphore(1)
        val handleResponse = object : PinpadOutputHandler {
            override fun onPinpadResult(output: PinpadOutput) {
                resultCode = output.resultCode
                resultReady.release()
            }
        }
        resultReady.acquire()
        resultCode = callback(handleResponse)
        if (resultCode == Errors.PP_OK) resultReady.acquire()
        Logger.d(TAG, "executeSync - sync - end: $resultCode")
        return resultCode
    }

    /**
     * The open check runs first, so a closed pinpad reports PP_NOTOPEN even if a command is still
     * flagged as executing.
     */
    private fun checkState(command: String): Int {
        if (!PinpadState.isOpen()) {
            Logger.d(TAG, "$command - end - PP_NOTOPEN")
            return Errors.PP_NOTOPEN
        }

        // Check if already processing call
        if (PinpadState.isExecuting(command)) {
            Logger.d(TAG, "$command - end - PP_PROCESSING")
            return Errors.PP_PROCESSING
        } else {
            return Errors.PP_OK
        }
    }

    /**
     * Called by open before it posts, so executing flags, saved table-expiry data and secure mode
     * left over from an earlier session do not carry into the new one.
     */
    private fun clearState() {
        PinpadState.clearExecutingState()
        PinpadState.clearTableExpiredData()
        PinpadState.setSecureCommMode(false)
    }

    /**
     * The executing flag is set as a side effect of building the wrapper. Because call sites build
     * it inside the EventQueue.post argument, the command is flagged before its event is queued.
     */
    private fun getExecutedHandler(command: String, outputHandler: PinpadOutputHandler): PinpadOutputHandler {
        PinpadState.setExecuting(command)
        return CommandExecutedHandler(command, outputHandler)
    }


    //region *** open and close ***

    override suspend fun open(): Int = executeSyncInt { handler -> open(handler) }

    /**
     * checkState is not used here because it would reject the call as not open; this method checks
     * for already-open and an in-flight "OPN" instead.
     */
    override fun open(outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "open - begin")
        // Check if already opened
        if (PinpadState.isOpen()) {
            Logger.d(TAG, "open - end - PP_ALREADYOPEN")
            return Errors.PP_ALREADYOPEN
        }

        // Check if already processing call
        if (PinpadState.isExecuting("OPN")) {
            Logger.d(TAG, "open - end - PP_PROCESSING")
            return Errors.PP_PROCESSING
        }

        // Ensure state is free before open
        clearState()

        EventQueue.post(Open(params, databaseDAO, callbacks, getExecutedHandler("OPN", outputHandler)))
        Logger.d(TAG, "open - PP_OK")
        return Errors.PP_OK
    }

    /**
     * Returns PP_OK only after PinpadState stops reporting open, spinning and logging on each pass
     * until the queued Close has been handled.
     */
    override fun close(): Int {
        Logger.d(TAG, "close - begin")
        // Check if already closed
        if (!PinpadState.isOpen()) {
            Logger.d(TAG, "close - end - PP_NOTOPEN")
            return Errors.PP_NOTOPEN
        }

        // Post Close command and wait for it to be triggered
        EventQueue.post(Close())
        while(PinpadState.isOpen()) { Logger.d(TAG, "Waiting for close command...") }
        Logger.d(TAG, "close - end")
        return Errors.PP_OK
    }

    /**
     * Unlike display, this does not call checkState and does not flag an executing command, and
     * the caller's handler is passed to DisplayClose without a CommandExecutedHandler wrapper.
     */
    override fun close(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "close - begin - input: $input")
        // Check if not open
        if (!PinpadState.isOpen()) {
            Logger.d(TAG, "close - end - Not open")
            return Errors.PP_NOTOPEN
        }

        // Check input length
        if (input.length != 32) {
            Logger.d(TAG, "close - end - input.length != 32 - PP_INVPARM")
            return Errors.PP_INVPARM
        }

        val inputAux = formatMessageToDisplay(input)

        // Post DisplayClose command
        EventQueue.post(DisplayClose(inputAux, outputHandler))
        Logger.d(TAG, "close - PP_OK")
        return Errors.PP_OK
    }

    /**
     * Returns silently when not open; otherwise it posts Abort and spins until no command is
     * reported as executing.
     */
    override fun abort() {
        Logger.d(TAG, "abort - begin")
        // Check if not open
        if (!PinpadState.isOpen()) {
            Logger.d(TAG, "abort - end - Not open")
            return
        }

        // Post Abort command
        EventQueue.post(Abort())
        while (PinpadState.isExecuting()) { Logger.d(TAG, "Waiting for abort command...") }
        Logger.d(TAG, "abort - end")
    }

    //endregion


    override suspend fun display(input: String): Int = executeSyncInt { handler -> display(input, handler) }

    /**
     * Cuts the input into 16-char chunks and appends five spaces after each (0..4 is inclusive). A
     * 32-char input gives 16+5+16+5 = 42 chars; a 20-char input gives 16+5+4+5 = 30, because the
     * last chunk is not padded to full width.
     */
    private fun formatMessageToDisplay(input: String): String {
        var inputAux = StringBuilder()
        var cur = 0
        while (cur < input.length) {
            val end = com.alnolix.lar.bc.controller.helper.Math.min(cur + 16, input.length)
            inputAux.append(input.substring(cur, end))

            for (i in 0..4)
                inputAux.append(" ") // Pad with spaces

            cur += 16
        }
        return inputAux.toString()
    }

    /**
     * Accepts exactly 32 characters and turns them into two display lines with the shared
     * formatter.
     */
    override fun display(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "display - begin - input: $input")

        val checkStateResult = checkState("DSP")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check input length
        if (input.length != 32) {
            Logger.d(TAG, "display - end - input.length != 32 - PP_INVPARM")
            return Errors.PP_INVPARM
        }

        // Split the message into two 16-char lines and pad each one with spaces to the 21-char display width.
        val inputAux = formatMessageToDisplay(input)

        // Post Display command
        EventQueue.post(Display(inputAux, getExecutedHandler("DSP", outputHandler)))
        return Errors.PP_OK
    }

    /**
     * Suspend form that waits for the device result of the callback-based displayEx below.
     */
    override suspend fun displayEx(input: String): Int = executeSyncInt { handler -> displayEx(input, handler) }

    /**
     * Expects a three-digit decimal length followed by the message, split into lines on CR LF or a
     * lone CR. For example, "005AB\r\nC" has 8 characters: 8 - 3 = 5 matches "005", and the lines
     * "AB" and "C" become 2+19 and 1+20 characters, 42 in total.
     */
    override fun displayEx(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "displayEx - begin - input: $input")

        val checkStateResult = checkState("DEX")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check input length
        if (input.length < 4) {
            Logger.d(TAG, "display - end - input.length < 4 - PP_INVPARM")
            return Errors.PP_INVPARM
        }

        // Extract message size
        val messageSizeStr = input.substring(range = 0..2)
        // A prefix that is not a number, such as "0A5", returns PP_INVPARM here.
        val messageSize = messageSizeStr.toIntOrNull() ?: return Errors.PP_INVPARM
        Logger.d(TAG, "Message size: $messageSize")

        // Check message size
        if (messageSize != input.length - 3) {
            Logger.d(TAG, "Input is not valid. Check message size.")
            return Errors.PP_INVPARM
        }

        // Get message
        val message = input.substring(3)

        // Split input into lines
        val lines = message.split("\r\n", "\r")

        // For all lines of the message, truncate it and add spaces to fit the display width
        val messageDisplayLines = StringBuilder()
        // A line longer than DISPLAY_WIDTH is cut to 21 characters; the padding range below is
        // then empty because DISPLAY_WIDTH - m.length is negative. A 25-char line therefore gives
        // exactly its first 21 characters.
        for (m in lines) {
            Logger.d(TAG, "Display line: $m")
            // Make sure not to take more chars than the display width
            messageDisplayLines.append(m.substring(0, com.alnolix.lar.bc.controller.helper.Math.min(m.length, DISPLAY_WIDTH)))

            // Fill with empty spaces
            for (i in 0 until (DISPLAY_WIDTH - m.length))
                messageDisplayLines.append(" ")
        }

        // Post DisplayEx command
        EventQueue.post(DisplayEx(messageDisplayLines.toString(), getExecutedHandler("DEX", outputHandler)))
        Logger.d(TAG, "displayEx - PP_OK - $messageDisplayLines")
        return Errors.PP_OK
    }

    /**
     * Passes "GIN" as the command name, so the PinpadOutput built after the wait is labelled with
     * it.
     */
    override suspend fun getInfo(input: String): PinpadOutput = executeSync("GIN") { handler -> getInfo(input, handler) }

    override fun getInfo(input: String, pinpadOutputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "getInfo - begin - input: $input")

        val checkStateResult = checkState("GIN")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check input value
        if (input != "00") {
            Logger.d(TAG, "getInfo - end - PP_INVPARM - $input")
            return Errors.PP_INVPARM
        }

        // Post GetInfo command
        EventQueue.post(GetInfo(getExecutedHandler("GIN", pinpadOutputHandler)))
        Logger.d(TAG, "getInfo - PP_OK")
        return Errors.PP_OK
    }

    override fun removeCard(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "removeCard - begin - $input")

        val checkStateResult = checkState("RMC")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check input length
        if (input.length != 32) {
            Logger.d(TAG, "display - end - input.length != 32 - PP_INVPARM")
            return Errors.PP_INVPARM
        }

        EventQueue.post(RemoveCard(input, getExecutedHandler("RMC", outputHandler)))
        return Errors.PP_OK
    }

    override fun checkEvent(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "checkEvent - begin - input: $input")

        val checkStateResult = checkState("CKE")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check input length
        if (input.isEmpty()) {
            Logger.d(TAG, "checkEvent - end - Input is null or empty")
            return Errors.PP_INVPARM
        }

        // Post CheckEvent command; a "31" result is retried up to three times before being reported
        EventQueue.post(CheckEvent(input, getExecutedHandler("CKE", object : PinpadOutputHandler {
            // Results other than "21" and "31" also reset the counter before being forwarded, so a
            // later check starts counting retries from zero.
            override fun onPinpadResult(output: PinpadOutput) {
                if (output.result == "21") {
                    ctlsRetryCount = 0;
                    outputHandler.onPinpadResult(output);
                } else if (output.result == "31") {
                    for (i in 0 until 100000) {}
                    // Tracing four "31" results in a row: the counter goes 0→1, 1→2 and 2→3, with
                    // a re-post each time; the fourth result sees 3 > 2, is forwarded and resets
                    // the counter.
                    if (ctlsRetryCount > 2) {
                        outputHandler.onPinpadResult(output);
                        ctlsRetryCount = 0;
                    } else {
                        ctlsRetryCount++;
                        // Re-posts with this same anonymous handler, wrapped anew so that "CKE" is
                        // flagged as executing again before the retry is queued; the caller's
                        // handler is not called until a result is forwarded.
                        EventQueue.post(CheckEvent(input, getExecutedHandler("CKE", this)));
                    }
                } else {
                    ctlsRetryCount = 0;
                    outputHandler.onPinpadResult(output);
                }
            }
        })))
        return Errors.PP_OK
    }

    /**
     * Takes no input, so the only rejections come from checkState.
     */
    override fun getKey(outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "getKey - begin")

        val checkStateResult = checkState("GKY")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(GetKey(getExecutedHandler("GKY", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun defineWKPAN(input: String): PinpadOutput = executeSync("DWK") { handler -> defineWKPAN(input, handler) }

    /**
     * The input is forwarded to DefineWKPAN without any length or format check here.
     */
    override fun defineWKPAN(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "defineWKPAN - begin")

        val checkStateResult = checkState("DWK")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(DefineWKPAN(input, getExecutedHandler("DWK", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun encryptBuffer(input: String): PinpadOutput = executeSync("ENB") { handler -> encryptBuffer(input, handler) }

    /**
     * Only the input length is logged, whereas most other commands log the full input.
     */
    override fun encryptBuffer(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "encryptBuffer - begin")

        val checkStateResult = checkState("ENB")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        Logger.d(TAG, "encryptBuffer - begin - input length: ${input.length}")
        // Post EncryptBuffer command
        EventQueue.post(EncryptBuffer(input, getExecutedHandler("ENB", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun getDUKPT(input: String): PinpadOutput = executeSync("GDU") { handler -> getDUKPT(input, handler) }

    /**
     * No input validation happens here; format checks, if any, happen wherever the GetDUKPT event
     * is processed.
     */
    override fun getDUKPT(input: String, pinpadOutputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "getDUKPT - begin - input: $input")

        val checkStateResult = checkState("GDU")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(GetDUKPT(input, getExecutedHandler("GDU", pinpadOutputHandler)))
        return Errors.PP_OK
    }

    /**
     * Answers synchronously from the table loader without posting an event or flagging a command;
     * a null timestamp becomes an empty result that still carries PP_OK.
     */
    override fun getTimeStamp(input: String): PinpadOutput {
        Logger.d(TAG, "getTimeStamp - begin - input: $input")

        if (!PinpadState.isOpen()) {
            Logger.d(TAG, "getTimeStamp - end - Not open")
            return PinpadOutput("GTS", Errors.PP_NOTOPEN)
        }

        Logger.d(TAG, "getTimeStamp - end - PP_OK")
        return PinpadOutput("GTS", tableLoader.timestamp(input) ?: "", Errors.PP_OK)
    }

    /**
     * Table-load calls check only that the pinpad is open, not whether a command is executing, and
     * return the loader's code as it is.
     */
    override fun tableLoadInit(input: String): Int {
        if (!PinpadState.isOpen()) {
            return Errors.PP_NOTOPEN
        }

        return tableLoader.init(input)
    }

    /**
     * Loads a single table record and passes the loader's code back to the caller unchanged.
     */
    override fun tableLoadRec(input: String): Int {
        if (!PinpadState.isOpen()) {
            return Errors.PP_NOTOPEN
        }

        val loadResult = tableLoader.load(input)
        Logger.d(TAG, "tableLoadRec: load result = $loadResult")
        // After each successful record load, the stored config checksum for the context is
        // cleared; failed loads leave it untouched.
        if (loadResult == Errors.PP_OK) {
            DeviceConfigMultiplatform.clearCfgChecksum(params["context"])
        }

        return loadResult
    }

    /**
     * Closes the table-load sequence through the loader once the pinpad is confirmed open.
     */
    override fun tableLoadEnd(): Int {
        if (!PinpadState.isOpen()) {
            return Errors.PP_NOTOPEN
        }

        return tableLoader.end()
    }

    /**
     * The input goes to GetCard as it is; any parsing happens where the GetCard event is
     * processed.
     */
    override fun getCard(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "getCard - begin - input: $input")

        val checkStateResult = checkState("GCR")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(GetCard(input, getExecutedHandler("GCR", outputHandler)))
        return Errors.PP_OK
    }

    /**
     * Continues a card read that stopped on expired tables. It needs expiry data left in
     * PinpadState and reads its first two entries as the pair passed to compareTableTimestamp.
     */
    override fun resumeGetCard(): Int {
        Logger.d(TAG, "resumeGetCard - begin")

        val checkStateResult = checkState("GCR")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        // Check if has table timestamp
        val tableData = PinpadState.getTableExpiredData()
        // With no saved expiry data there is nothing to resume, so the call is rejected as
        // PP_INVCALL.
        if (tableData.size == 0) {
            Logger.d(TAG, "resumeGetCard - PP_INVCALL")
            return Errors.PP_INVCALL
        }

        // Check if table still expired
        if (!tableLoader.compareTableTimestamp(tableData[0], tableData[1])) {
            Logger.d(TAG, "resumeGetCard - PP_TABEXP")
            return Errors.PP_TABEXP
        }

        // Clear timestamps from PinpadState and set as executing
        PinpadState.clearTableExpiredData()
        PinpadState.setExecuting("GCR")
        // Post resumeGetCard command
        EventQueue.post(GetCardResume())
        Logger.d(TAG, "resumeGetCard - PP_OK")
        return Errors.PP_OK
    }

    override fun goOnChip(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "goOnChip - begin - input: $input")

        val checkStateResult = checkState("GOC")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(GoOnChip(input, getExecutedHandler("GOC", outputHandler)))
        return Errors.PP_OK
    }

    /**
     * A missing tag list is replaced by "000" before the inputs are joined; for example, input "X"
     * with tags null and tagsOpt "003ABC" becomes "X000003ABC".
     */
    override fun goOnChip(input: String, tags: String?, tagsOpt: String?, outputHandler: PinpadOutputHandler): Int
            = goOnChip("$input${tags ?:"000"}${tagsOpt?:"000"}", outputHandler)

    /**
     * Both suspend finishChip overloads label their output "FNC", whichever callback overload they
     * wrap.
     */
    override suspend fun finishChip(input: String): PinpadOutput = executeSync("FNC") { handler -> finishChip(input, handler) }

    override fun finishChip(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "finishChip - begin - input: $input")

        val checkStateResult = checkState("FNC")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(FinishChip(input, getExecutedHandler("FNC", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun finishChip(input: String, tags: String?): PinpadOutput = executeSync("FNC") { handler -> finishChip(input, tags, handler) }

    /**
     * As with goOnChip, a null tag list is sent as "000", so "X" with null tags becomes "X000".
     */
    override fun finishChip(input: String, tags: String?, outputHandler: PinpadOutputHandler): Int
            = finishChip("$input${tags ?:"000"}", outputHandler)


    /**
     * Suspend form that returns only the result code of the ChangeParameter event.
     */
    override suspend fun changeParameter(input: String): Int = executeSyncInt { handler -> changeParameter(input, handler) }

    override fun changeParameter(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "changeParameter - begin - input: $input")

        val checkStateResult = checkState("CNG")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(ChangeParameter(input, getExecutedHandler("CNG", outputHandler)))
        return Errors.PP_OK
    }

    /**
     * Passes through whatever PinpadState holds, with no open check, so it may be read before
     * open.
     */
    override fun getDeviceManager(): Any? {
        return PinpadState.getDeviceManager()
    }

    /**
     * The OwnerLock1 and OwnerLock3 suspend forms return only a code, while the OwnerLock2 form
     * returns a full PinpadOutput labelled "OL2".
     */
    override suspend fun ownerLock1(input: String): Int = executeSyncInt { handler -> ownerLock1(input, handler) }

    override fun ownerLock1(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "ownerLock1 - begin - input: $input")

        val checkStateResult = checkState("OL1")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        EventQueue.post(OwnerLock1(input, getExecutedHandler("OL1", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun ownerLock2(): PinpadOutput = executeSync("OL2") { handler -> ownerLock2(handler) }

    /**
     * Takes no input and is rejected only by checkState.
     */
    override fun ownerLock2(outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "ownerLock2 - begin")

        val checkStateResult = checkState("OL2")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        //Post OwnerLock2 command
        EventQueue.post(OwnerLock2(getExecutedHandler("OL2", outputHandler)))
        return Errors.PP_OK
    }

    override suspend fun ownerLock3(input: String): Int = executeSyncInt { handler -> ownerLock3(input, handler) }

    /**
     * The input is passed to OwnerLock3 without validation here.
     */
    override fun ownerLock3(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "ownerLock3 - begin - input: $input")

        val checkStateResult = checkState("OL3")
        if (checkStateResult != Errors.PP_OK)
            return checkStateResult

        //Post OwnerLock3 command
        EventQueue.post(OwnerLock3(input, getExecutedHandler("OL3", outputHandler)))
        return Errors.PP_OK
    }

    //TODO: implement
    override fun chipDirect(input: String?, outputHandler: PinpadOutputHandler): Int {
        // Returns PP_NOFUNC for every input, without checking open state or flagging a command.
        return Errors.PP_NOFUNC
    }

    //TODO: implement
    override fun genericCmd(input: String?, outputHandler: PinpadOutputHandler): Int {
        // Returns PP_NOFUNC whatever the input, and nothing is posted.
        return Errors.PP_NOFUNC
    }

    //TODO: implement
    override fun getPIN(input: String, outputHandler: PinpadOutputHandler): Int {
        // Returns PP_NOFUNC whatever the input, and the handler is never called.
        return Errors.PP_NOFUNC
    }


    companion object {
        /**
         * Width of one display line in characters; displayEx pads and truncates to it, and the 16
         * + 5 used by formatMessageToDisplay adds up to the same 21.
         */
        private const val DISPLAY_WIDTH = 21
        private const val TAG = "PinpadProvider"
    }
}
