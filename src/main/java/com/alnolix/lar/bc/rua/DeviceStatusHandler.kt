/*
 * Callback contract for reader connection changes and error messages.
 */
package com.alnolix.lar.bc.rua

interface DeviceStatusHandler {
    fun onConnected()
    fun onDisconnected()
    fun onError(message: String)
}
