package com.alnolix.lar.larlib.format.body.bc

import com.alnolix.lar.larlib.BytesUtil
import com.alnolix.lar.larlib.format.body.DataString

/**
 * Class DataHex, subclass of DataString, storing bytes as a hex digit string
 *
 * @param capacity
 * Capacity of the data buffer, in hex digits
 */
class DataHex private constructor(capacity: Int) : DataString(capacity) {

    //Init functions based on initial Size
    companion object {
        /**
         * The capacity is given in bytes and stored as twice as many hex digits; for example, B(4)
         * holds 8 digits.
         */
        fun B(capacity: Int): DataHex {
            require(capacity >= 0)
            return DataHex(capacity * 2)
        }

        /**
         * The capacity is given in hex digits and must be even, so that it decodes into whole
         * bytes.
         */
        fun H(capacity: Int): DataHex {
            require(capacity >= 0 && capacity % 2 == 0)
            return DataHex(capacity)
        }
    }

    //Function that returns the bytes decoded from the stored hex string
    fun getHex(): ByteArray = BytesUtil.hexString2Bytes(string)

    //Function that stores an array of bytes into the data buffer of the object
    fun putHex(data: ByteArray): DataHex {
        // The hex string is stored as text, so each byte takes two digits of capacity.
        val hexString = BytesUtil.bytes2HexString(data)!!
        return this.apply { putString(hexString) }
    }

    /**
     * The clone decodes and re-encodes the hex, flipping this object's buffer.
     */
    override fun clone(): DataHex = DataHex(capacity()).putHex(getHex())
}
