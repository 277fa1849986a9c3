/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Firmware download over a USB HID link: the manager's download (the reader restarts after it
 * either way).
 */
package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;

public class download {
    private volatile CommunicationManagerBase manager;

    public void downLoad(CommunicationManagerBase manager, String path, DownloadCallback callback, boolean restart) {
        this.manager = manager;
        if (manager == null) callback.onDownloadError(-6);
        else manager.downLoad(path, callback);
    }

    public void cancelDownload() {
        CommunicationManagerBase m = manager;
        if (m != null) m.cancelDownload();
    }
}
