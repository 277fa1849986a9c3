/*
 * Implements the AID table queries on SQLDelight. Reads map each row's 36 text columns by
 * position, and statements clear the table, fill it from AIDTMP, delete by acquirer, or create it.
 * Each read's live Query objects sit in one of two listener lists. clearTable, copyTempTable and
 * deleteEntry call notifyQueries with both lists so those queries re-run. The column order in
 * createTable, the mapper parameters and the AID constructor must stay in step, and
 * copyTempTable's SELECT * needs AIDTMP in that same order.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.TAIDQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The driver runs the SQL, and database reaches the listener lists that each write passes to
 * notifyQueries.
 */
internal class TAIDQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TAIDQueries {
  /**
   * Holds the live Query objects made by getAllEntries. The copy-on-write list lets notification
   * walk it while queries are added or removed.
   */
  internal val getAllEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Holds the live Query objects made through GetEntriesQuery, notified by the same writes as
   * getAllEntries.
   */
  internal val getEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The number identifies the statement to the driver. The cursor is read by index 0 to 35, in
   * createTable column order, and each column arrives as a nullable string.
   */
  override fun <T : Any> getAllEntries(mapper: (
    RECIDX: String?,
    ACQ: String?,
    AID: String?,
    APPTYPE: String?,
    DEFLABEL: String?,
    ICCSTD: String?,
    APPVER1: String?,
    APPVER2: String?,
    APPVER3: String?,
    TRMCNTRY: String?,
    TRMCURR: String?,
    TRMCURREXP: String?,
    MERCHID: String?,
    MCC: String?,
    TRMID: String?,
    TRMCAPAB: String?,
    ADDTRMCP: String?,
    TRMTYPE: String?,
    TACDEF: String?,
    TACDEN: String?,
    TACONL: String?,
    FLRLIMIT: String?,
    TCC: String?,
    CTLSZEROAM: String?,
    CTLSMODE: String?,
    CTLSTRNLIM: String?,
    CTLSFLRLIM: String?,
    CTLSCVMLIM: String?,
    CTLSAPPVER: String?,
    TDOLDEF: String?,
    DDOLDEF: String?,
    ARCOFFLN: String?,
    CTLSSELMODE: String?,
    CTLSTACDEF: String?,
    CTLSTACDEN: String?,
    CTLSTACONL: String?
  ) -> T): Query<T> = Query(-315607921, getAllEntries, driver, "tAID.sq", "getAllEntries",
      "SELECT *\nFROM AID") { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35)
    )
  }

  /**
   * Each column goes straight to the AID constructor in the same order, so a reordered column
   * lands in the wrong field.
   */
  override fun getAllEntries(): Query<AID> = getAllEntries { RECIDX, ACQ, AID, APPTYPE, DEFLABEL, ICCSTD, APPVER1, APPVER2, APPVER3, TRMCNTRY, TRMCURR, TRMCURREXP, MERCHID, MCC, TRMID, TRMCAPAB, ADDTRMCP, TRMTYPE, TACDEF, TACDEN, TACONL, FLRLIMIT, TCC, CTLSZEROAM, CTLSMODE, CTLSTRNLIM, CTLSFLRLIM, CTLSCVMLIM, CTLSAPPVER, TDOLDEF, DDOLDEF, ARCOFFLN, CTLSSELMODE, CTLSTACDEF, CTLSTACDEN, CTLSTACONL ->
    AID(
      RECIDX,
      ACQ,
      AID,
      APPTYPE,
      DEFLABEL,
      ICCSTD,
      APPVER1,
      APPVER2,
      APPVER3,
      TRMCNTRY,
      TRMCURR,
      TRMCURREXP,
      MERCHID,
      MCC,
      TRMID,
      TRMCAPAB,
      ADDTRMCP,
      TRMTYPE,
      TACDEF,
      TACDEN,
      TACONL,
      FLRLIMIT,
      TCC,
      CTLSZEROAM,
      CTLSMODE,
      CTLSTRNLIM,
      CTLSFLRLIM,
      CTLSCVMLIM,
      CTLSAPPVER,
      TDOLDEF,
      DDOLDEF,
      ARCOFFLN,
      CTLSSELMODE,
      CTLSTACDEF,
      CTLSTACDEN,
      CTLSTACONL
    )
  }

  /**
   * The SQL text depends on acquirerId, so this read uses its own Query subclass instead of a
   * fixed statement.
   */
  override fun <T : Any> getEntries(acquirerId: String?, mapper: (
    RECIDX: String?,
    ACQ: String?,
    AID: String?,
    APPTYPE: String?,
    DEFLABEL: String?,
    ICCSTD: String?,
    APPVER1: String?,
    APPVER2: String?,
    APPVER3: String?,
    TRMCNTRY: String?,
    TRMCURR: String?,
    TRMCURREXP: String?,
    MERCHID: String?,
    MCC: String?,
    TRMID: String?,
    TRMCAPAB: String?,
    ADDTRMCP: String?,
    TRMTYPE: String?,
    TACDEF: String?,
    TACDEN: String?,
    TACONL: String?,
    FLRLIMIT: String?,
    TCC: String?,
    CTLSZEROAM: String?,
    CTLSMODE: String?,
    CTLSTRNLIM: String?,
    CTLSFLRLIM: String?,
    CTLSCVMLIM: String?,
    CTLSAPPVER: String?,
    TDOLDEF: String?,
    DDOLDEF: String?,
    ARCOFFLN: String?,
    CTLSSELMODE: String?,
    CTLSTACDEF: String?,
    CTLSTACDEN: String?,
    CTLSTACONL: String?
  ) -> T): Query<T> = GetEntriesQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35)
    )
  }

  /**
   * This is the AID-typed form of the filtered read, with the same positional mapping as the
   * all-rows read.
   */
  override fun getEntries(acquirerId: String?): Query<AID> = getEntries(acquirerId) { RECIDX, ACQ, AID, APPTYPE, DEFLABEL, ICCSTD, APPVER1, APPVER2, APPVER3, TRMCNTRY, TRMCURR, TRMCURREXP, MERCHID, MCC, TRMID, TRMCAPAB, ADDTRMCP, TRMTYPE, TACDEF, TACDEN, TACONL, FLRLIMIT, TCC, CTLSZEROAM, CTLSMODE, CTLSTRNLIM, CTLSFLRLIM, CTLSCVMLIM, CTLSAPPVER, TDOLDEF, DDOLDEF, ARCOFFLN, CTLSSELMODE, CTLSTACDEF, CTLSTACDEN, CTLSTACONL ->
    AID(
      RECIDX,
      ACQ,
      AID,
      APPTYPE,
      DEFLABEL,
      ICCSTD,
      APPVER1,
      APPVER2,
      APPVER3,
      TRMCNTRY,
      TRMCURR,
      TRMCURREXP,
      MERCHID,
      MCC,
      TRMID,
      TRMCAPAB,
      ADDTRMCP,
      TRMTYPE,
      TACDEF,
      TACDEN,
      TACONL,
      FLRLIMIT,
      TCC,
      CTLSZEROAM,
      CTLSMODE,
      CTLSTRNLIM,
      CTLSFLRLIM,
      CTLSCVMLIM,
      CTLSAPPVER,
      TDOLDEF,
      DDOLDEF,
      ARCOFFLN,
      CTLSSELMODE,
      CTLSTACDEF,
      CTLSTACDEN,
      CTLSTACONL
    )
  }

  override fun clearTable() {
    // Both lists are notified because removing every row changes the result of both reads.
    driver.execute(1841001687, """DELETE FROM AID""", 0)
    notifyQueries(1841001687) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  override fun copyTempTable() {
    // Copies all AIDTMP rows by position. Existing AID rows are kept, so running it twice leaves
    // every copied row twice.
    driver.execute(613945679, """INSERT INTO AID
            |SELECT * FROM AIDTMP""".trimMargin(), 0)
    notifyQueries(613945679) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  override fun deleteEntry(acquirerId: String?) {
    // The statement id is null because the text changes with acquirerId. A null id gives "ACQ IS
    // ?", which matches rows whose ACQ is NULL; "= ?" with NULL matches nothing in SQL.
    driver.execute(null, """
    |DELETE FROM AID
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }
    // A fixed id is still passed for notification, and both reads' lists are told to re-run.
    notifyQueries(1665358065) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  override fun createTable() {
    // IF NOT EXISTS lets this run on every start. An existing table keeps its columns, and no
    // listeners are notified because no rows change.
    driver.execute(-1987912804, """
        |CREATE TABLE IF NOT EXISTS AID (
        |    RECIDX TEXT,
        |    ACQ TEXT,
        |    AID TEXT,
        |    APPTYPE TEXT,
        |    DEFLABEL TEXT,
        |    ICCSTD TEXT,
        |    APPVER1 TEXT,
        |    APPVER2 TEXT,
        |    APPVER3 TEXT,
        |    TRMCNTRY TEXT,
        |    TRMCURR TEXT,
        |    TRMCURREXP TEXT,
        |    MERCHID TEXT,
        |    MCC TEXT,
        |    TRMID TEXT,
        |    TRMCAPAB TEXT,
        |    ADDTRMCP TEXT,
        |    TRMTYPE TEXT,
        |    TACDEF TEXT,
        |    TACDEN TEXT,
        |    TACONL TEXT,
        |    FLRLIMIT TEXT,
        |    TCC TEXT,
        |    CTLSZEROAM TEXT,
        |    CTLSMODE TEXT,
        |    CTLSTRNLIM TEXT,
        |    CTLSFLRLIM TEXT,
        |    CTLSCVMLIM TEXT,
        |    CTLSAPPVER TEXT,
        |    TDOLDEF TEXT,
        |    DDOLDEF TEXT,
        |    ARCOFFLN TEXT,
        |    CTLSSELMODE TEXT,
        |    CTLSTACDEF TEXT,
        |    CTLSTACDEN TEXT,
        |    CTLSTACONL TEXT
        |)""".trimMargin(), 0)
  }

  /**
   * Keeps acquirerId so every re-run after a notification uses the same filter.
   */
  private inner class GetEntriesQuery<out T : Any>(
    val acquirerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntries, mapper) {
    /**
     * The query builds the IS or = form on each execute, with a null id for the same reason as
     * deleteEntry. For example, acquirerId "01" gives WHERE ACQ = ? bound to "01".
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM AID
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }

    /**
     * The label names the source file and query, for logs.
     */
    override fun toString(): String = "tAID.sq:getEntries"
  }
}
