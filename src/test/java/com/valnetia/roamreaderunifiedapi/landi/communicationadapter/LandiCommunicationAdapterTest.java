/*
 * Exercises the communication adapter against a Reader object switched on at a fixed address under
 * Robolectric: opening and closing the link, raw commands, cancellation and timeouts, audio-jack
 * calibration, key injection and firmware update. Each listener callback except calibration
 * progress appends one text line to a shared queue. Each test reads those lines back in order
 * through next(), so an assertion checks both what a callback reported and when it came. setUp
 * enables the shadowed Bluetooth adapter and switches the reader on; tearDown closes the adapter,
 * unplugs the reader and switches it off, so no link or reader state carries into the next test.
 * Tests over the audio jack or USB first plug the reader in with Reader.plugIn.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alnolix.lar.bc.PinpadFixture;
import com.alnolix.tem.library.android.mpos.UnsPackage;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.device.Card;
import com.valnetia.roamreaderunifiedapi.device.Reader;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Landi transport over the reader stand-in: link, commands, calibration, keys and firmware. */
@RunWith(RobolectricTestRunner.class)
public class LandiCommunicationAdapterTest {
    private static final String ADDRESS = "E8:9A:FF:65:00:02";
    private static final String WAIT_FOR_CARD = "FF01010002753000";
    /**
     * Filled from the adapter's callback threads and drained by the test thread; being a blocking
     * queue lets next() wait for a line instead of racing the callback.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Reader reader;
    private LandiCommunicationAdapter adapter;
    /**
     * Volatile because onComplete writes it on a callback thread and the test thread reads it
     * right after seeing the "calibration" line.
     */
    private volatile CalibrationParameters calibrated;

    /**
     * Each method adds a line headed by the callback kind, so an unexpected callback shows up as a
     * mismatched string rather than being lost. Payloads are rendered as hex, so an empty payload
     * leaves a trailing space, as in "success TriggerRki ".
     */
    private final CommandCallback commands = new CommandCallback() {
        @Override
        public void onCommandSent(Command command, String commandHex) {
            events.add("sent " + commandHex);
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String additionalMessage) {
            events.add("progress " + command + " " + message + " " + additionalMessage);
        }

        @Override
        public void onSuccess(Command command, byte[] data) {
            events.add("success " + command + " " + ByteUtils.byteArray2HexString(data));
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
            events.add("error " + command + " " + errorCode + " " + message);
        }

        @Override
        public void onSuspended(Command command) {
            events.add("suspended " + command);
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            events.add("timeout " + command);
        }
    };

    /**
     * A close line carries the message given to close, so a null message reads "close null".
     */
    private final ConnectionCallback link = new ConnectionCallback() {
        @Override
        public void onOpenSuccess() {
            events.add("open");
        }

        @Override
        public void onOpenError(LandiDeviceStatus deviceStatus) {
            events.add("open error " + deviceStatus);
        }

        @Override
        public void onClose(String message) {
            events.add("close " + message);
        }
    };

    private final CalibrationListener calibration = new CalibrationListener() {
        @Override
        public void onComplete(CalibrationResult result, CalibrationParameters parameters) {
            calibrated = parameters;
            events.add("calibration " + result);
        }

        @Override
        public void onInformation(String message) {
            events.add("information " + message);
        }

        // Left empty so progress percentages never enter the queue and break the expected order.
        @Override
        public void onProgress(double percentage) {
        }
    };

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = Reader.switchOn(ADDRESS, "MOB6500");
        adapter = new LandiCommunicationAdapter(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // A null callback lets tearDown close without adding a line, and closing an adapter that
        // was never opened must not throw.
        adapter.close(null, null);
        // Unplugging clears any reader left on the audio jack or USB by the calibration, key and
        // firmware tests.
        Reader.plugIn(null);
        Reader.switchOff(ADDRESS);
    }

    /**
     * Device and connection share the same communication type; the parameters are null unless a
     * calibration result is being reused, and 3000 is passed unchanged.
     */
    private static DeviceConnectionInfo over(CommunicationType type, CalibrationParameters parameters) {
        return new DeviceConnectionInfo(type, new Device(DeviceType.MOBY6500, type, "MOB65-0002", ADDRESS), parameters, 3000);
    }

