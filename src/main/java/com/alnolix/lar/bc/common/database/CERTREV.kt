/*
 * Holds one CERTREV row as five nullable string columns.
 */
package com.alnolix.lar.bc.common.database

/**
 * Class that models a entry on CERTREV terminal table.
 */
data class CERTREV(

    val ACQ: String?,
    val RECIDX: String?,
    val RID: String?,
    val CAPKIDX: String?,
    val CERTSN: String?

) {
    /**
     * trimMargin drops each line's indent up to the bar, and nulls print as null.
     */
    override fun toString(): String =
        """
          |CERTREV [
          |  ACQ: $ACQ
          |  RECIDX: $RECIDX
          |  RID: $RID
          |  CAPKIDX: $CAPKIDX
          |  CERTSN: $CERTSN
          |]
          """.trimMargin()
}
