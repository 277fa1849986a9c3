package com.alnolix.lar.larlib.format.body.bc

import com.alnolix.lar.larlib.format.body.DataString

/**
 * Class DataNumber, subclass of DataString, storing a number as a digit string
 *
 * @param capacity
 * Capacity of the data buffer
 */
class DataNumber private constructor(capacity: Int) : DataString(capacity) {
    companion object {
        //Instance init function that requires the capacity not to be negative
        fun N(capacity: Int): DataNumber {
            require(capacity >= 0)
            return DataNumber(capacity)
        }
    }

    //Value of the data buffer as an integer, or 0 if it is not a number
    val int: Int
        get() = string.toIntOrNull() ?: 0

    /**
     * Overridden only to narrow the return type, so calls can be chained.
     */
    override fun putString(value: String): DataNumber = this.apply { super.putString(value) }

    /**
     * A negative value also stores its minus sign, which uses one unit of capacity.
     */
    fun putInt(value: Int): DataNumber = this.apply { putString(value.toString()) }

    /**
     * The clone copies the text through string, which flips this object's buffer.
     */
    override fun clone(): DataNumber = DataNumber(capacity()).putString(string)
}
