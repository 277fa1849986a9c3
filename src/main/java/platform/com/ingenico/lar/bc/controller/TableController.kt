/*
 * Keeps per-acquirer copies of the application, public key and revoked-certificate tables loaded
 * from BCDatabaseDAO. The cached AID list is then narrowed step by step through successive
 * filters. Each filter edits that list in place and returns it. Key and parameter lookups search
 * the same caches, so prepare has to run first. The transaction sequence counter and the table
 * timestamp are read and written straight through the DAO.
 */
package platform.com.ingenico.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.common.database.CERTREV
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.larlib.BytesUtil
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import com.alnolix.lar.larlib.format.function.FunctionPad

class TableController(private val dao: BCDatabaseDAO, private val callbacks: PinpadCallbacks?) {

    /**
     * These lists are filled by prepare and shrunk in place by the AID filters, so only a new
     * prepare call brings back the full table.
     */
    private val aids = mutableListOf<AID>()
    private val keys = mutableListOf<CAPK>()
    private val revokedCerts = mutableListOf<CERTREV>()

    fun timestamp(acquirerId: String): String {
        return dao.getTimestamp(acquirerId)
    }

    /**
     * Reads the stored timestamp from the DAO on each call, not from the caches, and returns true
     * only when the two strings are equal.
     */
    fun compareTableTimestamp(target: String?, acquirerId: String): Boolean {
        val timestamp = dao.getTimestamp(acquirerId)
        Logger.d(TAG, "compareTableTimestamp: target=$target - time stored=$timestamp")
        return target == timestamp
    }

    fun nextTransSeqCounter(acquirerId: String): String {
        // The counter is kept under tag 9F41 and wraps after eight digits: a stored 99999999
        // becomes 100000000, which is reset to 1.
        var count = dao.getTagValue(acquirerId, "9F41") + 1
        if (count > 99999999) count = 1
        // Writes the count into an 8-position numeric field, then pads it with '0' on the default
        // PREFIX side, so the unused part of the field becomes leading zeros.
        return DataNumber.N(8).also {
            it.putInt(count)
            FunctionPad.pad('0').exec(it)
        }.string
    }

    /**
     * Stores seqNumber unchanged; nextTransSeqCounter reads this same tag back and adds one to it.
     */
    fun storeTransSeqCounter(acquirerId: String, seqNumber: String) {
        dao.setTag(acquirerId, "9F41", seqNumber)
    }

    /**
     * Reloads all three caches for one acquirer and discards any earlier filtering; the lookups
     * below find nothing until this has run.
     */
    fun prepare(acquirerId: String) {

        // APPLICATION IDENTIFIERS
        aids.clear()
        aids.addAll(dao.getAIDList(acquirerId))

        // PUBLIC KEYS
        keys.clear()
        keys.addAll(dao.getPKList(acquirerId))
        Logger.d(TAG, "prepare(): PKs loaded: $keys - acquirerId: $acquirerId")

        // REVOKED CERTIFICATES
        revokedCerts.clear()
        revokedCerts.addAll(dao.getRevokedCerts(acquirerId))
    }

