package com.alnolix.lar.bc.database

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.larlib.format.BuilderField
import com.alnolix.lar.larlib.format.ComposedField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.RepeatedFormat
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import kotlinx.atomicfu.atomic

/**
 * class used in order to keep the AID/PK/Revoked cert loading in BcLib SDK.
 */
internal class TableLoader(
        private val dao: BCDatabaseDAO,
        private val callbacks: PinpadCallbacks?) {

    companion object {
        private const val TAG = "TableLoader"
    }

    /**
     * Set by init and cleared by stop; load and end return 10 while it is false.
     */
    private val mIsTableLoading = atomic(false)

    /**
     * Held until end, so the new timestamp is stored only after every load call has succeeded.
     */
    private val mTempTimestamp = atomic<String?>(null)

    private val mAcquirerId = atomic("")

    init {
        Logger.d(TAG, "init")
        // Called on each construction, so the tables must exist before any timestamp lookup or
        // write.
        dao.createTables()
    }

    /**
     * query to check that the [target] timestamp is registred correctly in database
     * in associated with the [acquirerId]
     */
    fun compareTableTimestamp(target: String?, acquirerId: String): Boolean {
        val timestamp = dao.getTimestamp(acquirerId)
        Logger.d(TAG, "compareTableTimestamp: target=$target - time stored=$timestamp")
        return target == timestamp
    }

    /**
     * Table_Init method
     */
    fun init(input: String): Int {
        Logger.d(TAG, "table.init: [$input]")

        // init parser
        val acquirerId = DataAlphaNumeric.A(2)
        val timestamp = DataAlphaNumeric.A(10)

        val format = Format(listOf(
                FixedField.field(acquirerId),
                FixedField.field(timestamp)))

        // check input
        try {
            // The 2-character acquirer id comes first, then the 10-character timestamp; input that
            // does not fit returns 11 without changing the loading state.
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "init (param problems): ", e)
            return 11 // parameter error
        }

        // proceed
        Logger.d(TAG, "init - $acquirerId - $timestamp")
        val stored = timestamp.string

        mAcquirerId.value = acquirerId.string
        // Loading state is armed even when 0 is returned, so load and end are still accepted after
        // a matching timestamp.
        mIsTableLoading.value = true
        mTempTimestamp.value = timestamp.string

        callbacks?.onShowMessage(PinpadCallbacks.UPDATING_TABLES, null)

        // Temporary tables are emptied at every init, discarding entries from an earlier session
        // that never reached end.
        dao.clearTemporary()

        // 0 when the stored timestamp already matches, 20 when the tables have to be loaded
        return if (compareTableTimestamp(stored, mAcquirerId.value)) {
            0
        } else {
            20
        }
    }

    /**
     * Table_Load method
     */
    fun load(input: String): Int {

        if (!mIsTableLoading.value) {
            return 10 // loading not initialised
        }

        Logger.d(TAG, "table.load: [$input]")

        val registers = StringBuilder()

        try {
            // Skips the 2-digit register count; each register then starts with a 3-digit size that
            // counts those 3 digits as well.
            var index = 2

            // number of registers
            val size = input.substring(0, 2).toInt()
            registers.append(input.substring(0, 2))
            Logger.d(TAG, input.substring(0, 2))

            // registers registers registers
            for (i in 1..size) {
                var subString: String

                // size on three digits
                val sizeForRegister = input.substring(index, index + 3).toInt()
                // The character right after the size is the register type (1 = AID, 2 = public
                // key, anything else = revoked certificate).
                val registerType = input.substring(index + 3, index + 4).toInt()
                if (registerType == 1 && sizeForRegister > 314) {
                    // oversized register: rewritten with a size of 314 and truncated to match
                    registers.append("314")
                    Logger.d(TAG, "314")
                    // Keeps 311 characters, which is 314 minus the size digits. For a declared
                    // size of 320, the last 6 characters are dropped, but index still moves on by
                    // 320.
                    subString = input.substring(index + 3, index + 314)
                    registers.append(subString)
                    Logger.d(TAG, subString)
                } else {
                    registers.append(input.substring(index, index + 3))
                    Logger.d(TAG, input.substring(index, index + 3))
                    subString = input.substring(index + 3, index + sizeForRegister)
                    registers.append(subString)
                    Logger.d(TAG, subString)
                }
                // Always advances by the declared size, so the next register is found even when
                // this one was truncated.
                index += sizeForRegister
            }
        } catch (e: Exception) {
            Logger.e(TAG, "load - Invalid input ", e)
            return 11 // parameter error
        }

        // check input
        val format = RepeatedFormat(DataNumber.N(2),
                ComposedField(DataNumber.N(3), true, true,
                        BuilderField(BCDatabaseDAO.FormatBuilder(),
                                FixedField.field(DataAlphaNumeric.A(1), "REG_TYPE"))))

        try {
            val customInput = registers.toString()
            format.feed(customInput)
        } catch (e: Exception) {
            Logger.e(TAG, "load (params problem) ", e)
            return 11 // parameter error
        }

        val aid = arrayListOf<Map<String, String>>()
        val revoked = arrayListOf<Map<String, String>>()
        val pk = arrayListOf<Map<String, String>>()

        // proceed
        callbacks?.onShowMessage(PinpadCallbacks.UPDATING_RECORD, null)

        Logger.d(TAG, "found " + format.fields.size + " entries")
        for (field in format.fields) { // This is the composed field here.
            // getting the rectype and the rectype data
            val outerFormat = (field as ComposedField).fields[0] as BuilderField

            // Getting inner format fields : rectype & data
            val fields = outerFormat.builderFields
            val registerTypeField = fields[0] as FixedField
            val innerFormatField = fields[1] as Format

            // Initialize reg
            val register = LinkedHashMap<String,String>()

            // Fill reg
            innerFormatField.fields.forEach { f ->
                val key = f.id()
                val value = (f.data as DataString).string
                // Fields with an empty id are left out of the stored map.
                if (key.isNotEmpty()) {
                    // Note: value is never null
                    register[key] = value
                }
            }

            // dispatch reg into relevant collection
            if (registerTypeField.toString() == "1") {
                aid.add(register.toMap())
            } else if (registerTypeField.toString() == "2") {
                pk.add(register.toMap())
            } else {
                revoked.add(register.toMap())
            }
        }

        Logger.d(TAG, "AID entries: ${aid.size}")
        Logger.d(TAG, "PK entries: ${pk.size}")
        Logger.d(TAG, "Revoked entries: ${revoked.size}")

        // Entries go to the DAO on every call; they become permanent only once end calls
        // writeTables.
        dao.writeAIDEntries(aid)
        dao.writePKEntries(pk)
        dao.writeRevokedCertEntries(revoked)

        return 0
    }

    /**
     * Table_End method
     */
    fun end(): Int {
        Logger.d(TAG, "table.end")

        if (!mIsTableLoading.value) {
            return 10 // loading not initialised
        }

        callbacks?.onShowMessage(PinpadCallbacks.TEXT_S, null)

        try {
            Logger.d(TAG, "Set new timestamp: ${mAcquirerId.value} - ${mTempTimestamp.value}")
            // Safe only while loading is armed, because init sets this timestamp and stop clears
            // it. One transaction, so the new timestamp is kept only with the tables it marks.
            dao.db.transaction {
                dao.setTimestamp(mAcquirerId.value, mTempTimestamp.value!!)
                dao.writeTables()
            }
        } catch (e: Exception) {
            Logger.d(TAG, "end: $e")
            // Returned when either the timestamp or the tables fail to persist, both then left as
            // they were; loading is stopped all the same.
            return 21 // tables could not be stored
        } finally {
            // Runs on success and on failure, so a new init is needed before any further load.
            stop()
        }
        return 0
    }

    /**
     * Keeps the acquirer id; only the loading flag and the pending timestamp are reset.
     */
    fun stop() {
        mIsTableLoading.value = false
        mTempTimestamp.value = null
    }

    /**
     * convenient way to get the stored timestamp in database from an [acquirerId]
     */
    fun timestamp(acquirerId: String): String? {

        return dao.getTimestamp(acquirerId)
    }

}
