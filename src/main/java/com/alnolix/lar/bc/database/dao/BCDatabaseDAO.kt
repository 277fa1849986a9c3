/*
 * Stores and reads the records of this database: AID, CAPK and revoked certificate entries, plus
 * per-acquirer timestamps (ACQINFO) and tag values (ACQTAG). Parsed records arrive as maps of
 * field name to string, with keys that match the names in the FormatBuilder layouts. The write
 * methods insert these maps into the TMP tables inside transactions. writeTables then calls
 * copyTempTable on each real table. setTimestamp updates ACQINFO and deletes real-table rows,
 * either for one acquirer or for all of them. The read methods return either all rows or one
 * acquirer's rows, with "00" selecting all.
 */
package com.alnolix.lar.bc.database.dao

import com.alnolix.lar.bc.common.database.ACQTAG
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.AIDTMP
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.common.database.CAPKTMP
import com.alnolix.lar.bc.common.database.CERTREV
import com.alnolix.lar.bc.common.database.CERTREVTMP
import com.alnolix.lar.bc.database.BCLibDB
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.larlib.format.BuilderField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber

/**
 * db is internal, so other code in the module can call the generated query objects directly. The
 * init block logs once for each DAO instance.
 */
class BCDatabaseDAO (internal val db: BCLibDB) {

    companion object {
        private const val TAG = "BCDatabaseDAO"
    }

    init {
        Logger.d(TAG, "init")
    }

    /** DATABASE INITIALIZATION */

    //create all DB tables if they don't exist yet
    fun createTables() {
        // ACQINFO and ACQTAG have no TMP counterpart, so only the AID, CAPK and CERTREV tables
        // come in real and TMP pairs.
        db.tACQINFOQueries.createTable();
        db.tACQTAGQueries.createTable()
        db.tAIDQueries.createTable()
        db.tAIDTMPQueries.createTable()
        db.tCAPKQueries.createTable()
        db.tCAPKTMPQueries.createTable()
        db.tCERTREVQueries.createTable()
        db.tCERTREVTMPQueries.createTable()
    }

    //clear all data from all DB tables
    fun clearTables() {
        // Unlike clearTemporary, this also clears the real tables, ACQINFO and ACQTAG. Any later
        // getTimestamp call that finds no row returns an empty string.
        db.tACQINFOQueries.clearTable();
        db.tACQTAGQueries.clearTable()
        db.tAIDQueries.clearTable()
        db.tAIDTMPQueries.clearTable()
        db.tCAPKQueries.clearTable()
        db.tCAPKTMPQueries.clearTable()
        db.tCERTREVQueries.clearTable()
        db.tCERTREVTMPQueries.clearTable()
    }

    /**
     * Clears all old restored data.
     */
    fun clearTemporary() {
        // Only the three staging tables are cleared. Real tables, ACQINFO and ACQTAG keep their
        // contents.
        db.tAIDTMPQueries.clearTable()
        db.tCAPKTMPQueries.clearTable()
        db.tCERTREVTMPQueries.clearTable()
    }

    /**
     * Stores AID entries to [tAIDTMP] table.
     */
    fun writeAIDEntries(entries: List<Map<String, String>>) {
        // All inserts run in one transaction, so an exception from any insert aborts the whole
        // batch. A key missing from a map yields null for that column. AIDTMP is built by
        // position, so the arguments follow AIDTMP's column order, not the FormatBuilder "1"
        // order: CTLSSELMODE comes here after ARCOFFLN, but in the format it comes before TDOLDEF.
        db.tAIDTMPQueries.transaction {
            entries.forEach {
                db.tAIDTMPQueries.insertEntry(
                        AIDTMP(
                        it["RECIDX"],
                        it["ACQ"],
                        it["AID"],
                        it["APPTYPE"],
                        it["DEFLABEL"],
                        it["ICCSTD"],
                        it["APPVER1"],
                        it["APPVER2"],
                        it["APPVER3"],
                        it["TRMCNTRY"],
                        it["TRMCURR"],
                        it["TRMCURREXP"],
                        it["MERCHID"],
                        it["MCC"],
                        it["TRMID"],
                        it["TRMCAPAB"],
                        it["ADDTRMCP"],
                        it["TRMTYPE"],
                        it["TACDEF"],
                        it["TACDEN"],
                        it["TACONL"],
                        it["FLRLIMIT"],
                        it["TCC"],
                        it["CTLSZEROAM"],
                        it["CTLSMODE"],
                        it["CTLSTRNLIM"],
                        it["CTLSFLRLIM"],
                        it["CTLSCVMLIM"],
                        it["CTLSAPPVER"],
                        it["TDOLDEF"],
                        it["DDOLDEF"],
                        it["ARCOFFLN"],
                        it["CTLSSELMODE"],
                        it["CTLSTACDEF"],
                        it["CTLSTACDEN"],
                        it["CTLSTACONL"]
                ))
            }
        }
    }

