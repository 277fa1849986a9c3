/*
 * Each message is handled on the Looper of the thread that built the handler, and the message's
 * what code picks one string resource as the title of the held activity. The no-argument Handler
 * constructor takes the current thread's Looper, so this class must be created on a thread that
 * has one, such as the main thread.
 */
package br.com.jaldazo.msitef.model.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import br.com.jaldazo.msitef.R;

/**
 * Atualiza o título da activity conforme as mensagens de estado do pinpad.
 */
public final class HandlerBluetoothMessageExtension extends Handler {

    private final Activity activity;

    public HandlerBluetoothMessageExtension(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only codes 1 to 7 and 17 change the title; any other code is ignored and leaves the
        // current title as it was. Case 1 resolves the string first, while the others pass the
        // resource id, and both forms set the same text.
        switch (msg.what) {
            case 1:
                activity.setTitle(activity.getResources().getString(R.string.lblPinpadActivate));
                break;
            case 2:
                activity.setTitle(R.string.lblPinpad);
                break;
            case 3:
                activity.setTitle(R.string.lblPinpadWait);
                break;
            case 4:
                activity.setTitle(R.string.lblPinpadBlank);
                break;
            case 5:
                activity.setTitle(R.string.lblPinpadConnected);
                break;
            case 6:
                activity.setTitle(R.string.lblPinpadOk);
                break;
            case 7:
                activity.setTitle(R.string.lblPinpadDisconnected);
                break;
            case 17:
                activity.setTitle(R.string.lblPinpadRegister);
                break;
        }
    }
}