    /**
     * Narrows the cached list in place and returns it. A value of 0 keeps AIDs whose RECIDX is in
     * the filter's set for their ACQ, and a null ACQ or RECIDX never matches. Values from 1 to 98
     * keep only the AIDs whose APPTYPE equals appFilter, so appFilter 2 drops every AID whose
     * APPTYPE is not 2. Any other value, such as 99 or a negative, returns the list unchanged.
     */
    fun filterApplicationIdentifiers(appFilter: Int, filter: Map<Int, HashSet<Int>>): List<AID> {

        val resultApps = mutableListOf<AID>()

        if (appFilter == 0) {
            // Filter keeping only the AIDs that the merchant was already filtered for
            for (aid in aids) {
                val acq = aid.ACQ?.toInt()
                val recidx = aid.RECIDX?.toInt()

                if (filter[acq]?.contains(recidx) == true) {
                    resultApps.add(aid)
                }
            }
        } else if (appFilter in 1..98) {
            // Filter keeping only the ones that match the Application Type (Credit, debit, etc)
            for (i in 0 until aids.size) {

                val aid = aids[i]
                val type = aid.APPTYPE?.toInt()

                // If the AID application is the same as the transactions application
                if (appFilter == type) {
                    resultApps.add(aid)
                }
            }
        } else {
            // The APP Filter type is "no filter", so you don't need to filter anything
            Logger.d(TAG, "type: 99 - Not filtering: $aids")
            return aids
        }

        // The contents are replaced rather than the list reassigned, because aids is a val and
        // callers may hold the returned reference.
        aids.clear()
        aids.addAll(resultApps)
        Logger.d(TAG, "New AID List: $aids")
        return aids
    }

    /**
     * Keeps only AIDs whose ICCSTD is 3; a null ICCSTD counts as not 3 and is removed.
     */
    fun emvApplicationIdentifiers(): List<AID> {

        val nonEmvApps = mutableListOf<AID?>()
        for (app in aids) {
            val std = app.ICCSTD?.toInt()
            try {
                if (std != 3) {
                    nonEmvApps.add(app)
                }
            } catch (e: IllegalArgumentException) {
                Logger.e(TAG, "Invalid AID Standard $e")
                Logger.d(TAG, "AID with invalid AID Standard: $app")
                nonEmvApps.add(app)
            }
        }
        // Removal waits until after the loop, because removing from aids while iterating over it
        // would throw ConcurrentModificationException.
        nonEmvApps.forEach {
            aids.remove(it)
        }

        Logger.d(TAG, "New AID List: $aids")
        return aids
    }

    /**
     * Drops AIDs whose CTLSMODE is 0 or 7, then the ones isValidCless rejects for this amount, and
     * returns the same shrunk list.
     */
    fun clessApplicationIdentifiers(amount: Long): List<AID> {

        Logger.d(TAG, "Filtering Contactless AID...")

        val removeClessApps = mutableListOf<AID?>()
        for (app in aids) {
            val mode = app.CTLSMODE?.toInt()
            if (mode == 0 || mode == 7) {
                if (mode == 7) {
                    Logger.e(TAG, "AID [$app] removed because it is *invalid* as Kernel Mode is '7'")
                } //else: mode == 0 ==> No Kernel

                removeClessApps.add(app)
                continue
            } else if (!isValidCless(app, amount)) {
                Logger.d(TAG, "AID [$app] removed because its not valid for this amount")
                removeClessApps.add(app)
            }
        }
        removeClessApps.forEach {
            aids.remove(it)
        }

        Logger.d(TAG, "New AID List: $aids")
        return aids
    }

    /**
     * Returns the first loaded key whose CAPKIDX equals the index byte as hex and whose RID is a
     * prefix of the AID's hex, or null if none matches. Both checks are plain string comparisons,
     * so the letter case from bytes2HexString must match the stored values.
     */
    fun publicKey(pki: Byte, aid: ByteArray?): CAPK? {
        var res: CAPK? = null
        val pkiHex = BytesUtil.bytes2HexString(byteArrayOf(pki))
        val aidHex = BytesUtil.bytes2HexString(aid)

        for (key in keys) {
            val index = key.CAPKIDX
            val rid = key.RID
            Logger.d(TAG, "publicKey: comparing PKI: $pkiHex == $index and RID: $aidHex startsWith $rid")
            if (pkiHex == index) {
                if (aidHex != null && rid != null && aidHex.startsWith(rid)) {
                    Logger.d(TAG, "Selected!")
                    res = key
                    break
                }
            }
        }
        return res
    }

    /**
     * Returns the live cached list rather than a copy, so later filter calls change what the
     * caller sees.
     */
    fun applicationIdentifiers(): List<AID> {
        return aids
    }

