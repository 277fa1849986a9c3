package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TCAPKTMP table.
 */
public interface TCAPKTMPQueries : Transacter {
    /**
     * @return Void
     */
    public fun insertEntry(CAPKTMP: CAPKTMP)

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun createTable()
}