    /**
     * Waits up to ten seconds, so a callback that never comes fails the test with "no callback"
     * instead of hanging it.
     */
    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", event);
        return event;
    }

    private void open(CommunicationType type) throws InterruptedException {
        adapter.open(over(type, null), link);
        assertEquals("open", next());
    }

    @Test
    public void openAndCloseOverBluetooth() throws Exception {
        open(CommunicationType.Bluetooth);
        assertTrue(adapter.isConnected());
        assertEquals(CommunicationType.Bluetooth, adapter.getActiveCommunicationType());
        adapter.close("done", link);
        assertEquals("close done", next());
        assertFalse(adapter.isConnected());
        // Once closed, execute fails at once with an empty message, and no "sent" line comes
        // first.
        adapter.execute(Command.RawCommand, WAIT_FOR_CARD, 1000, commands);
        assertEquals("error RawCommand CardReaderNotConnected ", next());

        // With the reader off, the same open that succeeded before now reports DEVICE_NOT_FOUND
        // through onOpenError.
        Reader.switchOff(ADDRESS);
        adapter.open(over(CommunicationType.Bluetooth, null), link);
        assertEquals("open error DEVICE_NOT_FOUND", next());
    }

    @Test
    public void executeGivesTheReadersAnswer() throws Exception {
        open(CommunicationType.Bluetooth);
        reader.insert(new Card("5413330089600010", "301231", "SILVA/JOAO", "201"));
        adapter.execute(Command.RawCommand, "FF 01 01 00 02 0B B8 00", 5000, commands);
        assertEquals("sent FF 01 01 00 02 0B B8 00", next());
        assertEquals("success RawCommand 10", next());

        adapter.execute(Command.RawCommand, "FF99000000", 5000, commands);
        // Discards the "sent" line; only the error that follows matters here.
        next();
        assertEquals("error RawCommand InstructionNotSupportedByThisReader Error Message: E01B", next());
        // A three-digit command is refused with InvalidParameters before any "sent" line, because
        // this error is the very next event.
        adapter.execute(Command.RawCommand, "FF9", 5000, commands);
        assertEquals("error RawCommand InvalidParameters ", next());
    }

    @Test
    public void cancelAndTimeoutEndAWaitingCommand() throws Exception {
        open(CommunicationType.Bluetooth);
        adapter.execute(Command.RawCommand, WAIT_FOR_CARD, 60000, commands);
        assertEquals("sent " + WAIT_FOR_CARD, next());
        // Cancelling only after the reader reports busy makes sure the cancel hits a command the
        // reader is really handling; the second wait shows the cancel freed the reader.
        PinpadFixture.waitUntil(reader::busy);
        assertTrue(adapter.cancelExecute());
        PinpadFixture.waitUntil(() -> !reader.busy());

        // With a 300 ms limit and no card inserted, onCommandTimeout must fire, and after the
        // reader goes idle no late success or error may follow.
        adapter.execute(Command.RawCommand, WAIT_FOR_CARD, 300, commands);
        assertEquals("sent " + WAIT_FOR_CARD, next());
        assertEquals("timeout RawCommand", next());
        PinpadFixture.waitUntil(() -> !reader.busy());
        assertTrue(events.isEmpty());
    }

    @Test
    public void calibrationFindsTheAudioJackLevel() throws Exception {
        Reader.plugIn(reader);
        reader.jackLevel = 7;
        adapter.open(over(CommunicationType.AudioJack, null), link);
        // Without calibration parameters the plugged-in reader is not reached and open fails, even
        // though the reader answers at level 7.
        assertEquals("open error DEVICE_NOT_FOUND", next());
        adapter.startCalibration(calibration);
        assertEquals("information reader answers at level 7", next());
        assertEquals("calibration Succeeded", next());
        // The parameters kept by onComplete let the second open reach the reader.
        adapter.open(over(CommunicationType.AudioJack, calibrated), link);
        assertEquals("open", next());

        reader.jackLevel = 11;
        adapter.startCalibration(calibration);
        // Stopping right after starting must end the run with Interrupted, not Succeeded.
        adapter.stopCalibration();
        assertEquals("calibration Interrupted", next());
    }

    @Test
    public void triggerRkiInjectsAKeyOverUsb() throws Exception {
        // A fresh adapter that was never opened reports ReaderNotInitialized with a null message
        // and sends nothing.
        new LandiCommunicationAdapter(RuntimeEnvironment.getApplication()).triggerRki("00010003", over(CommunicationType.USB_TLV, null), commands);
        assertEquals("error TriggerRki ReaderNotInitialized null", next());
        Reader.plugIn(reader);
        open(CommunicationType.USB_TLV);
        adapter.triggerRki("00010003", over(CommunicationType.USB_TLV, null), commands);
        assertEquals("success TriggerRki ", next());
        assertEquals(CommunicationType.USB_TLV, adapter.getActiveCommunicationType());
        // The key mapping read from the reader shows the injection actually reached it, not just
        // that the callback reported success.
        Map<Parameter, Object> keys = reader.keyMapping(null);
        assertEquals("BD02", ((KeyMappingInfo) keys.get(Parameter.KeyMappingInfo)).getDukptKeyList().get(0).getKeyName());

        // The same call with a different key argument fails with TriggerRkiFailed and the code
        // 0x02 in its message.
        adapter.triggerRki("KEY-3", over(CommunicationType.USB_TLV, null), commands);
        assertEquals("error TriggerRki TriggerRkiFailed 0x02 ", next());
    }

    @Test
    public void updateFirmwareReportsProgressAndClosesTheLink() throws Exception {
        File uns = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mpos_update.uns");
        // Writes the package into the app files directory and keeps the CRCs it produced, to
        // compare with what the reader ends up holding.
        Map<String, String> crcs = UnsPackage.write(uns, "VERSION 1.02");
        open(CommunicationType.Bluetooth);
        adapter.updateFirmware(uns.getPath(), over(CommunicationType.Bluetooth, null), commands, link);
        assertEquals("progress UpdateFirmware UpdatingFirmware 1/2", next());
        assertEquals("progress UpdateFirmware UpdatingFirmware 2/2", next());
        assertEquals("success UpdateFirmware ", next());
        // After a successful update the adapter closes the link itself, reporting a null message.
        assertEquals("close null", next());
        assertEquals(crcs, reader.firmware);
    }

    @Test
    public void transportErrorsMapToTheirErrorCodes() throws Exception {
        open(CommunicationType.Bluetooth);
        // A path with no file behind it gives DOWNLOAD_ERROR_FILEPATH_WRONG before any progress
        // line.
        adapter.updateFirmware("/no/such/file.uns", over(CommunicationType.Bluetooth, null), commands, link);
        assertEquals("error UpdateFirmware DOWNLOAD_ERROR_FILEPATH_WRONG null", next());

        Reader.switchOff(ADDRESS);
        adapter.execute(Command.RawCommand, WAIT_FOR_CARD, 1000, commands);
        // Losing the reader mid-link fails the command first, then closes the link with the same
        // message, and isConnected turns false.
        assertEquals("error RawCommand CardReaderNotConnected bluetooth channel disconnected", next());
        assertEquals("close bluetooth channel disconnected", next());
        assertFalse(adapter.isConnected());
    }
}
