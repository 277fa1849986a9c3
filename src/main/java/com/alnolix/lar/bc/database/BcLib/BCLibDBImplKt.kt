/*
 * Extension members on the BCLibDB class reference that return the schema object and build a
 * BCLibDBImpl over a given driver.
 */
@file:JvmName("BCLibDBImplKt")

package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.database.BCLibDB
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

internal val KClass<BCLibDB>.schema: SqlDriver.Schema
  get() = BCLibDBImpl.Schema

internal fun KClass<BCLibDB>.newInstance(driver: SqlDriver): BCLibDB = BCLibDBImpl(driver)
