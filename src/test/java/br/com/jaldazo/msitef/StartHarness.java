package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.TransactionState;
import br.com.jaldazo.sitef.android.CliSiTefI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app in Robolectric the way its users do; left out of the default test run (see the
 * README for the commands).
 * launcher: as Android's home screen would, printing each screen shown.
 * caller: as a calling app would: ActivityClisitef for a result, with -Dextras="k=v&k:int=1&..."
 * and/or -Durl="msitef://<modalidade>?...", each screen answered from -Danswers="a,b,...".
 * Several starts, one after another on the same device (each in a new process), are given by
 * separating their -Dextras, -Durl and -Danswers with '|'. -Dbonded="name=mac;..." pairs Bluetooth
 * devices first; -Dpending=true first leaves a sale of store 00000000 approved but never
 * confirmed, as when a run's process died before finalizaTransacaoSiTefInterativoEx.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHarness {

    @Test
    public void launcher() {
        HostDriver host = new HostDriver(System.out);
        // Half-second clock steps let timed screens such as a splash move on.
        host.clockStepMillis = 500;
        host.run(ActivityController.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityController.class.getName()), 60_000);
    }

    @Test
    public void caller() {
        // An empty property gives one empty entry, which has no '=' and is skipped. A device needs
        // a name before the '='.
        for (String device : System.getProperty("bonded", "").split(";")) {
            int eq = device.indexOf('=');
            if (eq > 0)
                bond(device.substring(0, eq), device.substring(eq + 1));
        }
        if (Boolean.getBoolean("pending"))
            saleLeftPending();
        // Limit -1 keeps trailing empty fields, so "a|" gives two starts.
        String[] urls = System.getProperty("url", "").split("\\|", -1);
        String[] extras = System.getProperty("extras", "").split("\\|", -1);
        String[] answers = System.getProperty("answers", "").split("\\|", -1);
        // There are as many starts as the longest list has entries. Shorter lists give empty
        // values.
        for (int i = 0; i < Math.max(urls.length, Math.max(extras.length, answers.length)); i++) {
            if (i > 0) {
                System.out.println("-- next start (new process)");
                // The first start needs no reset: saleLeftPending already did one.
                HostDriver.newProcess();
            }
            Intent intent = new Intent("br.com.jaldazo.msitef.CLISITEF")
                    .setClassName(RuntimeEnvironment.getApplication(), ActivityClisitef.class.getName());
            String url = i < urls.length ? urls[i] : "";
            if (!url.isEmpty())
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            putExtras(intent, i < extras.length ? extras[i] : "");
            String a = i < answers.length ? answers[i] : "";
            // An empty entry means no answers, not one empty answer as "".split(",") would give.
            HostDriver host = new HostDriver(System.out, a.isEmpty() ? new String[0] : a.split(","));
            host.run(ActivityClisitef.class, intent, 120_000);
            System.out.println("result code " + host.resultCode + HostDriver.extras(host.resultData));
        }
    }

    /** "key=value" pairs joined by '&'; "key:int=1" and "key:bool=true" give typed extras. */
    static void putExtras(Intent intent, String list) {
        for (String pair : list.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty key are skipped.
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

    /** Adds a bonded Bluetooth device. */
    static void bond(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adds to the devices already bonded, so each call keeps the earlier ones.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * A credit sale approved by the library whose run ended before finalizaTransacaoSiTefInterativoEx:
     * the server keeps it pending, and Config holds it as FluxoClisitef leaves it (TBC, with its
     * coupon, date and time as the pending ones).
     */
    static void saleLeftPending() {
        Context app = RuntimeEnvironment.getApplication();
        CliSiTefI lib = new CliSiTefI(app);
        lib.configuraIntSiTefInterativoEx("127.0.0.1:4096", "00000000", "T0000001", "");
        // Answers keyed by field type. A field type not in the map gets null.
        Map<Integer, String> answers = Map.of(512, "4111111111111111", 513, "1230", 514, "123", 505, "1");
        int r = lib.iniciaFuncaoSiTefInterativo(3, "1000", "55", "20261212", "101010", "op1", "");
        // Goes on while the library returns 10000. On command 30 the field's answer is put in the
        // buffer.
        while (r == 10000) {
            if (lib.getProximoComando() == 30)
                lib.setBuffer(answers.get(lib.getTipoCampo()));
            r = lib.continuaFuncaoSiTefInterativo();
        }
        assertEquals(0, r);
        Config cfg = new Config(app);
        // Same coupon, date and time as passed at 726, so the pending record names this sale.
        cfg.setStateTrn(TransactionState.TRN_TBC.getStringValue());
        cfg.setPendenteNumeroCupomFiscal("55");
        cfg.setPendenteDataTrn("20261212");
        cfg.setPendenteHoraTrn("101010");
        cfg.saveToFile();
        // Clears the statics the sale left, so the next run starts as a new process.
        HostDriver.newProcess();
    }
}
