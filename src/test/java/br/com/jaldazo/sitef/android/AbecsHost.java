package br.com.jaldazo.sitef.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The CliSiTefI library's part in an ABECS exchange with a pinpad driver (write a frame, read the
 * control byte, then SYN and the reply frames), and the device world around it: paired devices
 * and a CliSiTefI configured for one of them.
 */
final class AbecsHost {
    /**
     * The frame helpers write SYN before the data and ETB after it. The control bytes are checked
     * against the same constants.
     */
    static final byte ACK = 0x06, NAK = 0x15, EOT = 0x04, CAN = 0x18, SYN = 0x16, ETB = 0x17;
    static final String MOB65 = "E8:9A:FF:65:00:01";
    static final String TIMESTAMP = "2401150930";
    static final String MASTERCARD = "A0000000041010";

    final IPinPadDriver driver;

    AbecsHost(IPinPadDriver driver) {
        this.driver = driver;
    }

    /** SYN, the command, each parameter as its 3-digit length and data, ETB and the CRC. */
    static byte[] frame(String cmd, String... params) {
        StringBuilder data = new StringBuilder(cmd);
        // Each parameter length is 3 decimal digits, so one parameter holds at most 999
        // characters. For example, "00" + TIMESTAMP is 12 characters and goes out as "012".
        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        for (String p : params) data.append(String.format(Locale.ROOT, "%03d", p.length())).append(p);
        // ISO-8859-1 maps each character to one byte, so the lengths counted in characters are
        // also byte counts.
        byte[] d = data.toString().getBytes(StandardCharsets.ISO_8859_1);
        // The CRC covers the command and parameters only, not the SYN in front.
        int crc = PinPadCtrl.crc16(d, 0, d.length, true);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(SYN);
        f.write(d, 0, d.length);
        f.write(ETB);
        // The CRC goes high byte first. frame("OPN000") ends in 0x77, 0x5E.
        f.write(crc >> 8);
        f.write(crc & 0xFF);
        return f.toByteArray();
    }

    /** Writes a frame (or a single control byte) and returns the control byte the driver answers. */
    Byte send(byte[] frame) {
        // Only a whole frame flushes first. A lone control byte such as CAN goes out without a
        // flush.
        if (frame.length > 1) driver.flush();
        driver.write(frame);
        // data is null when no control byte came within 2 s. Unboxing it, as the tests do, then
        // throws.
        return driver.readCtrl(2000).data;
    }

    /** The next reply frame (a notification NTM or the command's reply); null when none came in time. */
    byte[] reply(int timeout) {
        PinPadDriverReadResult<Byte> syn = driver.readSyn(timeout);
        // The null check must come first, because comparing the Byte with SYN unboxes it.
        if (!syn.complete || syn.data == null || syn.data != SYN) return null;
        // Once SYN is seen, the rest of the frame gets 2 s whatever timeout was asked.
        return driver.readData(2000).data;
    }

    /** Sends a command and prints its control byte and every reply up to the command's own. */
    void exchange(String cmd, String... params) {
        Byte ctrl = send(frame(cmd, params));
        // Any control byte other than ACK or NAK prints as EOT.
        System.out.println(cmd + " -> " + (ctrl == null ? "nada" : ctrl == ACK ? "ACK" : ctrl == NAK ? "NAK" : "EOT"));
        // Bytes 1-3 are the command after SYN. The loop reads on only after an NTM notification.
        // The command's own reply, or a timeout, ends it.
        for (byte[] r = reply(30000); r != null; r = new String(r, 1, 3, StandardCharsets.ISO_8859_1).equals("NTM") ? reply(30000) : null)
            System.out.println("   " + text(r));
    }

    /** The frame as text, control bytes named: <SYN>OPN000<ETB>[775E]. */
    static String text(byte[] frame) {
        int n = frame.length;
        // n - 4 leaves out SYN at the front and ETB plus the two CRC bytes at the end. A frame
        // under 4 bytes throws.
        String data = new String(frame, 1, n - 4, StandardCharsets.ISO_8859_1);
        // %02X prints a negative byte as its unsigned value, so 0xD3 shows as D3.
        return "<SYN>" + data + "<ETB>" + String.format("[%02X%02X]", frame[n - 2], frame[n - 1]);
    }

