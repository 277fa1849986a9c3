/*
 * Runs one payment transaction screen for the CliSiTef library. It reads its parameters from a
 * launch URI, from a Bundle of extras or from restored state, and writes them into Config. After a
 * short delayed message it then handles a pending transaction, starts a new one, or opens the
 * pinpad authorization screen. The transaction runs on the flow thread held by FluxoClisitef, and
 * its callbacks broadcast actions that ResponseReceiverController handles on the main thread,
 * either by opening a dialog activity or by answering at once. Each answer goes into the flow's
 * buffer or navigation flag, and the waiting thread is released by clearing aguardaColeta and
 * calling notifyAll on that thread's monitor. On the finish action the result is saved to file and
 * returned through a view URL or through setResult.
 */
package br.com.jaldazo.msitef;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.jaldazo.msitef.model.CamposClisitef;
import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.DadosTransacao;
import br.com.jaldazo.msitef.model.FluxoClisitef;
import br.com.jaldazo.msitef.model.RequestCode;
import br.com.jaldazo.msitef.model.RotinasClisitef;
import br.com.jaldazo.msitef.model.command.Installation;
import br.com.jaldazo.msitef.model.handler.HandlerBluetoothMessageExtension;
import br.com.jaldazo.msitef.plat.PosUtil;
import br.com.jaldazo.sitef.android.CliSiTefI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements RotinasClisitef so FluxoClisitef can call back into the screen. Most of these
 * callbacks only send a broadcast, so the screen work happens later in onReceive on the main
 * thread, not in the caller.
 */
public class ActivityClisitef extends MyActivity implements RotinasClisitef {

    private static final String LOGTAG = "ActivityCliSiTef";
    /**
     * Request code passed to requestPermissions in checkPermission.
     */
    private static final int PERMISSION_ANDROID = 1000;
    /**
     * Static handle to the latest instance, assigned inside the onCreate callback. getInstance and
     * PinpadAuthHandler read it, so it must be set before the handler message runs.
     */
    private static ActivityClisitef activityClisitef;
    /**
     * Singleton flow shared by all instances. It is assigned in onCreate before the pinpad handler
     * is scheduled, and almost every method here dereferences it.
     */
    private static FluxoClisitef fluxoClisitef;
    private Toolbar myToolbar;

    private ResponseReceiverController receiver;
    private String screenMessage = "";
    private String headerMessage = "";
    /**
     * When non-null, startTransaction runs execDebug instead of a real transaction.
     */
    private String debugCmd;
    private CliSiTefI clisitefI;
    /**
     * Function code of the transaction. -1 makes preExecuteTransaction ask for a function code
     * first and a value afterwards.
     */
    private int modalidade;
    private String restricoes;
    /**
     * Null only when a Bundle start had no "valor". The URI path replaces a missing value with
     * "0", so the value-less switch in preExecuteTransaction is reached only from Bundle or
     * restored starts.
     */
    private String valor;
    private String urlRetorno;
    private String numParcelas;
    /**
     * Set true for a restored activity so that PinpadAuthHandler does not start a second
     * transaction.
     */
    protected boolean hasStarted = false;
    private boolean permiteValorNulo;

    private String empresa;
    private String sitefAddress;
    private String cnpjCpf;
    private String otp;
    /**
     * A value of 1 means only the stored last transaction is returned: initParameters sets the
     * result and finishes, and onCreate skips all screen setup.
     */
    private int recuperarDados;
    private String transacoesHabilitadas;
    /**
     * True whenever the launch Intent carries a data URI. It decides how parameters are read and
     * whether the result goes back as a view URL or through setResult.
     */
    private boolean startedByURL;
    /**
     * Set when Config rejects a parameter. onCreate then never schedules the handler message, so
     * no transaction starts, and the client error screen's result finishes the activity.
     */
    private boolean parametrosInvalidos;
    private static final int TIMEOUT_COLETA_SEGUNDOS_PADRAO = 60;
    /**
     * Collection timeout in milliseconds, passed to most dialogs. It stays 0 on the URI path,
     * because only the Bundle path reads "timeoutColeta".
     */
    private int timeoutColetaMilis = 0;
    private boolean habilitaColetaTaxaEmbarqueIATA = false;
    private boolean habilitaColetaValorEntradaIATA = false;

    /**
     * Communication mode text. initParameters defaults it to "-1" on URI starts and to "0" on
     * Bundle starts, and there "3" selects the OTP setting while "1" selects certificate files.
     */
    private String comExterna = "";
    private String caminhoCertificadoCA = "";
    private String caminhoChaveCliente = "";
    private String senhaChaveCliente = "";

    private String caminhoCertificadoCliente = "";

    /**
     * Guards the preset installment count so that it answers the installment field at most once. A
     * later request for the same field falls through to the dialog.
     */
    private boolean numParcelasEnviado;
    private String operador;
    private String dataFiscal;
    private String horaFiscal;
    private String numCupomFiscal;
    private String cnpj_automacao;
    private String cnpj_facilitador;
    private String tipoPinpad;
    /**
     * Preset field answers parsed from the "tipoCampos" JSON text. Each entry is consumed on first
     * use by callCollectField, callFillOutField or callCollectValue.
     */
    private AutomacaoTipoCampos tipoCampos = new AutomacaoTipoCampos();
    private String nomeFantasia;
    private String cidade;
    private String pais;
    private String pinpadMacAddr;
    private String clsit;
    private String tokenRegistroTls;

    /**
     * Receipts taken from the receipt broadcast. They are returned with the finish result, as URL
     * parameters or as extras.
     */
    private String via_cliente;
    private String via_estabelecimento;
    private String isDoubleValidation;

    /**
     * Read from the launch Intent in onCreate. When it is true and no transaction is pending,
     * PinpadAuthHandler calls trnP.finalizaIdentificada instead of starting a transaction.
     */
    protected boolean finalizaIdentificada = false;
    /**
     * Static, so the flag is shared across instances. initParameters resets it to false after each
     * Config save, and it is set true once a transaction is about to run or no pinpad was chosen.
     */
    static private boolean pinpadAutorizado;
    /**
     * Created in onCreate with this activity. PinpadAuthHandler asks it about a pending
     * transaction before doing anything else.
     */
    static private TrataPendencia trnP;
    private String dadosSubAdqui;
    private String terminalSitef;

    /**
     * Starts the string fields as "" instead of null, so logging and the Config setters see empty
     * text. isDoubleValidation starts as "0", which selects the CA certificate path in
     * initParameters.
     */
    public ActivityClisitef() {
        empresa = "";
        sitefAddress = "";
        urlRetorno = "";
        operador = "";
        dataFiscal = "";
        horaFiscal = "";
        numCupomFiscal = "";
        comExterna = "";
        caminhoCertificadoCA = "";
        caminhoChaveCliente = "";
        senhaChaveCliente = "";
        caminhoCertificadoCliente = "";
        cnpj_automacao = "";
        cnpj_facilitador = "";
        tipoPinpad = "";
        terminalSitef = "";
        numParcelasEnviado = false;
        otp = "";
        restricoes = "";
        nomeFantasia = "";
        cidade = "";
        pais = "";
        via_cliente = "";
        via_estabelecimento = "";
        isDoubleValidation = "0";
        dadosSubAdqui = "";
    }

    /**
     * Opens the authorization screen with the function code as text and the pinpad address. Its
     * answer comes back in onActivityResult under AUTORIZADOR, which saves the pinpad type and
     * either continues or finishes.
     */
    private void callPinpadAuth(){
        Intent it = new Intent(getApplicationContext(), ActivityAutenticador.class);
        it.putExtra("modalidade", Integer.toString(modalidade));
        // passa o endereço do pinpad para ActivityAutenticador
        it.putExtra("PinPadMacAddress", pinpadMacAddr);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
        startActivityForResult(it, RequestCode.AUTORIZADOR.ordinal());
    }

    /**
     * Bound to the main looper and posted 10 ms after setup in onCreate, so it runs after that
     * callback has returned. It does nothing when the pinpad is already marked authorized.
     */
    public static class PinpadAuthHandler extends Handler {

        private final ActivityClisitef activityClisitef;
        /**
         * This field shadows the static field of the same name. Both normally point to the same
         * activity, because onCreate assigns the static before it creates this handler.
         */
        public PinpadAuthHandler(ActivityClisitef activityClisitef) {
            super(Looper.getMainLooper());
            this.activityClisitef = activityClisitef;
        }

        @Override
        public void handleMessage(Message msg) {
            MyLog.d("PinpadAuthHandler", "isPinpadAutorizado: "+ isPinpadAutorizado());
            if (!isPinpadAutorizado()) {
                Config cfg = new Config(activityClisitef);
                MyLog.d("PinpadAuthHandler", "config");

                boolean executa = false ;
                // indica se o tipo de pinpad pôde ser determinado
                boolean tipoLido = true;
                // An explicit pinpad type in Config wins. Only an empty type triggers the parse of
                // the additional parameter string below.
                String tipoPinpad = cfg.getTipoPinpad();

                if (tipoPinpad.isEmpty())
                {
                    String paramAdic = cfg.getParamAdicionalCfgValor();
                    if (paramAdic.isEmpty())
                    {
                        MyLog.d("PinpadAuthHandler", "paramAdic empty");
                        tipoLido = false;
                    }
                    else
                    {
                        // Takes the text between the last "[TIPOPINPAD=" and the next "]". For
                        // "[X=1][TIPOPINPAD=Android_USB]", idx1 points at the second group and the
                        // result is "Android_USB". A missing start or end marker leaves tipoLido
                        // false.
                        String str = "[TIPOPINPAD=";
                        int idx1, idx2;

                        idx1 = paramAdic.lastIndexOf(str);
                        if (idx1 < 0)
                        {
                            MyLog.d("PinpadAuthHandler", "tipo Pinpad idx inicio < 0");
                            tipoLido = false;
                        }
                        else
                        {
                            idx2 = paramAdic.indexOf("]", idx1);
                            if (idx2 < 0)
                            {
                                MyLog.d("PinpadAuthHandler", "tipo Pinpad idx fim < 0");
                                tipoLido = false;
                            }
                            else
                                tipoPinpad = paramAdic.substring(idx1+str.length(), idx2);
                        }
                    }
                }

                if (tipoLido) {
                    MyLog.d("PinpadAuthHandler", "valorTipoPinPad: "+ tipoPinpad);

                    // Only these two types count as ready without authorization. USB is compared
                    // ignoring case, so the "ANDROID_USB" saved in onActivityResult matches;
                    // "NENHUM" must match exactly.
                    if (tipoPinpad.equalsIgnoreCase("Android_USB")) {
                        MyLog.d("PinpadAuthHandler", "Pinpad USB: não executa autorização");
                        executa = true;
                    }
                    else if (tipoPinpad.equals("NENHUM"))
                    {
                        MyLog.d("PinpadAuthHandler", "Sem Pinpad");
                        executa = true;
                    }
                }

                // The order matters. A pending transaction is handled first, then an identified
                // finish, and only then a new transaction, and that only if this instance has not
                // started one.
                if (executa) {
                    if(trnP.existPendingTrn())
                    {
                        MyLog.d("PinpadAuthHandler", "Tratando pendente");
                        trnP.trataTrnPendente();
                    }
                    else if (ActivityClisitef.activityClisitef.finalizaIdentificada)
                    {
                        trnP.finalizaIdentificada();
                    }
                    else if (!activityClisitef.hasStarted){

                        MyLog.d("PinpadAuthHandler", "Primeira inicialização");
                        activityClisitef.startTransaction();
                    }
                }
                else
                {
                    // Reached for any other type and for a type that could not be read, so the
                    // user is sent to the authorization screen.
                    MyLog.d("PinpadAuthHandler", "Pinpad não autorizado");
                    activityClisitef.callPinpadAuth();
                }
            }
        }

    }

