/*
 * Runs the SQL for the CERTREV table, which has five text columns, through a SqlDriver and returns
 * Query objects that run again when told to. Reads map each row by column position into CERTREV or
 * into a mapper the caller passes in. Each write that changes rows calls notifyQueries with both
 * listener lists, so live getAllEntries and getEntries results refresh. New rows come only from
 * copying CERTREVTMP.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.CERTREV
import com.alnolix.lar.bc.common.database.TCERTREVQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class TCERTREVQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TCERTREVQueries {
  /**
   * Listeners of getAllEntries queries, which the write methods notify through notifyQueries so
   * that their results run again after a change.
   */
  internal val getAllEntries: MutableList<Query<*>> = copyOnWriteList()

  internal val getEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Indexes 0 to 4 follow the CREATE TABLE order ACQ, RECIDX, RID, CAPKIDX, CERTSN, which SELECT *
   * returns.
   */
  override fun <T : Any> getAllEntries(mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    CERTSN: String?
  ) -> T): Query<T> = Query(-318500949, getAllEntries, driver, "tCERTREV.sq", "getAllEntries",
      "SELECT *\nFROM CERTREV") { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  override fun getAllEntries(): Query<CERTREV> = getAllEntries { ACQ, RECIDX, RID, CAPKIDX, CERTSN
      ->
    CERTREV(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      CERTSN
    )
  }

  override fun <T : Any> getEntries(acquirerId: String?, mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    CERTSN: String?
  ) -> T): Query<T> = GetEntriesQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  override fun getEntries(acquirerId: String?): Query<CERTREV> = getEntries(acquirerId) { ACQ,
      RECIDX, RID, CAPKIDX, CERTSN ->
    CERTREV(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      CERTSN
    )
  }

  override fun clearTable() {
    driver.execute(1478414139, """DELETE FROM CERTREV""", 0)
    notifyQueries(1478414139) { database.tCERTREVQueries.getAllEntries +
        database.tCERTREVQueries.getEntries }
  }

  override fun copyTempTable() {
    // Appends without emptying CERTREV first, so old rows stay beside the copies. SELECT * matches
    // columns by position, which works because both tables are created with the same five columns
    // in the same order.
    driver.execute(611052651, """INSERT INTO CERTREV
            |SELECT * FROM CERTREVTMP""".trimMargin(), 0)
    notifyQueries(611052651) { database.tCERTREVQueries.getAllEntries +
        database.tCERTREVQueries.getEntries }
  }

  override fun deleteEntry(acquirerId: String?) {
    // The identifier is null because the SQL text changes with acquirerId. IS handles null, since
    // ACQ = NULL matches no row in SQL, while ACQ IS NULL finds rows that have no acquirer.
    driver.execute(null, """
    |DELETE FROM CERTREV
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }
    notifyQueries(-984921331) { database.tCERTREVQueries.getAllEntries +
        database.tCERTREVQueries.getEntries }
  }

  /**
   * Sends no notification, because creating a table that may already exist changes no rows.
   */
  override fun createTable() {
    driver.execute(-343224904, """
        |CREATE TABLE IF NOT EXISTS CERTREV (
        |    ACQ TEXT,
        |    RECIDX TEXT,
        |    RID TEXT,
        |    CAPKIDX TEXT,
        |    CERTSN TEXT
        |)""".trimMargin(), 0)
  }

  /**
   * Registered in getEntries so that the write methods' notifications reach it. execute builds its
   * statement again on each run, using the same IS or = choice as deleteEntry.
   */
  private inner class GetEntriesQuery<out T : Any>(
    val acquirerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntries, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM CERTREV
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, acquirerId)
    }

    override fun toString(): String = "tCERTREV.sq:getEntries"
  }
}
