/*
 * Stand-in for the CliSiTefI library (Java front of the native CliSiTef) and its payment server.
 * Compile skeleton: the members the app calls; behaviour comes with issue 2 item 7.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class CliSiTefI {
    private static CliSiTefI instance;

    public CliSiTefI(Context context) {
        instance = this;
    }

    public static CliSiTefI getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) { }

    public void setActivity(Activity activity) { }

    public void setMessageHandler(Handler handler) { }

    public String getVersion() { return null; }

    public int obtemVersao() { return -1; }

    public String getVersaoCliSiTef() { return null; }

    public String getVersaoCliSiTefI() { return null; }

    public int configuraIntSiTefInterativoEx(String enderecoSitef, String empresa, String terminal, String paramAdic) { return -1; }

    public int carregaArquivosTraducao(String arquivo) { return -1; }

    public int iniciaFuncaoSiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal,
                                           String horaFiscal, String operador, String paramAdic) { return -1; }

    public int continuaFuncaoSiTefInterativo() { return -1; }

    public int getProximoComando() { return 0; }

    public int getTipoCampo() { return -1; }

    public int getTamanhoMinimo() { return 0; }

    public int getTamanhoMaximo() { return 0; }

    public String getBuffer() { return ""; }

    public void setBuffer(String buffer) { }

    public void setContinuaNavegacao(int continua) { }

    public int finalizaTransacaoSiTefInterativoEx(int confirma, String cupomFiscal, String dataFiscal,
                                                  String horaFiscal, String paramAdic) { return -1; }

    public int DesconectaRealSiTefMultiPonto() { return 0; }

    public int leCartaoDiretoSeguro(String mensagem) { return -1; }

    public String getTrilha1() { return null; }

    public String getTrilha2() { return null; }

    public int enviaRecebeSiTefDireto(int redeDestino, int funcaoSiTef, int offsetCartao, byte[] dadosTx,
                                      int tamDadosTx, int tamMaxDadosRx, int tempoEsperaRx, String cupomFiscal,
                                      String dataFiscal, String horario, String operador, int tipoTransacao) { return -1; }

    public byte[] getDadosRx() { return null; }

    public static void GeraTrace(String modulo, String nome, String valor) { }

    public static void GeraTrace(String modulo, String nome, int valor) { }

    public static void log(String tag, String msg) { }

    public static void trace(String msg, String data) { }
}
