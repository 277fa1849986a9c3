package br.com.jaldazo.msitef;

import static br.com.jaldazo.msitef.ActivityClisitefTest.SALE;
import static br.com.jaldazo.msitef.ActivityClisitefTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

/** The other ways ActivityClisitef is started, and the dialogues it runs, through the CliSiTefI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClisitefJobsTest {
    static final String CARD = "4111111111111111";

    @Before
    public void newProcess() {
        HostDriver.newProcess();
    }

    @Test
    public void urlStartOpensTheReturnUrlWithTheResult() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("msitef://3?empresaSitef=00000000"
                + "&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181&valor=2500&numParcelas=3"
                + "&habilitaColetaValorEntradaIATA=0&habilitaColetaTaxaEmbarqueIATA=0&urlRetorno=localhost:8080"))
                .setClass(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        HostDriver host = new HostDriver(null, CARD, "1230", "123").run(ActivityClisitef.class, intent, 30_000);
        Intent opened = host.opened.get(host.opened.size() - 1);
        assertEquals(host.opened.toString(), Intent.ACTION_VIEW, opened.getAction());
        Uri back = opened.getData();
        assertEquals("http://localhost:8080", back.getScheme() + "://" + back.getAuthority());
        assertEquals("0", back.getQueryParameter("CODRESP"));
        assertEquals("000001", back.getQueryParameter("NSU_SITEF"));
        assertTrue(back.getQueryParameter("VIA_CLIENTE").contains("PARCELAS 3"));
    }

    @Test
    public void lastResultIsReturnedForItsCnpjAndCoupon() {
        String sale = call(SALE + "&modalidade=3&valor=1000", CARD, "1230", "123", "2").resultData.getStringExtra("COD_AUTORIZACAO");
        HostDriver.newProcess();
        HostDriver host = call(SALE + "&modalidade=3&valor=1&recuperarDados:int=1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("0", host.resultData.getStringExtra("CODRESP"));
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertEquals(sale, host.resultData.getStringExtra("COD_AUTORIZACAO"));
        assertEquals("2", host.resultData.getStringExtra("NUM_PARC"));
        assertEquals(1, host.shown.size());
        HostDriver.newProcess();
        host = call(SALE.replace("numeroCupom=77", "numeroCupom=78") + "&modalidade=3&valor=1&recuperarDados:int=1");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(null, host.resultData.getStringExtra("CODRESP"));
    }

    /** A sale approved by the library whose run ended before finalizaTransacaoSiTefInterativoEx, as FluxoClisitef leaves it. */
    static void saleLeftPending() {
        Context app = RuntimeEnvironment.getApplication();
        CliSiTefI lib = new CliSiTefI(app);
        lib.configuraIntSiTefInterativoEx("127.0.0.1:4096", "00000000", "T0000001", "");
        Map<Integer, String> answers = Map.of(512, CARD, 513, "1230", 514, "123", 505, "1");
        int r = lib.iniciaFuncaoSiTefInterativo(3, "1000", "55", "20261212", "101010", "op1", "");
        while (r == 10000) {
            if (lib.getProximoComando() == 30)
                lib.setBuffer(answers.get(lib.getTipoCampo()));
            r = lib.continuaFuncaoSiTefInterativo();
        }
        assertEquals(0, r);
        Config cfg = new Config(app);
        cfg.setStateTrn(TransactionState.TRN_TBC.getStringValue());
        cfg.setPendenteNumeroCupomFiscal("55");
        cfg.setPendenteDataTrn("20261212");
        cfg.setPendenteHoraTrn("101010");
        cfg.saveToFile();
    }

    static String server() throws IOException {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "clisitef_transacoes.properties").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pendingSaleIsUndoneThenTheNewSaleRuns() throws IOException {
        saleLeftPending();
        HostDriver.newProcess();
        HostDriver host = call("empresaSitef=00000000&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181"
                + "&tipoPinpad=NENHUM&modalidade=3&valor=2000", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000002", host.resultData.getStringExtra("NSU_SITEF"));
        assertTrue(server(), server().contains("00000000.000001.estado=DESFEITA"));
        assertTrue(server().contains("00000000.000002.estado=CONFIRMADA"));
    }

    @Test
    public void finalizaIdentificadaMarksTheLastTransactionConfirmedAndEnds() {
        HostDriver host = call("empresaSitef=00000000&enderecoSitef=127.0.0.1:4096&CNPJ_CPF=11222333000181"
                + "&tipoPinpad=NENHUM&modalidade=-2&finalizaIdentificada:bool=true");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(host.shown.toString(), 1, host.shown.size());
        assertEquals(TransactionState.TRN_CONFIRMED.getStringValue(), new Config(RuntimeEnvironment.getApplication()).getStateTrn());
    }

    static final String NO_TYPE = SALE.replace("&tipoPinpad=NENHUM", "") + "&modalidade=3&valor=1000";

    static void pair(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
    }

    /** What the library was configured with (PINPAD.MAC, TIPOPINPAD). */
    static String configured(String getter) throws ReflectiveOperationException {
        Method m = CliSiTefI.class.getDeclaredMethod(getter);
        m.setAccessible(true);
        return (String) m.invoke(CliSiTefI.getInstance());
    }

    @Test
    public void pinpadChosenAmongBondedDevicesIsSavedAndHandedToTheLibrary() throws ReflectiveOperationException {
        pair("PAX D180", "00:11:22:33:44:55");
        HostDriver host = call(NO_TYPE, "PAX D180", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertTrue(host.shown.get(2), host.shown.get(2).startsWith("MyActivityMenu")
                && host.shown.get(2).contains("Via USB\n    - Sem Pinpad\n    - PAX D180"));
        assertEquals("ANDROID_BT", new Config(RuntimeEnvironment.getApplication()).getTipoPinpad());
        assertEquals("00:11:22:33:44:55", configured("getPinPadMac"));
        assertEquals("ANDROID_BT", configured("getTipoPinPad"));
    }

    @Test
    public void semPinpadEndsAtOnceAndViaUsbGoesOnWithTheSale() throws ReflectiveOperationException {
        pair("PAX D180", "00:11:22:33:44:55");
        HostDriver host = call(NO_TYPE, "Sem Pinpad");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(host.shown.toString(), 3, host.shown.size());
        assertEquals("NENHUM", new Config(RuntimeEnvironment.getApplication()).getTipoPinpad());
        HostDriver.newProcess();
        host = call(NO_TYPE, "Via USB", CARD, "1230", "123", "1");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000001", host.resultData.getStringExtra("NSU_SITEF"));
        assertEquals("ANDROID_USB", configured("getTipoPinPad"));
    }

    @Test
    public void configurationRefusedByTheLibraryShowsItsMessage() {
        HostDriver host = call(NO_TYPE.replace("empresaSitef=00000000", "empresaSitef=LOJA_001"));
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        String last = host.shown.get(host.shown.size() - 1);
        assertTrue(host.shown.toString(), last.startsWith("MyActivityMensagem") && last.contains("Código da loja inválido."));
    }

    @Test
    public void adminFunctionsCancelAStoredSaleAndReprintTheLastReceipts() {
        call(SALE + "&modalidade=3&valor=1000", CARD, "1230", "123", "1");
        HostDriver.newProcess();
        HostDriver host = call(SALE + "&modalidade=200", "1", "12122026", "1000");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("000002", host.resultData.getStringExtra("NSU_SITEF"));
        String receipt = host.resultData.getStringExtra("VIA_ESTABELECIMENTO");
        assertTrue(receipt, receipt.contains("COMPROVANTE DE CANCELAMENTO") && receipt.contains("VENDA NSU 000001 DE 12/12/2026"));
        HostDriver.newProcess();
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
        Activity qr = host.activities.get(2);
        assertTrue(qr instanceof MyActivityQRCode);
        assertTrue(qr.isDestroyed());
        assertEquals("Pagamento recebido", ((TextView) qr.findViewById(R.id.lblMensagem)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertTrue(code, code.startsWith("CARTEIRA;LOJA=00000000;NSU=000001;VALOR=1500;CRC="));
    }

    @Test
    public void collectionScreenLeftAlonePastTimeoutColetaEndsTheDialogue() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClisitef.class);
        StartHarness.putExtras(intent, SALE + "&modalidade=3&valor=1000&timeoutColeta=5");
        HostDriver host = new HostDriver(null, HostDriver.WAIT);
        host.clockStepMillis = 1000;
        host.run(ActivityClisitef.class, intent, 30_000);
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals("-2", host.resultData.getStringExtra("CODRESP"));
        assertEquals(host.shown.toString(), 2, host.shown.size());
        assertTrue(host.shown.get(1).contains("Forneça o número do cartão"));
    }
}
