/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * A firmware package (.uns) as a reader loads it: a 128-byte head with the number of entries
 * (little endian) at byte 18, then 32 bytes per entry holding its offset and size, then the
 * entries, each a 64-byte head naming its file (5 characters at byte 11) and the file's content.
 */
package com.valnetia.roamreaderunifiedapi.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

public final class UnsFile {
    private UnsFile() {
    }

    /** The files of a package by name, each with the CRC32 of its entry; null for no file or not a package. */
    public static Map<String, String> read(String path) {
        byte[] b;
        try {
            b = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (b.length < 128) return null;
        int count = le(b, 18);
        if (count < 1 || count > (b.length - 128) / 32) return null;
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int offset = le(b, 128 + 32 * i);
            int size = le(b, 132 + 32 * i);
            if (offset < 128 + 32 * count || size < 64 || offset > b.length - size) return null;
            CRC32 crc = new CRC32();
            crc.update(b, offset, size);
            files.put(new String(b, offset + 11, 5, StandardCharsets.US_ASCII).trim(), String.format("%08X", crc.getValue()));
        }
        return files;
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
