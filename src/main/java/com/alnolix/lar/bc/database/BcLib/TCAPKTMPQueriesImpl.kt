/*
 * Writes to the CAPKTMP table, which has eight TEXT columns and no key: createTable builds it,
 * clearTable deletes every row and insertEntry appends one. None of these notify listeners, as no
 * query here reads the table.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.CAPKTMP
import com.alnolix.lar.bc.common.database.TCAPKTMPQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class TCAPKTMPQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TCAPKTMPQueries {
  public override fun clearTable() {
    driver.execute(-941626214, """DELETE FROM CAPKTMP""", 0)
  }

  public override fun insertEntry(capktmp: CAPKTMP) {
    driver.execute(-1973054144, """
    |INSERT INTO CAPKTMP
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
      // Binding follows the table's column order, where ACQ comes before RECIDX, unlike AIDTMP;
      // swapping them would store each value in the other column.
      bindString(1, capktmp.ACQ)
      bindString(2, capktmp.RECIDX)
      bindString(3, capktmp.RID)
      bindString(4, capktmp.CAPKIDX)
      bindString(5, capktmp.EXP)
      bindString(6, capktmp.MOD)
      bindString(7, capktmp.CHKSTAT)
      bindString(8, capktmp.CHCKSUM)
    }
  }

  public override fun createTable() {
    driver.execute(1944935481, """
    |CREATE TABLE IF NOT EXISTS CAPKTMP (
    |    ACQ TEXT,
    |    RECIDX TEXT,
    |    RID TEXT,
    |    CAPKIDX TEXT,
    |    EXP TEXT,
    |    MOD TEXT,
    |    CHKSTAT TEXT,
    |    CHCKSUM TEXT
    |)
    """.trimMargin(), 0)
  }
}
