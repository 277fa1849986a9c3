/*
 * Covers the plain extras path into ActivityClisitef and holds the shared SALE extras and the call
 * helper that ActivityClisitefJobsTest imports. call puts the key=value string into intent extras,
 * runs the activity through HostDriver with the given answers, and returns the driver holding the
 * result code, result intent and screens shown. The tests cover the launcher's version screen, an
 * approved credit sale, the amount field's length, a refused card and a missing required extra.
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.command.Installation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A calling app starts ActivityClisitef for a result; the CliSiTefI stand-in authorizes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClisitefTest {
    /**
     * tipoPinpad=NENHUM skips the pinpad menu; coupon 77 and operator op1 are the values that the
     * recovery and markup tests match or replace.
     */
    static final String SALE = "empresaSitef=00000000&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181"
            + "&tipoPinpad=NENHUM&numeroCupom=77&data=20261212&hora=101010&operador=op1";

    @Before
    public void newProcess() {
        HostDriver.newProcess();
    }

    /**
     * The extras use key=value pairs joined by &; the answers are handed to HostDriver in the
     * order given.
     */
    static HostDriver call(String extras, String... answers) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        StartHarness.putExtras(intent, extras);
        return new HostDriver(null, answers).run(ActivityClisitef.class, intent, 30_000);
    }

    @Test
    public void launcherReachesTheVersionScreen() {
        HostDriver host = new HostDriver(null);
        host.clockStepMillis = 500;
        host.run(ActivityController.class, new Intent(RuntimeEnvironment.getApplication(), ActivityController.class), 30_000);
        // The second screen shown must be the launcher information, with the version text.
        assertTrue(host.shown.toString(), host.shown.get(1).startsWith("ActivityLauncherInformation"));
        assertTrue(host.shown.get(1).contains("Versão 3.306-Mobile-117.108.r2_sit6s-demo"));
    }

    @Test
    public void creditSaleIsApprovedWithNsusCodeAndReceipts() {
        // The answers are card number, expiry, security code and installments; the "2" here comes
        // back as NUM_PARC.
        HostDriver host = call(SALE + "&modalidade=3&valor=1000", "4111111111111111", "1230", "123", "2");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        Intent r = host.resultData;
        assertEquals("0", r.getStringExtra("CODRESP"));
        assertEquals("000001", r.getStringExtra("NSU_SITEF"));
        assertEquals("000000001", r.getStringExtra("NSU_HOST"));
        assertEquals("2", r.getStringExtra("NUM_PARC"));
        // The authorization code must be six upper-case hex digits.
        assertTrue(r.getStringExtra("COD_AUTORIZACAO").matches("[0-9A-F]{6}"));
        for (String via : new String[]{"VIA_CLIENTE", "VIA_ESTABELECIMENTO"}) {
            String receipt = r.getStringExtra(via);
            // Both receipts must show the amount 1000 as R$ 10,00, the card masked to its last
            // four digits, and the authorization code.
            assertTrue(receipt, receipt.contains("VALOR R$ 10,00") && receipt.contains("************1111")
                    && receipt.contains(r.getStringExtra("COD_AUTORIZACAO")));
        }
    }

    @Test
    public void amountPastedLongerThanTheFieldIsCutToIt() {
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), MyActivityValor.class).putExtra("tipo", 1).putExtra("message", "Digite o valor");
        EditText field = Robolectric.buildActivity(MyActivityValor.class, ask).setup().get().findViewById(R.id.edtValor);
        // After setText, the field's length and the cursor end both sit at 16, so the cursor
        // follows the set text to its end.
        field.setText("1234567890123");
        assertEquals(16, field.length());
        assertEquals(16, field.getSelectionEnd());
    }

    @Test
    public void refusedCardReturnsTheRefusal() {
        // The card ending in 2 is refused with CODRESP 14, and the NSU and receipt come back
        // empty.
        HostDriver host = call(SALE + "&modalidade=3&valor=1000", "4111111111111112", "1230", "123", "1");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("14", host.resultData.getStringExtra("CODRESP"));
        assertEquals("", host.resultData.getStringExtra("NSU_SITEF"));
        assertEquals("", host.resultData.getStringExtra("VIA_CLIENTE"));
    }

    @Test
    public void missingRequiredExtraEndsInTheErrorMessage() {
        // Without empresaSitef, the second screen names the missing field and the call ends
        // RESULT_CANCELED.
        HostDriver host = call(SALE.replace("empresaSitef=00000000&", "") + "&modalidade=3&valor=1000");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(2, host.shown.size());
        assertTrue(host.shown.get(1), host.shown.get(1).startsWith("MyActivityMensagem")
                && host.shown.get(1).contains("Campo empresaSitef não encontrado"));
        // Even though the call failed, the terminal is stored as the last eight characters of the
        // installation id.
        String id = Installation.id(RuntimeEnvironment.getApplication());
        assertEquals(id.substring(id.length() - 8), new Config(RuntimeEnvironment.getApplication()).getTerminal());
    }
}