    /**
     * Stores CAPK entries to [tCAPKTMP] table.
     */
    fun writePKEntries(entries: List<Map<String, String>>) {
        // The map keys match the named fields of FormatBuilder layout "2". The unnamed H(2) field
        // and the N(42) filler in that layout have no key and are not stored. ACQ comes before
        // RECIDX, as in CAPKTMP's constructor.
        db.tCAPKTMPQueries.transaction() {
            entries.forEach {
                db.tCAPKTMPQueries.insertEntry(
                        CAPKTMP(
                        it["ACQ"],
                        it["RECIDX"],
                        it["RID"],
                        it["CAPKIDX"],
                        it["EXP"],
                        it["MOD"],
                        it["CHKSTAT"],
                        it["CHCKSUM"]
                ))
            }
        }
    }

    /**
     * Stores revoked certificate entries to [tCERTREVTMP] table.
     */
    fun writeRevokedCertEntries(entries: List<Map<String, String>>) {
        // The five keys match every named field of FormatBuilder layout "3". As in the other
        // writers, a missing key becomes a null column.
        db.tCERTREVTMPQueries.transaction() {
            entries.forEach {
                db.tCERTREVTMPQueries.insertEntry(
                        CERTREVTMP(
                        it["ACQ"],
                        it["RECIDX"],
                        it["RID"],
                        it["CAPKIDX"],
                        it["CERTSN"]
                ))
            }
        }
    }

    /* TMP|REAL switch methods */

    fun writeTables() {
        // Each real table is filled by its own copyTempTable call. Rows written earlier by
        // writeAIDEntries, writePKEntries or writeRevokedCertEntries therefore reach the real
        // tables only through this method.
        db.tAIDQueries.copyTempTable()
        db.tCAPKQueries.copyTempTable()
        db.tCERTREVQueries.copyTempTable()
    }

    /** ACQINFO table queries - methods */

    /**
     * Reads the acquirer's dataset version.
     *
     * @param acquirerId read timestamp for an acquirer (in hexadecimal format)
     *                   [acquirerId] = "00" means global timestamp is read
     */
    fun getTimestamp(acquirerId: String = "00"): String {
        // If no row exists, or TABVER is null, the result is an empty string. Callers cannot tell
        // a missing acquirer from a stored empty value.
        val timestamp = (db.tACQINFOQueries.getTimestamp(acquirerId).executeAsOneOrNull()?.TABVER
                ?: "")
        Logger.d(TAG, "read for acquirer: " + acquirerId + " - timestamp: " + timestamp)
        return timestamp
    }

    /**
     *  @param timestamp string with HEX data to store
     *  Special acquirer ID '00' means a global timestamp for the whole set operation will be set:
     *      + all ACQINFO records will be cleared and updated with the given timestamp
     *      + all records in AID, CAPK, CERTREV tables will be removed
     * Other acquirer ID values mean the individual timestamps will be set:
     *      + only by given ID specified ACQINFO record will be set
     *      + all records in AID, CAPK, CERTREV tables for given acquirer will be removed
     */
    fun setTimestamp(acquirerId:String, timestamp: String) {
        Logger.d(TAG, "writing for acquirer: $acquirerId - timestamp: $timestamp")
        // The global timestamp is read before this acquirer's row is written. For example, with a
        // global value of "0A1B" and acquirer "05" set to "0A1C", the global timestamp is reset
        // first and then acquirer "05" gets "0A1C". If the values were equal, the global one would
        // stay. Only the real tables lose this acquirer's rows; the TMP tables are left unchanged.
        if (acquirerId != "00") {
            if (getTimestamp() != timestamp) db.tACQINFOQueries.resetGlobalTimestamp()
            db.tACQINFOQueries.setTimestamp(acquirerId, timestamp)
            db.tAIDQueries.deleteEntry(acquirerId)
            db.tCAPKQueries.deleteEntry(acquirerId)
            db.tCERTREVQueries.deleteEntry(acquirerId)
        } else {
            //global timestamp will be stored - destroying all the old data
            db.tACQINFOQueries.clearTimestamps()
            // All timestamps are cleared first, then every ACQINFO row is updated to the new
            // value. The three real tables are then emptied for all acquirers.
            db.tACQINFOQueries.updateTimestamps(timestamp)
            db.tAIDQueries.clearTable()
            db.tCAPKQueries.clearTable()
            db.tCERTREVQueries.clearTable()
        }
    }

