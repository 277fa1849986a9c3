/*
 * Drives LandiCommunicationAdapter by hand over a Robolectric Bluetooth adapter to a reader
 * switched on at its own address: open, one raw card-wait command with a card inserted, then
 * close. Each callback is printed and, except onProgress, releases one permit on a semaphore.
 * await takes the number of permits each step expects, so the steps run in order, and a missing
 * answer is printed after 10 seconds instead of failing the test.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.device.Card;
import com.valnetia.roamreaderunifiedapi.device.Reader;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The Landi transport as a caller drives it (run only when named: see the README): over
 * Bluetooth to the reader stand-in, open, a raw command with a card inserted, close; each
 * callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiCommunicationAdapterExample implements ConnectionCallback, CommandCallback {
    /**
     * An address other than the fixture's, so this reader is separate from the one in
     * PinpadFixture.
     */
    private static final String ADDRESS = "E8:9A:FF:65:00:02";
    /**
     * Starts with no permits; each counted callback adds one.
     */
    private final Semaphore callbacks = new Semaphore(0);

    @Test
    public void rawCommandOverBluetooth() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Reader reader = Reader.switchOn(ADDRESS, "MOB6500");
        LandiCommunicationAdapter adapter = new LandiCommunicationAdapter(RuntimeEnvironment.getApplication());
        // The device is given as a MOBY6500 over Bluetooth at ADDRESS, with 3000 passed as the
        // connection timeout.
        adapter.open(new DeviceConnectionInfo(CommunicationType.Bluetooth,
                new Device(DeviceType.MOBY6500, CommunicationType.Bluetooth, "MOB65-0002", ADDRESS), null, 3000), this);
        // One permit for onOpenSuccess or onOpenError.
        await(1);
        reader.insert(new Card("5413330089600010", "301231", "SILVA/JOAO", "201"));
        // wait up to 3000 ms (0BB8) for a card: the reader answers 10 for a chip card
        adapter.execute(Command.RawCommand, "FF01010002 0BB8 00", 5000, this);
        // Two permits: onCommandSent, then onSuccess or onError.
        await(2);
        adapter.close("done", this);
        // One permit for onClose.
        await(1);
    }

    private void await(int n) throws InterruptedException {
        // Waits up to 10 seconds for all n permits at once; if they do not come, it prints a note
        // and the test goes on.
        if (!callbacks.tryAcquire(n, 10, TimeUnit.SECONDS)) System.out.println("(no answer in 10 s)");
    }

    private void print(String line) {
        System.out.println(line);
        // Every callback that prints through here counts toward the waiting step.
        callbacks.release();
    }

    @Override
    public void onOpenSuccess() {
        print("open: onOpenSuccess");
    }

    @Override
    public void onOpenError(LandiDeviceStatus deviceStatus) {
        print("open: onOpenError " + deviceStatus);
    }

    @Override
    public void onClose(String message) {
        print("close: onClose " + message);
    }

    @Override
    public void onCommandSent(Command command, String commandHex) {
        print(command + ": onCommandSent " + commandHex);
    }

    @Override
    public void onProgress(Command command, ProgressMessage message, String additionalMessage) {
        // Progress prints directly, without a permit, since how many progress messages arrive is
        // not fixed.
        System.out.println(command + ": onProgress " + message + " " + additionalMessage);
    }

    @Override
    public void onSuccess(Command command, byte[] data) {
        print(command + ": onSuccess " + ByteUtils.byteArray2HexString(data));
    }

    @Override
    public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
        print(command + ": onError " + errorCode + " " + message);
    }

    @Override
    public void onSuspended(Command command) {
        print(command + ": onSuspended");
    }

    @Override
    public void onCommandTimeout(Command command, String message) {
        print(command + ": onCommandTimeout " + message);
    }
}
