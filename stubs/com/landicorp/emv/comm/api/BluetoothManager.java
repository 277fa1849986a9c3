/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * The Bluetooth link to a Landi-made reader.
 */
package com.landicorp.emv.comm.api;

public class BluetoothManager extends CommunicationManagerBase {
    BluetoothManager() {
        super(DeviceCommunicationChannel.BLUETOOTH);
    }

    /** How long openDevice waits for the reader, in ms; 0 or less keeps the default. */
    public void setOpeningBreakTimeout(int timeout) {
        if (timeout > 0) openTimeout = timeout;
    }
}
