/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Link parameters an audio-jack calibration found, to open the reader with.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

public class CalibrationParameters {
    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
