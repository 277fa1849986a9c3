package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TCERTREV table.
 */
public interface TCERTREVQueries : Transacter {
    /**
     * @return A Query instance that can be used to fetch CERTREV instances.
     */
    public fun <T : Any> getAllEntries(
        mapper: (
            ACQ: kotlin.String?,
            RECIDX: kotlin.String?,
            RID: kotlin.String?,
            CAPKIDX: kotlin.String?,
            CERTSN: kotlin.String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch CERTREV instances.
     */
    public fun getAllEntries(): Query<CERTREV>

    /**
     * @return A Query instance that can be used to fetch CERTREV instances.
     */
    public fun <T : Any> getEntries(
        acquirerId: kotlin.String?,
        mapper: (
            ACQ: kotlin.String?,
            RECIDX: kotlin.String?,
            RID: kotlin.String?,
            CAPKIDX: kotlin.String?,
            CERTSN: kotlin.String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch CERTREV instances.
     */
    public fun getEntries(acquirerId: kotlin.String?): Query<CERTREV>

    /**
     * @return Void
     */
    public fun deleteEntry(acquirerId: kotlin.String?)

    /**
     * @return Void
     */
    public fun copyTempTable()

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun createTable()
}
