/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Entry point: one device manager per reader model.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.device.UnsFile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class RoamReaderUnifiedAPI {
    private static final Map<DeviceType, DeviceManager> MANAGERS = new EnumMap<>(DeviceType.class);
    private static boolean productionMode;
    private static boolean debugLogging;

    private RoamReaderUnifiedAPI() {
    }

    public static String getApiVersion() {
        return "1.0-standin";
    }

    public static List<DeviceType> getSupportedDevices() {
        List<DeviceType> list = new ArrayList<>();
        for (DeviceType t : DeviceType.values()) if (t != DeviceType.UNKNOWN) list.add(t);
        return list;
    }

    public static void setProductionMode(boolean enabled) {
        productionMode = enabled;
    }

    public static void enableDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    /** Whether the file is a firmware package a reader can load. */
    public static boolean isValidUnsFile(String path) {
        return UnsFile.read(path) != null;
    }

    /** The manager for a model, or null for an unknown one. */
    public static synchronized DeviceManager getDeviceManager(DeviceType type) {
        if (type == null || type == DeviceType.UNKNOWN) return null;
        return MANAGERS.computeIfAbsent(type, DeviceManager::new);
    }
}
