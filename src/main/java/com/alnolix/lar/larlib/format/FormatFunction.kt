package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData
import com.alnolix.lar.larlib.format.function.SideFunction

/**
 * Format function
 */
interface FormatFunction: com.alnolix.lar.larlib.Cloneable {
    /**
     * Format transformation
     *
     * @return int
     */
    fun exec(buffer: ByteBuffer, direction: FormatDirection, data: BodyData): Int

    /**
     * Clone this
     *
     * @return FormatFunction
     */
    override fun clone(): FormatFunction

    /**
     * Get the good side for the function
     * @param function Function
     * @return Function
     */
    fun side(function: SideFunction): FormatFunction

    companion object {
        /**
         * Apply a function or not
         * @param function FormatFunction
         * @param buffer ByteBuffer
         * @param data BodyData
         * @param direction FormatDirection
         * @return Int
         */
        fun apply(function: FormatFunction?, buffer: ByteBuffer, direction: FormatDirection, data: BodyData): Int {
            // A missing function does nothing and counts as 0, which lets FixedField leave the
            // prefix, body or suffix unset.
            return function?.exec(buffer, direction, data) ?: 0
        }
    }
}
