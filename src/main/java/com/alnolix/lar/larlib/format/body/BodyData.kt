package com.alnolix.lar.larlib.format.body

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.Cloneable

//Super BodyData class, encompassing DataHex, DataNumber, and more
open class BodyData(capacity: Int) : Cloneable {
    private var buffer: ByteBuffer = ByteBuffer.allocate(capacity)

    fun getBytes(dst: ByteArray) {
        buffer.get(dst)
    }

    fun putBytes(src: ByteArray) {
        buffer.put(src)
    }

    /**
     * Writes from the start over the full capacity regardless of the current limit; bytes past
     * array.size keep their old values.
     */
    fun overrideBytes(array: ByteArray) {
        buffer.position(0)
        buffer.limit(buffer.capacity())
        buffer.put(array)
    }

    //Function to create a new byte array of size equals to the data buffer to retrieve data
    fun returnBytes(): ByteArray {
        buffer.flip()
        val bytes = ByteArray(buffer.limit())
        getBytes(bytes)
        return bytes
    }

    fun remaining(): Int = buffer.remaining()

    fun capacity(): Int = buffer.capacity()

    //Position and offset of data inside the data buffer
    fun position(): Int = buffer.position()
    fun position(pos: Int) {
        buffer.position(pos)
    }

    //Describes the data buffer
    override fun toString(): String = buffer.toString()

    /**
     * The new instance's own buffer is replaced by a clone of this buffer.
     */
    override fun clone(): BodyData = BodyData(capacity()).apply { buffer = this@BodyData.buffer.clone() }
}
