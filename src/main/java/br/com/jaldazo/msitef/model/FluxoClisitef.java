/*
 * Drives CliSiTef interactive transactions for the app. configuraSiTef assembles the
 * additional-parameter string and configures the library, and executaTransacao starts a function
 * and, when the library answers 10000, launches a worker thread running run. That thread loops on
 * continuaFuncaoSiTefInterativo, posting each pending command code to a main-looper Handler, and
 * blocks in esperaFimColeta until aguardaColeta is cleared and the flow thread's monitor is
 * notified. The Handler either runs a UI ClisitefCommand or stores result fields through
 * rotinaResultado. After the loop the transaction is finalized (confirm or undo), its state is
 * persisted through Config, and a finish broadcast is sent.
 */
package br.com.jaldazo.msitef.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import br.com.jaldazo.msitef.ActivityClisitef;
import br.com.jaldazo.msitef.MyLog;
import br.com.jaldazo.msitef.Verificador;
import br.com.jaldazo.msitef.model.command.ClisitefCommand;
import br.com.jaldazo.msitef.model.command.CollectFieldCommand;
import br.com.jaldazo.msitef.model.command.CollectValueCommand;
import br.com.jaldazo.msitef.model.command.FillOutFieldCommand;
import br.com.jaldazo.msitef.model.command.RemoveMessageCommand;
import br.com.jaldazo.msitef.model.command.RemoveQRCodeCommand;
import br.com.jaldazo.msitef.model.command.ShowCancelCommand;
import br.com.jaldazo.msitef.model.command.ShowHeaderCommand;
import br.com.jaldazo.msitef.model.command.ShowMenuCommand;
import br.com.jaldazo.msitef.model.command.ShowMessageCommand;
import br.com.jaldazo.msitef.model.command.ShowQRCodeCommand;
import br.com.jaldazo.msitef.model.command.UpdateQRCodeMessageCommand;
import br.com.jaldazo.msitef.model.command.WaitKeyCommand;
import br.com.jaldazo.sitef.android.CliSiTefI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FluxoClisitef implements Runnable {
    private static final String LOGTAG = "Clisitef";
    /**
     * Single shared instance, created by the first getInstance call and reused for every later
     * transaction.
     */
    private static FluxoClisitef instance;
    /**
     * Read for broadcasts and toasts; the command objects receive the value it held when the map
     * was built.
     */
    ActivityClisitef instanceActivity;
    /**
     * Assigned only by configuraSiTef; the rest of the flow reads the separate config field
     * created in getInstance.
     */
    Config cfg;
    private CliSiTefI clisitefI = CliSiTefI.getInstance();
    /**
     * Bound to the main looper, so command codes posted from the worker thread are handled on the
     * UI thread.
     */
    private ClisitefMessageHandler handleCommandClisitef = new ClisitefMessageHandler(this);
    /**
     * Maps a library command code to the UI command that handles it; codes absent from the map are
     * acknowledged by the handler without any UI.
     */
    private Map<Integer, ClisitefCommand> clisitefCommands = new HashMap<>();
    /**
     * Accumulates, per tipoCampo key (as a string), every buffer seen while commands were pending;
     * it is not reset between transactions, only by cleanClisitefTipoCampos.
     */
    private JSONObject clisitefTipoCampos = new JSONObject();

    /* Dados produzidos pela biblioteca */
    private String cupomFiscal;
    private String dataFiscal;
    private String horaFiscal;
    private String operadorMSiTef;
    private String comprovanteCliente;
    private String comprovanteEstab;
    private String comp_dados_conf;
    private String codtrans;
    private String tipo_parc;
    private String vltroco;
    private String rede_aut;
    private String bandeiraCartao;
    private String nsu_sitef;
    private String nsu_host;
    private String cod_autorizacao;
    private int codresp;
    private String num_parc;

    /* Variaveis para controle de fluxo das aplicacoes */
    private boolean aguardaColeta;
    /**
     * Set when either receipt field arrives; it forces confirmation and makes run show the
     * receipts at the end.
     */
    private boolean veioComprovante;
    private boolean confirmaTransacao;
    private TransactionState transactionState;
    /**
     * Cleared from outside through setThreadStatus to ask the worker to stop navigation.
     */
    private boolean threadStatus;
    private Thread clisitefFlowThread;
    private Config config;
    private String tipoTerminal;


    private FluxoClisitef() {
        MyLog.d(LOGTAG, "Criando objeto json:" + clisitefTipoCampos);
    }

    /**
     * Only the first call uses the argument; later calls return the existing instance unchanged,
     * so a new activity must be passed through setActivity.
     */
    public static FluxoClisitef getInstance(ActivityClisitef activity) {
        if (instance == null) {
            MyLog.d(LOGTAG, "FluxoClisitefConstrutor:");
            instance = new FluxoClisitef();
            instance.setActivity(activity);
            instance.config = new Config(activity);
            // Must run after setActivity, because every command is built with the activity held at
            // that moment.
            instance.setClisitefCommands();
        }
        return instance;
    }

    public void setActivity(ActivityClisitef activity) {
        this.instanceActivity = activity;
    }

    public ActivityClisitef getActivity() {
        return this.instanceActivity;
    }

    /**
     * Several codes share a command type, but each code gets its own instance; all are built with
     * the activity current at first creation.
     */
    private void setClisitefCommands() {
        // Mostra mensagem e aguarda tecla Cancela.
        this.clisitefCommands.put(0x01, new ShowMessageCommand(instanceActivity));
        // Mostra mensagem e continua.
        this.clisitefCommands.put(0x02, new ShowMessageCommand(instanceActivity));
        // Mostra mensagem e aguarda tecla OK/Cancela.
        this.clisitefCommands.put(0x03, new ShowMessageCommand(instanceActivity));
        // Mostra mensagem de cabeçalho.
        this.clisitefCommands.put(0x04, new ShowHeaderCommand(instanceActivity));
        // Mostra linha de mensagem do último cabeçalho.
        this.clisitefCommands.put(0x0F, new ShowHeaderCommand(instanceActivity));
        // Remove mensagens exibidas.
        this.clisitefCommands.put(0x0B, new RemoveMessageCommand(instanceActivity));
        this.clisitefCommands.put(0x0C, new RemoveMessageCommand(instanceActivity));
        this.clisitefCommands.put(0x0D, new RemoveMessageCommand(instanceActivity));
        this.clisitefCommands.put(0x0E, new RemoveMessageCommand(instanceActivity));
        // Remove a exibição de mensagem de cabeçalho
        this.clisitefCommands.put(0x10, new RemoveMessageCommand(instanceActivity));
        // Mostra mensagem e aguarda tecla de Ação.
        this.clisitefCommands.put(0x13, new ShowCancelCommand(instanceActivity));
        // Mostra mensagem de Aguarde...
        this.clisitefCommands.put(0x14, new ShowCancelCommand(instanceActivity));
        // Preencher campo a partir da tela (Menu).
        this.clisitefCommands.put(0x1D, new FillOutFieldCommand(instanceActivity));
        // Coletar campo.
        this.clisitefCommands.put(0x1E, new CollectFieldCommand(instanceActivity));
        // Mostrar mensagem e coletar valor
        this.clisitefCommands.put(0x22, new CollectValueCommand(instanceActivity));
        // Mostra menu e coleta a opção selecionada.
        this.clisitefCommands.put(0x15, new ShowMenuCommand(instanceActivity));
        // Tela de mensagem com botões OK/Cancel
        this.clisitefCommands.put(0x16, new WaitKeyCommand(instanceActivity));
        // Exibe o QRCode aguardando leitura do consumidor.
        this.clisitefCommands.put(0x32, new ShowQRCodeCommand(instanceActivity));
        // Remove a tela com o QRCode.
        this.clisitefCommands.put(0x33, new RemoveQRCodeCommand(instanceActivity));
        // Atualiza a mensagem exibida junto ao QRCode.
        this.clisitefCommands.put(0x34, new UpdateQRCodeMessageCommand(instanceActivity));
    }

    /**
     * Builds the bracketed parametrosAdicionais string from Config, optionally writes CLSIT
     * content to a file, calls configuraIntSiTefInterativoEx and returns its result unchanged.
     */
    public int configuraSiTef(Context context) {
        cfg = new Config(context);
        String cnpj = cfg.getCnpj();
        int resultadoConfigura;

        //Junta os dados basicos...
        String parametrosAdicionais = "";

        String parametroSslSiTef = "CaminhoCertificadoCA";
        String maisParametrosConexaoSiTef = "";

        // Any value other than "1" to "4" leaves the connection parameters empty, so no
        // TipoComunicacaoExterna entry is sent.
        String tipoComunicacao = cfg.getComExterna();
        switch (tipoComunicacao) {
            case "1":
                MyLog.d(LOGTAG, "CertificadoCA:" + cfg.getcaminhoCertificadoCA());
                maisParametrosConexaoSiTef = ";TipoComunicacaoExterna=SSL;" + parametroSslSiTef + "=" + cfg.getcaminhoCertificadoCA() + ";";
                break;
            case "2":
                maisParametrosConexaoSiTef = ";TipoComunicacaoExterna=COMNECT";
                break;
            case "3":
                maisParametrosConexaoSiTef = ";TipoComunicacaoExterna=" + "GSURF" + ".SSL;" + "GSurf.OTP" + "=" + cfg.getOtp() + ";TerminalUUID=" + cfg.getTerminal();
                break;
            case "4": // TLSGW Protocol
                String tokenRegistro = cfg.getTokenRegistro();
                // With an empty token this yields
                // ";TipoComunicacaoExterna=TLSGWP;CaminhoCertificadoCA=<path>;", otherwise
                // ";TokenRegistro=<token>" is inserted before the certificate entry.
                maisParametrosConexaoSiTef = (tokenRegistro.isEmpty() ? ";TipoComunicacaoExterna=TLSGWP" : ";TipoComunicacaoExterna=TLSGWP;TokenRegistro=" + tokenRegistro) + ";" + parametroSslSiTef + "=" + cfg.getcaminhoCertificadoCA() + ";";
                break;
        }

        String dadosSubAdquirencia = ";DadosSubAdquirencia=" + cfg.getDadosSubAdqui();
        String parametrosParmsClient = "";

        // The same configured document is tried first as CNPJ (type 1), then as CPF (type 3); if
        // neither is valid no ParmsClient block is sent.
        if (Verificador.isValidCNPJ(cnpj))
            parametrosParmsClient = ";[ParmsClient=1=" + cnpj;
        else if (Verificador.isValidCPF(cnpj))
            parametrosParmsClient = ";[ParmsClient=3=" + cnpj;

        // Optional entries are added only when a ParmsClient block was opened, e.g. a valid CNPJ
        // with automation CNPJ "X" gives ";[ParmsClient=1=<cnpj>;2=X]".
        if (!parametrosParmsClient.isEmpty()) {
            if (!cfg.getCnpjAutomacao().isEmpty())
                parametrosParmsClient += ";2=" + cfg.getCnpjAutomacao();

            if (!cfg.getCnpjFacilitador().isEmpty())
                parametrosParmsClient += ";4=" + cfg.getCnpjFacilitador();

            parametrosParmsClient += "]";
        }


        final boolean paramAdicionalHabilitaColetaValorEntradaIATA = config.getParamAdicionalHabilitaColetaValorEntradaIATA();
        final boolean paramAdicionalHabilitaTaxaEmbarqueIATA = config.getParamAdicionalHabilitaTaxaEmbarqueIATA();

        final String habilita =
                ";HabilitaColetaValorEntradaIATA=" +
                        (paramAdicionalHabilitaColetaValorEntradaIATA ? "1" : "0") +
                        ";HabilitaColetaTaxaEmbarqueIATA=" +
                        (paramAdicionalHabilitaTaxaEmbarqueIATA ? "1" : "0");

        // Resulting shape:
        // "[DiretorioApp=/data/data/<package><connection>;DadosSubAdquirencia=<value>;HabilitaColetaValorEntradaIATA=0;HabilitaColetaTaxaEmbarqueIATA=1]"
        // followed directly by the ParmsClient block.
        parametrosAdicionais =
                "[DiretorioApp=" + "/data/data/" + context.getPackageName() + maisParametrosConexaoSiTef +
                        dadosSubAdquirencia + habilita + "]" +
                        parametrosParmsClient;

        //Junta configuracao Parametros Adicionais manual para o plugin...
        if (cfg.getParamAdicionalCfg()) {
            String paramAdicionalCfgValor = cfg.getParamAdicionalCfgValor();
            if (!paramAdicionalCfgValor.isEmpty()) {
                // The manual value is appended after ";" and wrapped in brackets unless it already
                // starts with "[", so "A=1" becomes ";[A=1]" while "[A=1]" is kept as is.
                parametrosAdicionais = parametrosAdicionais +
                        ";" + (paramAdicionalCfgValor.startsWith("[") ? "" : "[") + cfg.getParamAdicionalCfgValor() + (paramAdicionalCfgValor.startsWith("[") ? "" : "]");
            }
        }
        // The TIPOPINPAD block is added only when a pinpad type is configured.
        if (cfg.getTipoPinpad() != null && !cfg.getTipoPinpad().isEmpty()) {
            MyLog.d("FluxoClisitef configura:", "tipoPinpad:" + config.getTipoPinpad());
            parametrosAdicionais += ";[TIPOPINPAD=" + cfg.getTipoPinpad() + "]";
        }

        if (!cfg.getIdCodigoRede().isEmpty()) {
            parametrosAdicionais += ";[IdentificacaoCheckoutMovel=" + cfg.getVerTefMovel() + ";" + cfg.getIdCodigoRede() + "]";
        }

        String clsit = cfg.getClsit();
        // CLSIT content is written before configuraIntSiTefInterativoEx is called.
        if (clsit != null && !clsit.isEmpty()) {
            IniFileUtils iniFileUtils = new IniFileUtils(ActivityClisitef.getInstance().getApplicationContext());
            MyLog.d(LOGTAG, "clsit content:" + cfg.getTipoPinpad());
            iniFileUtils.writeToFile("CLSIT", cfg.getClsit());
        }

        MyLog.d(LOGTAG, "configuraIntSiTefInterativoEx - parametrosAdicionais: " + parametrosAdicionais);
        // The library host is passed as "<ip>:<port>", built from the first configured address.
        resultadoConfigura = clisitefI.configuraIntSiTefInterativoEx(cfg.getIp1() + ":" + cfg.getPorta1(),
                cfg.getEmpresa(),
                cfg.getTerminal(),
                parametrosAdicionais);

        MyLog.d(LOGTAG, "configuraIntSiTefInterativoEx - configura: " + resultadoConfigura);

        // Registra as versões das bibliotecas CliSiTef.
        if (0 == clisitefI.obtemVersao()) {
            MyLog.d(LOGTAG, "CliSiTef: " + clisitefI.getVersaoCliSiTef() + " CliSiTefI:" + clisitefI.getVersaoCliSiTefI() + " CliSiTefIJ:" + clisitefI.getVersion());
        }
        new IniFileUtils(ActivityClisitef.getInstance());
        return resultadoConfigura;
    }


    /**
     * Resolves fiscal data with defaults, resets every per-transaction output, builds the
     * parameter string and starts the function. On 10000 it hands control to the worker thread;
     * any other code marks the transaction not confirmed, broadcasts the error and finish actions,
     * and clears pinpad authorization.
     */
    public void executaTransacao(int funcao, String valor, String addmParameters, String doctoFiscal,
                                 String dataFiscal, String horaFiscal, String operador) {
        MyLog.d(LOGTAG, "executaTransacao");
        MyLog.d(LOGTAG, "executaTransacao - modalidade: " + funcao);

        // setStatusTrn persists the state to the config file at once.
        this.setStatusTrn(TransactionState.TRN_PROCESSING);

        DadosTransacao dadosTransacao = new DadosTransacao();

        // A null or empty value falls back to a default: a generated number for the document,
        // DadosTransacao's date and time, or the fixed operator name.
        if (doctoFiscal != null && doctoFiscal.length() != 0) {
            this.cupomFiscal = doctoFiscal;
        } else {
            this.cupomFiscal = String.valueOf(dadosTransacao.geradorNumeroCupomFiscal(instanceActivity));
        }
        if (dataFiscal != null && dataFiscal.length() != 0) {
            this.dataFiscal = dataFiscal;
        } else {
            this.dataFiscal = dadosTransacao.getData();
        }
        if (horaFiscal != null && horaFiscal.length() != 0) {
            this.horaFiscal = horaFiscal;
        } else {
            this.horaFiscal = dadosTransacao.getHora();
        }
        if (operador != null && operador.length() != 0) {
            this.operadorMSiTef = operador;
        } else {
            this.operadorMSiTef = "OperadorMSiTef";
        }

        // The singleton is reused, so outputs from a previous transaction are cleared before this
        // one starts.
        this.comprovanteCliente = "";
        this.comprovanteEstab = "";
        this.veioComprovante = false;
        this.confirmaTransacao = false;
        this.bandeiraCartao = "";
        this.codtrans = "";
        this.rede_aut = "";
        this.num_parc = "";
        this.tipo_parc = "";
        this.nsu_sitef = "";
        this.nsu_host = "";
        this.cod_autorizacao = "";
        this.vltroco = "";
        this.comp_dados_conf = "";
        this.tipoTerminal = "8";
        Bundle extras = this.getActivity().getIntent().getExtras();
        // "0" is used when the intent has no extras or lacks the key.
        String acessibilidadeVisual = extras == null ? "0" : extras.getString("acessibilidadeVisual", "0");
        this.tipoTerminal = "9";

        // Null or "{}" becomes empty, so the parameter string then ends with ";}" instead of
        // embedding an empty object.
        if (addmParameters == null || addmParameters.trim().equals("{}")) {
            addmParameters = "";
        }

        String tipoDePinpad = config.getTipoPinpad();
        // TelaUnicaQRCode is "0" only for the ANDROID_BT and ANDROID_USB pinpad types and "1" for
        // every other type.
        boolean telaUnicaQRCode = !tipoDePinpad.equals("ANDROID_BT") && !tipoDePinpad.equals("ANDROID_USB");
        String valTelaUnicaQrCode = telaUnicaQRCode ? "1" : "0";
        String valDevolveStringQrCode = "1";
        // Example: for ANDROID_USB, accessibility "0" and no extra parameters this gives
        // "{{TelaUnicaQRCode=0};{DevolveStringQRCode=1};{TipoTratamento=4;TipoTerminal=9};TrataPagamentoExtendido=1;AcessibilidadeVisual=0;}".
        String param = "{{TelaUnicaQRCode=" + valTelaUnicaQrCode + "};{DevolveStringQRCode=" + valDevolveStringQrCode + "};{TipoTratamento=4;TipoTerminal=" + this.tipoTerminal + "};TrataPagamentoExtendido=" + "1" + ";" + "AcessibilidadeVisual" + "=" + acessibilidadeVisual + ";" + addmParameters + "}";

        codresp = clisitefI.iniciaFuncaoSiTefInterativo(funcao, valor, this.cupomFiscal,
                this.dataFiscal, this.horaFiscal, this.operadorMSiTef,
                param);
        MyLog.d(LOGTAG, "clisitefI.iniciaFuncaoSiTefInterativo: " + codresp);
        // 10000: a biblioteca aguarda o próximo comando
        if (codresp == 10000) {
            // The field is assigned before start because run, the handler and rotinaResultado all
            // use this thread object as their wait/notify monitor.
            this.clisitefFlowThread = new Thread(this);
            clisitefFlowThread.start();
        } else {
            this.setStatusTrn(TransactionState.TRN_NOT_CONFIRMED);
            Intent intent = new Intent();
            intent.setAction("CLISITEF_ERRO_COMMAND");
            getActivity().sendBroadcast(intent);
            // The same Intent is reused with its action changed, so the error broadcast always
            // precedes the finish broadcast.
            intent.setAction("CLISITEF_FINISH_COMMAND");
            getActivity().sendBroadcast(intent);
            ActivityClisitef.setPinpadAutorizado(false);
        }
    }

    /**
     * Blocks the worker on the flow thread's monitor while aguardaColeta is true; if the handler
     * cleared the flag before this point, the loop exits without waiting, so an early notification
     * is not lost.
     */
    private void esperaFimColeta() throws InterruptedException {
        synchronized (clisitefFlowThread) {
            while (aguardaColeta) {
                MyLog.i(getClass().getSimpleName(), "wait!!!!!!");
                clisitefFlowThread.wait();
                MyLog.i(getClass().getSimpleName(), "aguardaColeta: " + aguardaColeta);
            }
        }
    }

    /**
     * Worker body: a navigation loop, then finalization when the result is 0, and in every path a
     * final CLISITEF_FINISH_COMMAND broadcast once the try block ends.
     */
    public void run() {
        try {
            threadStatus = true;
            do {
                if (!threadStatus) {
                    MyLog.i(getClass().getSimpleName(), "Thread encerrada!!!!!");
                    // Encerra transação
                    threadStatus = true;
                    clisitefI.setContinuaNavegacao(-1);
                }
                codresp = clisitefI.continuaFuncaoSiTefInterativo();
                MyLog.d(LOGTAG, "continuaFuncaoSiTefInterativo: " + codresp);
                if (codresp == 10000) {
                    int proximoComando = clisitefI.getProximoComando();
                    MyLog.d(LOGTAG, "proximoComando: " + proximoComando);
                    MyLog.d(LOGTAG, "tipoCampo: " + clisitefI.getTipoCampo());
                    MyLog.d(LOGTAG, "getBuffer: " + getBuffer());
                    // The field type and buffer of every pending command are recorded before it is
                    // dispatched.
                    generateJsonTipoCampos(clisitefI.getTipoCampo(), getBuffer());
                    // The flag is raised before the message is posted; setting it afterwards could
                    // overwrite a clear made by a fast handler and leave the worker waiting for
                    // good.
                    aguardaColeta = true;
                    handleCommandClisitef.sendEmptyMessage(proximoComando);
                    MyLog.d(LOGTAG, "esperaFimColeta 1");
                    esperaFimColeta();
                }
            } while (codresp == 10000);
            // Only result 0 leads to finalization; any other code ends as not confirmed.
            if (codresp == 0) {
                setStatusTrn(TransactionState.TRN_TBC);
                // The fiscal data are saved as pending before the finalization call.
                salvaDadosTrn(cupomFiscal, dataFiscal, horaFiscal);
                int resultado;
                // A received receipt forces confirmation; otherwise confirmaTransacao, cleared
                // when this run started, decides.
                if (veioComprovante)
                    confirmaTransacao = true;
                // Finaliza transação (1 confirma, 0 desfaz)
                clisitefI.finalizaTransacaoSiTefInterativoEx(confirmaTransacao ? 1 : 0, cupomFiscal, dataFiscal, horaFiscal, null);
                // Unlike the first loop, this one exits as soon as threadStatus is false and sends
                // no -1 to the library.
                do {
                    resultado = clisitefI.continuaFuncaoSiTefInterativo();
                    if (resultado == 10000) {
                        int proximoComando = clisitefI.getProximoComando();
                        MyLog.d(LOGTAG, "tipoCampo: " + getTipoCampo());
                        MyLog.d(LOGTAG, "getBuffer: " + getBuffer());
                        generateJsonTipoCampos(clisitefI.getTipoCampo(), getBuffer());
                        aguardaColeta = true;
                        handleCommandClisitef.sendEmptyMessage(proximoComando);
                        MyLog.d(LOGTAG, "esperaFimColeta 2");
                        esperaFimColeta();
                    }
                } while (threadStatus && (resultado == 10000));
                // The finalization result replaces codresp, so getCodigoResp reports it
                // afterwards.
                codresp = resultado;
                if (codresp == 0) {
                    setStatusTrn(TransactionState.TRN_CONFIRMED);
                } else {
                    setStatusTrn(TransactionState.TRN_NOT_CONFIRMED);
                }
                // Receipts are shown only if one arrived; run then stays blocked until the UI
                // clears aguardaColeta and notifies the flow thread.
                if (veioComprovante) {
                    aguardaColeta = true;
                    instanceActivity.mostraComprovantes(comprovanteCliente, comprovanteEstab);
                    MyLog.d(LOGTAG, "esperaFimColeta 3");
                    esperaFimColeta();
                }
            } else {
                this.setStatusTrn(TransactionState.TRN_NOT_CONFIRMED);
                // The error path also waits, so the finish broadcast is sent only after the UI
                // releases the worker.
                aguardaColeta = true;
                Intent intent = new Intent();
                intent.setAction("CLISITEF_ERRO_COMMAND");
                getActivity().sendBroadcast(intent);
                MyLog.d(LOGTAG, "esperaFimColeta 4");
                esperaFimColeta();
            }
        } catch (Exception e) {
            MyLog.d("Hora:" + this.config.getHoraTrn());
            MyLog.e("MyActivityComprovante", "ExecutaTrn: " + e.getMessage());
        }
        Intent intent = new Intent();
        intent.setAction("CLISITEF_FINISH_COMMAND");
        getActivity().sendBroadcast(intent);


    }

    public Thread getClisitefFlowThread() {
        return clisitefFlowThread;
    }

    public void setThreadStatus(boolean status) {
        threadStatus = status;
    }

    /**
     * A null state is ignored; otherwise it is stored and written to the config file as its string
     * value.
     */
    private void setStatusTrn(TransactionState transactionState) {
        if (transactionState == null) return;
        this.transactionState = transactionState;
        config.setStateTrn(transactionState.getStringValue());
        config.saveToFile();
    }

    /**
     * The same values are stored both as the current and as the pending fiscal data, then saved in
     * one write.
     */
    private void salvaDadosTrn(String cupomFiscal, String dataFiscal, String horaFiscal) {
        this.config.setNumeroCupomFiscal(cupomFiscal);
        this.config.setDataTrn(dataFiscal);
        this.config.setHoraTrn(horaFiscal);
        this.config.setPendenteNumeroCupomFiscal(cupomFiscal);
        this.config.setPendenteDataTrn(dataFiscal);
        this.config.setPendenteHoraTrn(horaFiscal);
        this.config.saveToFile();
    }


    /**
     * Runs on the main thread for command 0: reads the library buffer, stores it according to the
     * field type, and at the end always releases the waiting worker.
     */
    private void rotinaResultado(int tipoCampo) {
        MyLog.d(LOGTAG, "rotinaResultado");
        String valorCampo = clisitefI.getBuffer();
        MyLog.d(LOGTAG, "rotinaResultado - CamposClisitef.get(campo): " + CamposClisitef.get(tipoCampo));
        MyLog.d(LOGTAG, "rotinaResultado - valorCampo: " + valorCampo);
        switch (CamposClisitef.get(tipoCampo)) {
            case CAMPO_COMPROVANTE_CLIENTE:
                this.veioComprovante = true;
                this.comprovanteCliente = valorCampo;
                MyLog.d(LOGTAG, "comprovanteCliente: (" + this.comprovanteCliente.length() + ")[" + this.comprovanteCliente + "]");
                break;
            case CAMPO_COMPROVANTE_ESTAB:
                this.veioComprovante = true;
                this.comprovanteEstab = valorCampo;
                MyLog.d(LOGTAG, "comprovanteEstab: (" + this.comprovanteEstab.length() + ")[" + this.comprovanteEstab + "]");
                break;
            case CAMPO_DADOS_CONFIRMACAO:
                setStatusTrn(TransactionState.TRN_TBC);
                salvaDadosTrn(cupomFiscal, dataFiscal, horaFiscal);
                // Only the part before the first ";" is kept, e.g. "ABC;123" gives "ABC"; with no
                // ";" or one at index 0 the whole value is kept. The full value still goes to
                // Config.
                int pos = valorCampo.indexOf(";");
                if (pos > 0) {
                    this.comp_dados_conf = valorCampo.substring(0, pos);
                } else
                    this.comp_dados_conf = valorCampo;
                Config config = new Config(instanceActivity);
                config.setDadosConfirmacao(valorCampo);
                break;
            case CAMPO_DADOS_TRN_PGTO:
            case CAMPO_DADOS_TRN_CANC:
                // The first two characters are the transaction code and the rest the installment
                // type, e.g. "0312" gives codtrans "03" and tipo_parc "12".
                this.codtrans = valorCampo.substring(0, 2);
                this.tipo_parc = valorCampo.substring(2);
                break;
            case CAMPO_VLTROCO:
                this.vltroco = valorCampo;
                break;
            case CAMPO_REDE_AUT:
                this.rede_aut = valorCampo;
                break;
            case CAMPO_TIPO_CARTAO:
                this.bandeiraCartao = valorCampo;
                break;
            case CAMPO_NSU_SITEF:
                this.nsu_sitef = valorCampo;
                break;
            case CAMPO_NSU_HOST:
                this.nsu_host = valorCampo;
                break;
            case CAMPO_COD_AUTORIZACAO:
                this.cod_autorizacao = valorCampo;
                break;
            case CAMPO_NUMERO_SERIE_PINPAD:
                MyLog.d(LOGTAG, "CAMPO_NUMERO_SERIE_PINPAD: " + valorCampo);
                // The pinpad serial number is stored as the terminal in a fresh Config and saved.
                Config config1 = new Config(instanceActivity);
                config1.setTerminal(valorCampo);
                config1.saveToFile();
                break;
            default:
                break;
        }
        // The flag is cleared under the same monitor the worker waits on, before notifyAll, so the
        // worker's loop sees false.
        synchronized (getClisitefFlowThread()) {
            setAguardaColeta(false);
            MyLog.i(getClass().getSimpleName(), "notifyAll - rotinaResultado!!!!!!");
            getClisitefFlowThread().notifyAll();
        }
    }

    public void setBuffer(String val) {
        this.clisitefI.setBuffer(val);
    }

    public void setContinuaNavegacao(int val) {
        this.clisitefI.setContinuaNavegacao(val);
    }

    public void setAguardaColeta(boolean val) {
        this.aguardaColeta = val;
    }

    public void setConfirmaTransacao(boolean val) {
        this.confirmaTransacao = val;
    }

    /**
     * Reads the library's current field type, which is meaningful only while a command is pending.
     */
    public CamposClisitef getTipoCampo() {
        return (CamposClisitef.get(this.clisitefI.getTipoCampo()));
    }

    public String getBuffer() {
        return this.clisitefI.getBuffer();
    }

    public String getDadosConfirmacao() {
        return this.comp_dados_conf;
    }

    public String getCodigoTrn() {
        return this.codtrans;
    }

    public String getTipoParc() {
        return this.tipo_parc;
    }

    public String getValorTroco() {
        return this.vltroco;
    }

    public String getRedeAut() {
        return this.rede_aut;
    }

    public String getBandeiraCartao() {
        return this.bandeiraCartao;
    }

    public String setBandeiraCartao(String valor) {
        return this.bandeiraCartao = valor;
    }

    public String getNsuSitef() {
        return this.nsu_sitef;
    }

    public String getNsuHost() {
        return this.nsu_host;
    }


    public int getTamanhoMinimoCampo() {
        return this.clisitefI.getTamanhoMinimo();
    }

    public int getTamanhoMaximoCampo() {
        return this.clisitefI.getTamanhoMaximo();
    }

    public String getCodigoAut() {
        return this.cod_autorizacao;
    }

    public String getNumParcelas() {
        return this.num_parc;
    }

    /**
     * Formatted as a decimal string, e.g. 10000 gives "10000".
     */
    public String getCodigoResp() {
        return String.format("%d", this.codresp);
    }

    public String getCupomFiscal() {
        return this.cupomFiscal;
    }

    public String getDataFiscal() {
        return this.dataFiscal;
    }

    public String getHoraFiscal() {
        return this.horaFiscal;
    }

    public String getOperador() {
        return this.operadorMSiTef;
    }

    /**
     * The listed date, document, digit and count fields are reported as numeric (2); every other
     * field is text (1).
     */
    public int getTipoDadoCampo(CamposClisitef campo) {
        int tipoDadoCampo;

        switch (campo) {
            case CAMPO_DATA_TRANSACAO_CANCELAMENTO:
            case CAMPO_DATA_TRANSACAO_REIMPRESSAO:
            case CAMPO_NUMERO_DOCUMENTO_CANCELAMENTO:
            case CAMPO_NUMERO_DOCUMENTO_REIMPRESSAO:
            case CAMPO_CPF_CONSULTA_AVS:
            case CAMPO_CODIGO_SEGURANCA_CARTAO:
            case CAMPO_4_ULTIMOS_DIGITOS_CARTAO:
            case CAMPO_GENERICO_DATA_DDMMAAAA:
            case CAMPO_GENERICO_DATA_DDMMAA:
            case CAMPO_GENERICO_DATA_MMAAAA:
            case CAMPO_GENERICO_DATA_MMAA:
            case CAMPO_GENERICO_DATA_DDMM:
            case CAMPO_ANO_MINIMO_FABRICACAO_VEICULO:
            case CAMPO_ANO_MAXIMO_FABRICACAO_VEICULO:
            case CAMPO_DATA_VENCIMENTO_CARTAO:
            case CAMPO_DATA_PRE_DATADO:
            case CAMPO_NUMERO_DIAS_PRE:
            case CAMPO_CEP_ENDERECO:
            case CAMPO_NUMERO_ENDERECO:
            case CAMPO_NUMERO_PARCELAS:
            case CAMPO_NUMERO_PARCELAS_CDC:
            case CAMPO_NUMERO_CARTAO_DIGITADO:
                // numérico
                tipoDadoCampo = 2;
                break;
            default:
                // texto
                tipoDadoCampo = 1;
        }
        return (tipoDadoCampo);
    }

    public void setBluetoothMessageHandler(Handler bluetoothMessageHandler) {
        this.clisitefI.setMessageHandler(bluetoothMessageHandler);
    }

    public JSONObject getClisitefTipoCampos() {
        return this.clisitefTipoCampos;
    }

    public void cleanClisitefTipoCampos() {
        if (this.clisitefTipoCampos != null) {
            // A fresh object replaces the old one, so a reference obtained earlier from
            // getClisitefTipoCampos keeps the old contents.
            this.clisitefTipoCampos = new JSONObject();
        }
    }

    /**
     * Appends the buffer to the array kept under the field type, skipping type -1; e.g. calls
     * (5,"a"), (5,"b"), (7,"c") give {"5":["a","b"],"7":["c"]}. A JSONException is only printed.
     */
    public void generateJsonTipoCampos(int tipoCampo, String campo) {
        if (tipoCampo != -1) {
            try {
                if (this.clisitefTipoCampos.has(String.valueOf(tipoCampo))) {
                    JSONArray jsonArray = this.clisitefTipoCampos.getJSONArray(String.valueOf(tipoCampo));
                    jsonArray.put(jsonArray.length(), campo);
                    this.clisitefTipoCampos.put(String.valueOf(tipoCampo), jsonArray);
                } else {
                    this.clisitefTipoCampos.put(String.valueOf(tipoCampo), new JSONArray().put(0, campo));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives command codes from the worker on the main looper; msg.what is the code returned by
     * getProximoComando.
     */
    public static class ClisitefMessageHandler extends Handler {
        private final FluxoClisitef fluxoClisitef;

        public ClisitefMessageHandler(FluxoClisitef fluxoClisitef) {
            super(Looper.getMainLooper());
            this.fluxoClisitef = fluxoClisitef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Comando 0: resultado de operação
            if (msg.what == 0) {
                this.fluxoClisitef.rotinaResultado(this.fluxoClisitef.clisitefI.getTipoCampo());
            } else {
                ClisitefCommand clisitefCommand = this.fluxoClisitef.clisitefCommands.get(msg.what);
                // An unmapped code has no UI, so the worker is released at once and navigation
                // continues.
                if (clisitefCommand == null) {
                    synchronized (this.fluxoClisitef.getClisitefFlowThread()) {
                        this.fluxoClisitef.setAguardaColeta(false);
                        MyLog.d("Clisitef", "notifyAll - clisitefCommand!!!!!!");
                        this.fluxoClisitef.getClisitefFlowThread().notifyAll();
                    }
                } else {
                    MyLog.d("Clisitef", "Command: " + clisitefCommand + ": " + msg.what);
                    // The handler does not release the worker after execute; it stays blocked
                    // until aguardaColeta is cleared and the flow thread is notified.
                    clisitefCommand.execute();
                }
            }
        }
    }
}
