/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * The audio-jack link to the plugged-in reader. The reader hears the phone only when the jack is
 * driven at its level or louder; calibration steps up from level 1 until the reader answers
 * (result 0, the parameters found), finds none (-1) or is stopped (-2). Opening without
 * calibrated parameters drives the jack at the default level.
 */
package com.landicorp.emv.comm.api;

import com.valnetia.roamreaderunifiedapi.device.Reader;

public class AudioJackManager extends CommunicationManagerBase {
    static final int DEFAULT_LEVEL = 5;
    static final int MAX_LEVEL = 10;
    private volatile boolean stopped;

    AudioJackManager() {
        super(DeviceCommunicationChannel.AUDIOJACK);
    }

    @Override
    Reader reach(String identifier, CommParameter parameter) {
        Reader r = Reader.plugged();
        int level = parameter != null ? parameter.level : DEFAULT_LEVEL;
        return r != null && level >= r.jackLevel ? r : null;
    }

    @Override
    public void calibrateCommParameter(String identifier, CalibrateParamCallback callback) {
        stopped = false;
        new Thread(() -> {
            Reader r = Reader.plugged();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                if (stopped) {
                    callback.onComplete(-2, null);
                    return;
                }
                callback.onProgress(100.0 * level / MAX_LEVEL);
                if (r != null && level >= r.jackLevel) {
                    callback.onInformation("reader answers at level " + level);
                    callback.onComplete(0, new CommParameter(level));
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }
            callback.onInformation("no reader answers");
            callback.onComplete(-1, null);
        }, "landi-calibration").start();
    }

    @Override
    public void stopCalibrate() {
        stopped = true;
    }

    public void closeAudioResource() {
        closeDevice();
    }
}
