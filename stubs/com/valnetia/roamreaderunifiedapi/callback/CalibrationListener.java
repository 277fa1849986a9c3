/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Hears an audio-jack calibration: its progress in percent, notes, and the parameters found.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters parameters);

    void onInformation(String message);

    void onProgress(double percentage);
}
