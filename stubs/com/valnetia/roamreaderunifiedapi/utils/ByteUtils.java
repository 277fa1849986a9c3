/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Hex text to bytes and back.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.util.ArrayList;
import java.util.List;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** The bytes of a hex text, or null when it is not whole bytes of hex digits. */
    public static List<Byte> hexString2ByteArrayList(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) return null;
        List<Byte> bytes = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 2) bytes.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        return bytes;
    }

    /** Upper-case hex of the bytes; "" for none. */
    public static String byteArray2HexString(byte[] data) {
        StringBuilder s = new StringBuilder();
        if (data != null) for (byte b : data) s.append(String.format("%02X", b & 0xFF));
        return s.toString();
    }
}
