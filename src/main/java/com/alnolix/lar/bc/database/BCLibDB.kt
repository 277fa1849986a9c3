/*
 * Declares a SQLDelight database handle that groups eight generated query objects behind one
 * Transacter, so statements on different tables can run in one shared transaction; callers build
 * it from a SqlDriver through the companion invoke and read its schema from Schema.
 */
package com.alnolix.lar.bc.database

import com.alnolix.lar.bc.common.database.TACQINFOQueries
import com.alnolix.lar.bc.common.database.TACQTAGQueries
import com.alnolix.lar.bc.common.database.TAIDQueries
import com.alnolix.lar.bc.common.database.TAIDTMPQueries
import com.alnolix.lar.bc.common.database.TCAPKQueries
import com.alnolix.lar.bc.common.database.TCAPKTMPQueries
import com.alnolix.lar.bc.common.database.TCERTREVQueries
import com.alnolix.lar.bc.common.database.TCERTREVTMPQueries
import com.alnolix.lar.bc.database.BcLib.newInstance
import com.alnolix.lar.bc.database.BcLib.schema
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

interface BCLibDB : Transacter {
    val tAIDTMPQueries: TAIDTMPQueries
    val tCAPKTMPQueries: TCAPKTMPQueries
    val tCERTREVTMPQueries: TCERTREVTMPQueries
    val tAIDQueries: TAIDQueries
    val tCAPKQueries: TCAPKQueries
    val tCERTREVQueries: TCERTREVQueries
    val tACQTAGQueries: TACQTAGQueries
    val tACQINFOQueries: TACQINFOQueries
    companion object {
        /**
         * Lets callers write BCLibDB(driver); the instance itself is built by the newInstance
         * extension imported from BcLib.
         */
        operator fun invoke(driver: SqlDriver): BCLibDB = BCLibDB::class.newInstance(driver)
        /**
         * Declared as a getter, so the schema is fetched from BcLib on each access instead of
         * being stored.
         */
        val Schema: SqlDriver.Schema get() = BCLibDB::class.schema
    }
}
