/*
 * Reads device identifiers from Android's TelephonyManager and the default BluetoothAdapter, using
 * a Context passed in by the caller and keeping no state between calls.
 */
package br.com.jaldazo.msitef.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class AppInfo {

    @SuppressLint("HardwareIds")
    public String getMyPhoneNumber(Context context) throws SecurityException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getLine1Number();
    }

    /**
     * Returns a telephony id, or the Bluetooth address when that id is null or empty; the result
     * is null if both are absent, for example when the device has no Bluetooth adapter.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getDeviceId(Context context) throws SecurityException {
        String id;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The Bluetooth address is read before the branch, so it is fetched even when a telephony
        // id is the one returned.
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        @SuppressLint("HardwareIds")
        String btmac = ba != null ? ba.getAddress() : null;
        // From API 26, GSM phones give the IMEI and every other phone type gives the MEID; older
        // versions use getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                id = telephony.getImei();
            } else {
                id = telephony.getMeid();
            }
        } else {
            id = telephony.getDeviceId();
        }

        // Falls back to the Bluetooth MAC address when no telephony id is available
        if (id == null || (id != null && id.equals(""))) {
            return btmac;
        } else {
            return id;
        }

    }
}
