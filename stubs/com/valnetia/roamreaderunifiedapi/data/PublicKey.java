/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * A certification authority public key (CAPK) for offline data authentication.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.device.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PublicKey {
    private final String rid;
    private final String caPublicKeyIndex;
    private final String key;
    private final String exponentOfPublicKey;

    public PublicKey(String rid, String caPublicKeyIndex, String key, String exponentOfPublicKey) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.key = key;
        this.exponentOfPublicKey = exponentOfPublicKey;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    /** Modulus, in hex. */
    public String getKey() {
        return key;
    }

    public String getExponentOfPublicKey() {
        return exponentOfPublicKey;
    }

    /** SHA-1 over RID, index, modulus and exponent, as EMV defines the CAPK check value; null if any is not hex. */
    public String getChecksum() {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(Hex.toBytes(rid + caPublicKeyIndex + key + exponentOfPublicKey));
            return Hex.of(digest);
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return null;
        }
    }

    public String getFormattedString() {
        return "RID=" + rid + " index=" + caPublicKeyIndex + " exponent=" + exponentOfPublicKey + " modulus=" + key;
    }

    @Override
    public String toString() {
        return getFormattedString();
    }
}
