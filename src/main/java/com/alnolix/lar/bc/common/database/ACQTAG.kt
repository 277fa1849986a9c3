/*
 * Record of three nullable strings ACQ, TAG and VAL.
 */
package com.alnolix.lar.bc.common.database

data class ACQTAG(
    val ACQ: String?,
    val TAG: String?,
    val VAL: String?
) {
    override fun toString(): String {
        // trimMargin drops each line's indentation up to the leading pipe.
        return """
        |ACQTAG [
        |  ACQ: $ACQ
        |  TAG: $TAG
        |  VAL: $VAL
        |]
        """.trimMargin()
    }
}
