/*
 * Builds a real Pinpad through Pinpad.Companion.build over a Robolectric Bluetooth adapter whose
 * only bonded device sits at ADDRESS, and serves as that pinpad's callbacks: it records shown
 * messages, answers menus with a preset choice and notes aborts. Tests pass a Call to start or
 * run. Started hands the call itself as the output handler and queues every PinpadOutput, so await
 * can block for the first one. Static helpers build table records and GetCard input and compute
 * host-side hex, padding and triple DES. Tests call open before commands that need it, and close
 * at the end.
 */
package com.alnolix.lar.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valnetia.roamreaderunifiedapi.device.Card;
import com.valnetia.roamreaderunifiedapi.device.Reader;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A pinpad built as PPCompLibIngenicoRua builds it, over a bonded MOB65 reader (the reader
 * stand-in) that the test acts on as cardholder and key injector.
 */
public final class PinpadFixture implements PinpadCallbacks {
    static final String ADDRESS = "E8:9A:FF:65:00:01";
    static final String TIMESTAMP = "2401150930";
    static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String MASTERCARD = "A0000000041010";
    static final String MAESTRO = "A0000000043060";

    /**
     * The reader is switched on at the same address as the bonded device, so the pinpad built
     * below connects to it.
     */
    public final Reader reader = Reader.switchOn(ADDRESS, "MOB6500");
    public final Pinpad pinpad;
    /**
     * Callbacks arrive on pinpad threads while tests poll this list through waitUntil, so it must
     * be safe for concurrent reads and appends.
     */
    final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * The menu items last shown and the choice to answer with, read and written across threads,
     * hence volatile.
     */
    volatile String[] menu;
    volatile int menuChoice;
    volatile boolean aborted;

    public PinpadFixture() {
        Application app = RuntimeEnvironment.getApplication();
        // The BLUETOOTH_CONNECT permission and an enabled adapter are set before build, which
        // reads the bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("MOB65-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Map<String, Object> params = new HashMap<>();
        params.put("context", app);
        // Build takes the Android context and the Bluetooth device through this map, under these
        // two keys.
        params.put("CBPeripheral", device);
        pinpad = Pinpad.Companion.build(params, this);
        // The test fails here if build returned null.
        assertNotNull(pinpad);
    }

    interface Call {
        int exec(PinpadOutputHandler handler);
    }

    /** A started command: its start status, then each output the pinpad reports for it. */
    static final class Started implements PinpadOutputHandler {
        final BlockingQueue<PinpadOutput> outputs = new LinkedBlockingQueue<>();
        /**
         * The value the command returned when it started. It is set only after exec returns, so a
         * result may already be queued before it.
         */
        int status;

        @Override
        public void onPinpadResult(PinpadOutput o) {
            outputs.add(o);
        }

        /**
         * The start status is checked first, so a refused command fails at once rather than after
         * the 20-second wait.
         */
        PinpadOutput await() throws InterruptedException {
            assertEquals("start status", 0, status);
            PinpadOutput o = outputs.poll(20, TimeUnit.SECONDS);
            assertNotNull("no result", o);
            return o;
        }

        /**
         * True once any output has arrived; it never blocks.
         */
        boolean finished() {
            return !outputs.isEmpty();
        }
    }

    Started start(Call call) {
        Started s = new Started();
        s.status = call.exec(s);
        return s;
    }

    PinpadOutput run(Call call) throws InterruptedException {
        return start(call).await();
    }

    public void open() throws InterruptedException {
        assertEquals(0, run(pinpad::open).getResultCode());
    }

    public void close() {
        pinpad.close();
    }

    /** TLI, TLR and TLE of a MASTERCARD and a MAESTRO application, a CA key and a revoked certificate. */
    void loadTables(String timestamp) {
        // tableLoadInit is expected to return 20 here, while the record and end calls return 0.
        assertEquals(20, pinpad.tableLoadInit("00" + timestamp));
        // The "04" prefix matches the four records that follow: two applications, one CA key and
        // one certificate.
        assertEquals(0, pinpad.tableLoadRec("04" + aid("01", MASTERCARD, "MASTERCARD") + aid("02", MAESTRO, "MAESTRO")
                + capk("A000000004", "F1") + certificate("A000000004", "F1", "001234")));
        assertEquals(0, pinpad.tableLoadEnd());
    }

