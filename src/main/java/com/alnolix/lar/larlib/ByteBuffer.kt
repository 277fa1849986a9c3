/*
 * Holds a fixed number of bytes in a zero-filled list and moves through them with a position, a
 * limit and an optional mark. Relative get and put work at the position and advance it, while the
 * indexed forms leave it alone. A writer fills the buffer, calls flip to make the written span
 * readable, then reads; clear, rewind and reset move the cursors back.
 */
package com.alnolix.lar.larlib

class ByteBuffer(private val capacity: Int) : Cloneable {

    private val backend = mutableListOf<Byte>()
    private var position = 0
    private var limit = capacity
    private var mark: Int? = null

    companion object {
        fun allocate(capacity: Int) = ByteBuffer(capacity)

        /**
         * The put leaves position at src.size, so a 4-byte array yields position 4 and remaining 0
         * until flip or rewind.
         */
        fun wrap(src: ByteArray) = ByteBuffer(src.size).put(src)
    }

    /**
     * Filling capacity zeros up front lets indexed get and put reach every slot at once.
     */
    init {
        (0 until capacity).forEach { backend.add(0) }
    }

    fun capacity() = capacity

    fun clear(): ByteBuffer {
        position = 0
        limit = capacity
        mark = null
        return this
    }

    fun flip(): ByteBuffer {
        // After three puts into capacity 8, limit becomes 3 and position 0.
        limit = position()
        position = 0
        mark = null
        return this
    }

    fun limit() = limit

    fun limit(value: Int = 0): ByteBuffer {
        require(value in 1..capacity)
        limit = value
        if (position > value) position = value
        // A mark past the new limit is dropped, since position is already clamped above.
        if (mark?.let { it > limit } == true)
            mark = null
        return this
    }

    fun mark(): ByteBuffer {
        mark = position
        return this
    }

    fun position() = position

    fun position(value: Int = 0): ByteBuffer {
        position = value
        return this
    }

    fun remaining() = limit - position

    fun reset(): ByteBuffer {
        position = mark ?: throw RuntimeException("InvalidMarkException")
        return this
    }

    fun rewind(): ByteBuffer {
        position = 0
        mark = null
        return this
    }

    fun array(): ByteArray = backend.toByteArray()

    fun get(): Byte {
        val byteValue = backend[position]
        position++
        return byteValue
    }

    fun get(index: Int) = backend[index]

    fun get(dst: ByteArray, offset: Int, length: Int): ByteBuffer {
        // With position 2 and limit 5, at most 3 bytes can be read.
        if (length > remaining()) throw IllegalArgumentException("BufferUnderflowException")

        (0 until length).forEach {
            dst[offset + it] = backend[position + it]
        }
        return position(position + length)
    }

    fun get(dst: ByteArray) = get(dst, 0, dst.size)

    fun put(b: Byte): ByteBuffer {
        backend[position] = b; position++
        return this
    }

    fun put(index: Int, b: Byte): ByteBuffer {
        backend[index] = b
        return this
    }

    fun put(src: ByteArray, offset: Int, length: Int): ByteBuffer {
        if (length > remaining()) throw IllegalArgumentException("BufferOverflowException")
        (0 until length).forEach {
            val b = src[offset + it]
            if ((position + it) >= backend.size)
                backend.add(b)
            else
                backend[position + it] = b
        }
        return position(position + length)
    }

    fun put(src: ByteArray) = put(src, 0, src.size)
    /**
     * The put advances the copy's position, so the cursors are set afterwards to match this
     * buffer.
     */
    override fun clone(): ByteBuffer = ByteBuffer(capacity).also {
        it.put(backend.toByteArray())
        it.position = position
        it.limit = limit
        it.mark = mark
    }

    override fun toString(): String {
        // Only a buffer of zeros prints as an empty string.
        return if (array().any { it.toInt() != 0 }) BytesUtil.fromBytes(backend.toByteArray()) else ""
    }

}
