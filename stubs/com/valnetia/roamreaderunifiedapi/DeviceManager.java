/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Manages the link to the reader that ConfigurationManager.activateDevice chose: initialize
 * connects to that bonded reader, release disconnects; the managers send requests over it.
 */
package com.valnetia.roamreaderunifiedapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.device.Reader;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceManager {
    private final DeviceType type;
    private final ConfigurationManager configurationManager = new ConfigurationManager(this);
    private final TransactionManager transactionManager = new TransactionManager(this);
    private volatile Device device;
    private volatile Reader reader;

    DeviceManager(DeviceType type) {
        this.type = type;
    }

    public DeviceType getType() {
        return type;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Connects to the activated reader; the handler hears onConnected, or onError when the reader
     * is not in range or Bluetooth is off. False when there is nothing to connect to.
     */
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        Device target = device;
        if (context == null || handler == null || target == null) return false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Reader found = Reader.inRange(target.getAddress());
        if (found == null || adapter == null || !adapter.isEnabled()) {
            new Thread(() -> handler.onError("Reader " + target + " not reachable")).start();
            return true;
        }
        reader = found;
        found.connect(handler);
        return true;
    }

    public boolean release() {
        Reader old = reader;
        reader = null;
        if (old != null) old.disconnect();
        return true;
    }

    public void getDeviceStatistics(DeviceResponseHandler handler) {
        post(Command.DeviceStatistics, handler, (r, x) -> r.statistics(x));
    }

    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        post(Command.EnableFirmwareUpdateMode, handler, (r, x) -> r.enableFirmwareUpdate(x));
    }

    /** Loads the firmware package at the path; the reader must be in firmware update mode. */
    public void updateFirmware(String path, DeviceResponseHandler handler) {
        post(Command.UpdateFirmware, handler, (r, x) -> r.updateFirmware(x, path));
    }

    void activate(Device target) {
        device = target;
    }

    /** Sends a request to the connected reader; without one the handler gets CardReaderNotConnected. */
    void post(Command command, DeviceResponseHandler handler, Reader.Job job) {
        Reader r = reader;
        if (r != null) {
            r.post(command, handler, job);
            return;
        }
        new Thread(() -> {
            Map<Parameter, Object> response = new LinkedHashMap<>();
            response.put(Parameter.Command, command);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.CardReaderNotConnected);
            handler.onResponse(response);
        }).start();
    }

    void cancel() {
        Reader r = reader;
        if (r != null) r.cancel();
    }
}
