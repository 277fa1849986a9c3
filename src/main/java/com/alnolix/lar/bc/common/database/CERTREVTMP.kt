/*
 * Holds one CERTREVTMP row, with the same five nullable string columns as CERTREV.
 */
package com.alnolix.lar.bc.common.database

/**
 * Class that models a entry on CERTREVTMP terminal table.
 */
data class CERTREVTMP(

    val ACQ: String?,
    val RECIDX: String?,
    val RID: String?,
    val CAPKIDX: String?,
    val CERTSN: String?

) {
    /**
     * Prints each column on its own line under a CERTREVTMP label.
     */
    override fun toString(): String =
        """
          |CERTREVTMP [
          |  ACQ: $ACQ
          |  RECIDX: $RECIDX
          |  RID: $RID
          |  CAPKIDX: $CAPKIDX
          |  CERTSN: $CERTSN
          |]
          """.trimMargin()
}