    /**
     * Returns null until the first onCreate callback has run.
     */
    public static ActivityClisitef getInstance() {
        return activityClisitef;
    }

    /**
     * Only starts the idle screen; this activity is not finished here.
     */
    public void callBackToIdle() {
        startActivity(new Intent(getApplicationContext(), ActivityIdle.class));
    }

    /**
     * Configures the library from the saved Config. A return of 0 continues; any other code is
     * turned into text by trataResultadoConfigura and shown on a screen whose result only releases
     * the flow thread.
     */
    public void startTransaction() {
        int ret = fluxoClisitef.configuraSiTef(getApplicationContext());
        MyLog.d("ActivityCliSiTef", "startTransaction - configuraSiTef: "+ ret);
        if (ret == 0) {
            if (debugCmd == null)
                preExecuteTransaction();
            else
                execDebug();
        } else
            callErrorMessage(trataResultadoConfigura(ret));
    }

    /**
     * Marks the pinpad authorized before choosing a path, so a later handler message does nothing.
     */
    private void preExecuteTransaction(){
        setPinpadAutorizado(true);

        // The function code is asked for first on a tipo 2 screen. Its CLISITEF result then parses
        // the code and asks for the value.
        if (modalidade == -1) {
            callCollectFunction("", RequestCode.CLISITEF.ordinal());
        } else if (valor == null) {
            MyLog.d("PREEXECUTETRANSACTION", "modalidade: " + modalidade);
            // With no value, codes 19, 110, 114, 200, 725 and 726 start at once with an empty
            // value. 650 asks for a value that may be empty, 0 and 116 ask for a required value,
            // and any other code starts with an empty value.
            switch (modalidade) {
                case 19:
                case 110:
                case 114:
                    fluxoClisitef.executaTransacao(modalidade, "", restricoes, numCupomFiscal, dataFiscal, horaFiscal, operador);
                    break;

                case 200:
                case 725:
                case 726:
                    fluxoClisitef.executaTransacao(modalidade, "", restricoes, numCupomFiscal, dataFiscal, horaFiscal, operador);
                    break;

                case 650:
                    callCollectValue("Digite o valor", RequestCode.CLISITEF.ordinal(), true);
                    break;

                case 0:
                case 116:
                    callCollectValue("Digite o valor", RequestCode.CLISITEF.ordinal(), false);
                    break;

                default:
                    MyLog.d("PREEXECUTETRANSACTION", "executa transacao");
                    fluxoClisitef.executaTransacao(modalidade, "", restricoes, numCupomFiscal, dataFiscal, horaFiscal, operador);
                    break;
            }
        } else {
            // A value was supplied, so no screen is shown and the flow starts directly with it.
            fluxoClisitef.executaTransacao(modalidade, valor, restricoes, numCupomFiscal, dataFiscal, horaFiscal, operador);
        }
    }

    /**
     * All setup happens inside the saveSerialNumber callback, so the static references,
     * parameters, receiver and handler exist only after that callback runs. Restored state is
     * preferred over launch extras, and launch extras over nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.d(LOGTAG, "onCreate");

        MyLog.d(LOGTAG, "m-SiTef Flavor: msitef_mobile_Sitef6D");
        MyLog.d(LOGTAG, "m-SiTef version name: 3.306-Mobile-117.108.r2_sit6s-demo");
        MyLog.d(LOGTAG, "m-SiTef version code: 306");
        MyLog.d(LOGTAG, "m-SiTef default TLS: 0");
        MyLog.d(LOGTAG, "m-SiTef SOFTDESC: false");

        PosUtil.saveSerialNumber(this, serialNumber -> {
            activityClisitef = this;
            hasStarted = false;

            // A restored activity counts as already started, so the handler will not start the
            // transaction again. initParameters reads back the keys that onSaveInstanceState
            // wrote.
            if (savedInstanceState != null) {
                MyLog.d(LOGTAG, "onCreate - savedInstanceState != null");
                hasStarted = true;
                initParameters(savedInstanceState, true);
            } else if (getIntent() != null && getIntent().getExtras() != null) {
                MyLog.d(LOGTAG, "onCreate - elseif");
                initParameters(getIntent().getExtras(), false);
            } else {
                MyLog.d(LOGTAG, "onCreate - else");
                initParameters(null, false);
            }

        if (acessibilidadeVisualHabilitada)
            setupAccessibility();
        else
            resetAccessibilitySettings();

        MyLog.e(LOGTAG, "recupera dados: " + recuperarDados);

        // With recuperarDados equal to 1, initParameters has already set the result and called
        // finish, so no layout, receiver or flow is created.
        if (recuperarDados != 1) {

            setContentView(R.layout.transacao);

            myToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);

            setScreenMessage(getString(R.string.lblWait));
            ((TextView) (findViewById(R.id.lblTitle))).setText(getString(R.string.lblTransacao));

            if (acessibilidadeVisualHabilitada) {
                myToolbar.setVisibility(View.GONE);
            }

            // The receiver is registered before the handler is scheduled, so broadcasts sent by a
            // starting flow find a listener. onDestroy unregisters it.
            receiver = new ResponseReceiverController();
            registerFilters(receiver);

            clisitefI.setActivity(this);

            // FluxoClisitef is a singleton, so it is pointed at this activity each time; that way
            // its callbacks reach the current screen.
            fluxoClisitef = FluxoClisitef.getInstance(this);

            fluxoClisitef.setAguardaColeta(false);
            fluxoClisitef.setBluetoothMessageHandler(new HandlerBluetoothMessageExtension(this));
            fluxoClisitef.setActivity(this);

            trnP = new TrataPendencia(getApplicationContext(), this);

            finalizaIdentificada = getIntent().getBooleanExtra("finalizaIdentificada", false);

            MyLog.d(LOGTAG, "modalidade: "+ modalidade);
            MyLog.d(LOGTAG, "isPinpadAutorizado: " + isPinpadAutorizado());

            // The 10 ms delay lets the callback return before the handler reads configuration and
            // starts the flow. The message is skipped entirely when parameters were invalid.
            pinpadAuthHandler = new PinpadAuthHandler(this);
            if (!parametrosInvalidos)
                pinpadAuthHandler.sendEmptyMessageDelayed(0, 10);

        }
        });
    }

    /**
     * Depends on myToolbar, which is only assigned when recuperarDados is not 1.
     */
    @Override
    public void setTitle(int resId) {
        myToolbar.setTitle(resId);
    }

