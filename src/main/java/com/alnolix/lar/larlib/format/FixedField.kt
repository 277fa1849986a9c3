package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.BytesUtil
import com.alnolix.lar.larlib.format.body.BodyData
import com.alnolix.lar.larlib.format.body.BodyFunction
import com.alnolix.lar.larlib.format.function.FunctionPad
import com.alnolix.lar.larlib.format.function.SideFunction

/**
 * A formatted field
 * @property id String
 * @property prefix FormatFunction?
 * @property body FormatFunction?
 * @property suffix FormatFunction?
 * @property data BodyData
 * @constructor
 */
class FixedField(private val id: String, prefix: FormatFunction?, body: FormatFunction?, suffix: FormatFunction?, override val data: BodyData) : FormatField {
    private var prefix: FormatFunction? = null
    private var suffix: FormatFunction? = null
    internal var body: FormatFunction? = null

    constructor(prefix: FormatFunction?, body: FormatFunction?, suffix: FormatFunction?, data: BodyData) : this("", prefix, body, suffix, data)

    /**
     * Each function is bound to its position through side before it is stored.
     */
    init {
        this.prefix = prefix?.side(SideFunction.PREFIX)
        this.body = body?.side(SideFunction.BODY)
        this.suffix = suffix?.side(SideFunction.SUFFIX)
    }

    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        // On pack, prefix and suffix run before the body and their counts are dropped; on unpack
        // they run after it and are counted, so only an unpack returns their bytes in the total.
        if (direction == FormatDirection.FORMAT_PACK) {
            // pre process, results are not counted
            FormatFunction.apply(prefix, buffer, direction, data)
            FormatFunction.apply(suffix, buffer, direction, data)
        }

        val exec = FormatFunction.apply(body, buffer, direction, data)

        val fin = if (direction == FormatDirection.FORMAT_UNPACK) {
            val prf = FormatFunction.apply(prefix, buffer, direction, data)

            val suf = FormatFunction.apply(suffix, buffer, direction, data)
            prf + suf
        } else {
            0
        }

        return exec + fin
    }

    /**
     * Get capacity
     * @return Int
     */
    override fun capacity() = data.capacity()

    /**
     * Clear cache
     */
    override fun clear() {
        // Only the data position is rewound; its content is kept.
        data.position(0)
    }

    /**
     * Get id
     * @return String
     */
    override fun id() = id

    /**
     * Get string value of the packed field
     */
    override fun toString(): String {
        val buffer = ByteBuffer.allocate(capacity())
        // A clone is packed so the data position of this field stays as it was; the buffer holds
        // exactly the data capacity.
        this.clone().exec(buffer, FormatDirection.FORMAT_PACK)
        buffer.flip()
        val bytes = ByteArray(buffer.limit())
        buffer.get(bytes)
        return BytesUtil.fromBytes(bytes)
    }

    /**
     * Clone the current format
     * @return FixedField
     */
    override fun clone(): FixedField = FixedField(id, prefix?.clone(), body?.clone(), suffix?.clone(), data.clone())

    /**
     * Every factory uses BODY_COPY as the body; they differ only in the padding side and the id.
     */
    companion object {

        /**
         * Create a BodyField without modification
         * @param data BodyData
         * @return FixedField
         */
        fun field(data: BodyData) = FixedField(null, BodyFunction.BODY_COPY, null, data)

        /**
         * Create a BodyField with an id without modification
         * @param data BodyData
         * @return FixedField
         */
        fun field(data: BodyData, id: String) = FixedField(id, null, BodyFunction.BODY_COPY, null, data)

        /**
         * Create a BodyField with padding as suffix
         * @param data BodyData
         * @param padding Char
         * @return FixedField
         */
        fun field(data: BodyData, padding: Char) = FixedField(null, BodyFunction.BODY_COPY, FunctionPad.pad(padding), data)

        /**
         * Create a BodyField with padding as prefix
         * @param padding Char
         * @param data BodyData
         * @return FixedField
         */
        fun field(padding: Char, data: BodyData) = FixedField(FunctionPad.pad(padding), BodyFunction.BODY_COPY, null, data)

        /**
         * Create a BodyField with padding as suffix and an id
         * @param data BodyData
         * @param padding Char
         * @param id String
         * @return FixedField
         */
        fun field(data: BodyData, padding: Char, id: String) = FixedField(id, null, BodyFunction.BODY_COPY, FunctionPad.pad(padding), data)

        /**
         * Create a BodyField with padding as prefix and an id
         * @param padding Char
         * @param data BodyData
         * @param id String
         * @return FixedField
         */
        fun field(padding: Char, data: BodyData, id: String) = FixedField(id, FunctionPad.pad(padding), BodyFunction.BODY_COPY, null, data)
    }

}
