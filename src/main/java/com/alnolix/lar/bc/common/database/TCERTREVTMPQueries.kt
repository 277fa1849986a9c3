package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TCERTREVTMP table.
 */
public interface TCERTREVTMPQueries : Transacter {
    /**
     * @return Void
     */
    public fun insertEntry(CERTREVTMP: CERTREVTMP)

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun createTable()
}
