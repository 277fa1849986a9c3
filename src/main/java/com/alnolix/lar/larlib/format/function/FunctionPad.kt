/*
 * Writes a run of pad bytes into a BodyData so that the space it reports as remaining gets filled,
 * either after the current content or ahead of it. The side and the pad character are set through
 * chained calls on one instance, and clone copies both so that a configured pad can be reused.
 */
package com.alnolix.lar.larlib.format.function

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.FormatDirection
import com.alnolix.lar.larlib.format.FormatFunction
import com.alnolix.lar.larlib.format.body.BodyData

class FunctionPad  : FormatFunction {

    private var side = SideFunction.PREFIX

    private var pad = 0.toChar()


    /**
     * Returns the number of pad bytes written, which is remaining() before padding; a remaining of
     * zero gives an empty array and 0.
     */
    fun exec(data: BodyData): Int {
        return with(data) {
            val amount = this.remaining()

            val bytes = ByteArray(amount)
            for (i in bytes.indices) {
                bytes[i] = pad.toByte()
            }

            when (side) {
                SideFunction.SUFFIX -> {
                    this.putBytes(bytes)
                }
                else -> {
                    // The PREFIX side is the default and covers any side other than SUFFIX. It
                    // rebuilds the content at full capacity with the pad bytes first and the
                    // existing bytes after them, then swaps that in through overrideBytes.
                    val buffer = ByteBuffer.allocate(this.capacity())
                    buffer.put(bytes)
                    buffer.put(this.returnBytes())
                    this.overrideBytes(buffer.array())
                }
            }

            amount
        }
    }

    override fun exec(buffer: ByteBuffer, direction: FormatDirection, data: BodyData): Int {
        return exec(data)
    }

    override fun side(function: SideFunction): FormatFunction {
        this.side = function
        return this
    }

    override fun clone(): FormatFunction {
        return FunctionPad().also {
            it.side = this.side
            it.pad = this.pad
        }
    }

    fun with(c: Char): FunctionPad {
        this.pad = c
        return this
    }

    companion object {

        fun pad(c: Char): FunctionPad {
            return FunctionPad().with(c)
        }

        fun pad(c: Int): FunctionPad {
            return FunctionPad().with(c.toChar())
        }
    }
}
