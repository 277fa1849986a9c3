package com.alnolix.lar.larlib.format.body.bc

import com.alnolix.lar.larlib.format.body.DataString

class DataAlphaNumeric private constructor(capacity: Int) : DataString(capacity) {

    companion object {
        //Instance init function that requires the capacity not to be negative
        fun A(capacity: Int): DataAlphaNumeric {
            require(capacity >= 0)
            return DataAlphaNumeric(capacity)
        }
    }

    /**
     * Overridden only to narrow the return type, so calls can be chained.
     */
    override fun putString(value: String): DataAlphaNumeric = this.apply { super.putString(value) }

    /**
     * The clone copies the text through string, which flips this object's buffer as a side
     * effect.
     */
    override fun clone(): DataAlphaNumeric = DataAlphaNumeric(capacity()).putString(string)
}
