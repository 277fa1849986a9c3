/*
 * Drives the Bluetooth driver that PinPadCtrl builds for an ANDROID_BT CliSiTefI, with each test
 * playing the pinpad through Robolectric's Bluetooth shadows. A test pairs devices with
 * AbecsHost.pair and takes the shadow socket for the chosen address. Only then does it start the
 * driver, so the driver's connection lands on a socket the test can feed and drain. The tests
 * check which device is picked, a frame exchange, the disconnect message, splitting of
 * back-to-back frames, a read error and a refused Bluetooth enable. Messages the driver posts to
 * the CliSiTefI handler are collected in one list, read after the main looper has run them.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.AbecsHost.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The ABECS Bluetooth driver, as PinPadCtrl makes it, against a plain pinpad played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDriverBTTest {
    private static final String PAX = "00:11:22:33:44:55";
    private static final String GERTEC = "00:11:22:33:44:66";
    /**
     * The what of each handler message, in the order received; JUnit makes a new test instance per
     * test, so each test starts with it empty.
     */
    private final List<Integer> messages = new ArrayList<>();

    /** The serial port socket of the device (Robolectric gives one socket, whose device it leaves unset). */
    private ShadowBluetoothSocket socket(BluetoothAdapter adapter, String address) throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Without this field the socket names no device; setting it ties the shared socket to the
        // address under test.
        ReflectionHelpers.setField(socket, "mDevice", device);
        return shadowOf(socket);
    }

    private PinPadDriverBT driver(String mac, String tipo) {
        // Messages reach the list only when the main looper runs them, which a test forces with
        // idle().
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
        // criaDriver chooses the driver type from the CliSiTefI configuration; start must succeed,
        // and the cast throws if ANDROID_BT gave another driver type.
        IPinPadDriver driver = new PinPadCtrl(AbecsHost.cliSiTef(mac, tipo, handler)).criaDriver();
        assertTrue(driver.start());
        return (PinPadDriverBT) driver;
    }

    @Test
    public void picksThePinpadByAddressAndExchangesAFrame() throws IOException {
        // The wanted address is the last of three bonded devices, so a driver that took any other
        // bonded device fails the address check below.
        BluetoothAdapter adapter = AbecsHost.pair("00:11:22:33:44:77", "FONE", PAX, "PAX-D180", GERTEC, "PP-MOBI");
        ShadowBluetoothSocket pinpad = socket(adapter, GERTEC);
        PinPadDriverBT driver = driver(GERTEC, "ANDROID_BT");
        assertEquals(GERTEC, driver.btDevice.getAddress());

        byte[] opn = frame("OPN");
        // write returns the byte count written, and the socket sink then holds exactly the frame,
        // byte for byte.
        assertEquals(opn.length, driver.write(opn));
        byte[] received = new byte[opn.length];
        assertEquals(opn.length, pinpad.getOutputStreamSink().read(received));
        assertArrayEquals(opn, received);
        // the pinpad answers: ACK, then the reply frame
        pinpad.getInputStreamFeeder().write(new byte[]{AbecsHost.ACK, 0x16, 'O', 'P', 'N', '0', '0', '0', 0x17, 0x77, 0x5E});
        AbecsHost host = new AbecsHost(driver);
        // The leading ACK is consumed as the control byte, so reply's SYN read starts on the frame
        // itself.
        assertEquals(AbecsHost.ACK, (byte) driver.readCtrl(2000).data);
        assertEquals("<SYN>OPN000<ETB>[775E]", AbecsHost.text(host.reply(2000)));
    }

    @Test
    public void picksThePinpadByNameAndReportsADisconnect() throws IOException {
        // Neither paired address is the zero address, so the driver must choose by name; the
        // expected device is the second pair.
        BluetoothAdapter adapter = AbecsHost.pair("00:11:22:33:44:77", "FONE", AbecsHost.MOB65, "MOB65-0001", PAX, "PAX-D180");
        socket(adapter, PAX);
        // the app sends a zero address when it has none: ABECS Bluetooth pinpads by name
        PinPadDriverBT driver = driver("00:00:00:00:00:00", "ANDROID_BT");
        assertEquals(PAX, driver.btDevice.getAddress());

        // A disconnect broadcast for the connected device; the driver's handler message for it is
        // only delivered once the main looper is idled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, driver.btDevice));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message, with what equal to 7, and no other.
        assertEquals(List.of(7), messages);
    }

    @Test
    public void aFrameEndingInTheSynValueLeavesTheNextFrameWhole() throws IOException {
        ShadowBluetoothSocket pinpad = socket(AbecsHost.pair(PAX, "PAX-D180"), PAX);
        AbecsHost host = new AbecsHost(driver(PAX, "ANDROID_BT"));
        // the CRC of GEN020 ends in 0x16, the SYN value; the next frame is already buffered
        pinpad.getInputStreamFeeder().write(frame("GEN020"));
        // Both frames are buffered before any read, so the first read must stop at the first
        // frame's CRC and leave the SYN of the second in place.
        pinpad.getInputStreamFeeder().write(frame("OPN000"));
        assertEquals("<SYN>GEN020<ETB>[D316]", AbecsHost.text(host.reply(2000)));
        // A whole second frame shows that the first read neither took its last byte as a frame
        // start nor swallowed bytes of the next frame.
        assertEquals("<SYN>OPN000<ETB>[775E]", AbecsHost.text(host.reply(2000)));
    }

    @Test
    public void aReadErrorOnTheControlByteIsAnError() throws IOException {
        ShadowBluetoothSocket pinpad = socket(AbecsHost.pair(PAX, "PAX-D180"), PAX);
        // the link fails while a byte is there to read
        ReflectionHelpers.setField(pinpad, "inputStream", new InputStream() {
            // Reporting one byte available gets readCtrl past its wait, so it meets the
            // IOException on read and must report it as an error, not as an incomplete read.
            @Override public int available() { return 1; }
            @Override public int read() throws IOException { throw new IOException("link lost"); }
        });
        assertTrue(driver(PAX, "ANDROID_BT").readCtrl(2000).error);
    }

    /** Bluetooth off, and the request to turn it on refused. */
    @Implements(BluetoothAdapter.class)
    public static class RefusedEnable extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // Any enable request fails, so a driver that asks to turn Bluetooth on is refused.
            return false;
        }
    }

    @Test
    @Config(shadows = RefusedEnable.class)
    public void bluetoothLeftOffEndsTheSearch() throws InterruptedException {
        AbecsHost.pair(PAX, "PAX-D180");
        PinPadCtrl ctrl = new PinPadCtrl(AbecsHost.cliSiTef(PAX, "ANDROID_BT", null));
        // start runs on its own daemon thread so a search that never ends leaves only that thread
        // behind instead of hanging the test run.
        Thread search = new Thread(() -> assertFalse(ctrl.criaDriver().start()));
        search.setDaemon(true);
        search.start();
        // join waits at most 30 seconds; the test passes only if start had returned by then.
        search.join(30000);
        assertFalse(search.isAlive());
    }
}