    /** ACQTAG table queries - methods */

    /**
     * @param tag key
     * @return value for given tag and acquirer. If not found, returns 0.
     */
    fun getTagValue(acquirerId: String, tag: String) : Int {
        // Lookup uses both acquirerId and tag.
        val retrievedEntry = db.tACQTAGQueries.getEntry(acquirerId, tag)
                .executeAsOneOrNull()
        // A missing row or a null VAL gives 0. VAL is parsed as a decimal Int, so "12" gives 12,
        // while text such as "0A" throws NumberFormatException.
        return retrievedEntry?.VAL?.toInt() ?: 0
    }

    /**
     *  Writes entry to table.
     * @param value - tag value
     */
    fun setTag(acquirerId: String = "00", tag: String, value: String){
        // With no acquirerId given, the tag is stored under "00".
        db.tACQTAGQueries.insertEntry(ACQTAG(acquirerId, tag, value))
    }

    /** AID table queries - methods */

    /**
     * @param acquirerId - if "00", query for all records
     * @return list of entries
     */
    fun getAIDList(acquirerId: String): List<AID>
            = if (acquirerId == "00")
        /**
         * "00" selects every acquirer. Any other ID filters by acquirer. Both paths return an
         * empty list when nothing matches.
         */
        db.tAIDQueries.getAllEntries().executeAsList()
    else
        db.tAIDQueries.getEntries(acquirerId).executeAsList()

    /** CAPK table queries - methods */

    /**
     * @param acquirerId - if "00", query for all records
     * @return list of entries
     */
    fun getPKList(acquirerId: String): List<CAPK>
            = if (acquirerId == "00")
        /**
         * The "00" check works the same way as in getAIDList.
         */
        db.tCAPKQueries.getAllEntries().executeAsList()
    else
        db.tCAPKQueries.getEntries(acquirerId).executeAsList()

    /** CERTREV table queries - methods */

    /**
     *  @param acquirerId - if "00", query for all records
     * @return list of entries
     */
    fun getRevokedCerts(acquirerId: String): List<CERTREV>
            = if (acquirerId == "00")
        /**
         * The "00" check works the same way as in getAIDList and getPKList.
         */
        db.tCERTREVQueries.getAllEntries().executeAsList()
    else
        db.tCERTREVQueries.getEntries(acquirerId).executeAsList()

