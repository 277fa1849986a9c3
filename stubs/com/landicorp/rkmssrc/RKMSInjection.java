/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Remote key injection: the key server issues a DUKPT key with a fresh key serial number for the
 * key locator named (8 hex digits), and the phone passes it to the reader over the open link
 * (raw command FF 87 02). Result 0 injected, 1 link not open, 2 bad key locator, 3 refused by the
 * reader, 4 no answer, 5 link busy.
 */
package com.landicorp.rkmssrc;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class RKMSInjection {
    private static final int TIMEOUT = 10000;
    private final SecureRandom random = new SecureRandom();

    /** Hears the steps of an injection. */
    public interface Listener {
        void onStep(String step);
    }

    public Byte InjectionJob(CommunicationManagerBase manager, String keyLocator, Listener listener) {
        if (manager == null || !manager.isConnected()) return 1;
        if (keyLocator == null || !keyLocator.matches("[0-9A-Fa-f]{8}")) return 2;
        byte[] serial = new byte[7];
        random.nextBytes(serial);
        String ksn = ByteUtils.byteArray2HexString(serial) + "000000";
        if (listener != null) listener.onStep("key issued, KSN " + ksn);
        CompletableFuture<Byte> result = new CompletableFuture<>();
        int sent = manager.exchangeData(ByteUtils.hexString2ByteArrayList("FF8702000E" + keyLocator + ksn + "00"),
                TIMEOUT, new CommunicationCallBack() {
                    @Override
                    public void onSendOK() {
                    }

                    @Override
                    public void onProgress(byte[] data) {
                    }

                    @Override
                    public void onReceive(byte[] data) {
                        int n = data.length;
                        result.complete((byte) (n >= 2 && data[n - 2] == (byte) 0x90 && data[n - 1] == 0 ? 0 : 3));
                    }

                    @Override
                    public void onTimeout() {
                        result.complete((byte) 4);
                    }

                    @Override
                    public void onError(int code, String message) {
                        result.complete((byte) 1);
                    }
                });
        if (sent != 0) return (byte) (sent == -2 ? 1 : 5);
        try {
            Byte r = result.get(TIMEOUT + 1000, TimeUnit.MILLISECONDS);
            if (listener != null) listener.onStep("result " + r);
            return r;
        } catch (Exception e) {
            return 4;
        }
    }
}
