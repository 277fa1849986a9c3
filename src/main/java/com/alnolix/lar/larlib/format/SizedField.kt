/*
 * Wraps one FormatField in a ComposedField whose header gives the length of the wrapped field's
 * data, multiplied by a factor. The companion builders put a BodyData into a FixedField with
 * BODY_COPY and optional pad functions, choosing factor 2 for DataHex and 1 otherwise. After the
 * composed exec runs, exec moves the inner data's position to the header value times the factor,
 * and size() reads that position back. data and id() delegate to the single inner field at index
 * 0.
 */
package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData
import com.alnolix.lar.larlib.format.body.BodyFunction
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.function.FunctionPad

class SizedField: ComposedField {
    companion object {
        /**
         * Factor 2 for DataHex because its capacity counts hex digits, two per byte as in
         * DataHex.B; a header of 6 then gives position 12.
         */
        fun fieldWithSize(data: BodyData): SizedField =
            SizedField(
                FixedField(
                    null,
                    BodyFunction.BODY_COPY,
                    null,
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        /**
         * The pad function goes in the FixedField argument before BODY_COPY; the next builder puts
         * it in the argument after BODY_COPY instead.
         */
        fun fieldWithSize(padding: Char, data: BodyData): SizedField =
            SizedField(
                FixedField(
                    FunctionPad.pad(padding),
                    BodyFunction.BODY_COPY,
                    null,
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        fun fieldWithSize(data: BodyData, padding: Char): SizedField =
            SizedField(
                FixedField(
                    null,
                    BodyFunction.BODY_COPY,
                    FunctionPad.pad(padding),
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        /**
         * These overloads add an id as the first FixedField argument, and id() on the SizedField
         * then returns that inner field's id.
         */
        fun fieldWithSize(data: BodyData, id: String): SizedField =
            SizedField(
                FixedField(
                    id,
                    null,
                    BodyFunction.BODY_COPY,
                    null,
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        fun fieldWithSize(padding: Char, data: BodyData, id: String): SizedField =
            SizedField(
                FixedField(
                    id,
                    FunctionPad.pad(padding),
                    BodyFunction.BODY_COPY,
                    null,
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        fun fieldWithSize(data: BodyData, padding: Char, id: String): SizedField =
            SizedField(
                FixedField(
                    id,
                    null,
                    BodyFunction.BODY_COPY,
                    FunctionPad.pad(padding),
                    data
                ),
                if (data is DataHex) 2
                else 1
            )

        /**
         * Restricted variant with factor 2 whatever the data type; every other builder leaves
         * restricted false.
         */
        fun fieldHexDynamic(data: BodyData): SizedField =
            SizedField(
                FixedField(
                    null,
                    BodyFunction.BODY_COPY,
                    null,
                    data
                ),
                restricted = true,
                factor = 2
            )
    }

    constructor(field: FormatField) : super(listOf(field))

    constructor(field: FormatField, factor: Int) : super(
        null,
        false,
        false,
        factor,
        listOf(field)
    )

    constructor(field: FormatField, restricted: Boolean, factor: Int) : super(
        null,
        false,
        restricted,
        factor,
        listOf(field)
    )

    override val data: BodyData
        get() = (formatFields[0]).data

    override fun id(): String = (formatFields[0]).id()

    /**
     * Runs the composed exec first, then overrides the inner data position: a header of 4 with
     * factor 1 sets position 4, so size() returns 4 whatever number of bytes exec moved.
     */
    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        val result = super.exec(buffer, direction)
        val size = headerData.int * factor
        formatFields[0].data.position(size)
        return result
    }

    override fun size(): Int = data.position()

    /**
     * The clone keeps the factor and the restricted flag.
     */
    override fun clone(): SizedField = SizedField(cloneFields()[0], isRestricted, factor)
}
