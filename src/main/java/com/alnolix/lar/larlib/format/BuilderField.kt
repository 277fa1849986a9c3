package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.ByteBuffer
import com.alnolix.lar.larlib.format.body.BodyData

/**
 * A field completed by a field built from the preceding ones
 * @property builder Builder
 * @constructor
 */
open class BuilderField(private val builder: Builder, formatFields: MutableList<FormatField>) : Format(formatFields) {

    /**
     * Field builder
     */
    interface Builder: com.alnolix.lar.larlib.Cloneable {
        /**
         * Called with this field as context, after the preceding fields have run, so it can read
         * their data.
         */
        fun build(context: BuilderField): FormatField

        override fun clone(): Builder
    }

    constructor(builder: Builder, formatField: FormatField) : this(builder, mutableListOf(formatField))

    /**
     * Built of this field
     */
    private var built: FormatField = DEFAULT

    /**
     * Get data
     * @return BodyData
     */
    override val data: BodyData get() = built.data

    /**
     * Get a copy of the fields, followed by the built one
     * @return MutableList<FormatField>
     */
    val builderFields: MutableList<FormatField> get() {
        val fields = super.fields.toMutableList()
        fields.add(built)
        return fields
    }

    /**
     * Get capacity
     * @return Int
     */
    override fun capacity() = super.capacity() + built.capacity()

    /**
     * Execute data
     * @return Int
     */
    override fun exec(buffer: ByteBuffer, direction: FormatDirection): Int {
        // The preceding fields run first, so on unpack the builder reads values just taken from
        // the buffer.
        val exec = super.exec(buffer, direction)
        return exec + build().exec(buffer, direction)
    }

    /**
     * Clone a format
     * @return BuilderField
     */
    override fun clone(): BuilderField = BuilderField(builder.clone(), this.cloneFields()).also {
        // DEFAULT is compared by identity, so an unbuilt field must keep the shared instance; a
        // clone of it would never be replaced by a build.
        it.built = if (built === DEFAULT) DEFAULT else built.clone()
    }

    /**
     * Build field
     * @return FormatField
     */
    fun build(): FormatField {
        // Built only once: later execs reuse this field even if the preceding fields have changed
        // since.
        if (built === DEFAULT) {
            built = builder.build(this)
        }
        return built
    }

    companion object {
        internal val DEFAULT = SimpleField()
    }

}
