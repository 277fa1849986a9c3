package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.BytesUtil
import com.alnolix.lar.larlib.format.body.BodyData

/**
 * Format
 */
open class Format private constructor(val formatFields: MutableList<FormatField>, var errorFormatField: FormatField? = null) : FormatField {

    /**
     * Construct a format with only one field
     */
    constructor(field: FormatField) : this(listOf(field))

    /**
     * Construct a format from a copy of the given fields
     */
    constructor(fields: List<FormatField>) : this(fields.toMutableList())

    /**
     * Construct an empty format
     */
    constructor() : this(emptyList())

    /**
     * Get the data
     * @return BodyData
     */
    override val data: BodyData get() = throw NotImplementedError("unused")

    /**
     * Get fields
     * @return MutableList<FormatField>
     */
    val fields get() = formatFields

    /**
     * Pack Data to buffer
     * @return Int
     */
    fun pack(output: ByteBuffer) = exec(output, FormatDirection.FORMAT_PACK)

    /**
     * Unpack Data from buffer
     * @return Int
     */
    fun unpack(input: ByteBuffer) = exec(input, FormatDirection.FORMAT_UNPACK)

    /**
     * Execute all FormatFields
     * @param buffer ByteBuffer
     * @param direction FormatDirection
     * @return Int
     */
    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        var count = 0
        // Stops at the first negative result: that field is kept in errorFormatField and its value
        // is returned in place of the sum, while the fields before it have already moved the
        // buffer.
        for (ff in fields) {
            val exec = ff.exec(buffer, direction)
            if (exec < 0) {
                errorFormatField = ff
                count = exec
                break
            } else {
                count += exec
            }
        }
        return count
    }

    /**
     * Get field capacity
     * @return Int
     */
    override fun capacity(): Int {
        // reduce throws on an empty list, so an empty format reports 0.
        if (formatFields.size == 0) {
            return 0
        }

        return formatFields.map { it.capacity() }.reduce { a, b -> a + b }
    }

    /**
     * Clear cache
     */
    override fun clear() {
        formatFields.forEach { it.clear() }
    }

    /**
     * Get field id
     * @return String
     */
    override fun id(): String = throw NotImplementedError("unused")

    /**
     * Get field by id
     * @param id String
     * @return FormatField
     */
    fun getFieldById(id: String) = formatFields.firstOrNull { it.id() == id } ?: throw NoSuchElementException()

    /**
     * Feed the format from a string
     */
    fun feed(s: String) = feed(BytesUtil.toBytes(s))

    /**
     * Feed the format from bytes
     */
    fun feed(b: ByteArray) {
        // Clearing first rewinds the data of every field so the unpack starts each one at position
        // 0.
        this.clear()
        this.unpack(ByteBuffer.wrap(b).position(0))
    }

    /**
     * Clone the format
     * @return Format
     */
    override fun clone(): Format = Format(this.cloneFields(), errorFormatField?.clone())

    /**
     * Clone the fields
     * @return MutableList<FormatField>
     */
    fun cloneFields() = formatFields.map {
            // Each field is cloned, so the copy shares no field with this format.
            it.clone()
    }.toMutableList()

    /**
     * Get string value of the packed format
     */
    override fun toString(): String {
        val buffer = ByteBuffer.allocate(capacity())
        // A clone is packed so this format's data positions stay as they were; the buffer holds
        // exactly capacity() bytes.
        clone().pack(buffer)
        buffer.flip()
        val bytes = ByteArray(buffer.limit())
        buffer.get(bytes)
        return BytesUtil.fromBytes(bytes)
    }
}
