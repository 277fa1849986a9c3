/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * What a communication adapter needs to open a reader: the link, the reader, the calibration
 * parameters of an audio jack and how long a Bluetooth connection may take (ms).
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;

public class DeviceConnectionInfo {
    private final CommunicationType communicationChannel;
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    private final int bluetoothConnectionTimeout;

    public DeviceConnectionInfo(CommunicationType communicationChannel, Device device,
                                CalibrationParameters calibrationParameters, int bluetoothConnectionTimeout) {
        this.communicationChannel = communicationChannel;
        this.device = device;
        this.calibrationParameters = calibrationParameters;
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }

    public CommunicationType getCommunicationChannel() {
        return communicationChannel;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    public int getBluetoothConnectionTimeout() {
        return bluetoothConnectionTimeout;
    }

    /** The same reader over another link (USB switches between TLV and HID). */
    public DeviceConnectionInfo withCommunicationChannel(CommunicationType channel) {
        return new DeviceConnectionInfo(channel, device, calibrationParameters, bluetoothConnectionTimeout);
    }
}
