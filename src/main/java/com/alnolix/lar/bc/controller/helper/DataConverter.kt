/*
 * Converts between text, hex strings and byte arrays, all as stateless companion functions. toHex
 * maps each char to one byte and bytesToHex writes two uppercase hex digits per byte.
 * convertHexToString and convertHexToByteArray go the other way, and convertTrackData decodes hex
 * track data and strips its sentinel characters. toFormattedStr renders a number as a fixed-width
 * padded string.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.log.Logger

class DataConverter {
    companion object {
        private const val TAG = "DataConverter"
        private val hexArray = "0123456789ABCDEF".toCharArray()

        private fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                // Masking with 0xFF turns negative bytes into 0..255, so each byte yields its high
                // then low nibble, e.g. 0x3A gives "3A".
                val v: Int = bytes[j].toInt() and 0xFF
                hexChars[j*2] = hexArray[v.ushr(4)]
                hexChars[j*2+1] = hexArray[v and 0x0F]
            }
            Logger.d(TAG, "byteArray = ${hexChars.concatToString()}")
            return hexChars.concatToString()
        }

        fun toByteArray(data: String): ByteArray {
            val out = ByteArray(data.toCharArray().size)
            // Only the low 8 bits of each char code are kept, so chars above 0xFF lose their high
            // bits; 'A' becomes 0x41.
            data.toCharArray().forEachIndexed { index, char ->
                out[index] = (char.code and 0xFF).toByte()
            }
            return out
        }

        fun toHex(data: String): String {
            Logger.d(TAG, "data: $data")
            return bytesToHex(toByteArray(data))
        }

        /**
         * Null or empty input returns an empty string.
         */
        fun convertTrackData(data: String?): String {
            data?.let {
                if (it.isNotEmpty()) {
                    val byteStr = convertHexToString(it)
                    val track = StringBuilder(byteStr)
                    // Leading sentinels are checked in this order, each removed at most once; e.g.
                    // decoded text ";1234?" becomes "1234".
                    if (track.indexOf("%") == 0) {
                        track.deleteCharAt(0)
                    }
                    if (track.indexOf(";") == 0) {
                        track.deleteCharAt(0)
                    }
                    if (track.indexOf("+") == 0) {
                        track.deleteCharAt(0)
                    }
                    if (track.isNotEmpty() && track.indexOf("?") == track.length - 1) {
                        track.deleteCharAt(track.length - 1)
                    }
                    return track.toString()
                } else {
                    return ""
                }
            } ?: run {
                return ""
            }
        }

        fun convertHexToString(hex: String): String {
            if (hex.isEmpty()) return ""
            val sb = StringBuilder()
            // Stopping at length - 1 drops a trailing odd digit, so "414" decodes to "A"; a
            // non-hex pair makes toInt(16) throw NumberFormatException.
            for (i in 0 until hex.length - 1 step 2) {
                //grab the hex in pairs
                val output: String = hex.substring(i, i+2)
                //convert hex to decimal
                val decimal: Int = output.toInt(16)
                //convert the decimal to character
                sb.append(decimal.toChar())
            }
            return sb.toString()
        }

        fun toFormattedStr(padding: Char, digits: Int, input: Long, radix: Int = 10): String {
            val output = StringBuilder()

            // Stays true until the first non-zero digit, so leading zeros become padding while
            // later zeros print as '0'.
            var flagPrintedFirstZero = true

            // Example: padding ' ', digits 4, input 42 gives "  42"; higher digits beyond the
            // width are dropped, so 12345 gives "2345", and input 0 gives only padding.
            for (i in digits downTo 1) {
                var divisor = 1L
                for (j in i - 1 downTo 1) {
                    divisor *= radix
                }
                var digit = (input / divisor) % radix

                output.append(
                    if (digit.toInt() == 0) {
                        if (flagPrintedFirstZero) {
                            padding
                        } else {
                            '0'
                        }
                    } else {
                        flagPrintedFirstZero = false
                        // Digits 1 to 9 map to '1'..'9', and 10 upward map to lowercase letters.
                        if (0x01 <= digit && digit <= 0x09) {
                            (digit + '0'.code).toInt().toChar()
                        } else {
                            (digit - 10 + 'a'.code).toInt().toChar()
                        }
                    }
                )
            }
            Logger.d(TAG, "toDecStr: padding = $padding - digits = $digits - input = $input - output = $output")
            return output.toString()
        }

        fun convertHexToByteArray(hex: String): ByteArray {
            val ret = ByteArray(hex.length / 2)
            for (i in 0 until hex.length - 1 step 2) {
                //grab the hex in pairs
                val output: String = hex.substring(i, i+2)
                // toLong(16).toByte() keeps the low 8 bits, so "FF" becomes -1; a trailing odd
                // digit is ignored.
                ret[i / 2] = output.toLong(16).toByte()
            }
            return ret
        }
    }
}
