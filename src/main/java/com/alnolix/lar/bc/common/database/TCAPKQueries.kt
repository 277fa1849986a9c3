package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TCAPK table.
 */
public interface TCAPKQueries : Transacter {
    /**
     * @return A Query instance that can be used to fetch CAPK instances.
     */
    public fun <T : Any> getAllEntries(
        mapper: (
            ACQ: String?,
            RECIDX: String?,
            RID: String?,
            CAPKIDX: String?,
            EXP: String?,
            MOD: String?,
            CHKSTAT: String?,
            CHCKSUM: String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch CAPK instances.
     */
    public fun getAllEntries(): Query<CAPK>

    /**
     * @return A Query instance that can be used to fetch CAPK instances.
     */
    public fun <T : Any> getEntries(
        acquirerId: String?,
        mapper: (
            ACQ: String?,
            RECIDX: String?,
            RID: String?,
            CAPKIDX: String?,
            EXP: String?,
            MOD: String?,
            CHKSTAT: String?,
            CHCKSUM: String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch CAPK instances.
     */
    public fun getEntries(acquirerId: String?): Query<CAPK>

    /**
     * @return Void
     */
    public fun deleteEntry(acquirerId: String?)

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
