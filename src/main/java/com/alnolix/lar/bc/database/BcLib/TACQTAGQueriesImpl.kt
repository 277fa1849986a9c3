/*
 * Reads and writes the ACQTAG table, which holds one VAL per (ACQ, TAG) pair. getEntry returns an
 * observable Query whose listeners sit in the getEntry list. insertEntry and clearTable change the
 * table and then notify that list so open queries re-run. createTable must run before any other
 * call, since nothing else creates the table.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.ACQTAG
import com.alnolix.lar.bc.common.database.TACQTAGQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class TACQTAGQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TACQTAGQueries {
  /**
   * Shared listener list for every GetEntryQuery; the write methods hand it to notifyQueries.
   */
  internal val getEntry: MutableList<Query<*>> = copyOnWriteList()

  public override fun <T : Any> getEntry(
    acquirerId: String?,
    acquirerTag: String?,
    mapper: (
      ACQ: String?,
      TAG: String?,
      VAL: String?
    ) -> T
  ): Query<T> = GetEntryQuery(acquirerId, acquirerTag) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public override fun getEntry(acquirerId: String?, acquirerTag: String?): Query<ACQTAG> =
      getEntry(acquirerId, acquirerTag) { ACQ, TAG, VAL ->
    ACQTAG(
      ACQ,
      TAG,
      VAL
    )
  }

  public override fun clearTable() {
    driver.execute(-355680371, """DELETE FROM ACQTAG""", 0)
    notifyQueries(-355680371) { database.tACQTAGQueries.getEntry }
  }

  public override fun insertEntry(acqtag: ACQTAG) {
    // OR REPLACE relies on the (ACQ, TAG) primary key: inserting (A, T, 1) and then (A, T, 2)
    // leaves one row with VAL 2.
    driver.execute(-988602195, """
    |INSERT OR REPLACE INTO ACQTAG
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(1, acqtag.ACQ)
      bindString(2, acqtag.TAG)
      bindString(3, acqtag.VAL)
    }
    notifyQueries(-988602195) { database.tACQTAGQueries.getEntry }
  }

  public override fun createTable() {
    driver.execute(-1365579866, """
    |CREATE TABLE IF NOT EXISTS ACQTAG (
    |    ACQ TEXT,
    |    TAG TEXT,
    |    VAL TEXT,
    |    PRIMARY KEY (
    |        ACQ, TAG
    |    )
    |)
    """.trimMargin(), 0)
  }

  private inner class GetEntryQuery<out T : Any>(
    @JvmField
    public val acquirerId: String?,
    @JvmField
    public val acquirerTag: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntry, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(null,
        """
    |SELECT *
    |FROM ACQTAG
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    |AND TAG ${if (acquirerTag == null) "IS" else "="} ?
    """.trimMargin(), 2) {
      bindString(1, acquirerId)
      bindString(2, acquirerTag)
    }

    public override fun toString(): String = "tACQTAG.sq:getEntry"
  }
}
