/*
 * Runs the pinpad's key commands against keys that the test injects into the reader, and checks
 * each result with the host-side cryptography in the fixture and the JDK. Checked results include
 * triple-DES encryption under a session key, DUKPT serial-number readout, and a PAN working key
 * returned either under an RSA host key or as a SHA-1 hash. The owner-lock tests drive a
 * three-step exchange (set the key, get a challenge, answer it) and check the refusal codes. setUp
 * opens the pinpad, because these commands are refused before open.
 */
package com.alnolix.lar.bc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Key jobs: encrypt buffer, DUKPT serial number, PAN working key and the owner lock. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private PinpadFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PinpadFixture();
        f.open();
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void encryptBufferUnderTheSessionKey() throws Exception {
        String sessionKey = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8";
        // The master key goes into the reader, so the pinpad can decrypt the session key sent in
        // the input.
        f.reader.injectMasterKey("00040002", PinpadFixture.MASTER_KEY);
        // The input is "1", index "01", the session key encrypted under the master key, and one
        // 8-byte data block (16 hex digits).
        String input = "1" + "01" + PinpadFixture.tdes(PinpadFixture.MASTER_KEY, sessionKey, true) + "0123456789ABCDEF";
        PinpadOutput out = f.run(h -> f.pinpad.encryptBuffer(input, h));
        assertEquals(0, out.getResultCode());
        // The expected result is the block encrypted under the plain session key, so it matches
        // only if the pinpad first recovered that key with the master key.
        assertEquals(PinpadFixture.tdes(sessionKey, "0123456789ABCDEF", true), out.getResult());
    }

    @Test
    public void getDukptGivesTheKeySerialNumber() throws Exception {
        // The 20 hex digits given here must come back unchanged as the result of getDUKPT.
        f.reader.injectDukptKey("00010002", "FFFF9876543210E00004");
        PinpadOutput out = f.run(h -> f.pinpad.getDUKPT("301", h));
        assertEquals(0, out.getResultCode());
        assertEquals("FFFF9876543210E00004", out.getResult());
    }

    @Test
    public void defineWkpanGivesTheKeyUnderTheHostRsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair host = generator.generateKeyPair();
        byte[] modulus = ((RSAPublicKey) host.getPublic()).getModulus().toByteArray();
        // BigInteger.toByteArray adds a 00 sign byte when the top bit is set, giving 129 bytes for
        // a 1024-bit modulus. Dropping its two hex digits leaves 256 digits, and "010001" is the
        // exponent 65537.
        String input = "2" + PinpadFixture.hex(modulus).substring(modulus.length == 129 ? 2 : 0) + "010001";
        PinpadOutput out = f.run(h -> f.pinpad.defineWKPAN(input, h));
        assertEquals(0, out.getResultCode());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, host.getPrivate());
        // The working key is random, so the test checks only that it decrypts under the host's
        // private key to 16 bytes.
        assertEquals(16, rsa.doFinal(PinpadFixture.hex(out.getResult())).length);
    }

    @Test
    public void defineWkpanUnderAMasterKeyGivesTheHashOfTheKey() throws Exception {
        String key = "00112233445566778899AABBCCDDEEFF";
        f.reader.injectMasterKey("00040002", PinpadFixture.MASTER_KEY);
        // The working key is sent encrypted under master key 01 after the "1" "1" prefix, so the
        // pinpad must decrypt it before hashing.
        String input = "1" + "1" + "01" + PinpadFixture.tdes(PinpadFixture.MASTER_KEY, key, true);
        PinpadOutput out = f.run(h -> f.pinpad.defineWKPAN(input, h));
        assertEquals(0, out.getResultCode());
        // The result is the 40-hex-digit SHA-1 of the plain 16-byte key.
        assertEquals(PinpadFixture.hex(MessageDigest.getInstance("SHA-1").digest(PinpadFixture.hex(key))), out.getResult());
    }

    @Test
    public void ownerLockTakesTheExpiryOnlyFromTheKeyHolder() throws Exception {
        String key = "5A5A5A5A5A5A5A5A0102030405060708";
        // "016" is the key length in bytes, which matches the 32 hex digits of the key. "123"
        // appears again in step three and in the signed data.
        assertEquals(0, f.run(h -> f.pinpad.ownerLock1("123" + "016" + key + "01" + "01", h)).getResultCode());
        PinpadOutput challenge = f.run(f.pinpad::ownerLock2);
        assertEquals(0, challenge.getResultCode());
        // The answer signs the challenge followed by "123" and the expiry date "20991231", in that
        // order.
        String answer = answer(key, challenge.getResult() + "123" + "20991231");
        assertEquals(0, f.run(h -> f.pinpad.ownerLock3("123" + "20991231" + answer, h)).getResultCode());
        // a second answer to the same challenge, or an answer without the key, is refused
        assertEquals(40, f.run(h -> f.pinpad.ownerLock3("123" + "20991231" + answer, h)).getResultCode());
        // The first challenge is used up, so a new one is fetched before the answer made under a
        // different key.
        PinpadOutput again = f.run(f.pinpad::ownerLock2);
        String forged = answer("00000000000000000000000000000000", again.getResult() + "123" + "20991231");
        assertEquals(11, f.run(h -> f.pinpad.ownerLock3("123" + "20991231" + forged, h)).getResultCode());
        // In the getInfo 00 result, character 59 is "@" on an unlocked pinpad (see
        // PinpadServiceTest.getInfo00). Here it reads "#" after the lock.
        assertEquals("#", f.run(h -> f.pinpad.getInfo("00", h)).getResult().substring(59, 60));
    }

    @Test
    public void ownerLockRefusalsGiveTheirCodes() throws Exception {
        // a key shorter than 8 bytes is an invalid parameter; a second owner lock comes too late
        assertEquals(11, f.run(h -> f.pinpad.ownerLock1("123" + "004" + "01020304" + "01" + "01", h)).getResultCode());
        // An 8-byte key is the shortest one accepted, and this first owner lock succeeds.
        assertEquals(0, f.run(h -> f.pinpad.ownerLock1("123" + "008" + "0102030405060708" + "01" + "01", h)).getResultCode());
        // The same call again returns 10, because a lock is already set.
        assertEquals(10, f.run(h -> f.pinpad.ownerLock1("123" + "008" + "0102030405060708" + "01" + "01", h)).getResultCode());
    }

    /** The key holder's answer: first 8 bytes of HMAC-SHA256 under the owner key. */
    private static String answer(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(PinpadFixture.hex(key), "HmacSHA256"));
        // The data is encoded as ISO-8859-1, one byte per character, before the MAC is taken; 16
        // hex digits are kept.
        return PinpadFixture.hex(mac.doFinal(data.getBytes(StandardCharsets.ISO_8859_1))).substring(0, 16);
    }
}
