/*
 * Implements the CAPK table queries on SQLDelight, mapping its eight text columns by position into
 * CAPK or a caller's mapper. clearTable, copyTempTable and deleteEntry run against the driver,
 * then notify the getAllEntries and getEntries listener lists so live reads re-run. createTable
 * only creates the table and notifies nobody. The column order in createTable, the mapper and CAPK
 * must match, and the copy's SELECT * needs CAPKTMP in that same order.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.common.database.TCAPKQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class TCAPKQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TCAPKQueries {
  internal val getAllEntries: MutableList<Query<*>> = copyOnWriteList()

  internal val getEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Reads cursor indexes 0 to 7 in createTable column order, each column as a nullable string.
   */
  override fun <T : Any> getAllEntries(mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    EXP: String?,
    MOD: String?,
    CHKSTAT: String?,
    CHCKSUM: String?
  ) -> T): Query<T> = Query(2015863306, getAllEntries, driver, "tCAPK.sq", "getAllEntries",
      "SELECT *\nFROM CAPK") { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  override fun getAllEntries(): Query<CAPK> = getAllEntries { ACQ, RECIDX, RID, CAPKIDX, EXP, MOD, CHKSTAT, CHCKSUM ->
    CAPK(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      EXP,
      MOD,
      CHKSTAT,
      CHCKSUM
    )
  }

  override fun <T : Any> getEntries(acquirerId: String?, mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    EXP: String?,
    MOD: String?,
    CHKSTAT: String?,
    CHCKSUM: String?
  ) -> T): Query<T> = GetEntriesQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Passes each column to CAPK in order, so the mapper and the constructor must list the columns
   * alike.
   */
  override fun getEntries(acquirerId: String?): Query<CAPK> = getEntries(acquirerId) { ACQ, RECIDX, RID, CAPKIDX, EXP, MOD, CHKSTAT, CHCKSUM ->
    CAPK(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      EXP,
      MOD,
      CHKSTAT,
      CHCKSUM
    )
  }

  override fun clearTable() {
    driver.execute(-1627360964, """DELETE FROM CAPK""", 0)
    notifyQueries(-1627360964) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  /**
   * Existing CAPK rows are kept, so copying twice duplicates every copied row.
   */
  override fun copyTempTable() {
    driver.execute(-1349550390, """INSERT INTO CAPK
            |SELECT * FROM CAPKTMP""".trimMargin(), 0)
    notifyQueries(-1349550390) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  override fun deleteEntry(acquirerId: String?) {
    // A null acquirerId switches the test to IS so rows with a NULL ACQ match. The statement id is
    // null because the text varies with acquirerId.
    driver.execute(null, """
    |DELETE FROM CAPK
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }
    notifyQueries(1520298284) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  override fun createTable() {
    // An existing CAPK table is left as it is, even if its columns differ.
    driver.execute(-2132972585, """
        |CREATE TABLE IF NOT EXISTS CAPK (
        |    ACQ TEXT,
        |    RECIDX TEXT,
        |    RID TEXT,
        |    CAPKIDX TEXT,
        |    EXP TEXT,
        |    MOD TEXT,
        |    CHKSTAT TEXT,
        |    CHCKSUM TEXT
        |)""".trimMargin(), 0)
  }

  private inner class GetEntriesQuery<out T : Any>(
    val acquirerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntries, mapper) {
    /**
     * The filter is rebuilt on each execute from the stored acquirerId, so re-runs after a
     * notification keep the same IS or = form.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM CAPK
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }

    override fun toString(): String = "tCAPK.sq:getEntries"
  }
}
