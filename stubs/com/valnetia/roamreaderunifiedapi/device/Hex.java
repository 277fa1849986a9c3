/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Hex, BER-TLV and key helpers of the stand-in reader.
 */
package com.valnetia.roamreaderunifiedapi.device;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Hex {
    private Hex() {
    }

    public static String of(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        return sb.toString();
    }

    /** Throws IllegalArgumentException when the text is not whole bytes of hex. */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + hex);
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** Hex of the text's bytes, one per character. */
    public static String ofText(String text) {
        return of(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String text(String hex) {
        return new String(toBytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** One data object: tag, BER length and value, all in hex. */
    public static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 0x80 ? String.format(Locale.ROOT, "%02X", n)
                : n < 0x100 ? String.format(Locale.ROOT, "81%02X", n) : String.format(Locale.ROOT, "82%04X", n);
        return tag + len + value;
    }

    /** Tags and values of a BER-TLV list in hex; stops at the first malformed object. */
    public static Map<String, String> parseTlv(String hex) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        try {
            while (i + 4 <= hex.length()) {
                int start = i;
                int first = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((first & 0x1F) == 0x1F) {
                    int b;
                    do {
                        b = Integer.parseInt(hex.substring(i, i + 2), 16);
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                String tag = hex.substring(start, i).toUpperCase(Locale.ROOT);
                int len = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (len > 0x80) {
                    int count = len - 0x80;
                    len = Integer.parseInt(hex.substring(i, i + 2 * count), 16);
                    i += 2 * count;
                }
                out.put(tag, hex.substring(i, i + 2 * len));
                i += 2 * len;
            }
        } catch (RuntimeException e) {
            // a truncated object ends the list
        }
        return out;
    }

    /** Two-key or three-key triple DES; decrypt when encrypt is false. Zero IV when cbc. */
    public static byte[] tdes(byte[] key, byte[] data, boolean encrypt, boolean cbc) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
            Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) c.init(mode, spec, new IvParameterSpec(new byte[8]));
            else c.init(mode, spec);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.ISO_8859_1));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** ISO 9564 format 0 PIN block: PIN field XOR the 12 PAN digits left of the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        StringBuilder p = new StringBuilder(String.format(Locale.ROOT, "0%X", pin.length())).append(pin);
        while (p.length() < 16) p.append('F');
        String digits = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
        StringBuilder a = new StringBuilder("0000");
        for (int i = digits.length(); i < 12; i++) a.append('0');
        a.append(digits);
        byte[] pb = toBytes(p.toString());
        byte[] ab = toBytes(a.toString());
        for (int i = 0; i < 8; i++) pb[i] ^= ab[i];
        return pb;
    }
}
