/*
 * Copies bytes between a ByteBuffer and a BodyData. Packing rewinds the data and writes it into
 * the buffer, while unpacking reads from the buffer and appends to the data at its current
 * position.
 */
package com.alnolix.lar.larlib.format.body

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.FormatDirection
import com.alnolix.lar.larlib.format.FormatFunction
import com.alnolix.lar.larlib.format.function.SideFunction

class BodyFunction : FormatFunction {
    companion object {
        val BODY_COPY = BodyFunction()
    }
    override fun exec(buffer: ByteBuffer, direction: FormatDirection, data: BodyData): Int {
        if (direction == FormatDirection.FORMAT_PACK) {
            data.position(0)
        }
        // Copies the smaller of the two remaining counts: 10 bytes of data into a buffer with 4
        // bytes left copies 4 and returns 4.
        val size: Int = if (data.remaining() > buffer.remaining()) buffer.remaining() else data.remaining()
        var valueBytes = ByteArray(size)

        if (direction == FormatDirection.FORMAT_PACK) {
            data.getBytes(valueBytes)
            buffer.put(valueBytes)
        } else {
            buffer.get(valueBytes)
            data.putBytes(valueBytes)
        }
        return size
    }

    /**
     * side returns this same instance for any function.
     */
    override fun side(function: SideFunction): FormatFunction = this

    override fun clone(): BodyFunction = BodyFunction()
}
