package com.alnolix.lar.bc.common.database

/**
 * Class that models a entry on AID terminal table.
 */
data class AID(

    val RECIDX: String?,
    val ACQ: String?,
    val AID: String?,
    val APPTYPE: String?,
    val DEFLABEL: String?,
    val ICCSTD: String?,
    val APPVER1: String?,
    val APPVER2: String?,
    val APPVER3: String?,
    val TRMCNTRY: String?,
    val TRMCURR: String?,
    val TRMCURREXP: String?,
    val MERCHID: String?,
    val MCC: String?,
    val TRMID: String?,
    val TRMCAPAB: String?,
    val ADDTRMCP: String?,
    val TRMTYPE: String?,
    val TACDEF: String?,
    val TACDEN: String?,
    val TACONL: String?,
    val FLRLIMIT: String?,
    val TCC: String?,
    val CTLSZEROAM: String?,
    val CTLSMODE: String?,
    val CTLSTRNLIM: String?,
    val CTLSFLRLIM: String?,
    val CTLSCVMLIM: String?,
    val CTLSAPPVER: String?,
    val TDOLDEF: String?,
    val DDOLDEF: String?,
    val ARCOFFLN: String?,
    val CTLSSELMODE: String?,
    val CTLSTACDEF: String?,
    val CTLSTACDEN: String?,
    val CTLSTACONL: String?

) {
    /**
     * One field per line, like the other row classes; a null field prints as "null".
     */
    override fun toString(): String =
        """
          |AID [
          |  RECIDX: $RECIDX
          |  ACQ: $ACQ
          |  AID: $AID
          |  APPTYPE: $APPTYPE
          |  DEFLABEL: $DEFLABEL
          |  ICCSTD: $ICCSTD
          |  APPVER1: $APPVER1
          |  APPVER2: $APPVER2
          |  APPVER3: $APPVER3
          |  TRMCNTRY: $TRMCNTRY
          |  TRMCURR: $TRMCURR
          |  TRMCURREXP: $TRMCURREXP
          |  MERCHID: $MERCHID
          |  MCC: $MCC
          |  TRMID: $TRMID
          |  TRMCAPAB: $TRMCAPAB
          |  ADDTRMCP: $ADDTRMCP
          |  TRMTYPE: $TRMTYPE
          |  TACDEF: $TACDEF
          |  TACDEN: $TACDEN
          |  TACONL: $TACONL
          |  FLRLIMIT: $FLRLIMIT
          |  TCC: $TCC
          |  CTLSZEROAM: $CTLSZEROAM
          |  CTLSMODE: $CTLSMODE
          |  CTLSTRNLIM: $CTLSTRNLIM
          |  CTLSFLRLIM: $CTLSFLRLIM
          |  CTLSCVMLIM: $CTLSCVMLIM
          |  CTLSAPPVER: $CTLSAPPVER
          |  TDOLDEF: $TDOLDEF
          |  DDOLDEF: $DDOLDEF
          |  ARCOFFLN: $ARCOFFLN
          |  CTLSSELMODE: $CTLSSELMODE
          |  CTLSTACDEF: $CTLSTACDEF
          |  CTLSTACDEN: $CTLSTACDEN
          |  CTLSTACONL: $CTLSTACONL
          |]
          """.trimMargin()
}