    fun publicKeys(): List<CAPK> {
        return keys
    }

    fun revokedCertificates(): List<CERTREV> {
        return revokedCerts
    }

    /**
     * An exact hex match is returned at once. Otherwise the first stored AID in list order that is
     * a prefix of the requested one is kept, which is not necessarily the longest. If the
     * requested AID equals the constant and only its first seven bytes are stored, the result is
     * null. Any other AID would accept such a prefix entry.
     */
    fun parameters(aid: ByteArray): AID? {

        var bestAidMatch: AID? = null
        val hexAID = BytesUtil.bytes2HexString(aid)
        val isExactAIDDemanded = isExactAIDDemanded(aid)

        Logger.d(TAG, "parameters: aid=$hexAID")

        for (app in aids) {
            val hexAIDSaved = app.AID

            if (hexAID == hexAIDSaved) {
                Logger.d(TAG, "parameters: AID Exact = $hexAIDSaved")
                return app
            }
            else if (!isExactAIDDemanded && hexAID != null && hexAIDSaved != null && hexAID.startsWith(hexAIDSaved) && bestAidMatch == null) {
                bestAidMatch = app
            }
        }

        Logger.d(TAG, "parameters: AID Not Exact = $bestAidMatch")
        return bestAidMatch
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun isExactAIDDemanded(aid: ByteArray): Boolean {

        // Byte arrays compare by reference with ==, so both sides are turned into joinToString
        // text, which is comma-separated signed byte values, to compare their contents.
        val isExactAIDDemanded = aid.joinToString() == AID_DEBIT_MASTERCARD
        if (isExactAIDDemanded) {
            Logger.d(TAG, "isExactAIDDemanded: AID {} demands exact match " + BytesUtil.bytes2HexString(aid))
        }
        return isExactAIDDemanded
    }

    companion object {

        private const val TAG = "TableController"

        // AID = A0 00 00 00 04 10 10 D0 76 12
        private val AID_DEBIT_MASTERCARD = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x00, 0x04, 0x10, 0x10, 0xD0.toByte(), 0x76, 0x12).joinToString()
    }

    /**
     * A CTLSMODE of 0 fails at once, and a zero amount also needs CTLSZEROAM to be non-zero.
     * CTLSTRNLIM is parsed as hex. Modes 3 to 6 accept an amount equal to the limit, and other
     * modes need it strictly below. For example, "2710" is 10000, so an amount of 10000 passes in
     * mode 4 but not in mode 2. A limit that cannot be parsed makes the AID invalid.
     */
    private fun isValidCless(aid: AID, amount: Long): Boolean {

        var res = aid.CTLSMODE?.toInt() != 0
        if (res && amount == 0L) {
            res = aid.CTLSZEROAM?.toInt() != 0
        }

        if (res) {
            try {
                val ctlsTransactionMode = aid.CTLSMODE?.toInt()

                val transLimit = aid.CTLSTRNLIM?.toLong(16)

                res = if (ctlsTransactionMode == 3 || ctlsTransactionMode == 4 || ctlsTransactionMode == 5 || ctlsTransactionMode == 6) {
                    amount <= transLimit!!
                } else {
                    amount < transLimit!!
                }

            } catch (e: NumberFormatException) {
                Logger.e(TAG, "Invalid Contactless Transaction Limit $e")
                Logger.d(TAG, "AID with invalid Contactless Transaction Limit: $aid")
                res = false
            }
        }

        return res
    }

    //return true if ANY AID is valid for the transaction amount
    fun canEnableCless(amount: Long): Boolean {

        // This check leaves the list unchanged. Unlike clessApplicationIdentifiers, it does not
        // exclude CTLSMODE 7, and an empty list gives false.
        for (app in aids) {
            if (isValidCless(app, amount)) {
                return true
            }
        }

        return false
    }
}
