/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Hears an exchange (or, given to openDevice, the link): the bytes sent, progress notes from the
 * reader, its answer, no answer in time, or an error code (see CommunicationManagerBase).
 */
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {
    void onSendOK();

    void onProgress(byte[] data);

    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String message);
}
