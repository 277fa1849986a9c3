/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Hears an audio-jack calibration.
 */
package com.landicorp.emv.comm.api;

public interface CalibrateParamCallback {
    void onProgress(double percentage);

    void onInformation(String message);

    void onComplete(int result, CommParameter parameter);
}
