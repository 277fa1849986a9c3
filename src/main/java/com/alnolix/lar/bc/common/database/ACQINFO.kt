/*
 * Record of a required ACQ and an optional TABVER.
 */
package com.alnolix.lar.bc.common.database

data class ACQINFO(
    val ACQ: String,
    val TABVER: String?
) {

    override fun toString(): String {
        // A null TABVER prints as the word null.
        return """
        |ACQINFO [
        |  ACQ: $ACQ
        |  TABVER: $TABVER
        |]
        """.trimMargin()
    }
}
