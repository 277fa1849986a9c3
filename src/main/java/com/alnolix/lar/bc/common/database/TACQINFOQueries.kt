package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the ACQINFO table.
 */
public interface TACQINFOQueries : Transacter {
    /**
     * @return A Query instance that can be used to fetch ACQINFO instances.
     */
    public fun <T : Any> getTimestamp(
        acquirerId: kotlin.String,
        mapper: (ACQ: kotlin.String, TABVER: kotlin.String?) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch ACQINFO instances.
     */
    public fun getTimestamp(acquirerId: kotlin.String): Query<ACQINFO>

    /**
     * @return Void
     */
    public fun setTimestamp(
        acquirerId: kotlin.String,
        timestamp: kotlin.String?
    )

    /**
     * @return Void
     */
    public fun updateTimestamps(timestamp: kotlin.String?)

    /**
     * @return Void
     */
    public fun resetGlobalTimestamp()

    /**
     * @return Void
     */
    public fun clearTable()

    /**
     * @return Void
     */
    public fun clearTimestamps()

    /**
     * @return Void
     */
    public fun createTable()
}
