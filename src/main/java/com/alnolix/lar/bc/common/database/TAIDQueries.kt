package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * These are database queries for the TAID table.
 */
public interface TAIDQueries : Transacter {
    /**
     * @return A Query instance that can be used to fetch AID instances.
     */
    public fun <T : Any> getAllEntries(
        mapper: (
            AID: kotlin.String,
            APLSTD: kotlin.String,
            STAID: kotlin.String,
            TAC_REJ: kotlin.String,
            DFSEIDX: kotlin.String,
            VLPTERMLIMIT: kotlin.String,
            RTRNLMT: kotlin.String,
            ADVTLMT: kotlin.String,
            ONLCAP: kotlin.String,
            ONDCAP: kotlin.String,
            TAC_ONL: kotlin.String,
            TAC_DEF: kotlin.String,
            THOLDMIN: kotlin.String,
            MAXTGTPER: kotlin.String,
            TGTPER: kotlin.String,
            DEFTDOL: kotlin.String,
            DEFDDOL: kotlin.String,
            TTYPE: kotlin.String,
            TTQ: kotlin.String,
            TCC: kotlin.String,
            TAC_DENI: kotlin.String,
            LABEL: kotlin.String,
            EMV_TAGS: kotlin.String,
            ELECASH_IL: kotlin.String?,
            QPS_IL: kotlin.String?,
            VISA_RECIDX: kotlin.String?,
            MC_RECIDX: kotlin.String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch AID instances.
     */
    public fun getAllEntries(): Query<AID>

    /**
     * @return A Query instance that can be used to fetch AID instances.
     */
    public fun <T : Any> getEntries(
        acquirerId: kotlin.String,
        mapper: (
            AID: kotlin.String,
            APLSTD: kotlin.String,
            STAID: kotlin.String,
            TAC_REJ: kotlin.String,
            DFSEIDX: kotlin.String,
            VLPTERMLIMIT: kotlin.String,
            RTRNLMT: kotlin.String,
            ADVTLMT: kotlin.String,
            ONLCAP: kotlin.String,
            ONDCAP: kotlin.String,
            TAC_ONL: kotlin.String,
            TAC_DEF: kotlin.String,
            THOLDMIN: kotlin.String,
            MAXTGTPER: kotlin.String,
            TGTPER: kotlin.String,
            DEFTDOL: kotlin.String,
            DEFDDOL: kotlin.String,
            TTYPE: kotlin.String,
            TTQ: kotlin.String,
            TCC: kotlin.String,
            TAC_DENI: kotlin.String,
            LABEL: kotlin.String,
            EMV_TAGS: kotlin.String,
            ELECASH_IL: kotlin.String?,
            QPS_IL: kotlin.String?,
            VISA_RECIDX: kotlin.String?,
            MC_RECIDX: kotlin.String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch AID instances.
     */
    public fun getEntries(acquirerId: kotlin.String): Query<AID>

    /**
     * @return Void
     */
    public fun deleteEntry(acquiredId: kotlin.String)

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
