/*
 * Tests MposMngmt over the DeviceManager of an opened pinpad, using files under the app's files
 * directory. ReportState writes _state.json from the reader's values. CheckForUnsUpdate and
 * UnsUpdateIsRequired compare a .uns package, kept in a folder named by reader serial number, with
 * the reader's firmware checksums. Tests cover a missing or broken package, and a check cancelled
 * while it waits behind a busy reader.
 */
package com.alnolix.tem.library.android.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.PinpadFixture;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Reader management over the reader of an opened pinpad: state report, firmware check and update. */
@RunWith(RobolectricTestRunner.class)
public class MposMngmtTest {
    private PinpadFixture f;
    private DeviceManager deviceManager;
    private MposMngmt mpos;
    private File uns;

    @Before
    public void setUp() throws Exception {
        f = new PinpadFixture();
        f.open();
        // The management object shares the pinpad's device manager, so it uses the same connected
        // reader.
        deviceManager = (DeviceManager) f.pinpad.getDeviceManager();
        mpos = new MposMngmt(RuntimeEnvironment.getApplication(), deviceManager, "TERM0001");
        // The package path includes the reader's serial number; its folder is created so each test
        // can write the file.
        uns = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "update/tms/import/reader/" + f.reader.serialNumber + "/mpos_update.uns");
        uns.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void reportStateWritesTheReadersValuesAndStopsAtAReaderError() throws Exception {
        f.reader.injectDukptKey("00010002", "FFFF9876543210E00000");
        f.reader.loadCertificateFile("CA01", "3");
        mpos.ReportState();
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/tms/config/_state.json");
        JSONObject report = new JSONObject(new String(Files.readAllBytes(state.toPath())));
        JSONObject version = report.getJSONObject("ReaderVersionInfo");
        assertEquals(f.reader.serialNumber, version.getString("InterfaceDeviceSerialNumber"));
        assertEquals(f.reader.firmwareVersion, version.getJSONObject("user_file_version").getString("Version"));
        assertEquals(f.reader.firmware.get("BOOT"), report.getJSONObject("FirmwareChecksumInfo")
                .getJSONObject("FW").getJSONArray("details").getJSONObject(0).getString("Chk"));
        assertEquals("3", report.getJSONObject("CertificateFilesVersionInfo").getJSONArray("CertificateFiles")
                .getJSONObject(0).getString("version"));
        // The 20-digit KSN is reported as its 10 bytes, joined by colons.
        assertEquals("FF:FF:98:76:54:32:10:E0:00:00", report.getJSONObject("KeyMappingInfo")
                .getJSONArray("DukptKeyList").getJSONObject(0).getString("KSN"));
        // The counter covers commands already sent, including those from open and from this
        // report.
        assertTrue(report.getJSONObject("DeviceStatistics").getInt("SystemCountCommands") > 5);
        assertEquals("TERM0001", report.getJSONObject("MobileInfo").getString("TerminalId"));

        assertTrue(state.delete());
        // With the pinpad closed, the reader calls fail and ReportState stops before writing the
        // file.
        f.close();
        mpos.ReportState();
        assertFalse(state.exists());
    }

    @Test
    public void unsUpdateIsCheckedAndApplied() throws Exception {
        // write returns the CRC32 of each entry, which the reader's firmware map should equal
        // after an update.
        Map<String, String> crcs = UnsPackage.write(uns, "VERSION 1.02");
        assertTrue(mpos.UnsUpdateIsRequired());
        // Applying the package makes the reader's checksums equal the package's, so no update is
        // needed afterwards.
        assertEquals(0, mpos.CheckForUnsUpdate());
        assertEquals(crcs, f.reader.firmware);
        assertFalse(mpos.UnsUpdateIsRequired());
        // New content changes the CRCs, so the same package path needs an update again.
        UnsPackage.write(uns, "VERSION 1.03");
        assertTrue(mpos.UnsUpdateIsRequired());
    }

    @Test
    public void missingOrInvalidUnsFileNeedsNoUpdate() throws Exception {
        Map<String, String> factory = new HashMap<>(f.reader.firmware);
        // With no package file, no update is needed, and the check does nothing and returns 0.
        assertFalse(mpos.UnsUpdateIsRequired());
        assertEquals(0, mpos.CheckForUnsUpdate());
        byte[] bad = new byte[300];
        bad[18] = 1; // one entry, its offset past the end
        // Byte 129 is the second byte of the little-endian offset at 128, so the offset is 2 × 256
        // = 512, past the 300-byte file.
        bad[129] = 2;
        Files.write(uns.toPath(), bad);
        assertFalse(mpos.UnsUpdateIsRequired());
        assertEquals(0, mpos.CheckForUnsUpdate());
        // Neither check touched the reader's firmware.
        assertEquals(factory, f.reader.firmware);
    }

    @Test
    public void cancelCurrentOperationReleasesAWaitingCall() throws Exception {
        UnsPackage.write(uns, "VERSION 1.02");
        // the reader is busy waiting for a card, so the update waits behind it
        deviceManager.getConfigurationManager().sendRawcommand("FF01010002753000", new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        });
        PinpadFixture.waitUntil(f.reader::busy);
        // MIN_VALUE shows whether the thread never stored a result.
        int[] result = {Integer.MIN_VALUE};
        Thread caller = new Thread(() -> result[0] = mpos.CheckForUnsUpdate());
        caller.start();
        // TIMED_WAITING means the check is blocked in its timed wait for the reader.
        PinpadFixture.waitUntil(() -> caller.getState() == Thread.State.TIMED_WAITING);
        mpos.CancelCurrentOperation();
        caller.join(5000);
        // The cancelled call returns the ordinal of DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED.
        assertEquals(ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED.ordinal(), result[0]);

        // the cancelled check's late answers (no uns file: done) must not end the next report early
        assertTrue(uns.delete());
        Thread report = new Thread(mpos::ReportState);
        report.start();
        PinpadFixture.waitUntil(() -> report.getState() == Thread.State.TIMED_WAITING);
        // Ending the reader's card wait lets the report's reader calls go through.
        f.reader.cancel();
        report.join(5000);
        // The report ran to the end and wrote its file.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/tms/config/_state.json").exists());
    }
}
