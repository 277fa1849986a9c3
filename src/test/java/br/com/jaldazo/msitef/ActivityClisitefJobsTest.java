package br.com.jaldazo.msitef;

import static br.com.jaldazo.msitef.ActivityClisitefTest.SALE;
import static br.com.jaldazo.msitef.ActivityClisitefTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.TransactionState;
import br.com.jaldazo.sitef.android.CliSiTefI;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The other ways ActivityClisitef is started, and the dialogues it runs, through the CliSiTefI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClisitefJobsTest {
    /**
     * Approved in sales below; in ActivityClisitefTest the same number ending in 2 is refused.
     */
    static final String CARD = "4111111111111111";

    @Before
    public void newProcess() {
        HostDriver.newProcess();
    }

    @Test
    public void urlStartOpensTheReturnUrlWithTheResult() {
        // The query carries the same keys as the extras path; urlRetorno names where the result
        // goes back.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("msitef://3?empresaSitef=00000000"
                + "&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181&valor=2500&numParcelas=3"
                + "&comExterna=0&urlRetorno=loja.retorno")) // the IATA keys are optional
                .setClass(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        HostDriver host = new HostDriver(null, CARD, "1230", "123").run(ActivityClisitef.class, intent, 30_000);
        // The return is the last intent the app opened; its failure message lists every opened
        // intent.
        Intent opened = host.opened.get(host.opened.size() - 1);
        assertEquals(host.opened.toString(), Intent.ACTION_VIEW, opened.getAction());
        Uri back = opened.getData();
        assertTrue(back.toString(), back.toString().startsWith("http://loja.retorno?CODRESP=0&"));
        assertEquals("000001", back.getQueryParameter("NSU_SITEF"));
        // The customer receipt must reflect numParcelas=3.
        assertTrue(back.getQueryParameter("VIA_CLIENTE").contains("PARCELAS 3"));
    }

    @Test
    public void lastResultIsReturnedForItsCnpjAndCoupon() {
        // A two-installment sale is run first, and its authorization code is kept for comparison.
        String sale = call(SALE + "&modalidade=3&valor=1000", CARD, "1230", "123", "2").resultData.getStringExtra("COD_AUTORIZACAO");
        HostDriver.newProcess();
        // In a new process, modalidade 110 with recuperarDados gives back the last result for the
        // same CNPJ and coupon 77, showing a single screen.
        HostDriver host = call(SALE + "&modalidade=110&recuperarDados:int=1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("0", host.resultData.getStringExtra("CODRESP"));
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertEquals(sale, host.resultData.getStringExtra("COD_AUTORIZACAO"));
        assertEquals("2", host.resultData.getStringExtra("NUM_PARC"));
        assertEquals(1, host.shown.size());
        HostDriver.newProcess();
        // A different coupon number does not match the stored result, so the call is cancelled and
        // its data carries no CODRESP.
        host = call(SALE.replace("numeroCupom=77", "numeroCupom=78") + "&modalidade=110&recuperarDados:int=1");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(null, host.resultData.getStringExtra("CODRESP"));
        HostDriver.newProcess();
        // Without any coupon the lookup is also cancelled.
        host = call(SALE.replace("&numeroCupom=77", "") + "&modalidade=110&recuperarDados:int=1");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
    }

    @Test
    public void lastResultIsReadBackWhenItsOperatorHasAMarkupCharacter() {
        // The call with modalidade 114 is stored under an operator name holding angle brackets;
        // reading it back must still succeed, with its CODRESP of 25.
        call(SALE.replace("op1", "op<1>") + "&modalidade=114");
        HostDriver.newProcess();
        HostDriver host = call(SALE + "&modalidade=110&recuperarDados:int=1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("25", host.resultData.getStringExtra("CODRESP"));
    }

    @Test
    public void clsitIsMergedIntoItsFileKeepingTheLinesAlreadyThere() throws IOException {
        // The file is pre-written with a section header, a line with an empty key and a non-ASCII
        // value, all in UTF-8.
        File clsit = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CLSIT");
        Files.write(clsit.toPath(), "[Geral]\n=1\nLoja=Pão\n".getBytes(StandardCharsets.UTF_8));
        // The clsit extra is JSON mapping a section to its keys and values.
        HostDriver host = call(SALE + "&modalidade=3&valor=1000&clsit={\"Geral\":{\"Porta\":\"4096\"}}", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        String text = new String(Files.readAllBytes(clsit.toPath()), StandardCharsets.UTF_8);
        // After the merge the file must still begin with the section and keep both earlier lines,
        // and it must add Porta=4096.
        assertTrue(text, text.startsWith("[Geral]\n") && text.contains("\n=1\n") && text.contains("\nLoja=Pão\n") && text.contains("\nPorta=4096\n"));
    }

    /**
     * Reads the properties file that records transactions under keys of the form
     * company.NSU.estado.
     */
    static String server() throws IOException {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "clisitef_transacoes.properties").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pendingSaleIsUndoneThenTheNewSaleRuns() throws IOException {
        // The assertions below show that this leaves NSU 000001 unconfirmed.
        StartHarness.saleLeftPending();
        HostDriver host = call("empresaSitef=00000000&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181"
                + "&tipoPinpad=NENHUM&modalidade=3&valor=2000", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // The new sale takes NSU 000002, because 000001 belongs to the pending sale.
        assertEquals("000002", host.resultData.getStringExtra("NSU_SITEF"));
        // The pending sale must end DESFEITA and the new one CONFIRMADA.
        assertTrue(server(), server().contains("00000000.000001.estado=DESFEITA"));
        assertTrue(server().contains("00000000.000002.estado=CONFIRMADA"));
    }

    @Test
    public void finalizaIdentificadaMarksTheLastTransactionConfirmedAndEnds() {
        // modalidade -2 with finalizaIdentificada shows one screen, returns RESULT_CANCELED and
        // stores the transaction state as confirmed.
        HostDriver host = call("empresaSitef=00000000&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181"
                + "&tipoPinpad=NENHUM&modalidade=-2&finalizaIdentificada:bool=true");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(host.shown.toString(), 1, host.shown.size());
        assertEquals(TransactionState.TRN_CONFIRMED.getStringValue(), new Config(RuntimeEnvironment.getApplication()).getStateTrn());
    }

    /**
     * With no tipoPinpad the app asks which pinpad to use, so the first answer in these tests is
     * that menu choice.
     */
    static final String NO_TYPE = SALE.replace("&tipoPinpad=NENHUM", "") + "&modalidade=3&valor=1000";

    /** What the library was configured with (PINPAD.MAC, TIPOPINPAD). */
    static String configured(String getter) throws ReflectiveOperationException {
        // The getter is private, so it is looked up with getDeclaredMethod, made accessible and
        // invoked on the CliSiTefI singleton.
        Method m = CliSiTefI.class.getDeclaredMethod(getter);
        m.setAccessible(true);
        return (String) m.invoke(CliSiTefI.getInstance());
    }

    @Test
    public void pinpadChosenAmongBondedDevicesIsSavedAndHandedToTheLibrary() throws ReflectiveOperationException {
        // Registers a bonded device by name and address; the name is what the menu lists and what
        // the answer picks.
        StartHarness.bond("PAX D180", "00:11:22:33:44:55");
        HostDriver host = call(NO_TYPE, "PAX D180", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        // The third screen is the pinpad menu, listing Via USB, Sem Pinpad and then the bonded
        // device.
        assertTrue(host.shown.get(2), host.shown.get(2).startsWith("MyActivityMenu")
                && host.shown.get(2).contains("Via USB\n    - Sem Pinpad\n    - PAX D180"));
        // Choosing a bonded device stores ANDROID_BT, and the library gets that type together with
        // the device's address.
        assertEquals("ANDROID_BT", new Config(RuntimeEnvironment.getApplication()).getTipoPinpad());
        assertEquals("00:11:22:33:44:55", configured("getPinPadMac"));
        assertEquals("ANDROID_BT", configured("getTipoPinPad"));
    }

    @Test
    public void pinpadMenuOutlivesARecreationOfItsScreen() {
        StartHarness.bond("PAX D180", "00:11:22:33:44:55");
        new CliSiTefI(RuntimeEnvironment.getApplication());
        ActivityController<ActivityAutenticador> auth = Robolectric.buildActivity(ActivityAutenticador.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAutenticador.class).putExtra("modalidade", "3")).setup();
        // ActivityAutenticador asks for the pinpad menu once on start.
        assertEquals(MyActivityMenu.class.getName(), shadowOf(auth.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After recreation the screen must stay open and must not request the menu a second time.
        auth.recreate();
        assertFalse(auth.get().isFinishing());
        assertNull(shadowOf(auth.get()).getNextStartedActivityForResult());
    }

    @Test
    public void pinpadScreenEndingWithoutAResultShowsTheConfigurationError() {
        StartHarness.bond("PAX D180", "00:11:22:33:44:55");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        StartHarness.putExtras(intent, NO_TYPE);
        ActivityClisitef sale = Robolectric.buildActivity(ActivityClisitef.class, intent).setup().get();
        HostDriver.idleFor(10);
        Intent auth = shadowOf(sale).getNextStartedActivityForResult().intent;
        // as Android gives it when that screen is gone without setting one
        shadowOf(sale).receiveResult(auth, Activity.RESULT_CANCELED, null);
        // With no result data, the sale shows strErrorCliSiTefConfig and finishes.
        assertEquals(sale.getString(R.string.strErrorCliSiTefConfig), shadowOf(sale).getNextStartedActivity().getStringExtra("message"));
        assertTrue(sale.isFinishing());
    }

    @Test
    public void recreatedSaleKeepsItsPinpadFiscalDataAndIataChoice() {
        StartHarness.bond("PAX D180", "00:11:22:33:44:55");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        // The pinpad address comes in as an extra, so no menu answer is needed.
        StartHarness.putExtras(intent, NO_TYPE + "&pinpadMac=00:11:22:33:44:55&habilitaColetaValorEntradaIATA=1");
        ActivityController<ActivityClisitef> sale = Robolectric.buildActivity(ActivityClisitef.class, intent).setup();
        // Recreation must keep the state derived from the extras: the address is passed to the
        // next screen as PinPadMacAddress, and coupon, date, time and the IATA flag stay stored.
        sale.recreate();
        HostDriver.idleFor(10);
        assertEquals("00:11:22:33:44:55", shadowOf(sale.get()).getNextStartedActivityForResult().intent.getStringExtra("PinPadMacAddress"));
        Config cfg = new Config(RuntimeEnvironment.getApplication());
        // "true" is the stored form of habilitaColetaValorEntradaIATA=1.
        assertEquals("77 20261212 101010 true", cfg.getNumeroCupomFiscal() + " " + cfg.getDataTrn() + " " + cfg.getHoraTrn()
                + " " + cfg.getParamAdicionalHabilitaColetaValorEntradaIATA());
    }

    @Test
    public void semPinpadEndsAtOnceAndViaUsbGoesOnWithTheSale() throws ReflectiveOperationException {
        StartHarness.bond("PAX D180", "00:11:22:33:44:55");
        // Sem Pinpad ends the call with RESULT_OK after three screens and stores NENHUM.
        HostDriver host = call(NO_TYPE, "Sem Pinpad");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(host.shown.toString(), 3, host.shown.size());
        assertEquals("NENHUM", new Config(RuntimeEnvironment.getApplication()).getTipoPinpad());
        HostDriver.newProcess();
        // Via USB goes on to take the card answers, and the library is set to ANDROID_USB.
        host = call(NO_TYPE, "Via USB", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertEquals("ANDROID_USB", configured("getTipoPinPad"));
    }

    @Test
    public void configurationRefusedByTheLibraryShowsItsMessage() {
        // The library refuses this company code, and the last screen shown carries its message.
        HostDriver host = call(NO_TYPE.replace("empresaSitef=00000000", "empresaSitef=LOJA_001"));
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        String last = host.shown.get(host.shown.size() - 1);
        assertTrue(host.shown.toString(), last.startsWith("MyActivityMensagem") && last.contains("Código da loja inválido."));
    }

    @Test
    public void adminFunctionsCancelAStoredSaleAndReprintTheLastReceipts() {
        // A sale is stored first, so that modalidade 200 has something to cancel; its answers are
        // "1", a date and the amount 1000.
        call(SALE + "&modalidade=3&valor=1000", CARD, "1230", "123", "1");
        HostDriver.newProcess();
        HostDriver host = call(SALE + "&modalidade=200", "1", "12122026", "1000");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // The cancellation takes the next NSU, and its receipt names the sale's NSU 000001.
        assertEquals("000002", host.resultData.getStringExtra("NSU_SITEF"));
        String receipt = host.resultData.getStringExtra("VIA_ESTABELECIMENTO");
        assertTrue(receipt, receipt.contains("COMPROVANTE DE CANCELAMENTO") && receipt.contains("VENDA NSU 000001 DE 12/12/2026"));
        HostDriver.newProcess();
        // A reprint answered with Reimpressão returns the last merchant receipt with a REIMPRESSAO
        // line in front.
        host = call(SALE + "&modalidade=110", "Reimpressão");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("REIMPRESSAO\n" + receipt, host.resultData.getStringExtra("VIA_ESTABELECIMENTO"));
    }

    @Test
    public void qrCodeWalletShowsTheCodeAndItsMessagesThenReturnsTheResult() throws Exception {
        HostDriver host = call(SALE + "&modalidade=0&valor=1500", "Carteira digital");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertTrue(host.resultData.getStringExtra("VIA_CLIENTE").contains("CARTEIRA DIGITAL QR CODE"));
        // The third activity opened is the QR screen; by the end it is destroyed, but its views
        // still hold the final message and image.
        Activity qr = host.activities.get(2);
        assertTrue(qr instanceof MyActivityQRCode);
        assertTrue(qr.isDestroyed());
        assertEquals("Pagamento recebido", ((TextView) qr.findViewById(R.id.lblMensagem)).getText().toString());
        // The image's pixels are read out and decoded with ZXing to check the payload.
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertTrue(code, code.startsWith("CARTEIRA;LOJA=00000000;NSU=000001;VALOR=1500;CRC="));
    }

    @Test
    public void collectionScreenLeftAlonePastTimeoutColetaEndsTheDialogue() {
        // With timeoutColeta=5 and the WAIT answer, the card-number screen is left alone, and the
        // dialogue ends after two screens with CODRESP -2.
        HostDriver host = call(SALE + "&modalidade=3&valor=1000&timeoutColeta=5", HostDriver.WAIT);
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("-2", host.resultData.getStringExtra("CODRESP"));
        assertEquals(host.shown.toString(), 2, host.shown.size());
        assertTrue(host.shown.get(1).contains("Forneça o número do cartão"));
    }
}
