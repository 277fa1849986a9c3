/*
 * Opens the library's SQLite database file through an Android driver built on the generated
 * schema; build needs an Android Context passed in as Any.
 */
package com.alnolix.lar.bc.kmp

import android.content.Context
import com.alnolix.lar.bc.database.BCLibDB
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

@Suppress("ACTUAL_WITHOUT_EXPECT")
class SqlDriverMultiplatform {
    fun build(context: Any?): SqlDriver {
        return AndroidSqliteDriver(BCLibDB.Schema,
            context as Context,
            "BCDatabase.db")
    }
}
