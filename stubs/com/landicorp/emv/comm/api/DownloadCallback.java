/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Hears a firmware download: files loaded of the total, done, or an error code.
 */
package com.landicorp.emv.comm.api;

public interface DownloadCallback {
    void onDownloadProgress(int completed, int total);

    void onDownloadComplete();

    void onDownloadError(int code);
}
