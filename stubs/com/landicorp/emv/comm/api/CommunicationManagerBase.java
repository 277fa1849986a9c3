/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * The link to a Landi-made reader over one channel: it opens to the reader (by Bluetooth address,
 * or the one plugged into the audio jack or USB port), passes it command bytes and hands back its
 * answer, and loads firmware packages into it.
 * Codes: openDevice 0 opened, -1 no such reader, -2 Bluetooth off, -3 broken off, -4 timed out.
 * exchangeData 0 sent, -1 busy, -2 not open. onError 20 Bluetooth link lost, 21 reader no longer
 * detected on the audio jack, 22 exchange cancelled, -10 USB reader unplugged. Download errors
 * -1 not a firmware package, -4 no such file, -6 link not open, -7 already downloading, -10 USB
 * reader unplugged, -11 Bluetooth link lost, -14 cancelled.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.device.Reader;
import com.valnetia.roamreaderunifiedapi.device.UnsFile;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class CommunicationManagerBase {
    public enum DeviceCommunicationChannel { AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV }

    public enum CommunicationMode { MODE_DUPLEX }

    private static final Map<DeviceCommunicationChannel, CommunicationManagerBase> INSTANCES =
            new EnumMap<>(DeviceCommunicationChannel.class);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "landi-timer");
        t.setDaemon(true);
        return t;
    });

    private final DeviceCommunicationChannel channel;
    volatile int openTimeout = 10000;
    private volatile Reader reader;
    private volatile boolean connected;
    private volatile CommunicationCallBack events;
    private volatile CountDownLatch opening;
    private volatile boolean openBroken;
    private volatile boolean downloadCancelled;
    private boolean downloading;
    private Exchange current;

    CommunicationManagerBase(DeviceCommunicationChannel channel) {
        this.channel = channel;
    }

    /** The one manager of a channel. */
    public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        return INSTANCES.computeIfAbsent(channel, c -> c == DeviceCommunicationChannel.BLUETOOTH ? new BluetoothManager()
                : c == DeviceCommunicationChannel.AUDIOJACK ? new AudioJackManager() : new CommunicationManagerBase(c) { });
    }

    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return channel;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The reader this channel reaches with the parameters, or null. */
    Reader reach(String identifier, CommParameter parameter) {
        if (channel != DeviceCommunicationChannel.BLUETOOTH) return Reader.plugged();
        return identifier == null ? null : Reader.inRange(identifier);
    }

    private boolean reachable(Reader r) {
        return channel == DeviceCommunicationChannel.BLUETOOTH ? Reader.inRange(r.address) == r : Reader.plugged() == r;
    }

    public int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(identifier, null, callback, mode);
    }

    /** Connects to the reader and waits for it up to the opening timeout; callback hears link events. */
    public int openDevice(String identifier, CommParameter parameter, CommunicationCallBack callback, CommunicationMode mode) {
        closeDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (channel == DeviceCommunicationChannel.BLUETOOTH && (adapter == null || !adapter.isEnabled())) return -2;
        Reader r = reach(identifier, parameter);
        if (r == null) return -1;
        CountDownLatch up = new CountDownLatch(1);
        openBroken = false;
        opening = up;
        r.connect(new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                up.countDown();
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onError(String message) {
            }
        });
        boolean opened;
        try {
            opened = up.await(openTimeout, TimeUnit.MILLISECONDS) && !openBroken;
        } catch (InterruptedException e) {
            opened = false;
        }
        opening = null;
        if (!opened) {
            r.disconnect();
            return openBroken ? -3 : -4;
        }
        events = callback;
        reader = r;
        connected = true;
        return 0;
    }

    public void breakOpenProcess() {
        openBroken = true;
        CountDownLatch up = opening;
        if (up != null) up.countDown();
    }

    public void closeDevice() {
        Reader r = reader;
        connected = false;
        reader = null;
        events = null;
        synchronized (this) {
            current = null;
        }
        try {
            if (r != null) r.disconnect();
        } catch (RejectedExecutionException e) {
            // the reader is switched off: nothing to tell it
        }
    }

    private static final class Exchange {
        final Reader reader;
        final CommunicationCallBack callback;
        volatile boolean cancelled;

        Exchange(Reader reader, CommunicationCallBack callback) {
            this.reader = reader;
            this.callback = callback;
        }
    }

    /** Sends the bytes to the reader; its answer comes to onReceive, or onTimeout after timeout ms (0: none). */
    public int exchangeData(List<Byte> data, int timeout, CommunicationCallBack callback) {
        Reader r = reader;
        if (!connected || r == null) return -2;
        Exchange x = new Exchange(r, callback);
        synchronized (this) {
            if (current != null) return -1;
            current = x;
        }
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i);
        if (!reachable(r)) {
            finish(x, null);
            return 0;
        }
        callback.onSendOK();
        try {
            r.exchange(bytes, callback::onProgress, answer -> finish(x, answer));
        } catch (RejectedExecutionException e) {
            finish(x, null);
            return 0;
        }
        if (timeout > 0) TIMER.schedule(() -> {
            if (take(x)) {
                r.cancel();
                callback.onTimeout();
            }
        }, timeout, TimeUnit.MILLISECONDS);
        return 0;
    }

    public void cancelExchange() {
        Exchange x;
        synchronized (this) {
            x = current;
        }
        if (x != null) {
            x.cancelled = true;
            x.reader.cancel();
        }
    }

    private synchronized boolean take(Exchange x) {
        if (current != x) return false;
        current = null;
        return true;
    }

    private void finish(Exchange x, byte[] answer) {
        if (!take(x)) return;
        if (x.cancelled) x.callback.onError(22, "cancel exchange success");
        else if (answer == null || !reachable(x.reader)) lost(x.callback);
        else x.callback.onReceive(answer);
    }

    /** The reader went away: the exchange and the link hear it, and the link is down. */
    private void lost(CommunicationCallBack exchange) {
        CommunicationCallBack link = events;
        connected = false;
        reader = null;
        events = null;
        int code = channel == DeviceCommunicationChannel.BLUETOOTH ? 20 : channel == DeviceCommunicationChannel.AUDIOJACK ? 21 : -10;
        String message = code == 20 ? "bluetooth channel disconnected" : code == 21 ? "device not detected" : "usb device unpluged";
        if (exchange != null) exchange.onError(code, message);
        if (link != null) link.onError(code, message);
    }

    /** Loads a firmware package into the reader file by file; the reader then restarts, closing the link. */
    public void downLoad(String path, DownloadCallback callback) {
        new Thread(() -> load(path, callback), "landi-download").start();
    }

    private void load(String path, DownloadCallback callback) {
        Reader r = reader;
        if (!connected || r == null) {
            callback.onDownloadError(-6);
            return;
        }
        if (path == null || !new File(path).isFile()) {
            callback.onDownloadError(-4);
            return;
        }
        Map<String, String> files = UnsFile.read(path);
        if (files == null) {
            callback.onDownloadError(-1);
            return;
        }
        synchronized (this) {
            if (downloading) {
                callback.onDownloadError(-7);
                return;
            }
            downloading = true;
            downloadCancelled = false;
        }
        try {
            int loaded = 0;
            for (Map.Entry<String, String> file : files.entrySet()) {
                if (downloadCancelled) {
                    callback.onDownloadError(-14);
                    return;
                }
                if (!reachable(r)) {
                    lost(null);
                    callback.onDownloadError(channel == DeviceCommunicationChannel.BLUETOOTH ? -11 : -10);
                    return;
                }
                r.firmware.put(file.getKey(), file.getValue());
                callback.onDownloadProgress(++loaded, files.size());
            }
            closeDevice();
            callback.onDownloadComplete();
        } finally {
            synchronized (this) {
                downloading = false;
            }
        }
    }

    public void cancelDownload() {
        downloadCancelled = true;
    }

    /** Only the audio jack calibrates: any other channel fails at once. */
    public void calibrateCommParameter(String identifier, CalibrateParamCallback callback) {
        callback.onComplete(-1, null);
    }

    public void stopCalibrate() {
    }
}
