/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * A reader to connect to: its model, link and name/address on that link.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public class Device {
    private final DeviceType deviceType;
    private final CommunicationType communicationType;
    private final String name;
    private final String address;

    public Device(DeviceType deviceType, CommunicationType communicationType, String name, String address) {
        this.deviceType = deviceType;
        this.communicationType = communicationType;
        this.name = name;
        this.address = address;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** How a link finds the reader: its address. */
    public String getIdentifier() {
        return address;
    }

    @Override
    public String toString() {
        return deviceType + " " + name + " (" + address + ")";
    }
}
