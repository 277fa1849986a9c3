package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the ACQTAG table.
 */
public interface TACQTAGQueries : Transacter {
    /**
     * @return A Query instance that can be used to fetch ACQTAG instances.
     */
    public fun <T : Any> getEntry(
        acquirerId: kotlin.String?,
        acquirerTag: kotlin.String?,
        mapper: (ACQ: kotlin.String?, TAG: kotlin.String?, VAL: kotlin.String?) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch ACQTAG instances.
     */
    public fun getEntry(
        acquirerId: kotlin.String?,
        acquirerTag: kotlin.String?
    ): Query<ACQTAG>

    /**
     * @return Void
     */
    public fun insertEntry(ACQTAG: ACQTAG)

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun createTable()
}
