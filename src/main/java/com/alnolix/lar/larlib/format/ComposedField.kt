package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData
import com.alnolix.lar.larlib.format.body.bc.DataNumber

/**
 * A composed field
 */
open class ComposedField(header: DataNumber?, sized: Boolean, fields: List<FormatField>) : Format(fields) {

    /**
     * Is the field limited to the length given by its header
     */
    protected var isRestricted: Boolean = false
        private set

    /**
     * Is the header counted in the size
     */
    private var isSized: Boolean = sized

    /**
     * Factor
     */
    protected var factor: Int
        private set

    /**
     * Bind the header
     */
    protected lateinit var headerField: FixedField
        private set
    /**
     * Get the header data
     */
    protected val headerData: DataNumber get() = headerField.data as DataNumber

    /**
     * Associate a header
     * @param header DataNumber | null
     * @param fields List<FormatField>
     */
    constructor(header: DataNumber?, fields: List<FormatField>) : this(header, false, fields)

    /**
     * List with header
     * @param fields List<FormatField>
     */
    constructor(fields: List<FormatField>) : this(null, fields)

    constructor(header: DataNumber, sized: Boolean, restricted: Boolean, fields: List<FormatField>) : this(header, sized, fields) {
        this.isRestricted = restricted
    }

    /**
     * Associate a header
     * @param header DataNumber | null
     * @param sized Is the field sized
     * @param restricted Is the field restricted
     * @param factor Int
     * @param fields List<FormatField>
     */
    constructor(header: DataNumber?, sized: Boolean, restricted: Boolean, factor: Int, fields: List<FormatField>) : this(header, sized, fields) {
        this.isRestricted = restricted
        this.factor = factor
    }

    /**
     * Associate a header
     * @param header DataNumber | null
     */
    init {
        // The secondary constructors run their bodies after this block, so they may overwrite the
        // factor set here and isRestricted.
        this.factor = 1
        this.include(header)
    }

    /**
     * Associate a header
     * @param header DataNumber
     * @param sized Is the field sized
     * @param restricted Is the field restricted
     * @param field FormatField
     */
    constructor(header: DataNumber, sized: Boolean, restricted: Boolean, field: FormatField) : this(header, sized, restricted, listOf(field))

    /**
     * Associate a header
     * @param header DataNumber
     * @param sized Is the field sized
     * @param factor Int
     * @param fields List<FormatField>
     */
    constructor(header: DataNumber, sized: Boolean, factor: Int, fields: List<FormatField>) : this(header, sized, false, factor, fields)

    /**
     * Get data
     * @return BodyData
     */
    override val data: BodyData get() = headerData

    /**
     * Add the header, sized from the capacity of the fields when none is given
     * @param header DataNumber | null
     */
    private fun include(header: DataNumber?) {
        // Without a header, its width is the digit count of the fields' capacity, e.g. a capacity
        // of 250 gives N(3).
        val headerOrDefault = header ?: DataNumber.N(super.capacity().toString().length)

        this.headerField = FixedField.field('0', headerOrDefault)
    }

    /**
     * Execute data
     * @return Int
     */
    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        // Rewound so the header is written or read from its start.
        headerData.position(0)
        if (direction == FormatDirection.FORMAT_PACK) {
            // The header holds the size in units of factor, e.g. a size of 12 with factor 2 packs
            // 6; the division truncates.
            headerData.putInt(this.size() / factor)
        }
        val exec = headerField.exec(buffer, direction)

        var oldLimit = 0
        if (isRestricted) {
            oldLimit = buffer.limit()
            // The fields may use only the length from the header, less the header's own width when
            // sized, times factor; e.g. a 3-wide sized header holding 15 with factor 1 leaves 12
            // bytes.
            buffer.limit(buffer.position() + ((headerData.int - if (isSized) headerData.capacity() else 0) * factor))
        }
        val exec2 = super.exec(buffer, direction)

        if (isRestricted) {
            // Restored so that later fields see the whole buffer again.
            buffer.limit(oldLimit)
        }

        return exec + exec2
    }

    /**
     * Get capacity
     * @return Int
     */
    override fun capacity() = super.capacity() + headerData.capacity()

    /**
     * Get size
     * @return Int
     */
    open fun size(): Int {
        val length = this.capacity()
        // The header counts in the size only when sized.
        return if (!isSized) length - headerData.capacity() else length
    }

    /**
     * Clone the tag
     * @return ComposedField
     */
    override fun clone(): ComposedField = ComposedField(headerData.clone(), isSized, isRestricted, factor, this.cloneFields())

}