    /**
     * Writes the keys that initParameters reads on restore. modalidade is stored as text because
     * initParameters parses it from a string. Keys not written here fall back on restore:
     * "timeoutColeta" fails to parse and becomes 60 seconds, "comExterna" becomes "0", and
     * "terminalSitef" becomes Installation.id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("recuperarDados", recuperarDados);
        outState.putString("empresaSitef", empresa);
        outState.putString("enderecoSitef", sitefAddress);
        outState.putString("CNPJ_CPF", cnpjCpf);
        outState.putString("otp", otp);
        outState.putString("modalidade", String.valueOf(modalidade));
        outState.putString("valor", valor);
        outState.putString("restricoes", restricoes);
        outState.putString("numParcelas", numParcelas);
        outState.putString("operador", operador);
        outState.putString("data", dataFiscal);
        outState.putString("hora", horaFiscal);
        outState.putString("numeroCupom", numCupomFiscal);
        outState.putString("nomeFantasia", nomeFantasia);
        outState.putString("cidade", cidade);
        outState.putString("pais", pais);
        outState.putString("pinpadMac", pinpadMacAddr);
        outState.putString("cnpj_automacao", cnpj_automacao);
        outState.putString("cnpj_facilitador", cnpj_facilitador);
        outState.putString("tipoPinpad", tipoPinpad);
        // Booleans are stored as "1" or "0" because initParameters treats any text other than "0"
        // as enabled.
        outState.putString("habilitaColetaValorEntradaIATA", this.habilitaColetaValorEntradaIATA ? "1" : "0");
        outState.putString("habilitaColetaTaxaEmbarqueIATA", this.habilitaColetaTaxaEmbarqueIATA ? "1" : "0");
        outState.putString("tokenRegistroTls", tokenRegistroTls);
        super.onSaveInstanceState(outState);
    }

    /**
     * One receiver handles all sixteen actions. The names must match the ones sent by the
     * RotinasClisitef callbacks below and by the finish broadcasts in onActivityResult.
     */
    private void registerFilters(ResponseReceiverController receiver) {

        registerReceiver(receiver, new IntentFilter("CLISITEF_MENU_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_MESSAGE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_CANCEL_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_REMOVE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_COLLECTFIELD_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_WAITKEY_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_HEADER_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_FILLOUTFIELD_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_COLLECTVALUE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_ERRO_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_RECEIPT_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_FINISH_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_QRCODE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_UPDATE_QRCODE_MESSAGE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("CLISITEF_REMOVE_QRCODE_COMMAND"));
        registerReceiver(receiver, new IntentFilter("MSITEF_CALL_CLIENT_ERROR_COMMAND"));

    }

    /**
     * Before disconnecting, drains the library's interactive loop. As long as
     * continuaFuncaoSiTefInterativo returns 10000, which the log treats as a flow not closed, it
     * sets navigation to -1 and calls again. Each step catches Throwable, so destruction goes on
     * even when the library fails.
     */
    @Override
    public void onDestroy() {

        if (clisitefI != null) {
            try {
                Log.d(LOGTAG, "Verificando se o fluxo da CliSiTef foi encerrado.");
                int ret = clisitefI.continuaFuncaoSiTefInterativo();
                Log.d(LOGTAG, "continuaFuncaoSiTefInterativo: " + ret);

                if (ret == 10000) {
                    Log.d(LOGTAG, "Fluxo da CliSiTef não foi encerrado corretamente, vamos forçar o encerramento.");

                    while (ret == 10000) {
                        clisitefI.setContinuaNavegacao(-1);
                        ret = clisitefI.continuaFuncaoSiTefInterativo();

                        Log.d(LOGTAG, "ret " + ret);
                    }
                }
            } catch (Throwable t) {
                Log.d(LOGTAG, "Erro não crítico ao finalizar fluxo da CliSiTef.", t);
            }

            try {
                Log.d(LOGTAG, "Desconecta SiTef.");
                clisitefI.DesconectaRealSiTefMultiPonto();
            } catch (Throwable t) {
                Log.d(LOGTAG, "Erro não crítico ao finalizar conexão da CliSiTef.", t);
            }
        }

        // receiver stays null when recuperarDados was 1, because onCreate never registered it.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();

        MyLog.d(LOGTAG, "onDestroy");
    }

    /**
     * Runs on the main thread. Actions that only change stored text (message, remove, header,
     * receipt, error) release the flow thread at once. Actions that open a screen (menu, cancel,
     * collect field, wait key, fill out, collect value) leave the thread waiting until
     * onActivityResult releases it.
     */
    public class ResponseReceiverController extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.d(LOGTAG, "Intent Action: " + intent.getAction());
            if (intent.getAction().equals("CLISITEF_MENU_COMMAND")) {
                callMenu();
            } else if (intent.getAction().equals("CLISITEF_MESSAGE_COMMAND")) {
                // Shows the text carried in the broadcast extra, captured when showMessage sent
                // it, rather than the buffer's current content.
                String message = intent.getStringExtra("MensagemTela");
                setScreenMessage(message);
                // Release step used throughout: aguardaColeta is cleared before notifyAll on the
                // flow thread's monitor, so the thread sees it may continue when it wakes.
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - header!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_CANCEL_COMMAND")) {
                callCancel();
            } else if (intent.getAction().equals("CLISITEF_REMOVE_COMMAND")) {
                // Also clears the header, so the next dialog gets empty visor text.
                headerMessage = "";
                setScreenMessage("");
                setScreenMessage("Aguarde ...");
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - remove message!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_COLLECTFIELD_COMMAND")) {
                callCollectField();
            } else if (intent.getAction().equals("CLISITEF_WAITKEY_COMMAND")) {
                callWaitKey();
            } else if (intent.getAction().equals("CLISITEF_HEADER_COMMAND")) {
                MyLog.d(LOGTAG, "headerMessage: " + fluxoClisitef.getBuffer());
                // Stores the header as visor text for later menu, cancel and field dialogs;
                // nothing is displayed here.
                headerMessage = fluxoClisitef.getBuffer();
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - header!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_FILLOUTFIELD_COMMAND")) {
                callFillOutField();
            } else if (intent.getAction().equals("CLISITEF_COLLECTVALUE_COMMAND")) {
                // Unlike the first value prompt, this request uses COLETA, so the entered value
                // goes into the buffer, and an empty value is accepted.
                callCollectValue(fluxoClisitef.getBuffer(), RequestCode.COLETA.ordinal(), true);
            } else if (intent.getAction().equals("CLISITEF_ERRO_COMMAND")) {
                try {
                    synchronized (fluxoClisitef.getClisitefFlowThread()) {
                        fluxoClisitef.setAguardaColeta(false);
                        MyLog.i(getClass().getSimpleName(), "notifyAll - MESSAGE!!!!!!");
                        fluxoClisitef.getClisitefFlowThread().notifyAll();
                    }
                } catch (Exception e) {
                    MyLog.i(getClass().getSimpleName(), e.getMessage());
                }
            } else if (intent.getAction().equals("CLISITEF_RECEIPT_COMMAND")) {
                // Receipts are only kept for the finish result. Nothing is printed here, and the
                // flow is released immediately.
                via_cliente = intent.getStringExtra("comprovanteCliente");
                MyLog.d(LOGTAG, "comprovanteCliente: " + via_cliente);
                via_estabelecimento = intent.getStringExtra("comprovanteEstab");
                MyLog.d(LOGTAG, "comprovanteEstab: " + via_estabelecimento);
                MyLog.i(getClass().getSimpleName(), "Sem comprovante");
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - header!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_QRCODE_COMMAND")) {
                // startActivityForResult returns at once, so the flow is released while the QR
                // screen is still open. The QRCODE result in onActivityResult releases it again
                // later.
                callQRCode();
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - COLETA!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_UPDATE_QRCODE_MESSAGE_COMMAND")) {
                // Refreshes the open QR screen in place, then releases the flow.
                updateQRCode();
                synchronized (fluxoClisitef.getClisitefFlowThread()) {
                    fluxoClisitef.setAguardaColeta(false);
                    MyLog.i(getClass().getSimpleName(), "notifyAll - MESSAGE QR CODE!!!!!!");
                    fluxoClisitef.getClisitefFlowThread().notifyAll();
                }
            } else if (intent.getAction().equals("CLISITEF_REMOVE_QRCODE_COMMAND")) {
                // the screen's result (onActivityResult QRCODE) releases the worker
                MyActivityQRCode.remove();
            }
            else if (intent.getAction().equals("CLISITEF_FINISH_COMMAND")) {
                // Saving first means a later start with recuperarDados 1 can return this
                // transaction, even if the caller never receives the result below.
                MyLog.d(LOGTAG, "CLISITEF_FINISH_COMMAND");
                // salva os dados da última transação no arquivo
                saveTransactionData();

                if (startedByURL) {
                    MyLog.d(LOGTAG, "CLISITEF_FINISH_COMMAND - startedByURL");
                    Intent it;
                    it = new Intent(Intent.ACTION_VIEW);
                    Uri.Builder uri = new Uri.Builder();
                    uri.scheme("http");
                    uri.authority(Uri.decode(urlRetorno));
                    uri.appendQueryParameter("CODRESP", fluxoClisitef.getCodigoResp());
                    uri.appendQueryParameter("COMP_DADOS_CONF", fluxoClisitef.getDadosConfirmacao());
                    uri.appendQueryParameter("CODTRANS", fluxoClisitef.getCodigoTrn());
                    uri.appendQueryParameter("TIPO_PARC", fluxoClisitef.getTipoParc());
                    uri.appendQueryParameter("VLTROCO", fluxoClisitef.getValorTroco());
                    uri.appendQueryParameter("REDE_AUT", fluxoClisitef.getRedeAut());
                    uri.appendQueryParameter("BANDEIRA", fluxoClisitef.getBandeiraCartao());
                    uri.appendQueryParameter("NSU_SITEF", fluxoClisitef.getNsuSitef());
                    uri.appendQueryParameter("NSU_HOST", fluxoClisitef.getNsuHost());
                    uri.appendQueryParameter("COD_AUTORIZACAO", fluxoClisitef.getCodigoAut());
                    uri.appendQueryParameter("VIA_CLIENTE", via_cliente);
                    uri.appendQueryParameter("VIA_ESTABELECIMENTO", via_estabelecimento);
                    try {
                        // The decoded form is only logged; the Intent uses the encoded URI.
                        MyLog.d(LOGTAG, "URL built: " + URLDecoder.decode(uri.build().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    it.setData(Uri.parse(uri.build().toString()));
                    startActivity(it);

                    // On this path the caller gets the return URL and no setResult.
                    finish();
                }  else {
                    Intent it;
                    it = new Intent();
                    MyLog.d(LOGTAG, "cnpjCpf: " + cnpjCpf);
                    // Result extras are filled only when a CNPJ/CPF was supplied. Otherwise the
                    // caller gets an Intent with no data.
                    if (cnpjCpf != null && cnpjCpf.length() > 0) {
                        MyLog.d(LOGTAG, "Salva dados da transação");
                        it.putExtra("CODRESP", fluxoClisitef.getCodigoResp());
                        it.putExtra("COMP_DADOS_CONF", fluxoClisitef.getDadosConfirmacao());
                        it.putExtra("CODTRANS", fluxoClisitef.getCodigoTrn());
                        it.putExtra("TIPO_PARC", fluxoClisitef.getTipoParc());
                        it.putExtra("VLTROCO", fluxoClisitef.getValorTroco());
                        it.putExtra("REDE_AUT", fluxoClisitef.getRedeAut());
                        it.putExtra("BANDEIRA", fluxoClisitef.getBandeiraCartao());
                        it.putExtra("NSU_SITEF", fluxoClisitef.getNsuSitef());
                        it.putExtra("NSU_HOST", fluxoClisitef.getNsuHost());
                        it.putExtra("COD_AUTORIZACAO", fluxoClisitef.getCodigoAut());
                        it.putExtra("NUM_PARC", numParcelas);
                        it.putExtra("VIA_CLIENTE", via_cliente);
                        it.putExtra("VIA_ESTABELECIMENTO", via_estabelecimento);
                        it.putExtra("TIPO_CAMPOS", fluxoClisitef.getClisitefTipoCampos().toString());

                        MyLog.d(LOGTAG, "CODRESP: " + fluxoClisitef.getCodigoResp());
                        MyLog.d(LOGTAG, "COMP_DADOS_CONF: " + fluxoClisitef.getDadosConfirmacao());
                        MyLog.d(LOGTAG, "CODTRANS: " + fluxoClisitef.getCodigoTrn());
                        MyLog.d(LOGTAG, "TIPO_PARC: " + fluxoClisitef.getTipoParc());
                        MyLog.d(LOGTAG, "VLTROCO: " + fluxoClisitef.getValorTroco());
                        MyLog.d(LOGTAG, "REDE_AUT: " + fluxoClisitef.getRedeAut());
                        MyLog.d(LOGTAG, "BANDEIRA: " + fluxoClisitef.getBandeiraCartao());
                        MyLog.d(LOGTAG, "NSU_SITEF: " + fluxoClisitef.getNsuSitef());
                        MyLog.d(LOGTAG, "NSU_HOST: " + fluxoClisitef.getNsuHost());
                        MyLog.d(LOGTAG, "COD_AUTORIZACAO: " + fluxoClisitef.getCodigoAut());
                        MyLog.d(LOGTAG, "NUM_PARC: " + numParcelas);
                        MyLog.d(LOGTAG, "VIA_CLIENTE: " + via_cliente);
                        MyLog.d(LOGTAG, "VIA_ESTABELECIMENTO: " + via_estabelecimento);
                        MyLog.d(LOGTAG, "TIPO_CAMPOS: " + fluxoClisitef.getClisitefTipoCampos());
                    }

                    MyLog.d(LOGTAG, "getCodigoResp: " + fluxoClisitef.getCodigoResp());

                    // limpa o armazenamento dos campos dinâmicos
                    fluxoClisitef.cleanClisitefTipoCampos();

                    MyLog.e("intent.hasExtra(ActivityAutenticador.NO_PINPAD)", String.valueOf(intent.hasExtra(ActivityAutenticador.NO_PINPAD)));

                    // CODRESP "0" gives RESULT_OK. A non-zero code gives RESULT_CANCELED, unless
                    // the broadcast came from the no-pinpad answer in onActivityResult, whose
                    // NO_PINPAD extra gives RESULT_OK.
                    if (Integer.valueOf(fluxoClisitef.getCodigoResp()) != 0 && !intent.hasExtra(ActivityAutenticador.NO_PINPAD)) {
                        ActivityClisitef.this.setResult(RESULT_CANCELED, it);
                    } else {
                        ActivityClisitef.this.setResult(RESULT_OK, it);
                    }

                    MyLog.d(LOGTAG, "ActivityClisitef finished - onReceive");

                    finish();
                }
            }
        }
    }

    /**
     * Its result (CLIENT_ERROR_MESSAGE) cancels navigation and finishes the activity, so this is
     * the end path after invalid parameters.
     */
    public void callClientErrorMessage(String msg) {
        MyLog.d(LOGTAG, "callClientErrorMessage");
        Intent it = new Intent(getApplicationContext(), MyActivityMensagem.class);
        it.putExtra("message", msg);
        it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);

        startActivityForResult(it, RequestCode.CLIENT_ERROR_MESSAGE.ordinal());
    }

    /**
     * Only shows the wait text and clears the status flag held by FluxoClisitef. Any stop of the
     * transaction is left to the flow.
     */
    private void cancelTransaction() {
        setScreenMessage(getString(R.string.lblWait));
        fluxoClisitef.setThreadStatus(false);
    }

    /**
     * Click entry point with the same effect as the back key.
     */
    public void cancelaTransacaoClick(View view) {
        cancelTransaction();
    }

    /**
     * Requires the transacao layout. Before setContentView, findViewById finds no view.
     */
    void setScreenMessage(String message) {
        this.screenMessage = message;
        TextView statusTrn = findViewById(R.id.lblStatusTrn);
        statusTrn.setText(this.screenMessage);
    }

    /**
     * Dispatches on the request code each screen was started with. COLETA, COMPROVANTE, MENSAGEM
     * and QRCODE answers go back to the waiting flow thread. CLISITEF and AUTORIZADOR drive the
     * start of a transaction, and CLIENT_ERROR_MESSAGE ends it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLog.d(LOGTAG, "onActivityResult - requestCode: " + requestCode);
        MyLog.d(LOGTAG, "onActivityResult - resultCode: " + resultCode);

        if (requestCode == RequestCode.COLETA.ordinal()) {

            if (resultCode == RESULT_OK) {
                String input = data.getExtras().getString("input");
                fluxoClisitef.setBuffer(input);

                //Salva o número de parcelas para re-uso
                String tipoCampo = data.getExtras().getString("campo");
                // Only the two installment fields are remembered. Setting numParcelasEnviado stops
                // callCollectField from answering the same field again with the preset value.
                if (tipoCampo != null &&
                        (tipoCampo.equals(String.valueOf(CamposClisitef.CAMPO_NUMERO_PARCELAS))
                                || tipoCampo.equals(String.valueOf(CamposClisitef.CAMPO_NUMERO_PARCELAS_CDC)))) {
                    numParcelas = input;
                    numParcelasEnviado = true;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // The back key gives 1 and any other cancel gives -1. The flow reads either value
                // after it is released below.
                if (data != null && data.hasExtra("backKeyPressed")) {
                    fluxoClisitef.setContinuaNavegacao(1);
                } else
                    fluxoClisitef.setContinuaNavegacao(-1);
            } else if (resultCode == RESULT_TIMEDOUT) {
                MyLog.i(getClass().getSimpleName(), "onActivityResult - Coleta Timeout");
                fluxoClisitef.setContinuaNavegacao(-1);
            }

            // Reached for every COLETA result code, including ones not handled above, so the flow
            // is not left waiting after a collection screen closes.
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                MyLog.i(getClass().getSimpleName(), "notifyAll - COLETA!!!!!!");
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }

        } else if (requestCode == RequestCode.COMPROVANTE.ordinal()) {
            // OK confirms and CANCELED declines. Any other result code leaves the earlier
            // confirmation setting as it was.
            if (resultCode == RESULT_OK) {
                fluxoClisitef.setConfirmaTransacao(true);
            } else if (resultCode == RESULT_CANCELED) {
                fluxoClisitef.setConfirmaTransacao(false);
            }

            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                MyLog.i(getClass().getSimpleName(), "notifyAll - COMPROVANTE!!!!!!");
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }

        } else if (requestCode == RequestCode.MENSAGEM.ordinal()) {
            // Message screens return no data; closing one only lets the flow go on.
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                MyLog.i(getClass().getSimpleName(), "notifyAll - MESSAGE!!!!!!");
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        } else if (requestCode == RequestCode.CLISITEF.ordinal()) {
            if (resultCode == RESULT_OK) {
                // When modalidade is -1, the first CLISITEF result is the function code from the
                // tipo 2 screen. The second result, with modalidade now set, is the value, so one
                // request code serves both steps.
                if (modalidade == -1) {
                    modalidade = Integer.parseInt(data.getExtras().getString("input"));
                    callCollectValue("Digite o valor", RequestCode.CLISITEF.ordinal(), permiteValorNulo);
                } else {
                    MyLog.d(LOGTAG, "onActivityResult - CLISITEF.ordinal - RESULT_OK");
                    String valorTransacao = data.getExtras().getString("input");
                    fluxoClisitef.executaTransacao(modalidade, valorTransacao, restricoes, numCupomFiscal, dataFiscal, horaFiscal, operador);
                }
            } else {
                // Any non-OK result broadcasts FINISH. The receiver then saves data and returns
                // the result the same way as for a finished transaction.
                MyLog.d(LOGTAG, "onActivityResult - CLISITEF.ordinal - Error");
                setPinpadAutorizado(false);
                Intent it = new Intent();
                it.setAction("CLISITEF_FINISH_COMMAND");
                sendBroadcast(it);
            }
        } else if (requestCode == RequestCode.AUTORIZADOR.ordinal()) {
            MyLog.d(LOGTAG, "onActivityResult - AUTORIZADOR.ordinal - RESULT_OK");

            if (resultCode == RESULT_OK) {
                Config cfg = new Config(activityClisitef);
                // Saves "NENHUM" as the pinpad type so later handler runs skip authorization. It
                // then ends this activity through FINISH with the NO_PINPAD marker, which the
                // receiver turns into RESULT_OK.
                if (data.hasExtra(ActivityAutenticador.NO_PINPAD)) {
                    MyLog.d(LOGTAG, "onActivityResult - AUTORIZADOR.ordinal - NO PINPAD");

                    cfg.setParamAdicionalCfg(true);
                    cfg.setParamAdicionalTrn(true);
                    cfg.setTipoPinpad("NENHUM");
                    cfg.saveToFile();

                    setPinpadAutorizado(true);

                    Intent it = new Intent();
                    it.setAction("CLISITEF_FINISH_COMMAND");
                    it.putExtra(ActivityAutenticador.NO_PINPAD, ActivityAutenticador.NO_PINPAD);
                    sendBroadcast(it);
                } else if (data.hasExtra(ActivityAutenticador.BY_USB)) {
                    MyLog.d(LOGTAG, "onActivityResult - AUTORIZADOR.ordinal - USB");

                    cfg.setParamAdicionalCfg(true);
                    cfg.setParamAdicionalTrn(true);
                    cfg.setTipoPinpad("ANDROID_USB");
                    cfg.saveToFile();

                    preExecuteTransaction();
                } else {
                    preExecuteTransaction();
                }
            } else if (resultCode == RESULT_CANCELED) {
                fluxoClisitef.setContinuaNavegacao(-1);
                Intent it = new Intent(getApplicationContext(), MyActivityMensagem.class);
                it.putExtra("mensagemVisor", "");
                it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
                it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);

                if (data != null && data.getExtras() != null && data.getExtras().getString(ActivityAutenticador.MSG_FOR_USER) != null) {
                    it.putExtra("message", data.getExtras().getString(ActivityAutenticador.MSG_FOR_USER));
                    startActivity(it);
                } else {
                    it.putExtra("message",
                            trataResultadoConfigura(data == null ? 0 : data.getIntExtra("resultado", 0)));
                    startActivity(it);
                }

                MyLog.d(LOGTAG, "ActivityClisitef finished - onActivityResult");
                finish();
            }
        } else if (requestCode == RequestCode.QRCODE.ordinal()) {
            // The OK answer is handled like COLETA, including remembering the installment count.
            if (resultCode == RESULT_OK) {
                String input = data.getExtras().getString("input");
                fluxoClisitef.setBuffer(input);

                //Salva o número de parcelas para re-uso
                String tipoCampo = data.getExtras().getString("campo");
                if (tipoCampo != null &&
                        (tipoCampo.equals(String.valueOf(CamposClisitef.CAMPO_NUMERO_PARCELAS))
                                || tipoCampo.equals(String.valueOf(CamposClisitef.CAMPO_NUMERO_PARCELAS_CDC)))) {
                    numParcelas = input;
                    numParcelasEnviado = true;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Any cancel finishes the activity. Only a cancel without the back key also clears
                // the flow status through cancelTransaction.
                if (data != null && data.hasExtra("backKeyPressed")) {
                    fluxoClisitef.setContinuaNavegacao(1);
                } else
                    cancelTransaction();

                finish();
            }

            // Released for every QRCODE result, after the finish call above, so a waiting flow
            // thread can still read the navigation value.
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                MyLog.i(getClass().getSimpleName(), "notifyAll - COLETA!!!!!!");
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }

        } else if (requestCode == RequestCode.CLIENT_ERROR_MESSAGE.ordinal()) {
            // End of the invalid-parameter path: navigation is cancelled and the activity closes.
            fluxoClisitef.setContinuaNavegacao(-1);
            finish();
        }
    }

    /**
     * Its MENSAGEM result only releases the flow thread; the transaction is not ended here.
     */
    private void callErrorMessage(String message) {
        MyLog.d(LOGTAG, "callErrorMessage");
        Intent it = new Intent(getApplicationContext(), MyActivityMensagem.class);
        it.putExtra("message", message);
        it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
        startActivityForResult(it, RequestCode.MENSAGEM.ordinal());
    }

    /**
     * Only broadcasts. callCollectField does the work in the receiver.
     */
    @Override
    public void collectField() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_COLLECTFIELD_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * Answers a field request in a fixed order. A supervisor field gets an empty answer, a preset
     * from tipoCampos is used once, and a preset installment count is used once. Otherwise a
     * dialog opens, and its COLETA result answers.
     */
    private void callCollectField() {
        MyLog.i(LOGTAG, "callCollectField");

        MyLog.d(LOGTAG, "fluxoClisitef.setBuffer: "+ ActivityClisitef.fluxoClisitef.getTipoCampo());

        if(ActivityClisitef.fluxoClisitef.getTipoCampo() == CamposClisitef.CAMPO_SUPERVISOR){
            ActivityClisitef.fluxoClisitef.setBuffer("");
            synchronized (ActivityClisitef.fluxoClisitef.getClisitefFlowThread()) {
                ActivityClisitef.fluxoClisitef.setAguardaColeta(false);
                MyLog.i(LOGTAG, "notifyAll - campo supervisor!!!!!!");
                ActivityClisitef.fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else if (tipoCampos.contains(clisitefI.getTipoCampo()))
        {
            // With tipoCampos parsed from {"7":"ABC"}, the first request for field 7 answers "ABC"
            // and removes the entry, so a second request for 7 opens the dialog.
            String conteudoCampo = tipoCampos.pop((clisitefI.getTipoCampo()));
            ActivityClisitef.fluxoClisitef.setBuffer(conteudoCampo);
            MyLog.d(LOGTAG, "fluxoClisitef.setBuffer: "+ ActivityClisitef.fluxoClisitef.getTipoCampo() + " = " + conteudoCampo);
            synchronized (ActivityClisitef.fluxoClisitef.getClisitefFlowThread()) {
                ActivityClisitef.fluxoClisitef.setAguardaColeta(false);
                ActivityClisitef.fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else if ((ActivityClisitef.fluxoClisitef.getTipoCampo() == CamposClisitef.CAMPO_NUMERO_PARCELAS ||
                ActivityClisitef.fluxoClisitef.getTipoCampo() == CamposClisitef.CAMPO_NUMERO_PARCELAS_CDC)
                && (!(numParcelas == null || numParcelas.isEmpty()) && !numParcelasEnviado)) {
            ActivityClisitef.fluxoClisitef.setBuffer(numParcelas);

            synchronized (ActivityClisitef.fluxoClisitef.getClisitefFlowThread()) {
                ActivityClisitef.fluxoClisitef.setAguardaColeta(false);
                ActivityClisitef.fluxoClisitef.getClisitefFlowThread().notifyAll();
            }

            numParcelasEnviado = true;
        } else {
            // The header text becomes the dialog's visor line. The buffer holds the prompt the
            // flow put there for this field.
            Intent it = new Intent(getApplicationContext(), MyActivityDialog.class);

            it.putExtra("mensagemVisor", headerMessage);
            it.putExtra("message", ActivityClisitef.fluxoClisitef.getBuffer());

            // The card brand is passed as a number, and an empty brand gives 0.
            if (ActivityClisitef.fluxoClisitef.getBandeiraCartao().length() > 0)
                it.putExtra("bandeira", Integer.valueOf(ActivityClisitef.fluxoClisitef.getBandeiraCartao()));
            else
                it.putExtra("bandeira", 0);

            it.putExtra("campo", String.valueOf(ActivityClisitef.fluxoClisitef.getTipoCampo()));
            // Data type and length limits come from the flow for the current field, so the dialog
            // can check input before returning it.
            it.putExtra("tipoCampo", fluxoClisitef.getTipoDadoCampo(fluxoClisitef.getTipoCampo()));
            it.putExtra("tamanhoMinCampo", fluxoClisitef.getTamanhoMinimoCampo());
            it.putExtra("tamanhoMaxCampo", fluxoClisitef.getTamanhoMaximoCampo());
            it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
            it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);

            startActivityForResult(it, RequestCode.COLETA.ordinal());
        }

    }

    @Override
    public void fillOutField() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_FILLOUTFIELD_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * Only broadcasts. The receiver opens the QR screen and releases the flow.
     */
    @Override
    public void showQRCode() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_QRCODE_COMMAND");
        sendBroadcast(intent);
    }

    @Override
    public void updateQrCodeMessage() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_UPDATE_QRCODE_MESSAGE_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * The buffer content at this moment is what the QR screen displays.
     */
    public void callQRCode() {
        MyLog.d(LOGTAG, "callQRCode");
        Intent it = new Intent(getApplicationContext(), MyActivityQRCode.class);
        String message = fluxoClisitef.getBuffer();
        it.putExtra("QRCODE", message);
        startActivityForResult(it, RequestCode.QRCODE.ordinal());
    }

    /**
     * Refreshes only when the current field is CAMPO_QRCODE_NFC, reaching the open screen through
     * MyActivityQRCode.myQRCode.
     */
    public void updateQRCode() {
        MyLog.d(LOGTAG, "updateQRCode");
        MyLog.d(LOGTAG, "message: " + fluxoClisitef.getBuffer());
        MyLog.d(LOGTAG, "tipo campo: " + fluxoClisitef.getTipoCampo());
        if (fluxoClisitef.getTipoCampo().equals(CamposClisitef.CAMPO_QRCODE_NFC))
            MyActivityQRCode.myQRCode.update(fluxoClisitef.getBuffer());
    }

    @Override
    public void removeQRCode() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_REMOVE_QRCODE_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * Same answer order as callCollectField, except the first step fills the certificate password
     * field, and there is no supervisor or installment shortcut.
     */
    private void callFillOutField() {

        MyLog.i(getClass().getSimpleName(), "GetTipoCampo: " + fluxoClisitef.getTipoCampo());

        if (fluxoClisitef.getTipoCampo() == CamposClisitef.CAMPO_CONEXAOEXT_SENHA_CERTIFICADO) {
            // The certificate password field is answered with this fixed text and is not shown to
            // the user.
            fluxoClisitef.setBuffer("CERTIFICATE_PASSWORD_PLACEHOLDER");
            MyLog.i(getClass().getSimpleName(), "CAMPO_CONEXAOEXT_SENHA_CERTIFICADO");
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else if (tipoCampos.contains(clisitefI.getTipoCampo()))
        {
            String conteudoCampo = tipoCampos.pop((clisitefI.getTipoCampo()));
            fluxoClisitef.setBuffer(conteudoCampo);
            MyLog.d(LOGTAG, "fluxoClisitef.setBuffer: "+ fluxoClisitef.getTipoCampo() + " = " + conteudoCampo);
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else
        {
            // Unlike callCollectField, no timeout or accessibility extras are passed to this
            // dialog.
            Intent it = new Intent(getApplicationContext(), MyActivityDialog.class);
            it.putExtra("mensagemVisor",
                    headerMessage.isEmpty() ? "Digite um valor para o campo não tratado" : headerMessage);

            // With a blank buffer, the message names the field and its code and shows the length
            // range as "min..max", for example "(1..20)".
            it.putExtra("message",
                    fluxoClisitef.getBuffer().trim().isEmpty() ?
                            fluxoClisitef.getTipoCampo() + "/" + fluxoClisitef.getTipoCampo().getCodigo() +
                                    " não tratado. Digite um valor para este campo (" +
                                    fluxoClisitef.getTamanhoMinimoCampo() + ".." +
                                    fluxoClisitef.getTamanhoMaximoCampo() + ")"
                            : fluxoClisitef.getBuffer());

            if (fluxoClisitef.getBandeiraCartao().length() > 0)
                it.putExtra("bandeira", Integer.valueOf(fluxoClisitef.getBandeiraCartao()));
            else
                it.putExtra("bandeira", 0);

            it.putExtra("campo", String.valueOf(fluxoClisitef.getTipoCampo()));
            it.putExtra("tipoCampo", fluxoClisitef.getTipoDadoCampo(fluxoClisitef.getTipoCampo()));
            it.putExtra("tamanhoMinCampo", fluxoClisitef.getTamanhoMinimoCampo());
            it.putExtra("tamanhoMaxCampo", fluxoClisitef.getTamanhoMaximoCampo());

            startActivityForResult(it, RequestCode.COLETA.ordinal());
        }
    }

    @Override
    public void collectValues() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_COLLECTVALUE_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * The cancellation-total preset is popped on every call, before the branches, so it is
     * consumed even when another branch answers. After that, a preset for the current field wins,
     * then the cancellation total, and only without either is the value screen shown.
     */
    private void callCollectValue(String message, int requestCode, Boolean permiteValorNulo) {

         String valorCancTotal =  tipoCampos.pop(CamposClisitef.CAMPO_VALOR_TRANSACAO_CANCELAMENTO.getCodigo());

        if (tipoCampos.contains(clisitefI.getTipoCampo()))
        {
            String conteudoCampo = tipoCampos.pop((clisitefI.getTipoCampo()));
            fluxoClisitef.setBuffer(conteudoCampo);
            MyLog.d(LOGTAG, "fluxoClisitef.setBuffer: "+ fluxoClisitef.getTipoCampo() + " = " + conteudoCampo);
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else if (valorCancTotal != null && !valorCancTotal.isEmpty()){
            fluxoClisitef.setBuffer(valorCancTotal);
            MyLog.d(LOGTAG, "fluxoClisitef.setBuffer: "+ CamposClisitef.CAMPO_VALOR_TRANSACAO_CANCELAMENTO + " = " + valorCancTotal);
            synchronized (fluxoClisitef.getClisitefFlowThread()) {
                fluxoClisitef.setAguardaColeta(false);
                fluxoClisitef.getClisitefFlowThread().notifyAll();
            }
        }
        else {
            MyLog.i(LOGTAG, "callCollectValue");
            Intent it = new Intent(getApplicationContext(), MyActivityValor.class);

            // tipo 1 asks for a value; callCollectFunction uses 2 for a function code.
            it.putExtra("tipo", 1);
            it.putExtra("message", message);
            it.putExtra("permiteValorNulo", permiteValorNulo);
            it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
            it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
            MyLog.d("callCollectValue", "tamanhoMinCampo: " + fluxoClisitef.getTamanhoMinimoCampo());
            MyLog.d("callCollectValue", "tamanhoMaxCampo: " + fluxoClisitef.getTamanhoMaximoCampo());

            // The answer comes back under the caller's request code. CLISITEF means the first
            // value, which starts the flow; COLETA means the flow asked, which fills the buffer.
            startActivityForResult(it, requestCode);
        }

    }


    /**
     * An empty answer is not accepted here, because the result is parsed as the function code.
     */
    private void callCollectFunction(String message, int requestCode) {
        MyLog.i(LOGTAG, "callCollectFunction");
        Intent it = new Intent(getApplicationContext(), MyActivityValor.class);

        it.putExtra("tipo", 2);
        it.putExtra("message", message);
        it.putExtra("permiteValorNulo", false);
        it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);

        MyLog.d("callCollectFunction", "tamanhoMinCampo: " + fluxoClisitef.getTamanhoMinimoCampo());
        MyLog.d("callCollectFunction", "tamanhoMaxCampo" + fluxoClisitef.getTamanhoMaximoCampo());

        startActivityForResult(it, requestCode);
    }

    @Override
    public void removeMessage() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_REMOVE_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * Only broadcasts. callCancel opens the yes/no screen.
     */
    @Override
    public void showCancel() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_CANCEL_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * The yes/no screen returns under COLETA, so its answer is handled like any collected field.
     */
    private void callCancel() {
        MyLog.i(LOGTAG, "callCancel");
        Intent it = new Intent(getApplicationContext(), MyActivitySimNao.class);
        it.putExtra("mensagemVisor", headerMessage);
        it.putExtra("message", fluxoClisitef.getBuffer());
        it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
        startActivityForResult(it, RequestCode.COLETA.ordinal());
    }

    @Override
    public void showHeader() {
        MyLog.d(LOGTAG, "showHeader");
        Intent intent = new Intent();
        intent.setAction("CLISITEF_HEADER_COMMAND");
        sendBroadcast(intent);
    }

    @Override
    public void showMenu() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_MENU_COMMAND");
        sendBroadcast(intent);
    }

    /**
     * Menu options come from the buffer. The choice returns under COLETA and goes back into the
     * buffer.
     */
    private void callMenu() {
        MyLog.d(LOGTAG, "callMenu");
        Intent itMenu = new Intent(getApplicationContext(), MyActivityMenu.class);
        itMenu.putExtra("mensagemVisor", headerMessage);
        itMenu.putExtra("message", fluxoClisitef.getBuffer());
        itMenu.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        itMenu.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
        if (fluxoClisitef.getBandeiraCartao().length() > 0)
            itMenu.putExtra("bandeira", Integer.valueOf(fluxoClisitef.getBandeiraCartao()));
        else
            itMenu.putExtra("bandeira", 0);
        startActivityForResult(itMenu, RequestCode.COLETA.ordinal());
    }

    /**
     * The text is read from the buffer now and carried in the broadcast, because the broadcast is
     * delivered later, when the buffer may hold something else.
     */
    @Override
    public void showMessage() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_MESSAGE_COMMAND");
        intent.putExtra("MensagemTela", fluxoClisitef.getBuffer());
        sendBroadcast(intent);
        MyLog.i(getClass().getSimpleName(), "synchronized!!!!!! [" + fluxoClisitef.getBuffer() + "]");
    }

    /**
     * Only broadcasts. callWaitKey shows the text, and its MENSAGEM result releases the flow.
     */
    @Override
    public void waitKey() {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_WAITKEY_COMMAND");
        sendBroadcast(intent);
    }

    private void callWaitKey() {
        MyLog.i(LOGTAG, "callWaitKey");
        Intent it = new Intent(getApplicationContext(), MyActivityMensagem.class);
        it.putExtra("message", fluxoClisitef.getBuffer());
        it.putExtra("timeoutColetaMilis", timeoutColetaMilis);
        it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);
        startActivityForResult(it, RequestCode.MENSAGEM.ordinal());
    }

    /**
     * Only passes the receipts to the receiver, which stores them and releases the flow; no
     * receipt screen is opened here.
     */
    public void mostraComprovantes(String c1, String c2) {
        Intent intent = new Intent();
        intent.setAction("CLISITEF_RECEIPT_COMMAND");
        intent.putExtra("comprovanteCliente", c1);
        intent.putExtra("comprovanteEstab", c2);
        sendBroadcast(intent);
    }

    /**
     * Builds the view text with a header block for each non-empty copy, customer copy first. The
     * send body is the customer copy alone. The COMPROVANTE result decides whether the transaction
     * is confirmed.
     */
    public void callReceipt(String viaCliente, String viaEstabelecimento) {

        StringBuilder texto = new StringBuilder();
        // With only the establishment copy present, the text starts directly with the
        // establishment header block.
        if (viaCliente != null && viaCliente.length() > 0) {
            texto.append("----------------------------\n");
            texto.append(getString(R.string.msgViaCliente));
            texto.append("\n----------------------------\n");
            texto.append(viaCliente);
            texto.append("\n");
        }

        if (viaEstabelecimento != null && viaEstabelecimento.length() > 0) {
            texto.append("----------------------------\n");
            texto.append(getString(R.string.msgViaEstabelecimento));
            texto.append("\n----------------------------\n");
            texto.append(viaEstabelecimento);
        }

        Intent intent = new Intent(getApplicationContext(), ActivityReceipt.class);
        intent.putExtra(ActivityReceipt.DATA_TITLE_RECEIPT, "Comprovante");
        intent.putExtra(ActivityReceipt.DATA_SEND_TITLE_RECEIPT, getResources().getString(R.string.strFirstReceiptTitle));
        intent.putExtra(ActivityReceipt.DATA_SEND_BODY_RECEIPT, viaCliente);
        intent.putExtra(ActivityReceipt.DATA_VIEW_BODY_RECEIPT, texto.toString());
        startActivityForResult(intent, RequestCode.COMPROVANTE.ordinal());
    }

    /**
     * Static, shared by every instance and read by PinpadAuthHandler.
     */
    public static boolean isPinpadAutorizado() {
        return pinpadAutorizado;
    }

    public static void setPinpadAutorizado(boolean pinpadAutorizado) {
        ActivityClisitef.pinpadAutorizado = pinpadAutorizado;
    }

    /**
     * Two debug commands, chosen by matching menu text. Each runs library calls off the main
     * thread, shows the outcome in a Toast through runOnUiThread, and finishes the activity.
     */
    private void execDebug() {

        final Context appContext = getApplicationContext();
        Toast.makeText(appContext, "DEBUG: " + debugCmd, Toast.LENGTH_SHORT).show();

        if (debugCmd.equals(getResources().getString(R.string.mnDebugLeCartaoDireto))) {

            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Reset before t2 starts, so the wait below blocks until t2 reports.
                    debugFinish = false;

                    Thread t2 = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String trilha1, trilha2;

                            MyLog.d(LOGTAG, "leCartaoDireto");

                            final int ret = clisitefI.leCartaoDiretoSeguro(
                                    "LeCartaoDireto");
                            trilha1 = clisitefI.getTrilha1();
                            trilha2 = clisitefI.getTrilha2();

                            MyLog.d(LOGTAG, "leCartaoDireto ret=" + ret);
                            MyLog.d(LOGTAG, "leCartaoDireto trilha1=[" + trilha1 + "]");
                            MyLog.d(LOGTAG, "leCartaoDireto trilha2=[" + trilha2 + "]");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext,
                                                   "ret=" + ret +
                                                   "\ntrilha1=[" + trilha1 + "]" +
                                                   "\ntrilha2=[" + trilha2 + "]",
                                                   Toast.LENGTH_LONG).show();

                                }
                            });

                            // Notifies on the same lock that t1 waits on, after setting the flag
                            // it checks.
                            synchronized (debugLock) {
                                debugFinish = true;
                                debugLock.notify();
                            }

                        }
                    });

                    t2.start();

                    synchronized (debugLock) {
                        // The loop re-checks the flag, so a notify sent before wait is reached is
                        // not lost. Interruptions are ignored and the wait simply repeats.
                        while (!debugFinish) {
                            try {
                                debugLock.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }

                    finish();
                }
            });

            t1.start();
        } else if (debugCmd.equals(getResources().getString(R.string.mnDebugEnviaRecebeSiTefDireto))) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Fixed request bytes and parameters; the reply is read afterwards through
                    // getDadosRx.
                    final byte[] dadosTx = {0x36, 0x35};
                    final int retDireto = clisitefI.enviaRecebeSiTefDireto(
                            (short) 0xf3,
                            (short) 0xf0,
                            (short) 0x00,
                            dadosTx,
                            (short) 2,
                            (short) 2048,
                            (short) 40,
                            "0",
                            "",
                            "",
                            "123",
                            (short) 1);

                    final byte[] dadosRx = clisitefI.getDadosRx();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A positive return is used as the number of reply bytes to show as
                            // text. Zero or a negative return shows only the code.
                            if (retDireto > 0) {
                                Toast.makeText(appContext,
                                        "ret=" + retDireto +
                                                "\ndadosRx=[" + new String(dadosRx, 0, retDireto) + "]",
                                        Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(appContext,
                                        "ret=" + retDireto,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                    finish();
                }
            });
            t.start();

        }
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true. Otherwise missing
     * permissions are requested asynchronously and it returns false. initParameters does not use
     * the return value and carries on while the request is pending.
     */
    private boolean checkPermission() {
        MyLog.d(LOGTAG, "checkPermission");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat
                    .checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                MyLog.d(LOGTAG, "checkSelfPermission READ_PHONE_STATE or SEND_SMS");
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ANDROID);

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Back does not close the screen; it only asks for cancellation, leaving the closing to the
     * result paths.
     */
    @Override
    public void onBackPressed() {

        cancelTransaction();
    }

    /**
     * Reads parameters from the launch URI when the Intent has data, otherwise from the given
     * Bundle. It normalises them, writes them to Config and saves it. An IllegalArgumentException
     * from Config, including a NumberFormatException for a bad function code, marks parameters
     * invalid and shows the client error screen.
     */
    private void initParameters(Bundle savedInstanceState, boolean jaEstaInicializado) {

        Config cfg = new Config(getApplicationContext());
        clisitefI = CliSiTefI.getInstance();

        checkPermission();

        Uri intentData = getIntent().getData();
        String strModalidade = null;

        // Any data URI selects the URI path, even for a restored activity, because getIntent still
        // returns the launch Intent.
        if (intentData != null) {
            startedByURL = true;
        }

        MyLog.d(LOGTAG, "startedByURL = " + startedByURL);

        if (startedByURL) {
            empresa = intentData.getQueryParameter("empresaSitef");
            sitefAddress = intentData.getQueryParameter("enderecoSitef");
            cnpjCpf = intentData.getQueryParameter("CNPJ_CPF");
            otp = intentData.getQueryParameter("otp");

            // The URI host is the function code: a URI with host "110" gives modalidade 110.
            strModalidade = intentData.getHost();
            modalidade = Integer.parseInt(intentData.getHost());

            valor = intentData.getQueryParameter("valor");
            // A missing value becomes "0", so URI starts never reach the valor == null branch of
            // preExecuteTransaction.
            if (valor == null)
                valor = "0";

            urlRetorno = intentData.getQueryParameter("urlRetorno");
            restricoes = intentData.getQueryParameter("restricoes");
            // Restrictions are wrapped in braces: "A=1" becomes "{A=1}", and a missing value
            // becomes "".
            if (restricoes != null)
                restricoes = "{" + restricoes + "}";
            if (restricoes == null)
                restricoes = "";

            comExterna = intentData.getQueryParameter("comExterna");
            if (comExterna == null || comExterna.equals(""))
                comExterna = "-1";

            // Objects.toString maps a missing parameter to "0", so only an explicit value other
            // than "0" enables each IATA collection.
            this.habilitaColetaValorEntradaIATA = !"0".equals(Objects.toString(intentData.getQueryParameter("habilitaColetaValorEntradaIATA"), "0"));
            this.habilitaColetaTaxaEmbarqueIATA = !"0".equals(Objects.toString(intentData.getQueryParameter("habilitaColetaTaxaEmbarqueIATA"), "0"));

            // The CA certificate file name is fixed and not taken from the caller.
            caminhoCertificadoCA = "ca_cert_prod.pem";
            caminhoCertificadoCliente = intentData.getQueryParameter("caminhoCertificadoCliente");
            caminhoChaveCliente = intentData.getQueryParameter("caminhoChaveCliente");
            isDoubleValidation = intentData.getQueryParameter("isDoubleValidation");
            senhaChaveCliente = intentData.getQueryParameter("senhaChaveCliente");

            numParcelas = intentData.getQueryParameter("numParcelas");
            // An empty installment count becomes null, so callCollectField does not use it.
            if (numParcelas != null && numParcelas.length() == 0)
                numParcelas = null;
            operador = intentData.getQueryParameter("operador");
            dataFiscal = intentData.getQueryParameter("data");
            horaFiscal = intentData.getQueryParameter("hora");
            numCupomFiscal = intentData.getQueryParameter("numeroCupom");
            transacoesHabilitadas = intentData.getQueryParameter("transacoesHabilitadas");

            nomeFantasia = intentData.getQueryParameter("nomeFantasia");
            cidade = intentData.getQueryParameter("cidade");
            pais = intentData.getQueryParameter("pais");
            pinpadMacAddr = intentData.getQueryParameter("pinpadMac");
            cnpj_automacao = intentData.getQueryParameter("cnpj_automacao");
            cnpj_facilitador = intentData.getQueryParameter("cnpj_facilitador");
            terminalSitef = intentData.getQueryParameter("terminalSitef");
            // Falls back to Installation.id when the caller gives no terminal.
            if(terminalSitef == null || terminalSitef.isEmpty())
                terminalSitef = Installation.id(this);

        } else {
            // Reads the same names that onSaveInstanceState writes, plus keys that only a launch
            // Bundle carries, such as "tipoCampos", "timeoutColeta" and "acessibilidadeVisual".
            empresa = savedInstanceState.getString("empresaSitef");
            sitefAddress = savedInstanceState.getString("enderecoSitef");
            cnpjCpf = savedInstanceState.getString("CNPJ_CPF");
            otp = savedInstanceState.getString("otp");
            strModalidade = savedInstanceState.getString("modalidade");
            valor = savedInstanceState.getString("valor");
            restricoes = savedInstanceState.getString("restricoes");
            if (restricoes != null)
                restricoes = "{" + restricoes + "}";
            comExterna = savedInstanceState.getString("comExterna");
            caminhoCertificadoCA = "ca_cert_prod.pem";
            caminhoCertificadoCliente = savedInstanceState.getString("caminhoCertificadoCliente");
            isDoubleValidation = savedInstanceState.getString("isDoubleValidation");
            // A missing flag defaults to "0", which later selects the CA certificate.
            if(isDoubleValidation == null || isDoubleValidation.isEmpty()){
                isDoubleValidation = "0";
            }
            caminhoChaveCliente = savedInstanceState.getString("caminhoChaveCliente");
            senhaChaveCliente = savedInstanceState.getString("senhaChaveCliente");
            this.habilitaColetaValorEntradaIATA = !savedInstanceState.getString("habilitaColetaValorEntradaIATA","0").equals("0");
            this.habilitaColetaTaxaEmbarqueIATA = !savedInstanceState.getString("habilitaColetaTaxaEmbarqueIATA","0").equals("0");
            Log.d("teste", "initParameters: " + savedInstanceState.toString());
            Log.d("teste", "initParameters: IATA" + habilitaColetaValorEntradaIATA );

            if (restricoes == null)
                restricoes = "";

            numParcelas = savedInstanceState.getString("numParcelas");
            if (numParcelas != null && numParcelas.length() == 0)
                numParcelas = null;
            // The JSON text of preset answers; a missing or unparsable value leaves the map
            // unchanged, apart from entries parsed before the failure.
            tipoCampos.setMap(savedInstanceState.getString("tipoCampos"));
            // On this path the default is "0", while the URI path uses "-1".
            if (comExterna == null || comExterna.equals(""))
                comExterna = "0";


            operador = savedInstanceState.getString("operador");
            dataFiscal = savedInstanceState.getString("data");
            horaFiscal = savedInstanceState.getString("hora");
            numCupomFiscal = savedInstanceState.getString("numeroCupom");
            transacoesHabilitadas = savedInstanceState.getString("transacoesHabilitadas");
            recuperarDados = savedInstanceState.getInt("recuperarDados");

            nomeFantasia = savedInstanceState.getString("nomeFantasia");
            cidade = savedInstanceState.getString("cidade");
            pais = savedInstanceState.getString("pais");
            pinpadMacAddr = savedInstanceState.getString("pinpadMac");
            cnpj_automacao = savedInstanceState.getString("cnpj_automacao");
            cnpj_facilitador = savedInstanceState.getString("cnpj_facilitador");
            tipoPinpad = savedInstanceState.getString("tipoPinpad");
            terminalSitef = savedInstanceState.getString("terminalSitef");
            tokenRegistroTls = savedInstanceState.getString("tokenRegistroTls");
            if(terminalSitef == null || terminalSitef.isEmpty())
                terminalSitef = Installation.id(this);
            try {
                // "timeoutColeta" "2.6" rounds to 3 and gives 3000 ms. A missing or non-numeric
                // value throws and falls back to 60 × 1000 = 60000 ms.
                timeoutColetaMilis = Math.round(Float.parseFloat(savedInstanceState.getString("timeoutColeta"))) * 1000;
            }
            catch (Exception e) {
                MyLog.d(LOGTAG, "Invalid timeout value, falling back to default.");
                timeoutColetaMilis = 1000 * TIMEOUT_COLETA_SEGUNDOS_PADRAO;
            }
            // Any value other than "0" enables visual accessibility.
            acessibilidadeVisualHabilitada = !savedInstanceState.getString("acessibilidadeVisual", "0").equals("0");
        }

        // Appends the enabled-transaction list as one more braced group: "{A=1}" with "X;Y"
        // becomes "{A=1}{TransacoesHabilitadas=X;Y}". The literal text "null" counts as absent.
        if (transacoesHabilitadas != null && !transacoesHabilitadas.equals("null"))
        {
            restricoes = restricoes + "{TransacoesHabilitadas=";
            restricoes = restricoes + transacoesHabilitadas;
            restricoes = restricoes + "}";
        }
        // clsit and dadosSubAdqui come only from a Bundle; on the URI path they are null.
        clsit = savedInstanceState == null ? null : savedInstanceState.getString("clsit");
        dadosSubAdqui = savedInstanceState == null ? null : savedInstanceState.getString("dadosSubAdqui");
        MyLog.i(LOGTAG, "timeoutColetaMilis = " + timeoutColetaMilis);
        MyLog.i(LOGTAG, "empresa = " + empresa);
        MyLog.i(LOGTAG, "ip = " + sitefAddress);
        MyLog.i(LOGTAG, "CNPJ_CPF = " + cnpjCpf);
        MyLog.i(LOGTAG, "OTP = " + (otp == null ? null : "****"));
        MyLog.i(LOGTAG, "modalidade = " + modalidade);
        MyLog.i(LOGTAG, "valor = " + valor);
        if(startedByURL)
            MyLog.i(LOGTAG, "urlRetorno = " + urlRetorno);
        MyLog.i(LOGTAG, "restricoes = " + restricoes);
        MyLog.i(LOGTAG, "numParcelas = " + numParcelas);
        MyLog.i(LOGTAG, "operador = " + operador);
        MyLog.i(LOGTAG, "dataFiscal = " + dataFiscal);
        MyLog.i(LOGTAG, "horaFiscal = " + horaFiscal);
        MyLog.i(LOGTAG, "numCupomFiscal = " + numCupomFiscal);
        MyLog.i(LOGTAG, "transacoesHabilitadas = " + transacoesHabilitadas);
        MyLog.i(LOGTAG, "nomeFantasia = " + nomeFantasia);
        MyLog.i(LOGTAG, "cidade = " + cidade);
        MyLog.i(LOGTAG, "pais = " + pais);
        MyLog.i(LOGTAG, "comExterna = " + comExterna);
        MyLog.i(LOGTAG, "caminhoCertificadoCA = " + caminhoCertificadoCA);
        MyLog.i(LOGTAG, "caminhoChaveCliente = " + caminhoChaveCliente);
        MyLog.i(LOGTAG, "isDoubleValidation = " + isDoubleValidation);
        MyLog.i(LOGTAG, "senhaChaveCliente = " + (senhaChaveCliente == null ? null : "****"));
        MyLog.i(LOGTAG, "pinpadMacAddr = " + pinpadMacAddr);
        MyLog.i(LOGTAG, "cnpj_automacao = " + cnpj_automacao);
        MyLog.i(LOGTAG, "cnpj_facilitador = " + cnpj_facilitador);
        MyLog.i(LOGTAG, "tipoPinpad = " + tipoPinpad);
        MyLog.i(LOGTAG, "terminal = " + terminalSitef);
        MyLog.i(LOGTAG, "acessibilidadeVisualHabilitada = " + acessibilidadeVisualHabilitada);
        MyLog.i(LOGTAG, "clsit = " + clsit);
        MyLog.i(LOGTAG, "dadosSubAdqui = " + dadosSubAdqui);
        MyLog.i(LOGTAG, "tipoCampos = " + tipoCampos);

        // Creates a library instance only on a fresh start when getInstance gave null. A restored
        // activity keeps what getInstance returned.
        if (!jaEstaInicializado) {
            if (clisitefI == null) {
                clisitefI = new CliSiTefI(getApplicationContext());
                clisitefI.setDebug(false);
            }
        }

        try {
            cfg.setTokenRegistroTls(tokenRegistroTls);
            cfg.setParamAdicionalHabilitaColetaValorEntradaIATA(this.habilitaColetaValorEntradaIATA);
            cfg.setParamAdicionalHabilitaTaxaEmbarqueIATA(this.habilitaColetaTaxaEmbarqueIATA);
            cfg.setEmpresa(empresa);
            cfg.setTerminal(terminalSitef);
            cfg.setCnpj(cnpjCpf);
            cfg.setNomeFantasia(nomeFantasia);
            cfg.setCidade(cidade);
            cfg.setPais(pais);
            cfg.setComExterna(comExterna);
            cfg.setClsit(clsit);
            // comExterna "3" stores the OTP. "1" stores certificate data: the CA file alone when
            // isDoubleValidation is "0", otherwise the client certificate, key and key password.
            // Other values store no security data.
            if (cfg.getComExterna().equals("3")) {
                cfg.setOtp(otp);
            } else if (cfg.getComExterna().equals("1")) {
                if (isDoubleValidation.equals("0")) {
                    cfg.setcaminhoCertificadoCA(caminhoCertificadoCA);
                } else {
                    cfg.setCaminhoCertificadoCliente(caminhoCertificadoCliente);
                    cfg.setChaveCertificado(caminhoChaveCliente);
                    cfg.setSenhaChave(senhaChaveCliente);
                }
            }

            cfg.setModalidade(strModalidade);
            // Parsed again inside the try, so a missing or non-numeric code from a Bundle raises
            // NumberFormatException, an IllegalArgumentException, and is reported through the
            // catch.
            modalidade = Integer.parseInt(strModalidade);
            // Value and fiscal data are written to Config only for function codes 0, 2 and 3.
            if (modalidade == 0 || modalidade == 2 ||
                    modalidade == 3) {
                cfg.setValor(valor);
                cfg.setDataTrn(dataFiscal);
                cfg.setHoraTrn(horaFiscal);
                cfg.setNumParcelas(numParcelas);
                cfg.setOperador(operador);
                cfg.setNumeroCupomFiscal(numCupomFiscal);
            }

            cfg.setCnpjAutomacao(cnpj_automacao);
            cfg.setCnpjFacilitador(cnpj_facilitador);
            cfg.setTipoPinpad(tipoPinpad);

            // "a:4096;b" gives ip1 "a" with port "4096" and ip2 "b" with port "". At most three
            // entries are used; further ones are ignored.
            String[] split = sitefAddress.split(";");

            String[] sp1 = split[0].split(":");
            cfg.setIp1(sp1[0]);
            if (sp1.length > 1 && sp1[1].length() > 0) {
                cfg.setPorta1(sp1[1]);
            } else {
                cfg.setPorta1("");
            }

            if (split.length > 1) {
                String[] sp2 = split[1].split(":");
                cfg.setIp2(sp2[0]);
                if (sp2.length > 1 && sp2[1].length() > 0) {
                    cfg.setPorta2(sp2[1]);
                } else {
                    cfg.setPorta2("");
                }
            }

            if (split.length > 2) {
                String[] sp3 = split[2].split(":");
                cfg.setIp3(sp3[0]);
                if (sp3.length > 1 && sp3[1].length() > 0) {
                    cfg.setPorta3(sp3[1]);
                } else {
                    cfg.setPorta3("");
                }
            }
            cfg.setDadosSubAdqui(dadosSubAdqui);
            cfg.saveToFile();
            // Reset so PinpadAuthHandler checks the pinpad type again for this configuration.
            setPinpadAutorizado(false);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The canceled result is set now, so the caller sees RESULT_CANCELED when the error
            // screen's result finishes the activity.
            setResult(RESULT_CANCELED);
            parametrosInvalidos = true;
            callClientErrorMessage(e.getLocalizedMessage());
        }

        MyLog.d(LOGTAG, "recuperarDados: " + recuperarDados);
        // Return-only mode: no transaction runs, and the activity finishes before onCreate builds
        // any screen.
        if (recuperarDados == 1) {
            MyLog.d(LOGTAG, "Inicio da recuperação dos dados");

            Intent it = new Intent();

            DadosTransacao dadosTrn = new DadosTransacao(getApplicationContext());
            dadosTrn.readFromFile();

            MyLog.d(LOGTAG, "cnpjCpf recebido: " + cnpjCpf);
            MyLog.d(LOGTAG, "cnpjCpf arquivo: " + dadosTrn.getCnpj());
            MyLog.d(LOGTAG, "CupomFiscal recebido: " + numCupomFiscal);
            MyLog.d(LOGTAG, "CupomFiscal arquivo: " + dadosTrn.getCupomFiscal());

            // Stored data is returned only if both the CNPJ/CPF and the cupom number match the
            // stored ones. Otherwise the result is RESULT_CANCELED with an empty Intent.
            if (cnpjCpf != null && cnpjCpf.equals(dadosTrn.getCnpj()) && numCupomFiscal != null && numCupomFiscal.equals(dadosTrn.getCupomFiscal())) {
                MyLog.d(LOGTAG, "CNPJ/CPF e Cupom Fiscal corretos");
                getLastTransactionData(it);

                setResult(RESULT_OK, it);
            } else {
                MyLog.d(LOGTAG, "CNPJ/CPF e Cupom Fiscal incorretos");
                setResult(RESULT_CANCELED, it);
            }

            MyLog.d(LOGTAG, "ActivityClisitef finished - initParameters");

            finish();
        }
    }

    /**
     * Reads the file first, so fields not set below keep their stored values. A non-zero code
     * updates the code, CNPJ and fiscal data, but leaves the earlier transaction's brand, NSU and
     * other details in place.
     */
    private void saveTransactionData() {
        MyLog.d(LOGTAG, "saveTransactionData");
        String codigoResp = fluxoClisitef.getCodigoResp();
        DadosTransacao dadosTrn = new DadosTransacao(getApplicationContext());
        dadosTrn.readFromFile();
        dadosTrn.setCnpj(cnpjCpf);
        dadosTrn.setCupomFiscal(fluxoClisitef.getCupomFiscal());
        dadosTrn.setDataFiscal(fluxoClisitef.getDataFiscal());
        dadosTrn.setHoraFiscal(fluxoClisitef.getHoraFiscal());
        dadosTrn.setOperador(fluxoClisitef.getOperador());
        dadosTrn.setCodigoResposta(codigoResp);
        // Detail fields are stored only for a response code of 0.
        if (Integer.valueOf(codigoResp) == 0) {
            dadosTrn.setBandeira(fluxoClisitef.getBandeiraCartao());
            dadosTrn.setDadosConf(fluxoClisitef.getDadosConfirmacao());
            dadosTrn.setCodTranscao(fluxoClisitef.getCodigoTrn());
            dadosTrn.setTipoParc(fluxoClisitef.getTipoParc());
            dadosTrn.setVlTroco(fluxoClisitef.getValorTroco());
            dadosTrn.setRedeAut(fluxoClisitef.getRedeAut());
            dadosTrn.setNsuSitef(fluxoClisitef.getNsuSitef());
            dadosTrn.setNsuHost(fluxoClisitef.getNsuHost());
            dadosTrn.setCodAut(fluxoClisitef.getCodigoAut());
            dadosTrn.setNumParcelas(numParcelas);
        }
        dadosTrn.saveToFile();
    }

    /**
     * Uses the same extra names as the live result, but without the receipts and TIPO_CAMPOS.
     */
    private void getLastTransactionData(Intent it) {
        DadosTransacao dadosTrn = new DadosTransacao(getApplicationContext());
        dadosTrn.readFromFile();
        it.putExtra("CODRESP", dadosTrn.getCodigoResposta());
        it.putExtra("COMP_DADOS_CONF", dadosTrn.getDadosConf());
        it.putExtra("CODTRANS", dadosTrn.getCodTranscao());
        it.putExtra("TIPO_PARC", dadosTrn.getTipoParc());
        it.putExtra("VLTROCO", dadosTrn.getVlTroco());
        it.putExtra("REDE_AUT", dadosTrn.getRedeAut());
        it.putExtra("BANDEIRA", dadosTrn.getBandeira());
        it.putExtra("NSU_SITEF", dadosTrn.getNsuSitef());
        it.putExtra("NSU_HOST", dadosTrn.getNsuHost());
        it.putExtra("COD_AUTORIZACAO", dadosTrn.getCodAut());
        it.putExtra("NUM_PARC", dadosTrn.getNumParcelas());
    }

    /**
     * Maps a configuration return code to a message: 3 gives strInvalidTerminal, and codes not
     * listed, such as 0, 4 or 5, give strErrorCliSiTefConfig.
     */
    public String trataResultadoConfigura(int ret) {
        String res = null;

        switch (ret) {
            case 1:
                res = getResources().getString(R.string.strInvalidIP);
                break;

            case 2:
                res = getResources().getString(R.string.strInvalidLoja);
                break;

            case 3:
                res = getResources().getString(R.string.strInvalidTerminal);
                break;

            case 6:
                res = getResources().getString(R.string.strErrorTcpIP);
                break;

            case 7:
                res = getResources().getString(R.string.strOutOfMemory);
                break;

            case 8:
                res = getResources().getString(R.string.strNotFoundCli);
                break;

            case 9:
                res = getResources().getString(R.string.strExcededConfig);
                break;

            case 10:
                res = getResources().getString(R.string.strErrorAcess);
                break;

            case 11:
                res = getResources().getString(R.string.strInvalidData);
                break;

            case 12:
                res = getResources().getString(R.string.strSafeModeDeactivated);
                break;

            case 13:
                res = getResources().getString(R.string.strInvalidDllPath);
                break;

            default:
                res = getResources().getString(R.string.strErrorCliSiTefConfig);
                break;
        }

        return (res);
    }

    /**
     * Set by the debug reader thread under debugLock, and waited on by its starter thread in
     * execDebug.
     */
    private boolean debugFinish;
    private final Object debugLock = new Object();
    /**
     * Created in onCreate. It stays null when recuperarDados is 1 or setup has not run.
     */
    private PinpadAuthHandler pinpadAuthHandler;

    /**
     * Map from field code to a preset answer. It is filled from JSON in initParameters and drained
     * by pop as fields are answered.
     */
    private class AutomacaoTipoCampos {
        Map<Integer, String> map;

        public AutomacaoTipoCampos() {
            this.map = new HashMap<>();
        }

        /**
         * Adds entries without clearing the map. Any failure (null text, bad JSON, non-numeric
         * key) is logged, and entries added before it stay.
         */
        public void setMap(String parseTipoCampos) {

            try {
                JSONObject objtc = new JSONObject(parseTipoCampos);

                for (Iterator<String> it = objtc.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = objtc.get(key).toString();

                    // Values are stored as text, so {"7":123} gives code 7 mapped to "123".
                    map.put(Integer.parseInt(key), value);
                }
            }
            catch(Exception ex)
            {
                MyLog.d(LOGTAG, "Null or invalid tipoCampos value, could not parse: "+ parseTipoCampos);
            }
        }

        @Override
        public String toString() {
            return map.toString();
        }

        /**
         * Returns null for a missing code and removes the entry in every case.
         */
        public String pop(int tipoCampo) {
            String value = get(tipoCampo);
            map.remove(tipoCampo);

            return value;
        }

        /**
         * An empty string counts as absent, so an empty preset does not answer a field and the
         * dialog or next branch is used instead.
         */
        public boolean contains(int tipoCampo) {
            String value = get(tipoCampo);

            return value != null && !value.isEmpty();
        }

        private String get(int tipoCampo){
            return map.containsKey(tipoCampo) ? map.get(tipoCampo) : null;
        }

    }

}
