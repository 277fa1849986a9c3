/*
 * Adds a constructor to RepeatedField that wraps a single FormatField in a one-element list,
 * keeping the same DataNumber header.
 */
package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.format.body.bc.DataNumber

class RepeatedFormat: RepeatedField {
    constructor(
        header: DataNumber,
        fields: List<FormatField>
    ) : super(header, fields)

    constructor(
        header: DataNumber,
        field: FormatField
    ) : this(
        header, listOf(field)
    )
}
