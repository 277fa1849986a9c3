package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData

/**
 * exec returns a count that a Format sums; a negative value marks a failure and stops the
 * enclosing Format.
 */
interface FormatField : com.alnolix.lar.larlib.Cloneable {
    /**
     * Capacity
     */
    fun capacity(): Int

    /**
     * Clear cache
     */
    fun clear()

    /**
     * Pack or unpack data with the buffer
     *
     * @return Int
     */
    fun exec(buffer: ByteBuffer, direction: FormatDirection): Int

    /**
     * Get the associated data
     * @return BodyData
     */
    val data: BodyData

    /**
     * Get field id
     * @return String
     */
    fun id(): String

    /**
     * Get string value of format
     * @return String
     */
    override fun toString(): String

    /**
     * Clone this format
     * @return FormatField
     */
    override fun clone(): FormatField
}
