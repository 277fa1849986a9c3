package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.bc.DataNumber

/**
 * A field repeated as many times as its header says
 * @property header DataNumber
 * @constructor
 */
open class RepeatedField(private val header: DataNumber, fields: List<FormatField>) : ComposedField(header, fields) {

    constructor(header: DataNumber, field: FormatField) : this(header, mutableListOf(field))

    /**
     * The field each repetition is cloned from, kept apart from the repetitions so that an unpack
     * of none still leaves it
     */
    private var template = fields.firstOrNull()

    /**
     * size() is the number of repetitions, so on pack the header holds the count, not a byte
     * length.
     */
    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        // On unpack the header is read only to learn the count, then the buffer is moved back so
        // ComposedField reads it again along with the repetitions.
        if (direction == FormatDirection.FORMAT_UNPACK) {
            val list = mutableListOf<FormatField>()
            headerField.clear()
            val exec = headerField.exec(buffer, direction)
            val length = headerData.int
            // A negative count or one above the remaining bytes is rejected: the header read is
            // undone and -1 is returned.
            if (length < 0 || length > buffer.remaining()) {
                buffer.position(buffer.position() - exec)
                headerField.clear()
                return -1
            }
            // Throws when built with no fields, as there is nothing to repeat.
            val field = template!!
            for (i in 0 until length) {
                list.add(field.clone())
            }
            formatFields.clear()
            formatFields.addAll(list)
            buffer.position(buffer.position() - exec)
            headerField.clear()
        }
        return super.exec(buffer, direction)
    }

    /**
     * Get number of repeated fields
     * @return Int
     */
    override fun size() = formatFields.size

    /**
     * Clone the tag
     * @return RepeatedField
     */
    override fun clone(): RepeatedField = RepeatedField(header.clone(), this.cloneFields()).also { it.template = template?.clone() }
}
