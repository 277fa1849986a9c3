/*
 * Mirrors the reader library's device types as a local enum, each entry holding the identically
 * named library constant in ruaDeviceType.
 */
package com.alnolix.lar.bc.rua

enum class DeviceType(val ruaDeviceType: com.valnetia.roamreaderunifiedapi.constants.DeviceType) {
    G4x(com.valnetia.roamreaderunifiedapi.constants.DeviceType.G4x),
    RP350x(com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP350x),
    RP750x(com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP750x),
    /**
     * UNKNOWN sits fourth, not last, so its ordinal is 3. Ordinals follow this declaration order
     * and shift if entries are inserted above.
     */
    UNKNOWN(com.valnetia.roamreaderunifiedapi.constants.DeviceType.UNKNOWN),
    RP450c(com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP450c),
    MOBY3000(com.valnetia.roamreaderunifiedapi.constants.DeviceType.MOBY3000),
    RP45BT(com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP45BT),
    MOBY8500(com.valnetia.roamreaderunifiedapi.constants.DeviceType.MOBY8500),
    RP45USB(com.valnetia.roamreaderunifiedapi.constants.DeviceType.RP45USB),
    MOBY5500(com.valnetia.roamreaderunifiedapi.constants.DeviceType.MOBY5500),
    MOBY6500(com.valnetia.roamreaderunifiedapi.constants.DeviceType.MOBY6500);
}
