/*
 * A FormatField that does nothing: zero capacity, exec moves no bytes and returns 0, id is empty,
 * clear is a no-op, and data and toString throw NotImplementedError.
 */
package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData

class SimpleField : FormatField {
    override val data: BodyData
        get() = throw NotImplementedError("unused")

    override fun capacity(): Int = 0

    override fun clear() {}

    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int = 0

    override fun id(): String = ""

    override fun toString(): Nothing = throw NotImplementedError("unused")

    override fun clone(): SimpleField = SimpleField()
}
