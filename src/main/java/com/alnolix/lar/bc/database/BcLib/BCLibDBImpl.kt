/*
 * Builds the SQLDelight database object over one SqlDriver. It exposes eight per-table query
 * objects that share that driver and this transacter. Its schema reports version 1 and runs no
 * statements when a database is created. Creating tables is left to each query class.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.database.BCLibDB
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class BCLibDBImpl(
  driver: SqlDriver
) : TransacterImpl(driver), BCLibDB {
  /**
   * Each query object receives this instance so that its writes can reach its siblings' listener
   * lists, as TACQINFOQueriesImpl does through database.tACQINFOQueries.
   */
  override val tACQINFOQueries: TACQINFOQueriesImpl = TACQINFOQueriesImpl(this, driver)

  override val tACQTAGQueries: TACQTAGQueriesImpl = TACQTAGQueriesImpl(this, driver)

  override val tAIDQueries: TAIDQueriesImpl = TAIDQueriesImpl(this, driver)

  override val tAIDTMPQueries: TAIDTMPQueriesImpl = TAIDTMPQueriesImpl(this, driver)

  override val tCAPKQueries: TCAPKQueriesImpl = TCAPKQueriesImpl(this, driver)

  override val tCAPKTMPQueries: TCAPKTMPQueriesImpl = TCAPKTMPQueriesImpl(this, driver)

  override val tCERTREVQueries: TCERTREVQueriesImpl = TCERTREVQueriesImpl(this, driver)

  override val tCERTREVTMPQueries: TCERTREVTMPQueriesImpl = TCERTREVTMPQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    public override val version: Int
      get() = 1

    // Tables are created on demand by each queries class (see createTable).
    public override fun create(driver: SqlDriver): Unit {
    }

    // No statements run here for any pair of old and new versions.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ): Unit {
    }
  }
}