    /**
     * @class FormatBuilder - class required to create/interpret Format object
     *                        for different database tables
     */
    class FormatBuilder : BuilderField.Builder {
        // The table type comes from the first field of context. If that field's data is not
        // DataAlphaNumeric, the cast throws ClassCastException. Type "1" gives the AID layout, "2"
        // the CAPK layout and "3" the CERTREV layout. Any other string gives an empty Format.
        override fun build(context: BuilderField): FormatField {
            val typeField : DataAlphaNumeric = context.fields[0].data as DataAlphaNumeric
            val typeString : String = typeField.string
            val tableFormat: List<FormatField>
            when (typeString){
                "1" -> { // AIDTable - aid
                    // These field names become the map keys that writeAIDEntries reads. AID is a
                    // sized field of up to 32 hex digits with '0' as its pad character. The last
                    // three hex fields also use '0' as a fill character.
                    tableFormat = listOf(
                            FixedField.field(DataNumber.N(2), "ACQ"),
                            FixedField.field(DataNumber.N(2), "RECIDX"),
                            SizedField.fieldWithSize(DataHex.H(32), '0', "AID"),
                            FixedField.field(DataNumber.N(2), "APPTYPE"),
                            FixedField.field(DataAlphaNumeric.A(16), "DEFLABEL"),
                            FixedField.field(DataNumber.N(2), "ICCSTD"),
                            FixedField.field(DataHex.H(4), "APPVER1"),
                            FixedField.field(DataHex.H(4), "APPVER2"),
                            FixedField.field(DataHex.H(4), "APPVER3"),
                            FixedField.field(DataNumber.N(3), "TRMCNTRY"),
                            FixedField.field(DataNumber.N(3), "TRMCURR"),
                            FixedField.field(DataNumber.N(1), "TRMCURREXP"),
                            FixedField.field(DataAlphaNumeric.A(15), "MERCHID"),
                            FixedField.field(DataNumber.N(4), "MCC"),
                            FixedField.field(DataAlphaNumeric.A(8), "TRMID"),
                            FixedField.field(DataHex.H(6), "TRMCAPAB"),
                            FixedField.field(DataHex.H(10), "ADDTRMCP"),
                            FixedField.field(DataNumber.N(2), "TRMTYPE"),
                            FixedField.field(DataHex.H(10), "TACDEF"),
                            FixedField.field(DataHex.H(10), "TACDEN"),
                            FixedField.field(DataHex.H(10), "TACONL"),
                            FixedField.field(DataHex.H(8), "FLRLIMIT"),
                            FixedField.field(DataAlphaNumeric.A(1), "TCC"),
                            FixedField.field(DataAlphaNumeric.A(1), "CTLSZEROAM"),
                            FixedField.field(DataNumber.N(1), "CTLSMODE"),
                            FixedField.field(DataHex.H(8), "CTLSTRNLIM"),
                            FixedField.field(DataHex.H(8), "CTLSFLRLIM"),
                            FixedField.field(DataHex.H(8), "CTLSCVMLIM"),
                            FixedField.field(DataHex.H(4), "CTLSAPPVER"),
                            FixedField.field(DataNumber.N(1), "CTLSSELMODE"),
                            FixedField.field(DataHex.H(40), "TDOLDEF"),
                            FixedField.field(DataHex.H(40), "DDOLDEF"),
                            FixedField.field(DataAlphaNumeric.A(8), "ARCOFFLN"),
                            FixedField.field('0', DataHex.H(10), "CTLSTACDEF"),
                            FixedField.field('0', DataHex.H(10), "CTLSTACDEN"),
                            FixedField.field('0', DataHex.H(10), "CTLSTACONL")
                    )
                    return Format(tableFormat)
                }
                "2" -> { // CAPKTable - capk
                    // The H(2) field after CAPKIDX and the trailing N(42) filler have no name, so
                    // they are consumed when parsing but produce no map key. EXP and MOD are sized
                    // fields with '0' padding, of up to 6 and 496 hex digits.
                    tableFormat = listOf(
                            FixedField.field(DataNumber.N(2), "ACQ"),
                            FixedField.field(DataNumber.N(2), "RECIDX"),
                            FixedField.field(DataHex.H(10), "RID"),
                            FixedField.field(DataHex.H(2), "CAPKIDX"),
                            FixedField.field(DataHex.H(2)),
                            SizedField.fieldWithSize(DataHex.H(6), '0', "EXP"),
                            SizedField.fieldWithSize(DataHex.H(496), '0', "MOD"),
                            FixedField.field(DataNumber.N(1), "CHKSTAT"),
                            FixedField.field(DataHex.H(40), "CHCKSUM"),
                            FixedField.field(DataNumber.N(42))   // filler
                    )
                    return Format(tableFormat)
                }
                "3" -> { // CERTREVTable
                    // This layout has only fixed-width named fields, all of which
                    // writeRevokedCertEntries stores.
                    tableFormat = listOf(
                            FixedField.field(DataNumber.N(2), "ACQ"),
                            FixedField.field(DataNumber.N(2), "RECIDX"),
                            FixedField.field(DataHex.H(10), "RID"),
                            FixedField.field(DataHex.H(2), "CAPKIDX"),
                            FixedField.field(DataHex.H(6), "CERTSN")
                    )
                    return Format(tableFormat)
                }
            }
            // This is reached only when typeString is not "1", "2" or "3".
            return Format()
        }
        override fun clone(): BuilderField.Builder {
            // FormatBuilder holds no fields, so a new instance works the same as the original.
            return FormatBuilder()
        }
    }
}
