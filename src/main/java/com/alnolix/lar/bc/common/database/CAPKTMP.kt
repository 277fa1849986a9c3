/*
 * Holds one CAPKTMP row, with the same eight nullable string columns as CAPK.
 */
package com.alnolix.lar.bc.common.database

/**
 * Class that models a entry on CAPKTMP terminal table.
 */
data class CAPKTMP(

    val ACQ: String?,
    val RECIDX: String?,
    val RID: String?,
    val CAPKIDX: String?,
    val EXP: String?,
    val MOD: String?,
    val CHKSTAT: String?,
    val CHCKSUM: String?

) {
    /**
     * The output starts with the CAPKTMP label, then gives one column per line, and null values
     * print as null.
     */
    override fun toString(): String =
        """
          |CAPKTMP [
          |  ACQ: $ACQ
          |  RECIDX: $RECIDX
          |  RID: $RID
          |  CAPKIDX: $CAPKIDX
          |  EXP: $EXP
          |  MOD: $MOD
          |  CHKSTAT: $CHKSTAT
          |  CHCKSUM: $CHCKSUM
          |]
          """.trimMargin()
}
