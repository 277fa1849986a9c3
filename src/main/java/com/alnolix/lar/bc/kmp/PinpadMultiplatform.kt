/*
 * Drives the attached pinpad through the ROAM Reader Unified API. init must run first: it stores
 * the Android Context and loads the key locator mapping from a raw resource. check then picks a
 * Bluetooth reader, creates the device managers and publishes the API's manager to PinpadState.
 * release withdraws that manager from PinpadState and releases the wrapper. configureBeep only
 * works after check has set deviceManager.
 */
package com.alnolix.lar.bc.kmp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context

import com.alnolix.lar.bc.R
import com.alnolix.lar.bc.controller.helper.DeviceTypeHelper
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType
import com.valnetia.roamreaderunifiedapi.data.Device

import java.io.InputStream

import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Wraps the ROAM Reader Unified API for the attached pinpad: key mapping setup,
 * reader activation and release.
 */
class PinpadMultiplatform {
    // device manager for the attached pinpad
    var deviceManager: DeviceManagerMultiplatform? = null
        /**
         * Set by check even when activation fails, and kept after release.
         */
        private set

    // the target reader
    private var target: Device? = null

    private var mContext: Context? = null

    fun getContext(): Any? {
        return mContext
    }

    /**
     * Call this to setup the key mapping and api.
     */
    fun init(parameters: Map<String, Any?>?): Boolean {
        // parameters must hold an Android Context under "context"; "keymap" may hold a raw
        // resource id.
        mContext = parameters!!["context"] as Context
        Logger.d(TAG, "Setting debug mode: false")
        // Production mode is on and debug logging off in every case.
        RoamReaderUnifiedAPI.setProductionMode(true)
        RoamReaderUnifiedAPI.enableDebugLogging(false)

        var resId = parameters["keymap"] as Int?
        Logger.d(TAG, "resId: $resId")
        if(resId == null) {
            resId = R.raw.keymap
            Logger.d(TAG, "Using R.raw.keymap - resId: $resId")
        }

        val file: InputStream = mContext!!.resources.openRawResource(resId)
        // The result is whether the key map file was read without an I/O error.
        return keyLocatorMapping.load(file)
    }

    /**
     * Picks the target reader (the given Bluetooth device, or else the first bonded device of a
     * known type) and activates it. Returns whether the reader was activated.
     */
    fun check(bluetoothDevice: Any? = null): Boolean {
        var activationStatus = false
        if (bluetoothDevice is BluetoothDevice) {
            Logger.d(
                TAG,
                "Bluetooth - name: " + bluetoothDevice.name + ", address: " + bluetoothDevice.address
            )
            // DeviceTypeHelper decides from the device name whether it is a supported reader. An
            // unknown name leaves target as it was.
            val type = DeviceTypeHelper.getTypeFromName(bluetoothDevice.name)
            if (type != null) {
                target = Device(
                    type.ruaDeviceType,
                    CommunicationType.Bluetooth,
                    bluetoothDevice.name,
                    bluetoothDevice.address
                )
            }
        } else if (verifyBluetooth()) {
            // Without an explicit device, the first bonded device with a known name is chosen, and
            // only while the adapter is enabled.
            for (bt in BluetoothAdapter.getDefaultAdapter().bondedDevices) {
                val type = DeviceTypeHelper.getTypeFromName(bt.name)
                if (type != null) {
                    Logger.d(
                        TAG,
                        "Bluetooth - name: " + bt.name + ", address: " + bt.address
                    )
                    // Overwrites any earlier target. check never clears it, so a call that finds
                    // no known reader reuses the previous one.
                    target = Device(
                        type.ruaDeviceType,
                        CommunicationType.Bluetooth,
                        bt.name,
                        bt.address
                    )
                    break
                }
            }
        }

        // activate device
        if (target != null) {
            val ruaDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(target!!.deviceType)
            PinpadState.setDeviceManager(ruaDeviceManager)
            deviceManager = DeviceManagerMultiplatform(ruaDeviceManager)
            // Stays false when the API gives no manager, no configuration manager or no activation
            // result.
            ruaDeviceManager?.configurationManager?.activateDevice(target!!)?.let {
                activationStatus = it
            }
        } else {
            Logger.e(TAG, "check: target null, returning false")
        }
        return activationStatus
    }

    fun release(): Boolean {
        var releaseStatus = false
        deviceManager?.let {
            // Cleared before release so PinpadState no longer holds the manager being released.
            PinpadState.setDeviceManager(null)
            releaseStatus = it.release()
        }
        return releaseStatus
    }

    /**
     * Enables or disables the reader's beep. Returns null when no device manager is set.
     */
    fun configureBeep(
        disableBeep: Boolean,
        handler: DeviceResponseHandler,
    ): Boolean? {
        return deviceManager?.configureBeep(disableBeep, handler)
    }

    private fun verifyBluetooth(): Boolean {
        // False when the device has no Bluetooth adapter or it is turned off.
        return BluetoothAdapter.getDefaultAdapter()?.let { adapter ->
            adapter.isEnabled
        } ?: return false
    }

    private val keyLocatorMapping = KeyLocatorMappingMultiplatform()

    fun getKeyLocatorMapping(): KeyLocatorMappingMultiplatform {
        return keyLocatorMapping
    }

    companion object {
        private const val TAG = "PinpadMultiplatform"
    }
}
