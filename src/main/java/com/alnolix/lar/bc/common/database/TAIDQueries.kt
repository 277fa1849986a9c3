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
            RECIDX: String?,
            ACQ: String?,
            AID: String?,
            APPTYPE: String?,
            DEFLABEL: String?,
            ICCSTD: String?,
            APPVER1: String?,
            APPVER2: String?,
            APPVER3: String?,
            TRMCNTRY: String?,
            TRMCURR: String?,
            TRMCURREXP: String?,
            MERCHID: String?,
            MCC: String?,
            TRMID: String?,
            TRMCAPAB: String?,
            ADDTRMCP: String?,
            TRMTYPE: String?,
            TACDEF: String?,
            TACDEN: String?,
            TACONL: String?,
            FLRLIMIT: String?,
            TCC: String?,
            CTLSZEROAM: String?,
            CTLSMODE: String?,
            CTLSTRNLIM: String?,
            CTLSFLRLIM: String?,
            CTLSCVMLIM: String?,
            CTLSAPPVER: String?,
            TDOLDEF: String?,
            DDOLDEF: String?,
            ARCOFFLN: String?,
            CTLSSELMODE: String?,
            CTLSTACDEF: String?,
            CTLSTACDEN: String?,
            CTLSTACONL: String?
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
        acquirerId: kotlin.String?,
        mapper: (
            RECIDX: String?,
            ACQ: String?,
            AID: String?,
            APPTYPE: String?,
            DEFLABEL: String?,
            ICCSTD: String?,
            APPVER1: String?,
            APPVER2: String?,
            APPVER3: String?,
            TRMCNTRY: String?,
            TRMCURR: String?,
            TRMCURREXP: String?,
            MERCHID: String?,
            MCC: String?,
            TRMID: String?,
            TRMCAPAB: String?,
            ADDTRMCP: String?,
            TRMTYPE: String?,
            TACDEF: String?,
            TACDEN: String?,
            TACONL: String?,
            FLRLIMIT: String?,
            TCC: String?,
            CTLSZEROAM: String?,
            CTLSMODE: String?,
            CTLSTRNLIM: String?,
            CTLSFLRLIM: String?,
            CTLSCVMLIM: String?,
            CTLSAPPVER: String?,
            TDOLDEF: String?,
            DDOLDEF: String?,
            ARCOFFLN: String?,
            CTLSSELMODE: String?,
            CTLSTACDEF: String?,
            CTLSTACDEN: String?,
            CTLSTACONL: String?
        ) -> T
    ): Query<T>

    /**
     * @return A Query instance that can be used to fetch AID instances.
     */
    public fun getEntries(acquirerId: kotlin.String?): Query<AID>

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
