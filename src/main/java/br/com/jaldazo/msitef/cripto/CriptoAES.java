package br.com.jaldazo.msitef.cripto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption keyed by a string: the AES-256 key is the SHA-256 of the key text. The
 * output is Base64 on one line (random IV followed by the AES-GCM cipher text and tag).
 */
public class CriptoAES {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A fresh random 12-byte IV is made for each call, so the same text encrypts differently each
     * time.
     */
    private static final int IV_SIZE = 12;
    /**
     * doFinal appends a 16-byte tag. The output is 12 + text bytes + 16, e.g. "abc" gives 31
     * bytes, or 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static SecretKeySpec chave(String key) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // A null key gives the same AES key as an empty one.
        byte[] hash = sha.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * Returns null when plain is null.
     */
    public static String encrypt(String key, String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, chave(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] dados = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] saida = new byte[iv.length + dados.length];
            System.arraycopy(iv, 0, saida, 0, iv.length);
            System.arraycopy(dados, 0, saida, iv.length, dados.length);
            return Base64.encodeToString(saida, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Missing AES/GCM or SHA-256 support is a platform failure and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Surrounding whitespace (e.g. a trailing line break) is ignored. An empty or null text gives
     * "", and a text that is not the output of encrypt with the same key gives null.
     */
    public static String decrypt(String key, String cipherText) {
        if (cipherText == null || cipherText.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] entrada = Base64.decode(cipherText.trim(), Base64.DEFAULT);
            // Input no longer than the IV cannot hold a tag.
            if (entrada.length <= IV_SIZE) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, chave(key), new GCMParameterSpec(TAG_BITS, entrada, 0, IV_SIZE));
            // doFinal checks the tag. A wrong key or changed text throws AEADBadTagException, a
            // GeneralSecurityException, which yields null.
            byte[] dados = cipher.doFinal(entrada, IV_SIZE, entrada.length - IV_SIZE);
            return new String(dados, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
