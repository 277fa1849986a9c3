package com.alnolix.lar.bc.rua

/**
 * Callback receiving intermediate progress and the final response for a command sent to the
 * reader.
 */
interface DeviceResponseHandler {
    fun onProgress(message: ProgressMessage, additionalMessage: String)

    /**
     * The data associated with the response.
     */
    fun onResponse(data: Map<Parameter, Any>)
}
