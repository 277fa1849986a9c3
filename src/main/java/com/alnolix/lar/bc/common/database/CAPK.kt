/*
 * Holds one CAPK table row as eight nullable string columns, with data-class equality, hashing and
 * copy.
 */
package com.alnolix.lar.bc.common.database

/**
 * Class that models a entry on CAPK terminal table.
 */
data class CAPK(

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
     * trimMargin cuts each line up to its bar, and a null column prints as null.
     */
    override fun toString(): String =
        """
          |CAPK [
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