    void loadTables() {
        loadTables(TIMESTAMP);
    }

    static String aid(String index, String aid, String label) {
        return "314" + "1" + "01" + index + String.format("%02d", aid.length() / 2) + pad(aid, 32, '0') + "01"
                + pad(label, 16, ' ') + "03" + "0002" + "0000" + "0000" + "076" + "986" + "2"
                + pad("LOJA EXEMPLO", 15, ' ') + "5999" + "TERM0001" + "E0F8C8" + "F000F0A001" + "22"
                + "FC50BCA000" + "0000000000" + "FC50BCF800" + "00002710" + "R" + "0" + "0" + "00000000"
                + "00000000" + "00000000" + "0002" + "0" + pad("9F0206", 40, '0') + pad("9F3704", 40, '0')
                + "Y1Z1Y3Z3" + "0000000000" + "0000000000" + "0000000000";
    }

    static String capk(String rid, String index) {
        // "C8", 252 'A's and "01" make 256 hex digits, which is 128 bytes and matches the "128"
        // length field. The modulus is then padded with zeros to 496 digits.
        String modulus = "C8" + pad("", 252, 'A') + "01";
        return "611" + "2" + "01" + "01" + rid + index + "00" + "1" + pad("03", 6, '0') + "128" + pad(modulus, 496, '0')
                + "1" + pad("", 40, '0') + pad("", 42, '0');
    }

    static String certificate(String rid, String index, String serial) {
        return "026" + "3" + "01" + "01" + rid + index + serial;
    }

    /** GCR input: acquirer 00, all application types, amount, date, time, tables timestamp, no list, contactless. */
    static String getCardInput(String amount, String timestamp) {
        // Date 240115 and time 103000 are fixed; the timestamp must be the one the tables were
        // loaded with.
        return "00" + "99" + amount + "240115" + "103000" + timestamp + "00" + "1";
    }

    static Card mastercard() {
        // The card carries the MASTERCARD AID and CA key index F1, the same values loadTables puts
        // in the tables.
        return new Card("5413330089600010", "301231", "SILVA/JOAO", "201")
                .app(MASTERCARD, "MASTERCARD", "01").caKeyIndex("F1");
    }

    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, and then checks once more so the
        // failure message is reported.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        org.junit.Assert.assertTrue("condition not met", condition.getAsBoolean());
    }

    /** Triple DES (two-key) in ECB, as the host side computes it. */
    static String tdes(String key, String data, boolean encrypt) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        // A 32-hex-digit key plus its first 16 digits makes 24 bytes (K1 K2 K1), the DESede key
        // form for two-key triple DES. Because of NoPadding the data must be a multiple of 8
        // bytes.
        c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(hex(key + key.substring(0, 16)), "DESede"));
        return hex(c.doFinal(hex(data)));
    }

    static byte[] hex(String s) {
        // Each pair of hex digits becomes one byte. With an odd length, the last digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xFF keeps negative bytes from printing as sign-extended values.
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    /**
     * Longer strings are returned unchanged, never cut to width.
     */
    static String pad(String s, int width, char with) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) b.append(with);
        return b.toString();
    }

    @Override
    public int onShowMessage(int messageId, String parameter) {
        // Stored as "id:parameter", for example "2:InsertOrSwipeCard", which tests wait for.
        shown.add(messageId + ":" + parameter);
        return 0;
    }

    @Override
    public int onShowPinEntry(int messageId, String message, long amount) {
        shown.add(messageId + ":" + message);
        return 0;
    }

    @Override
    public void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult) {
        menu = items;
        // The menu is answered at once with menuChoice, so a test must set that choice before the
        // menu appears.
        menuResult.setResult(0, menuChoice);
    }

    @Override
    public void onAbort() {
        aborted = true;
    }
}
