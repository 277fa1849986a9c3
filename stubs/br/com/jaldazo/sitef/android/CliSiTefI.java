/*
 * Stand-in for the CliSiTefI library (Java front of the native CliSiTef client) and, through
 * ServidorPagamento, its payment server. No network connection is made: the configured server
 * address is only validated and stored.
 *
 * The interactive API is polled: iniciaFuncaoSiTefInterativo starts a dialogue, then each
 * continuaFuncaoSiTefInterativo returns 10000 with the next command (getProximoComando,
 * getTipoCampo, getTamanhoMinimo/Maximo, getBuffer), the app answers with setBuffer (or
 * setContinuaNavegacao: -1 cancels, 1 goes back one question), and the last call returns the
 * result: 0 approved, a positive refusal code of the server, or a negative library code.
 * Dialogues (command/field):
 *   0   sale: 21 menu 1 credit, 2 debit, 3 QR-code wallet; then as 3, 2 or the wallet
 *   3   credit: 34 value (when not given), 30/512 card, 30/513 expiry MMAA, 30/514 security code,
 *       30/505 installments; 2 processing; 0/1,100,121,122,131-135 when approved; 3 outcome
 *   2   debit: as credit without installments
 *       wallet: 34 value (when not given); 50/584 code payload, 52/744 messages, 51; result as above
 *   110 administrative: 21 menu 1 cancellation (200), 2 reprint (114)
 *   200 cancellation: 30/516 NSU, 30/515 date DDMMAAAA, 34/147 value; 0/1,110,121,122,131-135
 *   114 reprint: 0/121,122 of the store's last confirmed transaction
 * Each question is preceded by a header (4) when its title changes; an answer out of its size
 * (or not a menu key) asks the question again. Refusals: 12 installments, 13 value (zero, or not
 * the cancelled sale's), 14 card (Luhn check, unknown prefix), 25 no such transaction (or already
 * cancelled, or nothing to reprint), 54 expired card. Library codes: -1 not configured,
 * -2 cancelled by the operator, -3 unknown function, -9 no dialogue open, -20 invalid value.
 * An approved transaction stays pending (ServidorPagamento) until finalizaTransacaoSiTefInterativoEx.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CliSiTefI {
    private static final String TAG = "CliSiTefI";
    private static final String VERSAO = "stand-in 1.0";

    static final int CONTINUA = 10000;
    static final int OK = 0;
    static final int NAO_CONFIGURADO = -1;
    static final int CANCELADO = -2;
    static final int FUNCAO_INVALIDA = -3;
    static final int SEM_PROCESSO = -9;
    static final int PARAMETRO_INVALIDO = -20;
    static final int ERRO_ARQUIVO = -30;
    static final int DADOS_INVALIDOS = -41;

    private static CliSiTefI instance;

    private final Context context;
    private final ServidorPagamento servidor;
    private Activity activity;
    private Handler messageHandler;
    private boolean debug;
    private final Map<String, String> traducoes = new HashMap<>();

    /* Configuração */
    private String endereco;
    private String empresa;
    private String terminal;
    private String pinPadMac = "";
    private String tipoPinPad = "";

    /* Comando corrente */
    private int proximoComando;
    private int tipoCampo = -1;
    private int tamanhoMinimo;
    private int tamanhoMaximo;
    private String buffer = "";
    private int continuaNavegacao;

    /* Diálogo corrente: null quando nenhum está aberto */
    private Map<String, String> dados;
    private final Map<String, String> respostas = new HashMap<>();
    private final ArrayDeque<String> ordem = new ArrayDeque<>();
    private final ArrayDeque<Comando> fila = new ArrayDeque<>();
    private Comando pergunta;
    private String cabecalho;
    private Integer resultado;
    private String nsuPendente;

    /* Chamadas diretas */
    private String ultimoCartao;
    private String ultimaValidade;
    private String trilha1;
    private String trilha2;
    private byte[] dadosRx;

    /** One command for the app; chave names the answer it asks for (null: it asks none). */
    private static class Comando {
        final int comando, campo, minimo, maximo;
        final String texto, chave, titulo;

        Comando(int comando, int campo, int minimo, int maximo, String texto, String chave, String titulo) {
            this.comando = comando;
            this.campo = campo;
            this.minimo = minimo;
            this.maximo = maximo;
            this.texto = texto;
            this.chave = chave;
            this.titulo = titulo;
        }
    }

    public CliSiTefI(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.servidor = new ServidorPagamento(this.context.getFilesDir());
        instance = this;
    }

    public static CliSiTefI getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMessageHandler(Handler handler) {
        this.messageHandler = handler;
    }

    /* For the pinpad control */
    Context getContext() { return context; }

    Activity getActivity() { return activity; }

    Handler getMessageHandler() { return messageHandler; }

    String getPinPadMac() { return pinPadMac; }

    String getTipoPinPad() { return tipoPinPad; }

    public String getVersion() { return VERSAO; }

    public int obtemVersao() { return OK; }

    public String getVersaoCliSiTef() { return VERSAO; }

    public String getVersaoCliSiTefI() { return VERSAO; }

    /** 0, or 1 invalid address (host[:port], up to 3 separated by ';'), 2 invalid store, 3 invalid terminal (8 letters or digits each). */
    public synchronized int configuraIntSiTefInterativoEx(String enderecoSitef, String empresa, String terminal, String paramAdic) {
        if (!enderecoValido(enderecoSitef))
            return 1;
        if (empresa == null || !empresa.matches("[0-9A-Za-z]{8}"))
            return 2;
        if (terminal == null || !terminal.matches("[0-9A-Za-z]{8}"))
            return 3;
        this.endereco = enderecoSitef;
        this.empresa = empresa;
        this.terminal = terminal;
        this.pinPadMac = parametro(paramAdic, "PINPAD\\.MAC=([^;\\]]*)");
        this.tipoPinPad = parametro(paramAdic, "\\[TIPOPINPAD=([^\\]]*)\\]");
        if (debug)
            Log.d(TAG, "configurado: " + endereco + " " + empresa + " " + terminal + " pinpad " + tipoPinPad + " " + pinPadMac);
        return OK;
    }

    /** Loads "text=translation" lines from the file in the app's files directory; the texts shown are translated by them. */
    public synchronized int carregaArquivosTraducao(String arquivo) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(context.getFilesDir(), arquivo)), StandardCharsets.UTF_8))) {
            for (String linha; (linha = in.readLine()) != null; ) {
                int i = linha.indexOf('=');
                if (i > 0)
                    traducoes.put(linha.substring(0, i).trim(), linha.substring(i + 1).trim());
            }
            return OK;
        } catch (IOException e) {
            return ERRO_ARQUIVO;
        }
    }

    /** valor: digits in cents (separators are dropped), empty to ask for it; data AAAAMMDD and hora HHMMSS default to now. */
    public synchronized int iniciaFuncaoSiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal,
                                                        String horaFiscal, String operador, String paramAdic) {
        if (empresa == null)
            return NAO_CONFIGURADO;
        if (!Arrays.asList(0, 2, 3, 110, 114, 200).contains(funcao))
            return FUNCAO_INVALIDA;
        String v = valor == null ? "" : valor.trim().replaceAll("[.,]", "");
        if (!v.matches("\\d{0,12}"))
            return PARAMETRO_INVALIDO;
        if (dados != null)
            termina(CANCELADO);
        Date agora = new Date();
        dados = new HashMap<>();
        dados.put("funcao", String.valueOf(funcao));
        dados.put("empresa", empresa);
        dados.put("terminal", terminal);
        dados.put("cupom", cupomFiscal == null ? "" : cupomFiscal);
        dados.put("data", dataFiscal == null || dataFiscal.isEmpty() ? new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(agora) : dataFiscal);
        dados.put("hora", horaFiscal == null || horaFiscal.isEmpty() ? new SimpleDateFormat("HHmmss", Locale.ROOT).format(agora) : horaFiscal);
        dados.put("operador", operador == null ? "" : operador);
        if (!v.isEmpty())
            respostas.put("valor", String.valueOf(Long.parseLong(v)));
        return CONTINUA;
    }

    public synchronized int continuaFuncaoSiTefInterativo() {
        if (dados == null)
            return SEM_PROCESSO;
        int navegacao = continuaNavegacao;
        continuaNavegacao = 0;
        if (navegacao == -1)
            return termina(CANCELADO);
        if (pergunta != null) {
            Comando p = pergunta;
            pergunta = null;
            if (navegacao == 1) {
                if (ordem.isEmpty())
                    return termina(CANCELADO);
                respostas.remove(ordem.pop());
            } else if (valida(p, buffer)) {
                respostas.put(p.chave, buffer.trim());
                ordem.push(p.chave);
            }
        }
        if (fila.isEmpty() && resultado == null)
            avanca();
        Comando c = fila.poll();
        if (c == null)
            return termina(resultado);
        proximoComando = c.comando;
        tipoCampo = c.campo;
        tamanhoMinimo = c.minimo;
        tamanhoMaximo = c.maximo;
        buffer = c.comando == 0 ? c.texto : (traducoes.containsKey(c.texto) ? traducoes.get(c.texto) : c.texto);
        if (c.chave != null)
            pergunta = c;
        return CONTINUA;
    }

    public synchronized int getProximoComando() { return proximoComando; }

    public synchronized int getTipoCampo() { return tipoCampo; }

    public synchronized int getTamanhoMinimo() { return tamanhoMinimo; }

    public synchronized int getTamanhoMaximo() { return tamanhoMaximo; }

    public synchronized String getBuffer() { return buffer; }

    public synchronized void setBuffer(String buffer) { this.buffer = buffer == null ? "" : buffer; }

    public synchronized void setContinuaNavegacao(int continua) { this.continuaNavegacao = continua; }

    /** confirma 1 confirms, 0 undoes the pending transactions of that document; the next continuaFuncao returns 0. */
    public synchronized int finalizaTransacaoSiTefInterativoEx(int confirma, String cupomFiscal, String dataFiscal,
                                                              String horaFiscal, String paramAdic) {
        if (empresa == null)
            return NAO_CONFIGURADO;
        if (dados != null)
            termina(CANCELADO);
        servidor.finaliza(empresa, confirma == 1, cupomFiscal, dataFiscal, horaFiscal);
        dados = new HashMap<>();
        resultado = OK;
        return CONTINUA;
    }

    public int DesconectaRealSiTefMultiPonto() { return OK; }

    /** Reads the card typed last in this process (a sale's fields 512/513) into tracks 1 and 2; -41 when none was typed. */
    public synchronized int leCartaoDiretoSeguro(String mensagem) {
        trilha1 = null;
        trilha2 = null;
        if (empresa == null)
            return NAO_CONFIGURADO;
        if (ultimoCartao == null)
            return DADOS_INVALIDOS;
        String aamm = ultimaValidade.substring(2) + ultimaValidade.substring(0, 2);
        trilha1 = "B" + ultimoCartao + "^CARTAO DIGITADO/^" + aamm;
        trilha2 = ultimoCartao + "=" + aamm;
        return OK;
    }

    public synchronized String getTrilha1() { return trilha1; }

    public synchronized String getTrilha2() { return trilha2; }

    /** Sends dadosTx to the server, which echoes it; returns the bytes received (at most tamMaxDadosRx). */
    public synchronized int enviaRecebeSiTefDireto(int redeDestino, int funcaoSiTef, int offsetCartao, byte[] dadosTx,
                                                   int tamDadosTx, int tamMaxDadosRx, int tempoEsperaRx, String cupomFiscal,
                                                   String dataFiscal, String horario, String operador, int tipoTransacao) {
        if (empresa == null)
            return NAO_CONFIGURADO;
        if (dadosTx == null || tamDadosTx < 0 || tamDadosTx > dadosTx.length || tamMaxDadosRx < 0)
            return PARAMETRO_INVALIDO;
        dadosRx = servidor.eco(Arrays.copyOf(dadosTx, Math.min(tamDadosTx, tamMaxDadosRx)));
        return dadosRx.length;
    }

    public synchronized byte[] getDadosRx() { return dadosRx; }

    public static void GeraTrace(String modulo, String nome, String valor) {
        Log.d(TAG, modulo + " " + nome + ": " + valor);
    }

    public static void GeraTrace(String modulo, String nome, int valor) {
        GeraTrace(modulo, nome, String.valueOf(valor));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void trace(String msg, String data) {
        Log.d(TAG, msg + " " + data);
    }

    /** credito, debito, carteira, cancelamento or reimpressao; null while the menu is unanswered. */
    private String operacao() {
        String menu = respostas.get("menu");
        switch (dados.get("funcao")) {
            case "2": return "debito";
            case "3": return "credito";
            case "114": return "reimpressao";
            case "200": return "cancelamento";
            case "0": return menu == null ? null : new String[]{"credito", "debito", "carteira"}[Integer.parseInt(menu) - 1];
            default: return menu == null ? null : new String[]{"cancelamento", "reimpressao"}[Integer.parseInt(menu) - 1];
        }
    }

    /** The next unanswered question of the dialogue, or null when all are answered. */
    private Comando proximaPergunta() {
        String op = operacao();
        if (op == null)
            return "0".equals(dados.get("funcao"))
                    ? pergunta(21, -1, 1, 1, "1:Crédito;2:Débito;3:Carteira digital (QR Code)", "menu", "Forma de pagamento")
                    : pergunta(21, -1, 1, 1, "1:Cancelamento de transação;2:Reimpressão de comprovante", "menu", "Menu administrativo");
        String titulo = op.equals("credito") ? "Venda crédito" : op.equals("debito") ? "Venda débito"
                : op.equals("carteira") ? "Carteira digital" : "Cancelamento";
        switch (op) {
            case "cancelamento":
                if (!respostas.containsKey("516"))
                    return pergunta(30, 516, 1, 6, "Forneça o NSU da transação", "516", titulo);
                if (!respostas.containsKey("515"))
                    return pergunta(30, 515, 8, 8, "Forneça a data da transação (DDMMAAAA)", "515", titulo);
                if (!respostas.containsKey("valor"))
                    return pergunta(34, 147, 1, 12, "Forneça o valor da transação a cancelar", "valor", titulo);
                return null;
            case "reimpressao":
                return null;
            default:
                if (!respostas.containsKey("valor"))
                    return pergunta(34, -1, 1, 12, "Forneça o valor", "valor", titulo);
                if (op.equals("carteira"))
                    return null;
                if (!respostas.containsKey("512"))
                    return pergunta(30, 512, 13, 19, "Forneça o número do cartão", "512", titulo);
                if (!respostas.containsKey("513"))
                    return pergunta(30, 513, 4, 4, "Forneça a data de vencimento do cartão (MMAA)", "513", titulo);
                if (!respostas.containsKey("514"))
                    return pergunta(30, 514, 3, 4, "Forneça o código de segurança do cartão", "514", titulo);
                if (op.equals("credito") && !respostas.containsKey("505"))
                    return pergunta(30, 505, 1, 2, "Forneça o número de parcelas", "505", titulo);
                return null;
        }
    }

    /** Queues the next question, or, when all are answered, the server's decision and its result. */
    private void avanca() {
        Comando p = proximaPergunta();
        if (p != null) {
            if (!p.titulo.equals(cabecalho)) {
                cabecalho = p.titulo;
                fila.add(mostra(4, -1, cabecalho));
            }
            fila.add(p);
            return;
        }
        String op = operacao();
        Map<String, String> d = new HashMap<>(dados);
        d.putAll(respostas);
        d.put("tipo", op);
        ServidorPagamento.Resposta r;
        if (op.equals("carteira")) {
            fila.add(mostra(50, 584, servidor.cobrancaQrCode(d)));
            fila.add(mostra(52, 744, "Aguardando leitura do QR Code"));
            r = servidor.venda(d);
            fila.add(mostra(52, 744, r.codigo == OK ? "Pagamento recebido" : r.mensagem));
            fila.add(mostra(51, -1, ""));
        } else {
            fila.add(mostra(2, -1, "Aguarde, em processamento..."));
            if (op.equals("reimpressao")) {
                r = servidor.reimpressao(empresa);
            } else if (op.equals("cancelamento")) {
                r = servidor.cancelamento(d);
            } else {
                ultimoCartao = d.get("512");
                ultimaValidade = d.get("513");
                r = servidor.venda(d);
            }
        }
        nsuPendente = r.nsu;
        for (Map.Entry<Integer, String> e : r.campos.entrySet())
            fila.add(mostra(0, e.getKey(), e.getValue()));
        fila.add(mostra(3, -1, r.mensagem));
        resultado = r.codigo;
    }

    /** Menus take one of their keys; every other question takes digits within its sizes. */
    private static boolean valida(Comando p, String resposta) {
        String r = resposta == null ? "" : resposta.trim();
        if (p.comando == 21)
            return !r.isEmpty() && (";" + p.texto).contains(";" + r + ":");
        return r.matches("\\d{" + p.minimo + "," + p.maximo + "}");
    }

    /** Ends the dialogue; one cancelled after its approval leaves that transaction undone. */
    private int termina(int codigo) {
        if (codigo != OK && nsuPendente != null)
            servidor.desfaz(empresa, nsuPendente);
        dados = null;
        respostas.clear();
        ordem.clear();
        fila.clear();
        pergunta = null;
        cabecalho = null;
        resultado = null;
        nsuPendente = null;
        continuaNavegacao = 0;
        return codigo;
    }

    private static Comando pergunta(int comando, int campo, int minimo, int maximo, String texto, String chave, String titulo) {
        return new Comando(comando, campo, minimo, maximo, texto, chave, titulo);
    }

    private static Comando mostra(int comando, int campo, String texto) {
        return new Comando(comando, campo, 0, 0, texto, null, null);
    }

    private static boolean enderecoValido(String endereco) {
        if (endereco == null || endereco.isEmpty())
            return false;
        for (String parte : endereco.split(";", -1)) {
            Matcher m = Pattern.compile("([0-9A-Za-z.-]+)(?::(\\d{0,5}))?").matcher(parte);
            if (!m.matches())
                return false;
            String host = m.group(1);
            if (host.matches("[0-9.]+")) {
                if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
                    return false;
                for (String octeto : host.split("\\."))
                    if (Integer.parseInt(octeto) > 255)
                        return false;
            } else if (!host.matches("[0-9A-Za-z]([0-9A-Za-z-]*[0-9A-Za-z])?(\\.[0-9A-Za-z]([0-9A-Za-z-]*[0-9A-Za-z])?)*")) {
                return false;
            }
            String porta = m.group(2);
            if (porta != null && !porta.isEmpty() && (Integer.parseInt(porta) < 1 || Integer.parseInt(porta) > 65535))
                return false;
        }
        return true;
    }

    /** The last match of the pattern's group in the parameters, or "". */
    private static String parametro(String parametros, String regex) {
        String valor = "";
        if (parametros != null) {
            Matcher m = Pattern.compile(regex).matcher(parametros);
            while (m.find())
                valor = m.group(1);
        }
        return valor;
    }
}
