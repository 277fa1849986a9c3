/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * What a Landi link answered to openDevice.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

public enum LandiDeviceStatus {
    OPEN_DEVICE_SUCCESS(0), DEVICE_NOT_FOUND(-1), COMMUNICATION_DISABLED(-2), OPEN_DEVICE_BROKEN_OFF(-3),
    OPEN_DEVICE_TIMEOUT(-4), UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    LandiDeviceStatus(int code) {
        this.code = code;
    }

    public static LandiDeviceStatus getEnum(int code) {
        for (LandiDeviceStatus s : values()) if (s.code == code) return s;
        return UNKNOWN;
    }
}
