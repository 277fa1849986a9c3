package br.com.jaldazo.msitef;

import static br.com.jaldazo.msitef.ActivityClisitefTest.SALE;
import static br.com.jaldazo.msitef.ActivityClisitefTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.TransactionState;
import br.com.jaldazo.sitef.android.CliSiTefI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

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
}
