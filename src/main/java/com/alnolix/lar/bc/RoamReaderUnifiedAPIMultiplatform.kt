/*
 * Exposes the static RoamReaderUnifiedAPI version and its supported devices mapped onto
 * DeviceType.
 */
package com.alnolix.lar.bc

import com.alnolix.lar.bc.rua.DeviceType
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI

class RoamReaderUnifiedAPIMultiplatform {
  
  val apiVersion: String
    get() = RoamReaderUnifiedAPI.getApiVersion()
  
  val supportedDevices: List<DeviceType>
    get() {
      // Devices are matched by name, so each toString must equal a DeviceType constant or valueOf
      // throws.
      return RoamReaderUnifiedAPI.getSupportedDevices().map { DeviceType.valueOf(it.toString()) }
    }
  
}
