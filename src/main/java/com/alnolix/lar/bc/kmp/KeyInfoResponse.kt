/*
 * Adapts a reader response before handing it to a DeviceResponseHandler. It rebuilds the map with
 * the project's own Parameter keys and swaps the key mapping details for a single KSN. The work
 * runs in a new coroutine on Dispatchers.Default, so the wrapped handler is called on a background
 * thread after onResponse has returned.
 */
package com.alnolix.lar.bc.kmp

import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ResponseCode
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class KeyInfoResponse(private val keyId: String, private val handler: DeviceResponseHandler) :
    ResponseHandler(handler) {
    companion object {
        private const val TAG = "DMM.KeyInfoResponse"
    }

    /**
     * Converts the response keys to the library's parameters and replaces the key mapping info
     * with the KSN of the DUKPT key whose name contains [keyId], without colons.
     */
    override fun onResponse(responseMap: MutableMap<Parameter, Any?>?) {
        Logger.d(TAG, "onResponse - $responseMap")

        CoroutineScope(Dispatchers.Default).launch {

            val map: MutableMap<com.alnolix.lar.bc.rua.Parameter, Any> = mutableMapOf()
            responseMap!!.entries.forEach {
                // Keys are matched by enum constant name, so each library parameter needs a
                // same-named constant in the project's Parameter.
                val key = com.alnolix.lar.bc.rua.Parameter.valueOf(it.key.toString())
                val value = it.value ?: return@forEach
                map[key] = value
            }
            val keyMappingInfo = map[com.alnolix.lar.bc.rua.Parameter.KeyMappingInfo] as KeyMappingInfo?
            var ksn: String?
            if (keyMappingInfo != null) {
                // Takes the first DUKPT key whose name contains keyId. A response without key
                // mapping info passes through unchanged.
                ksn = keyMappingInfo.dukptKeyList.firstOrNull { it.keyName.contains(keyId) }?.ksn
                if (ksn == null) {
                    map[com.alnolix.lar.bc.rua.Parameter.ResponseCode] = ResponseCode.Error
                } else {
                    // For example, a KSN of FF:FF:01 becomes FFFF01.
                    ksn = ksn.replace(":", "")
                    map[com.alnolix.lar.bc.rua.Parameter.KeyMappingInfo] = ksn
                }
            }
            Logger.d(TAG, "onResponse - New response map: $map")
            handler.onResponse(map)
        }
    }
}
