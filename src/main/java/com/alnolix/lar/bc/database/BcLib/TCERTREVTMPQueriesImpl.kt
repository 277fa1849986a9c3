/*
 * Empties and fills CERTREVTMP, a staging table with the same five text columns as CERTREV.
 * TCERTREVQueriesImpl.copyTempTable copies its rows into CERTREV using SELECT *. None of these
 * writes calls notifyQueries, since no Query shown reads this table.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.CERTREVTMP
import com.alnolix.lar.bc.common.database.TCERTREVTMPQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class TCERTREVTMPQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TCERTREVTMPQueries {
  override fun clearTable() {
    driver.execute(1985831770, """DELETE FROM CERTREVTMP""", 0)
  }

  override fun insertEntry(CERTREVTMP: CERTREVTMP) {
    // VALUES has no column list, so the five bindings must follow the table's column order: ACQ,
    // RECIDX, RID, CAPKIDX, CERTSN.
    driver.execute(-1416169856, """INSERT INTO CERTREVTMP
            |VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
      bindString(1, CERTREVTMP.ACQ)
      bindString(2, CERTREVTMP.RECIDX)
      bindString(3, CERTREVTMP.RID)
      bindString(4, CERTREVTMP.CAPKIDX)
      bindString(5, CERTREVTMP.CERTSN)
    }
  }

  override fun createTable() {
    driver.execute(-1793147527, """
        |CREATE TABLE IF NOT EXISTS CERTREVTMP (
        |    ACQ TEXT,
        |    RECIDX TEXT,
        |    RID TEXT,
        |    CAPKIDX TEXT,
        |    CERTSN TEXT
        |)""".trimMargin(), 0)
  }
}
