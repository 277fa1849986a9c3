/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Translates between the SDK's link types and a Landi link's channels, and reads a Landi
 * reader's progress notes (one byte: the message's place in ProgressMessage).
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

public final class LandiHelper {
    private LandiHelper() {
    }

    public static CommunicationType getCommunicationType(DeviceCommunicationChannel channel) {
        if (channel == null) return CommunicationType.UNKNOWN;
        switch (channel) {
            case BLUETOOTH:
                return CommunicationType.Bluetooth;
            case USB_TLV:
                return CommunicationType.USB_TLV;
            case USB_HID:
                return CommunicationType.USB_HID;
            default:
                return CommunicationType.AudioJack;
        }
    }

    /** The Landi channel of a link; the audio jack for any other. */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(CommunicationType type) {
        if (type == CommunicationType.Bluetooth) return DeviceCommunicationChannel.BLUETOOTH;
        if (type == CommunicationType.USB_TLV) return DeviceCommunicationChannel.USB_TLV;
        if (type == CommunicationType.USB_HID) return DeviceCommunicationChannel.USB_HID;
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    public static ProgressMessage getProgressMessage(String hex) {
        try {
            int n = Integer.parseInt(hex, 16);
            if (n < ProgressMessage.values().length) return ProgressMessage.values()[n];
        } catch (NumberFormatException | NullPointerException e) {
            // not a progress note
        }
        return ProgressMessage.Unknown;
    }
}
