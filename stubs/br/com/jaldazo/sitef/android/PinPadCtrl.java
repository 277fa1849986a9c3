/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * The pinpad control of one CliSiTefI: it makes the driver for the pinpad its configuration names
 * (PINPAD.MAC, [TIPOPINPAD=...]), passes the drivers' pinpad states to the Handler given to
 * CliSiTefI.setMessageHandler, and gives them the ABECS helpers (CRC, byte search) and the trace.
 */
package br.com.jaldazo.sitef.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

class PinPadCtrl {
    private static final String LOGTAG = "PinPadCtrl";
    /** The MAC the app sends when it has no address. */
    private static final String SEM_ENDERECO = "00:00:00:00:00:00";

    private final CliSiTefI clisitef;

    PinPadCtrl(CliSiTefI clisitef) {
        this.clisitef = clisitef;
    }

    /**
     * The driver for the configured pinpad: the paired device is chosen as PinPadDriverBT chooses
     * it; a MOB65 reader gets the BC library driver, any other (or none yet) the ABECS Bluetooth
     * driver, which connects on start().
     */
    IPinPadDriver criaDriver() {
        PinPadDriverBT bt = new PinPadDriverBT(clisitef.getContext(), this, BluetoothAdapter.getDefaultAdapter());
        BluetoothDevice device = bt.findDevice();
        if (device == null || !PinPadDriverBT.deviceIsTipoBluetoothLib(device))
            return bt;
        PinPadDriverLibBc lib = new PinPadDriverLibBc() {};
        lib.setPpCompLib(new PPCompLibIngenicoRua(clisitef.getActivity(), device, lib.ppMessageHandler));
        return lib;
    }

    /** Posts a pinpad state (1 activating Bluetooth, 2 pinpad, 7 disconnected...) as Message.what. */
    void sendMessage(int what) {
        Handler handler = clisitef.getMessageHandler();
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    /** The pinpad's Bluetooth address (PINPAD.MAC); empty when the app gave none. */
    String getEndereco() {
        String mac = clisitef.getPinPadMac();
        return mac == null || mac.equals(SEM_ENDERECO) ? "" : mac;
    }

    /** The configuration has no name prefix: the device is chosen by address or by type. */
    String getPrefixoNomeBluetooth() {
        return "";
    }

    /** TIPOPINPAD as PinPadDriverBT reads it: 1 any Bluetooth pinpad (ANDROID_AUTO or not given), 2 ABECS Bluetooth (ANDROID_BT), 0 none over Bluetooth (ANDROID_USB, NENHUM). */
    int getTipoPinPad() {
        String tipo = clisitef.getTipoPinPad();
        if (tipo == null || tipo.isEmpty() || tipo.equalsIgnoreCase("ANDROID_AUTO"))
            return 1;
        return tipo.equalsIgnoreCase("ANDROID_BT") ? 2 : 0;
    }

    static void trace(String tag, String msg) {
        Log.d(LOGTAG, tag + (msg != null ? ": " + msg : ""));
    }

    static void traceException(String tag, Throwable t) {
        Log.e(LOGTAG, tag, t);
    }

    static void traceException(Throwable t) {
        traceException(LOGTAG, t);
    }

    /** Index of the byte ch in buf[from, to), or -1 (also when to <= from). */
    static int obtemIndiceCaractere(byte[] buf, int from, int to, int ch) {
        for (int i = Math.max(from, 0); i < to && i < buf.length; i++) {
            if (buf[i] == (byte) ch)
                return i;
        }
        return -1;
    }

    /**
     * The ABECS CRC: CRC-16 with polynomial 1021h from 0000h over buf[off, off+len), followed by
     * the frame's ETB when comEtb (the CRC of a frame covers its data and the ETB).
     */
    static int crc16(byte[] buf, int off, int len, boolean comEtb) {
        int crc = 0;
        for (int i = off; i < off + len + (comEtb ? 1 : 0); i++) {
            crc ^= (i < off + len ? buf[i] & 0xFF : 0x17) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }
}
