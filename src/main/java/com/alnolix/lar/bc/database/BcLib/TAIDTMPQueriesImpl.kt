/*
 * Fills and empties the AIDTMP staging table, which has 36 TEXT columns and no key. No query in
 * this class reads the table, so no write here notifies listeners. clearTable removes every row,
 * which keeps the plain INSERT from piling up earlier rows when records are loaded again.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.AIDTMP
import com.alnolix.lar.bc.common.database.TAIDTMPQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class TAIDTMPQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TAIDTMPQueries {
  public override fun clearTable() {
    driver.execute(2096083261, """DELETE FROM AIDTMP""", 0)
  }

  public override fun insertEntry(aidtmp: AIDTMP) {
    // This is a plain INSERT with no column list. With no primary key, inserting the same AIDTMP
    // twice stores two rows. Values land by position, so the bind order below must match the
    // column order in createTable.
    driver.execute(2001626365, """
    |INSERT INTO AIDTMP
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 36) {
      // Indexes are 1-based and run from 1 to 36, one per placeholder; the 36 passed to execute
      // must equal that count.
      bindString(1, aidtmp.RECIDX)
      bindString(2, aidtmp.ACQ)
      bindString(3, aidtmp.AID)
      bindString(4, aidtmp.APPTYPE)
      bindString(5, aidtmp.DEFLABEL)
      bindString(6, aidtmp.ICCSTD)
      bindString(7, aidtmp.APPVER1)
      bindString(8, aidtmp.APPVER2)
      bindString(9, aidtmp.APPVER3)
      bindString(10, aidtmp.TRMCNTRY)
      bindString(11, aidtmp.TRMCURR)
      bindString(12, aidtmp.TRMCURREXP)
      bindString(13, aidtmp.MERCHID)
      bindString(14, aidtmp.MCC)
      bindString(15, aidtmp.TRMID)
      bindString(16, aidtmp.TRMCAPAB)
      bindString(17, aidtmp.ADDTRMCP)
      bindString(18, aidtmp.TRMTYPE)
      bindString(19, aidtmp.TACDEF)
      bindString(20, aidtmp.TACDEN)
      bindString(21, aidtmp.TACONL)
      bindString(22, aidtmp.FLRLIMIT)
      bindString(23, aidtmp.TCC)
      bindString(24, aidtmp.CTLSZEROAM)
      bindString(25, aidtmp.CTLSMODE)
      bindString(26, aidtmp.CTLSTRNLIM)
      bindString(27, aidtmp.CTLSFLRLIM)
      bindString(28, aidtmp.CTLSCVMLIM)
      bindString(29, aidtmp.CTLSAPPVER)
      bindString(30, aidtmp.TDOLDEF)
      bindString(31, aidtmp.DDOLDEF)
      bindString(32, aidtmp.ARCOFFLN)
      bindString(33, aidtmp.CTLSSELMODE)
      bindString(34, aidtmp.CTLSTACDEF)
      bindString(35, aidtmp.CTLSTACDEN)
      bindString(36, aidtmp.CTLSTACONL)
    }
  }

  public override fun createTable() {
    // Every column is nullable TEXT, so numeric-looking fields such as TRMCURREXP or FLRLIMIT are
    // stored as strings. IF NOT EXISTS leaves an existing table and its rows untouched.
    driver.execute(1624648694, """
    |CREATE TABLE IF NOT EXISTS AIDTMP (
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
    |)
    """.trimMargin(), 0)
  }
}
