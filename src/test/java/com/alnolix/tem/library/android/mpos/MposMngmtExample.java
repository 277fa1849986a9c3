package com.alnolix.tem.library.android.mpos;

import com.alnolix.lar.bc.PinpadFixture;
import com.valnetia.roamreaderunifiedapi.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Reader management as a caller drives it (run only when named: see the README): over the
 * DeviceManager of an opened BC pinpad on a paired MOB65 reader stand-in, the state report and
 * the file it wrote, then a firmware package checked and applied; each answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MposMngmtExample {
    @Test
    public void reportStateAndFirmwareUpdate() throws Exception {
        PinpadFixture f = new PinpadFixture();
        f.open();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // MposMngmt works over the DeviceManager of the pinpad, so the pinpad must be open first.
        MposMngmt mpos = new MposMngmt(RuntimeEnvironment.getApplication(), (DeviceManager) f.pinpad.getDeviceManager(), "TERM0001");

        mpos.ReportState();
        File state = new File(files, "update/tms/config/_state.json");
        // ReportState writes update/tms/config/_state.json under the files dir; it is printed with
        // an indent of 2.
        System.out.println("ReportState wrote " + state + ":\n" + new JSONObject(new String(Files.readAllBytes(state.toPath()))).toString(2));

        // The package is looked up in a folder named after the reader's serial number.
        File uns = new File(files, "update/tms/import/reader/" + f.reader.serialNumber + "/mpos_update.uns");
        uns.getParentFile().mkdirs();
        UnsPackage.write(uns, "VERSION 1.02");
        System.out.println("firmware package " + uns);
        System.out.println("reader firmware checksums: " + f.reader.firmware);
        // Asked before and after the check: once the package is applied, the answer turns from
        // true to false, as MposMngmtTest asserts.
        System.out.println("UnsUpdateIsRequired: " + mpos.UnsUpdateIsRequired());
        System.out.println("CheckForUnsUpdate: " + mpos.CheckForUnsUpdate());
        System.out.println("UnsUpdateIsRequired: " + mpos.UnsUpdateIsRequired());
        System.out.println("reader firmware checksums: " + f.reader.firmware);
        f.close();
    }
}
