/*
 * Robolectric tests for the supervisor check screen and the configuration screen it opens, both
 * reading and writing the same Config file. Each test writes Config with saveToFile before
 * building a screen, and reads it back through a new Config to see what a screen saved. The
 * supervisor code and CNPJ tie the two screens together: the code is kept encrypted with the CNPJ
 * as key. Refused saves are detected by the latest alert dialog's message and by the screen
 * staying open.
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.sitef.android.CliSiTefI;

/** Supervisor check, then the information and configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityInfoTest {
    /**
     * The CNPJ is set in Config and also used as the CriptoAES key for the supervisor code.
     */
    private static final String CNPJ = "11222333000181";

    /**
     * Reads an EditText's current text as a String, so a screen's fields can be compared with
     * assertEquals.
     */
    private static String text(MyActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(MyActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void supervisorCodeIsCheckedAgainstTheStoredOne() {
        Config config = new Config(RuntimeEnvironment.getApplication());
        config.setCnpj(CNPJ);
        // The stored code is encrypted under the same CNPJ, so the screen must use that key to
        // compare with what is typed.
        config.setSupervisorCode(CriptoAES.encrypt(CNPJ, "4321"));
        config.saveToFile();
        ActivityAuthInfo auth = Robolectric.buildActivity(ActivityAuthInfo.class).setup().get();

        type(auth, R.id.edtAuthSupervisorCode, "1234");
        auth.findViewById(R.id.okAuthButton).performClick();
        assertEquals(auth.getString(R.string.strInvalidPwd), ShadowToast.getTextOfLatestToast());
        // A wrong code only shows the toast and starts no screen.
        assertNull(shadowOf(auth).getNextStartedActivity());

        type(auth, R.id.edtAuthSupervisorCode, "4321");
        auth.findViewById(R.id.okAuthButton).performClick();
        // The right code opens ActivityInfo and closes the check screen behind it.
        assertEquals(ActivityInfo.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void showsVersionsAndSavesTheEditedConfiguration() {
        Config config = new Config(RuntimeEnvironment.getApplication());
        config.setCnpj(CNPJ);
        config.saveToFile();
        // the connection type was never stored: the screen opens with the first one
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        // The fields are filled from the app, the platform and the CliSiTefI library when the
        // screen is built, before anything is typed.
        assertEquals("3.306-Mobile-117.108.r2_sit6s-demo", text(info, R.id.edtAppVersion));
        assertEquals(Build.VERSION.RELEASE, text(info, R.id.edtSystemVersion));
        assertFalse(text(info, R.id.edtClisitefVersion).isEmpty());
        assertEquals(CliSiTefI.getInstance().getVersaoCliSiTef(), text(info, R.id.edtClisitefVersion));
        assertEquals(CNPJ, text(info, R.id.edtCfgCnpjCpf));

        type(info, R.id.edtCfgEmpresa, "LOJA0002");
        type(info, R.id.edtIpSitef_1, "10.0.0.1");
        type(info, R.id.edtPortaSitef_1, "4096");
        type(info, R.id.edtIpSitef_2, "10.0.0.2");
        type(info, R.id.edtPortaSitef_2, "4097");
        type(info, R.id.edtSupervisorCode, "5678");
        type(info, R.id.edtSupervisorCode2, "5678");
        info.findViewById(R.id.btSaveInfo).performClick();

        assertTrue(info.isFinishing());
        config = new Config(info);
        // The six saved values are joined into one string so a single assertion checks them all.
        // The 0 is what an untouched connection spinner saves.
        assertEquals("LOJA0002 0 10.0.0.1:4096 10.0.0.2:4097", config.getEmpresa() + " " + config.getComExterna() + " "
                + config.getIp1() + ":" + config.getPorta1() + " " + config.getIp2() + ":" + config.getPorta2());
        // The new code is saved encrypted under the CNPJ, so it only reads back as 5678 when
        // decrypted with that key.
        assertEquals("5678", CriptoAES.decrypt(CNPJ, config.getSupervisorCode()));

        // the second address cleared on the screen is gone from the configuration
        info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        // A new screen fills its fields from the saved Config, so the address saved above comes
        // back.
        assertEquals("10.0.0.2", text(info, R.id.edtIpSitef_2));
        type(info, R.id.edtIpSitef_2, "");
        type(info, R.id.edtPortaSitef_2, "");
        info.findViewById(R.id.btSaveInfo).performClick();
        assertTrue(info.isFinishing());
        // A fresh screen shows the second address empty once more, so clearing it was saved.
        assertEquals("", text(Robolectric.buildActivity(ActivityInfo.class).setup().get(), R.id.edtIpSitef_2));
    }

    @Test
    public void saveRefusesEachInvalidFieldWithItsMessage() {
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        // The checks run one field at a time: each fix below lets the save reach the next check
        // and its message.
        type(info, R.id.edtCfgEmpresa, "LOJA2");
        assertRefused(info, 0, R.string.strInvalidCompany);
        type(info, R.id.edtCfgEmpresa, "LOJA0002");
        type(info, R.id.edtIpSitef_1, "10.0.0");
        type(info, R.id.edtPortaSitef_1, "4096");
        assertRefused(info, 0, R.string.strInvalidIp);
        type(info, R.id.edtIpSitef_1, "");
        // With connection 1 an empty first address is refused. With connection 3 the same empty
        // address gets the OTP message instead.
        assertRefused(info, 1, R.string.strInvalidIp);
        assertRefused(info, 3, R.string.strMandatoryOTP);
        type(info, R.id.edtCfgOtp, "123456");
        type(info, R.id.edtSupervisorCode, "5678");
        type(info, R.id.edtSupervisorCode2, "8765");
        assertRefused(info, 3, R.string.strInvalidSupervisorCode);
        // Mismatched supervisor codes save nothing, so the stored code stays empty.
        assertEquals("", new Config(info).getSupervisorCode());
    }

    /**
     * Picks the connection type, presses save and expects the given message in an alert while the
     * screen stays open.
     */
    private static void assertRefused(ActivityInfo info, int connection, int message) {
        ((Spinner) info.findViewById(R.id.sComm)).setSelection(connection);
        // A Spinner delivers its item-selected callback through a posted message, so the looper is
        // run before save for the screen to see the new connection.
        ShadowLooper.idleMainLooper();
        info.findViewById(R.id.btSaveInfo).performClick();
        assertEquals(info.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(info.isFinishing());
    }
}
