/*
 * Keeps a fixed capability table for the supported reader types and answers lookups against it.
 * The init block fills devices through build(), which turns an alternating key and value argument
 * list into a map. propertyValid and propertyString read that table for the has… checks and for
 * address and name matching. A type not in the table, or a characteristic not listed for it, reads
 * as absent.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.RoamReaderUnifiedAPIMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceType

object DeviceTypeHelper {
    private const val TAG = "DeviceTypeHelper"
    /**
     * Values are a String for Name and Bluetooth and a Boolean for the other characteristics.
     */
    private val devices: MutableMap<DeviceType, Map<Characteristic, Any?>>

    init {
        // The API object is used only to size the map; a null supportedDevices makes !! throw and
        // the object fail to initialise.
        val api = RoamReaderUnifiedAPIMultiplatform()

        val supported = api.supportedDevices!!
        devices = HashMap(supported.size)

        devices[DeviceType.RP750x] = build(
            Characteristic.Name, "RP750",
            Characteristic.Bluetooth, "8C:DE:52",
            Characteristic.AudioJack, true,
            Characteristic.Chip, true,
            Characteristic.MagStripe, true,
            Characteristic.Contactless, true,
            Characteristic.Display, true,
            Characteristic.Pinpad, true,
            Characteristic.ModelVersion, true
        )
        devices[DeviceType.MOBY8500] = build(
            Characteristic.Name, "MOB85",
            Characteristic.Bluetooth, "E8:9A:FF",
            Characteristic.AudioJack, false,
            Characteristic.Chip, true,
            Characteristic.MagStripe, true,
            Characteristic.Contactless, true,
            Characteristic.Display, true,
            Characteristic.Pinpad, true,
            Characteristic.ModelVersion, true
        )
        devices[DeviceType.MOBY6500] = build(
            Characteristic.Name, "MOB65",
            Characteristic.Bluetooth, "E8:9A:FF",
            Characteristic.AudioJack, false,
            Characteristic.Chip, true,
            Characteristic.MagStripe, true,
            Characteristic.Contactless, true,
            Characteristic.Display, true,
            Characteristic.Pinpad, true,
            Characteristic.ModelVersion, true
        )
        devices[DeviceType.RP350x] = build(
            Characteristic.Name, "RP350",
            Characteristic.AudioJack, true,
            Characteristic.Chip, true,
            Characteristic.ModelVersion, true
        )
        devices[DeviceType.G4x] = build(
            Characteristic.Name, "G4x",
            Characteristic.AudioJack, true,
            Characteristic.MagStripe, true
        )
    }

    private fun build(vararg data: Any?): Map<Characteristic, Any?> {
        val map = HashMap<Characteristic, Any?>()
        // Arguments alternate key and value; an odd count throws IllegalArgumentException and a
        // non-Characteristic in a key slot throws ClassCastException.
        require(data.size % 2 == 0) { "Odd number of arguments" }

        var key: Characteristic? = null
        data.forEachIndexed { i, obj ->
            when (i % 2) {
                0 -> key = obj as Characteristic
                1 -> map[key!!] = obj
            }
        }

        return map
    }

    private fun propertyValid(target: DeviceType, c: Characteristic): Boolean {
        if (devices[target] == null) return false
        if (!devices[target]!!.containsKey(c)) return false
        // A Boolean value is returned as is, while any other stored value, such as a Bluetooth
        // prefix string, counts as present, which is how hasBluetooth works.
        return if (devices[target]!![c] is Boolean) {
            devices[target]!![c] as Boolean
        } else {
            true
        }
    }

    private fun propertyString(target: DeviceType, c: Characteristic): String? {
        val ret: String?
        ret = when {
            devices[target] == null -> {
                null
            }
            !devices[target]!!.containsKey(c) -> {
                null
            }
            // Only String values are returned; Boolean entries yield null.
            devices[target]!![c] !is String -> {
                null
            }
            else -> {
                devices[target]!![c] as String?
            }
        }
        return ret
    }

    fun hasBluetooth(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.Bluetooth)
    }

    fun hasDisplay(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.Display)
    }

    fun hasChipReader(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.Chip)
    }

    fun supportContactless(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.Contactless)
    }

    fun hasPinpad(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.Pinpad)
    }

    fun hasModelVersionFormat(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.ModelVersion)
    }

    fun hasAudioJack(target: DeviceType): Boolean {
        return propertyValid(target, Characteristic.AudioJack)
    }

    /**
     * Returns the map's live key view, whose iteration order is the HashMap's, not the order
     * entries were added.
     */
    fun getSupportedDevices(): Set<DeviceType> {
        return devices.keys
    }

    fun getBluetoothDevices(): List<DeviceType> {
        val ret = ArrayList<DeviceType>(devices.size)
        getSupportedDevices().forEach {
            if (hasBluetooth(it)) {
                ret.add(it)
            }
        }
        return ret
    }

    /**
     * Types whose AudioJack entry is false are excluded, as are types with no such entry.
     */
    fun getAudioJackDevices(): List<DeviceType> {
        val ret = ArrayList<DeviceType>(devices.size)
        getSupportedDevices().forEach {
            if (hasAudioJack(it)) {
                ret.add(it)
            }
        }
        return ret
    }

    /**
     * Returns the first Bluetooth-capable type whose stored prefix starts the address, or null;
     * two entries share the same prefix, so which of them matches depends on the map's iteration
     * order.
     */
    fun getTypeFromAddress(address: String): DeviceType? {
        var ret: DeviceType? = null
        for (type in getBluetoothDevices()) {
            val addressPrefix = propertyString(type, Characteristic.Bluetooth)
            if (addressPrefix != null && address.startsWith(addressPrefix)) {
                ret = type
                break
            }
        }
        return ret
    }

    /**
     * Only types with a Bluetooth entry are searched, so types that list a Name but no Bluetooth
     * entry are never returned.
     */
    fun getTypeFromName(name: String): DeviceType? {
        Logger.d(TAG, "getTypeFromName: ${name}")
        var ret: DeviceType? = null
        for (type in getBluetoothDevices()) {
            Logger.d(TAG, "type: $type")
            val namePrefix = propertyString(type, Characteristic.Name)
            Logger.d(TAG, "deviceNme: $namePrefix")
            if (namePrefix != null && name.startsWith(namePrefix)) {
                Logger.d(TAG, "ret: $type")
                ret = type
                break
            }
        }
        Logger.d(TAG, "ret: $ret")
        return ret
    }

    /**
     * Private, so callers reach characteristics only through the has… functions and the name and
     * address lookups.
     */
    private enum class Characteristic {
        Name,
        Bluetooth,
        AudioJack,
        Chip,
        MagStripe,
        Contactless,
        Display,
        Pinpad,
        ModelVersion
    }
}
