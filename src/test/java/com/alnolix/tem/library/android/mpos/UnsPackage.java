/*
 * Builds .uns firmware packages in memory and writes them for the management tests. Each package
 * has a 128-byte header holding the entry count and a date, a 32-byte directory record per entry
 * with its offset and length, then the 80-byte entries. Their CRC32s are the checksums MposMngmt
 * should put on the reader.
 */
package com.alnolix.tem.library.android.mpos;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Firmware packages (.uns) as a management server delivers them. */
public final class UnsPackage {
    private UnsPackage() {
    }

    /** Writes a package of files BOOT and APP holding the content; returns the CRC32 of each entry. */
    public static Map<String, String> write(File file, String content) throws Exception {
        // 128 header + 2 × 32 directory records + 2 × 80 data = 352 bytes.
        byte[] b = new byte[128 + 2 * 32 + 2 * 80];
        le(b, 18, 2);
        System.arraycopy("20240115".getBytes(), 0, b, 112, 8);
        Map<String, String> crcs = new HashMap<>();
        String[] names = {"BOOT", "APP"};
        for (int i = 0; i < 2; i++) {
            // Data starts after the directory at 192, so BOOT is at 192 and APP at 272.
            int offset = 128 + 2 * 32 + 80 * i;
            // Each entry's 32-byte directory record holds its offset at byte 0 and its length at
            // byte 4.
            le(b, 128 + 32 * i, offset);
            le(b, 132 + 32 * i, 80);
            byte[] entry = String.format("MOB65 0001 %-5s0001 1 001      0102 %-11s%-16s%-16s",
                    names[i], "REL-1.02", "2024-01-15", content).getBytes();
            // Only the first 80 bytes of the formatted text are copied, so the text must be at
            // least 80 bytes long.
            System.arraycopy(entry, 0, b, offset, 80);
            CRC32 crc = new CRC32();
            crc.update(entry);
            // The checksum is 8 uppercase hex digits, zero-padded.
            crcs.put(names[i], String.format("%08X", crc.getValue()));
        }
        Files.write(file.toPath(), b);
        return crcs;
    }

    private static void le(byte[] b, int at, int value) {
        // Writes the int in little-endian order, low byte first.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> 8 * i);
    }
}
