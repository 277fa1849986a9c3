/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Outcome of an audio-jack calibration.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CalibrationResult {
    Succeeded, Failed, Interrupted;
}
