package com.alnolix.lar.bc.kmp

import com.alnolix.lar.bc.log.Logger
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import com.alnolix.lar.bc.rua.DeviceResponseHandler as CommonDeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter as CommonParameter
import com.alnolix.lar.bc.rua.ProgressMessage as CommonProgressMessage

/**
 * Adapts Roam reader callbacks to the library's own handler, translating RUA enums by name before
 * forwarding.
 */
internal open class ResponseHandler(private val handler: CommonDeviceResponseHandler): DeviceResponseHandler {

    companion object {
        private const val TAG = "DMM.ResponseHandler"
        /** One callback at a time, in the order the reader gave them. */
        @OptIn(ExperimentalCoroutinesApi::class)
        private val ordered = Dispatchers.Default.limitedParallelism(1)
    }

    override fun onResponse(responseMap: MutableMap<Parameter, Any?>?) {
        Logger.d(TAG, "onResponse - $responseMap")
        // Each callback starts a new coroutine, so forwarding never blocks the reader thread; they
        // run one at a time, so callbacks reach the handler in the reader's order.
        CoroutineScope(ordered).launch {
            val ruaCommonResponseMap = mutableMapOf<CommonParameter, Any>()
            // A null map throws inside the coroutine, and any key without a same-named library
            // Parameter makes valueOf throw, so the handler never gets that response.
            responseMap!!.forEach { r ->
                // Translate each RUA key into the library's Parameter by its name
                r.value?.let { ruaCommonResponseMap[CommonParameter.valueOf(r.key.toString())] = it }
            }
            Logger.d(TAG, "onResponse - New response map: $ruaCommonResponseMap")
            handler.onResponse(ruaCommonResponseMap) }
    }

    override fun onProgress(ruaMessage: ProgressMessage?, additionalMessage: String?) {
        Logger.d(TAG, "onProgress: $ruaMessage - $additionalMessage")
        CoroutineScope(ordered).launch {
            // A null message falls back to Unknown; a non-null name missing from the library enum
            // makes valueOf throw.
            val ruaProgressMessage = if (ruaMessage?.toString().isNullOrEmpty()) {
                CommonProgressMessage.Unknown
            } else {
                CommonProgressMessage.valueOf(ruaMessage.toString())
            }
            // A null additional message is passed on as an empty string.
            handler.onProgress(ruaProgressMessage, additionalMessage ?: "")
        }
    }
}
