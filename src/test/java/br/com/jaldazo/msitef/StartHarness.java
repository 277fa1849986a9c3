package br.com.jaldazo.msitef;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric the way its users do; left out of the default test run (see the
 * README for the commands).
 * launcher: as Android's home screen would, printing each screen shown.
 * caller: as a calling app would: ActivityClisitef for a result, with -Dextras="k=v&k:int=1&..."
 * and/or -Durl="msitef://<modalidade>?...", each screen answered from -Danswers="a,b,...".
 */
@RunWith(RobolectricTestRunner.class)
public class StartHarness {

    @Test
    public void launcher() {
        HostDriver host = new HostDriver(System.out);
        host.clockStepMillis = 500;
        host.run(ActivityController.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityController.class.getName()), 60_000);
    }

    @Test
    public void caller() {
        Intent intent = new Intent("br.com.jaldazo.msitef.CLISITEF")
                .setClassName(RuntimeEnvironment.getApplication(), ActivityClisitef.class.getName());
        String url = System.getProperty("url", "");
        if (!url.isEmpty())
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        putExtras(intent, System.getProperty("extras", ""));
        String answers = System.getProperty("answers", "");
        HostDriver host = new HostDriver(System.out, answers.isEmpty() ? new String[0] : answers.split(","));
        host.run(ActivityClisitef.class, intent, 120_000);
        System.out.println("result code " + host.resultCode + HostDriver.extras(host.resultData));
    }

    /** "key=value" pairs joined by '&'; "key:int=1" and "key:bool=true" give typed extras. */
    static void putExtras(Intent intent, String list) {
        for (String pair : list.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (key.endsWith(":int"))
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool"))
                intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else
                intent.putExtra(key, value);
        }
    }
}
