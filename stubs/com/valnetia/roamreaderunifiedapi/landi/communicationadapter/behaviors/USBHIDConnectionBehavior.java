/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Reopens a USB reader in HID mode through the adapter.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class USBHIDConnectionBehavior {
    public void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo connectionInfo,
                        ConnectionCallback connectionCallback) {
        adapter.open(connectionInfo.withCommunicationChannel(CommunicationType.USB_HID), connectionCallback);
    }
}
