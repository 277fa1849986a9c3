package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TAIDTMP table.
 */
public interface TAIDTMPQueries : Transacter {
    /**
     * @return Void
     */
    public fun insertEntry(AIDTMP: AIDTMP)

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun createTable()
}