    static boolean crcOk(byte[] frame) {
        int n = frame.length;
        // The copy is only the data between SYN and ETB, n - 4 bytes.
        int crc = PinPadCtrl.crc16(Arrays.copyOfRange(frame, 1, n - 3), 0, n - 4, true);
        // The & 0xFF masks stop bytes with the high bit set from sign-extending into the CRC.
        return frame[0] == SYN && frame[n - 3] == ETB && crc == (((frame[n - 2] & 0xFF) << 8) | (frame[n - 1] & 0xFF));
    }

    /** Bluetooth on, the devices (address, name pairs) paired; the app may connect. */
    static BluetoothAdapter pair(String... devices) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        // The arguments come in address, name pairs. An odd count throws on the last address.
        for (int i = 0; i < devices.length; i += 2) {
            BluetoothDevice d = adapter.getRemoteDevice(devices[i]);
            shadowOf(d).setName(devices[i + 1]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return adapter;
    }

    /**
     * A CliSiTefI configured as the app configures it, with an activity and a message handler.
     * PPCompLibIngenicoRua keeps its BC pinpad for the process: a test starts as a new process.
     */
    static CliSiTefI cliSiTef(String mac, String tipoPinpad, Handler handler) {
        // The static field is cleared so this call builds a fresh pinpad rather than reusing one
        // from an earlier test.
        ReflectionHelpers.setStaticField(PPCompLibIngenicoRua.class, "ppcomp", null);
        CliSiTefI clisitef = new CliSiTefI(RuntimeEnvironment.getApplication());
        clisitef.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        clisitef.setMessageHandler(handler);
        clisitef.configuraIntSiTefInterativoEx("127.0.0.1:4096", "00000000", "TERM0001",
                "[PINPAD.MAC=" + mac + "];[TIPOPINPAD=" + tipoPinpad + "]");
        return clisitef;
    }

    /** A TLR record: the MASTERCARD application (acquirer 01, index 01). */
    static String aid() {
        // The record is positional. pad keeps each field at its fixed width, the AID at 32 and the
        // name at 16.
        return "314" + "1" + "01" + "01" + "07" + pad(MASTERCARD, 32, '0') + "01" + pad("MASTERCARD", 16, ' ')
                + "03" + "0002" + "0000" + "0000" + "076" + "986" + "2" + pad("LOJA EXEMPLO", 15, ' ') + "5999"
                + "TERM0001" + "E0F8C8" + "F000F0A001" + "22" + "FC50BCA000" + "0000000000" + "FC50BCF800"
                + "00002710" + "R" + "0" + "0" + "00000000" + "00000000" + "00000000" + "0002" + "0"
                + pad("9F0206", 40, '0') + pad("9F3704", 40, '0') + "Y1Z1Y3Z3" + "0000000000" + "0000000000" + "0000000000";
    }

    /** A TLR record: the CA key F1 of the MASTERCARD RID. */
    static String capk() {
        // The key field is 2 + 252 + 2 = 256 hex digits, zero-padded to a fixed 496.
        return "611" + "2" + "01" + "01" + "A000000004" + "F1" + "00" + "1" + pad("03", 6, '0') + "128"
                + pad("C8" + pad("", 252, 'A') + "01", 496, '0') + "1" + pad("", 40, '0') + pad("", 42, '0');
    }

    /** GCR input: acquirer 00, all application types, amount, date, time, tables timestamp, no list, contactless. */
    static String getCard(String amount) {
        // The tables timestamp must be the one given to TLI. A GCR sent before the tables are
        // loaded answers 020.
        return "00" + "99" + amount + "240115" + "103000" + TIMESTAMP + "00" + "1";
    }

    /**
     * pad never truncates: a string longer than width comes back as is, which breaks the record's
     * field widths.
     */
    static String pad(String s, int width, char with) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) b.append(with);
        return b.toString();
    }
}
