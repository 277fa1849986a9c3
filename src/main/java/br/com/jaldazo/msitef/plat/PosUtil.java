package br.com.jaldazo.msitef.plat;

import android.content.Context;
import android.os.Build;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.IResultCallback;
import br.com.jaldazo.msitef.model.command.Installation;

public class PosUtil {

    /**
     * From Android 8 apps get the placeholder "unknown" for the serial; this installation's id
     * stands in for it then.
     */
    public static String getSerialNumber(Context ctx) {
        return Build.UNKNOWN.equals(Build.SERIAL) ? Installation.id(ctx) : Build.SERIAL;
    }

    /**
     * Keeps an already stored terminal id; only a null or empty one is replaced by the device
     * serial (or the installation id) and saved. The callback always runs, synchronously, with
     * the resulting value.
     */
    public static void saveSerialNumber(Context ctx, IResultCallback postExec) {
        Config config = new Config(ctx.getApplicationContext());
        String serial = config.getTerminal();

        if (serial == null || serial.isEmpty()) {
            serial = PosUtil.getSerialNumber(ctx);
            config.setTerminal(serial);
        }

        postExec.onExecFinished(serial);
    }
}
