/*
 * Drives ActivityAppInit, the first-setup form, and checks the defaults it loads. Each test types
 * values, picks a connection in the sCommInit spinner and presses the button found by its label. A
 * valid form must start ActivityClisitef for a result, with modalidade "775" and the PINPAD
 * request code, and store the configuration that Config reads back. When that pinpad step is
 * cancelled, one message is shown, and once that message returns, the stored state is cleared.
 * Each invalid field must raise an alert with its own message, start nothing and leave the state
 * empty.
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.RequestCode;

/** First setup: defaults from assets/params.xml, the form's checks, and the stored configuration. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppInitTest {
    /**
     * The form accepts this CNPJ; the same digits ending in 0 are refused in the invalid-field
     * test.
     */
    private static final String CNPJ = "11222333000181";

    /**
     * setup() runs create, start and resume, so the form's views exist and hold their defaults
     * before the test reads or types into them.
     */
    private ActivityAppInit open() {
        return Robolectric.buildActivity(ActivityAppInit.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAppInit.class)).setup().get();
    }

    private static void type(ActivityAppInit init, int id, String text) {
        ((EditText) init.findViewById(id)).setText(text);
    }

    /** Presses the screen's Inicializar button (its XML onClick is initButtonClick). */
    private static void confirm(ActivityAppInit init, int connection) {
        ((Spinner) init.findViewById(R.id.sCommInit)).setSelection(connection);
        // Idling the main looper runs the spinner's selection callback before the click, so the
        // form sees the chosen connection.
        ShadowLooper.idleMainLooper();
        // The button is reached by its label text rather than by an id.
        byText(init.getWindow().getDecorView(), init.getString(R.string.btnIniciar)).performClick();
    }

    /**
     * Depth-first search from the given view, returning the first TextView (Buttons included)
     * whose text equals the label, or null; if two views share a label, tree order decides which
     * one is returned.
     */
    private static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void validFormStoresConfigurationAndStartsPinpadStep() {
        ActivityAppInit init = open();
        assertEquals("00000000", ((EditText) init.findViewById(R.id.edtInitEmpresaSitef)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) init.findViewById(R.id.edtInitIP)).getText().toString());
        assertEquals("4096", ((EditText) init.findViewById(R.id.edtInitPorta)).getText().toString());

        type(init, R.id.edtCfgCnpjCpf, CNPJ);
        type(init, R.id.edtInitEmpresaSitef, "LOJA0001");
        type(init, R.id.editTextSupervisorCode, "4321");
        type(init, R.id.editTextSupervisorCode2, "4321");
        // Spinner position 0 is what the stored comExterna reads back as "0" below.
        confirm(init, 0);

        IntentForResult next = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(ActivityClisitef.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("775", next.intent.getStringExtra("modalidade"));
        assertEquals(RequestCode.PINPAD.ordinal(), next.requestCode);
        Config config = new Config(init);
        // The fields are joined into one string so that one assert shows all of them on failure; a
        // state of "1" marks a completed setup.
        assertEquals(CNPJ + " LOJA0001 0 127.0.0.1:4096 1", config.getCnpj() + " " + config.getEmpresa() + " "
                + config.getComExterna() + " " + config.getIp1() + ":" + config.getPorta1() + " " + config.getStateApp());
        // No terminal was typed, yet an eight-character one is stored.
        assertEquals(8, config.getTerminal().length());
        // The supervisor code is stored encrypted under the CNPJ; decrypting it with that CNPJ
        // must give back "4321".
        assertEquals("4321", CriptoAES.decrypt(CNPJ, config.getSupervisorCode()));

        // a failed pinpad step: its message once, then its OK drops the stored configuration
        shadowOf(init).receiveResult(next.intent, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled pinpad step opens the message screen for a result, with
        // lblPinpadDisconnected as its text.
        IntentForResult message = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(init.getString(R.string.lblPinpadDisconnected), message.intent.getStringExtra("message"));
        // Returning from that message starts no further screen and resets the stored state to
        // empty.
        shadowOf(init).receiveResult(message.intent, android.app.Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(init).getNextStartedActivityForResult());
        assertEquals("", new Config(init).getStateApp());
    }

    @Test
    public void eachInvalidFieldIsRefusedWithItsMessage() {
        ActivityAppInit init = open();
        type(init, R.id.edtCfgCnpjCpf, "11222333000180");
        // Only the CNPJ's last digit differs from the valid one, and that alone is refused.
        assertRefused(init, 0, R.string.strInvalidCpfCnpj);
        type(init, R.id.edtCfgCnpjCpf, CNPJ);
        // A five-character company code is refused, while the eight-character LOJA0001 passes.
        type(init, R.id.edtInitEmpresaSitef, "LOJA1");
        assertRefused(init, 0, R.string.strInvalidCompany);
        type(init, R.id.edtInitEmpresaSitef, "LOJA0001");
        // 300 is out of range for an IPv4 octet.
        type(init, R.id.edtInitIP, "300.1.1.1");
        assertRefused(init, 0, R.string.strInvalidIp);
        // Fields are corrected one at a time, so each alert belongs to the next check that fails:
        // with position 3 and no OTP the message is strInvalidInformation, and once an OTP is
        // typed, mismatched supervisor codes give strInvalidSupervisorCode.
        assertRefused(init, 3, R.string.strInvalidInformation);
        type(init, R.id.edtInitOtp, "123456");
        type(init, R.id.editTextSupervisorCode, "4321");
        type(init, R.id.editTextSupervisorCode2, "4322");
        assertRefused(init, 3, R.string.strInvalidSupervisorCode);
    }

    /**
     * Each refusal must show its message in the latest alert, start no activity and leave the
     * stored state empty.
     */
    private static void assertRefused(ActivityAppInit init, int connection, int message) {
        confirm(init, connection);
        assertEquals(init.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(init).getNextStartedActivity());
        assertEquals("", new Config(init).getStateApp());
    }
}
