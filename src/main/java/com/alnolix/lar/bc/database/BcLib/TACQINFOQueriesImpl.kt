/*
 * Reads and writes the ACQINFO table, which holds one TABVER text value per unique ACQ key. Each
 * write notifies the getTimestamp listener list, so any live GetTimestampQuery re-runs.
 * clearTimestamps and updateTimestamps read AIDTMP, so that table must exist when they run.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.ACQINFO
import com.alnolix.lar.bc.common.database.TACQINFOQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class TACQINFOQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TACQINFOQueries {
  /**
   * These are the listeners of every getTimestamp query; the copy-on-write list lets notification
   * walk it while queries register or leave.
   */
  internal val getTimestamp: MutableList<Query<*>> = copyOnWriteList()

  /**
   * ACQ is declared NOT NULL, so the !! on column 0 holds, while TABVER in column 1 may be null
   * and is passed on as is.
   */
  public override fun <T : Any> getTimestamp(acquirerId: String,
      mapper: (ACQ: String, TABVER: String?) -> T): Query<T> = GetTimestampQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public override fun getTimestamp(acquirerId: String): Query<ACQINFO> = getTimestamp(acquirerId) { ACQ, TABVER ->
    ACQINFO(
      ACQ,
      TABVER
    )
  }

  public override fun clearTable() {
    driver.execute(1503960185, """DELETE FROM ACQINFO""", 0)
    notifyQueries(1503960185) { database.tACQINFOQueries.getTimestamp }
  }

  /**
   * The row is keyed on ACQ, so setTimestamp("01", "x") followed by setTimestamp("01", null)
   * leaves one row whose TABVER is null.
   */
  public override fun setTimestamp(acquirerId: String, timestamp: String?) {
    driver.execute(1073006436, """
        |INSERT OR REPLACE INTO ACQINFO
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          this.bindString(1, acquirerId)
          this.bindString(2, timestamp)
        }
    notifyQueries(1073006436) { database.tACQINFOQueries.getTimestamp }
  }

  public override fun resetGlobalTimestamp() {
    // This replaces the row keyed "00" with a fixed value, inserting that row if it is absent.
    driver.execute(1015081052, """REPLACE INTO ACQINFO
        |VALUES ("00", "0000000000")
        """.trimMargin(), 0)
    notifyQueries(1015081052) { database.tACQINFOQueries.getTimestamp }
  }

  public override fun clearTimestamps() {
    // Only rows whose ACQ appears in AIDTMP survive; if AIDTMP is empty, every row, "00" included,
    // is deleted.
    driver.execute(-732935086, """
        |DELETE FROM ACQINFO
        |WHERE ACQ NOT IN (
        |    SELECT DISTINCT ACQ
        |    FROM AIDTMP
        |)
        """.trimMargin(), 0)
    notifyQueries(-732935086) { database.tACQINFOQueries.getTimestamp }
  }

  public override fun updateTimestamps(timestamp: String?) {
    // The same value is bound twice, once for each distinct ACQ in AIDTMP and once for '00'. For
    // example, acquirers A and B give rows A, B and 00 with the new value, and UNION drops a
    // duplicate '00'.
    driver.execute(147418302, """
        |INSERT OR REPLACE INTO ACQINFO
        |SELECT DISTINCT ACQ, ?
        |FROM AIDTMP
        |UNION SELECT '00', ?
        """.trimMargin(), 2) {
          this.bindString(1, timestamp)
          this.bindString(2, timestamp)
        }
    notifyQueries(147418302) { database.tACQINFOQueries.getTimestamp }
  }

  /**
   * IF NOT EXISTS makes repeated calls harmless, and no listeners are notified because no rows
   * change.
   */
  public override fun createTable() {
    driver.execute(448702522, """
        |CREATE TABLE IF NOT EXISTS ACQINFO (
        |    ACQ TEXT NOT NULL UNIQUE PRIMARY KEY,
        |    TABVER TEXT
        |)
        """.trimMargin(), 0)
  }

  /**
   * The query registers with getTimestamp, which is how the writes above make it re-run.
   */
  private inner class GetTimestampQuery<out T : Any>(
    public val acquirerId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getTimestamp, mapper) {
    /**
     * ACQ is unique, so the cursor holds zero rows or one, and an unknown acquirerId gives an
     * empty result.
     */
    public override fun execute(): SqlCursor =
        driver.executeQuery(-475997352, """
    |SELECT *
    |FROM ACQINFO
    |WHERE ACQ = ?
    |LIMIT 1
    """.trimMargin(), 1) {
      this.bindString(1, acquirerId)
    }

    public override fun toString(): String = "tACQINFO.sq:getTimestamp"
  }
}
