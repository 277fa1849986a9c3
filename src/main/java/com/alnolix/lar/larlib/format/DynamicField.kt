package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber

/**
 * A field whose length is read from its header
 */
class DynamicField(header: DataNumber, isHex: Boolean = true) : BuilderField(Builder(header, isHex), mutableListOf(FixedField.field('0', header))) {

    /**
     * Dynamic field builder
     * @property header DataNumber
     * @property isHex Boolean
     * @constructor
     */
    class Builder(private val header: DataNumber, private val isHex: Boolean) : BuilderField.Builder {

        /**
         * Build field
         * @param context BuilderField
         * @return FormatField
         */
        override fun build(context: BuilderField): FormatField {
            // The header is read from the field itself, which a clone of the field holds apart
            // from the header copy in this builder.
            val length = (context.fields[0].data as DataNumber).int
            // On unpack the header has just been read, so the length comes from the buffer; on
            // pack the header must already hold it. isHex chooses DataHex.B over
            // DataAlphaNumeric.A.
            return FixedField.field((if (isHex) DataHex.B(length)
            else DataAlphaNumeric.A(length)))
        }

        /**
         * Clone the field
         * @return BuilderField.Builder
         */
        override fun clone(): BuilderField.Builder = Builder(header.clone(), isHex)

    }
}
