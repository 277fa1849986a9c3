package com.alnolix.lar.larlib

/**
 * Conversions between text, bytes and hex. Text maps one char to one byte (ISO-8859-1), so any
 * byte survives a round trip through a String.
 */
object BytesUtil {

    /**
     * A char above 0xFF has no ISO-8859-1 byte and is replaced, so only Latin-1 text round trips
     * unchanged.
     */
    fun toBytes(s: String): ByteArray = s.toByteArray(Charsets.ISO_8859_1)

    fun fromBytes(b: ByteArray): String = String(b, Charsets.ISO_8859_1)

    /**
     * Two hex digits per byte, either case; an odd or non-hex digit throws NumberFormatException.
     */
    fun hexString2Bytes(s: String): ByteArray {
        if (s.length % 2 != 0 || s.any { Character.digit(it, 16) < 0 }) throw NumberFormatException("Not hex: $s")
        // Each pair is high nibble then low: "1F" gives 1 shl 4 or 15 = 31.
        return ByteArray(s.length / 2) { (Character.digit(s[it * 2], 16) shl 4 or Character.digit(s[it * 2 + 1], 16)).toByte() }
    }

    /**
     * Upper-case hex, or null for null bytes.
     */
    fun bytes2HexString(b: ByteArray?): String? = b?.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
