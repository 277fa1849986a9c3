/*
 * Shows the splash screen, lets the user pick a pinpad, then sets up the shared CliSiTefI instance
 * and reports the outcome to the caller through setResult before finishing. onCreate either starts
 * the Autenticador task at once or opens MyActivityMenu with the paired Bluetooth device names,
 * and onActivityResult stores the chosen pinpad type in Config before starting the task. The task
 * copies and reads the configuration file in onPreExecute, runs doInBackground, and in
 * onPostExecute builds the extra parameter string and calls configuraIntSiTefInterativoEx. The
 * instance state and the retained task let this flow carry across activity recreation.
 */
package br.com.jaldazo.msitef;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.IniFileUtils;
import br.com.jaldazo.msitef.model.RequestCode;
import br.com.jaldazo.msitef.model.handler.HandlerBluetoothMessageExtension;
import br.com.jaldazo.sitef.android.CliSiTefI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;

public class ActivityAutenticador extends MyActivityColeta {

    /**
     * Operating mode from the launching intent or the saved state; "0" when the intent has no
     * extras, and values "111" to "114" skip the pinpad menu.
     */
    private String modalidade;
    private static final String LOGTAG = "ActivityAutenticador";
    public static String RESULT_AUTH_PINPAD = "RESULT";
    public static String MSG_FOR_USER = "MSG_FOR_USER";
    /**
     * Static, so one CliSiTefI instance is shared by every instance of this activity, and its
     * message handler is bound to the activity that created it first.
     */
    private static CliSiTefI clisitef;
    /**
     * Set once the pinpad menu has been launched and saved in the instance state, so that
     * recreating the activity does not open the menu a second time.
     */
    private boolean showMenu = false;
    /**
     * These two labels are the first two menu entries, and onActivityResult compares the chosen
     * text against them.
     */
    public final static String BY_USB = "Via USB";
    public final static String NO_PINPAD = "Sem Pinpad";

    private String pinpadAddress;
    private Toolbar myToolbar;

    private static final int ERRO_CONFIG_INICIA_CLISITEF = -5000;
    private static final int ERRO_CONFIG_CONFIGURA_CLISITEF_1 = -4000;
    private static final int ERRO_CONFIG_COPIA_ARQ_CFG = -2000;
    private static final int ERRO_CONFIG_LE_ARQ_CRG = -3000;
    private Autenticador autenticaPinpad;

    @Override
    public void onBackPressed() {
        // Going back cancels the flow, and the caller receives a flag together with a message it
        // can show to the user.
        Intent it = new Intent();
        it.putExtra("backKeyPressed", true);
        it.putExtra(MSG_FOR_USER, getResources().getString(R.string.lblAuthCancel));
        setResult(RESULT_CANCELED, it);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.d(LOGTAG, "onCreate");
        // Restored values take priority over the intent, so a recreated activity keeps the address
        // and mode it already had.
        if (savedInstanceState != null) {
            MyLog.d(LOGTAG, "onCreate saved Instance != null");
            pinpadAddress = savedInstanceState.getString("pinpadAddress");
            showMenu = savedInstanceState.getBoolean("showMenu");
            modalidade = savedInstanceState.getString("modalidade");
        } else {
            MyLog.d(LOGTAG, "onCreate saved Instance == null");
            if (getIntent().getExtras() != null) {
                MyLog.d(LOGTAG, "onCreate extras != null");
                modalidade = getIntent().getStringExtra("modalidade");
                pinpadAddress = getIntent().getStringExtra("PinPadMacAddress");
                MyLog.d(LOGTAG, "onCreate adresss: " + pinpadAddress + " modalidade: " + modalidade);
            } else {
                modalidade = "0";
            }
        }
        setContentView(R.layout.splash_screen);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // With the visual accessibility mode on, the toolbar is hidden.
        if (acessibilidadeVisualHabilitada) {
            myToolbar.setVisibility(View.GONE);
        }

        // Created only on the first pass, because the field is static and survives when the
        // activity is recreated.
        if (clisitef == null) {
            MyLog.d(LOGTAG, "CliSiTefI.getInstance()");
            clisitef = CliSiTefI.getInstance();
            clisitef.setDebug(false);
            clisitef.setMessageHandler(new HandlerBluetoothMessageExtension(this));
        }

        MyLog.d(LOGTAG, "Modalidade: " + modalidade);

        // The paired device names are joined as "Name1;Name2;" to build the menu text; an empty
        // builder means that no device is paired.
        Set < BluetoothDevice > paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        StringBuilder stringBuilder = new StringBuilder();
        for (BluetoothDevice device: paired) {
            stringBuilder.append(device.getName());
            stringBuilder.append(";");
        }

        // The menu is skipped when an address is already known, when the mode is 111 to 114, or
        // when there is nothing to choose from, and the task starts right away.
        if ((pinpadAddress != null && !pinpadAddress.isEmpty()) ||
            modalidade.equals("111") || modalidade.equals("112") || modalidade.equals("113") ||
            modalidade.equals("114") || stringBuilder.length() == 0) {

            MyLog.d(LOGTAG, "N\u00e3o exibe menu BT");
            // Reads the address from the launching intent again, which replaces any value restored
            // from the saved state.
            pinpadAddress = getIntent().getStringExtra("PinPadMacAddress");
            MyLog.d(LOGTAG, "PINPAD" + pinpadAddress);

            // Reuses a task handed over from the previous instance and reattaches it; otherwise it
            // starts a new task.
            autenticaPinpad = (Autenticador) getLastNonConfigurationInstance();

            if (autenticaPinpad == null) {
                autenticaPinpad = new Autenticador(this);
                autenticaPinpad.execute();
            } else {
                MyLog.d(LOGTAG, "Attach");
                autenticaPinpad.attach(this);
            }
        } else {
            MyLog.d(LOGTAG, "Exibe menu BT");

            if (!showMenu) {
                MyLog.d(LOGTAG, "!showMenu");
                // This branch is only reached with a non-empty builder, so the substring drops
                // only the trailing separator; with devices A and B the text becomes "Via USB;Sem
                // Pinpad;A;B".
                String message = BY_USB + ";" + NO_PINPAD + ";" + stringBuilder.substring(0, stringBuilder.length() - 1);

                Intent it = new Intent(this, MyActivityMenu.class);
                it.putExtra("message", message);
                it.putExtra("mensagemVisor", getResources().getString(R.string.lblSelectPinpad));
                it.putExtra("acessibilidadeVisual", acessibilidadeVisualHabilitada);

                startActivityForResult(it, RequestCode.MENSAGEM.ordinal());
                showMenu = true;
            }
        }
    }

    @Override
    public void setTitle(int title) {
        // This relies on myToolbar, which onCreate assigns, so it must not be called before that.
        myToolbar.setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.d(LOGTAG, "onActivityResult");
        // Only replies from the pinpad menu are handled, and they are matched by the MENSAGEM
        // request code.
        if (requestCode == RequestCode.MENSAGEM.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                MyLog.d(LOGTAG, "onActivityResult - MENSAGEM RESULT_OK");
                String item = data.getExtras().getString("input");
                Config config = new Config(this);

                // The pinpad type written to Config here is later read in onPostExecute and sent
                // as TIPOPINPAD.
                if (item.equals(NO_PINPAD)) {
                    MyLog.e(LOGTAG, "No Pinpad selected");
                    config.setTipoPinpad("NENHUM");
                    setResultUsbOrNotPinpad(NO_PINPAD);
                } else if (item.equals(BY_USB)) {
                    MyLog.e(LOGTAG, "By USB selected");
                    config.setTipoPinpad("ANDROID_USB");
                    setResultUsbOrNotPinpad(BY_USB);
                } else {
                    config.setTipoPinpad("ANDROID_BT");
                    // Get the local Bluetooth adapter
                    Set < BluetoothDevice > pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    // Matches the chosen menu text against the names of the paired devices; if
                    // several devices share a name, the last one matched sets the address.
                    for (BluetoothDevice device: pairedDevices) {
                        if (device.getName().contentEquals(item)) {
                            pinpadAddress = device.getAddress();
                            MyLog.d(LOGTAG, "pinpadAddress: " + pinpadAddress);
                        }
                    }
                }

                // finish() does not stop this method, so every accepted choice, including USB and
                // no pinpad, goes on to reach the task start below.
                autenticaPinpad = (Autenticador) getLastNonConfigurationInstance();

                if (autenticaPinpad == null) {
                    MyLog.d(LOGTAG, "new Autenticador");
                    autenticaPinpad = new Autenticador(this);
                    autenticaPinpad.execute();
                } else {
                    MyLog.d(LOGTAG, "Attach");
                    autenticaPinpad.attach(this);
                }
            } else {
                // Leaving the menu without a choice cancels the flow with the "pinpad not
                // specified" message.
                Intent it = new Intent();
                it.putExtra(MSG_FOR_USER, getResources().getString(R.string.lblPinpadNotSpecified));
                setResult(RESULT_CANCELED, it);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle extras) {
        // Saves the three fields that onCreate reads back first when savedInstanceState is
        // present.
        extras.putString("pinpadAddress", pinpadAddress);
        extras.putBoolean("showMenu", showMenu);
        extras.putString("modalidade", modalidade);
        super.onSaveInstanceState(extras);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        MyLog.d(LOGTAG, "Detach");
        // Detaches the task from this activity before handing it over, so the task does not keep a
        // reference to the old instance.
        if (this.autenticaPinpad != null) {
            this.autenticaPinpad.detach();
        }
        return this.autenticaPinpad;
    }

    private void setResultUsbOrNotPinpad(String resultMessage) {
        Intent it = new Intent();
        it.putExtra(resultMessage, resultMessage);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    public void trataResultadoConfigura(int resconf) {
        // A zero result sets no result and leaves the activity open; any other value cancels the
        // activity with the code under "resultado".
        Intent it = new Intent();
        // Em caso de sucesso na configuracao, continua
        if (resconf != 0) { // Se nao foi possivel configurar
            it.putExtra("resultado", resconf);
            setResult(Activity.RESULT_CANCELED, it);
            finish();
        }
    }

    /**
     * Runs the configuration steps: file setup and reading happen on the UI thread before
     * doInBackground, and the CliSiTef configuration and result reporting happen afterwards in
     * onPostExecute.
     */
    public class Autenticador extends AsyncTask < String, String, Integer > {
        private String ip1;
        private String porta1;
        private String empresa;
        private String terminalArq;
        private String parametrosAdicionais;
        /**
         * Shared status between the steps; onPostExecute decides between its success and error
         * paths by this field, not by its own argument.
         */
        private int resultado;
        private Config cfg;
        private String otpArq;

        /**
         * onPreExecute, onPostExecute and onProgressUpdate all dereference this field, so the task
         * must be attached to an activity while they run.
         */
        private ActivityAutenticador activityAutenticador;

        public Autenticador(ActivityAutenticador activity) {
            activityAutenticador = activity;
        }

        public void attach(ActivityAutenticador activity) {
            this.activityAutenticador = activity;
        }

        public void detach() {
            this.activityAutenticador = null;
        }

        private void inicializaArquivoCfg() {
            File extFile;
            resultado = 0;

            // Copia o arquivo de configuracao externo, se existir, quando o arquivo interno ainda nao existe
            try {
                // Checks whether the internal configuration file exists by opening it; a failure
                // to open it leads to the copy below.
                activityAutenticador.getApplicationContext().openFileInput(Config.getConfigFilename()).close();
            } catch (Exception e) {
                try {
                    resultado = ERRO_CONFIG_COPIA_ARQ_CFG;
                    // The source is the app's external files directory, and when that file is
                    // missing nothing is copied.
                    extFile = new File(getExternalFilesDir(null), Config.getConfigFilename());
                    if (extFile.exists()) {
                        InputStream in = new FileInputStream(extFile);
                        OutputStream out = activityAutenticador.getApplicationContext().openFileOutput(Config.getConfigFilename(), Context.MODE_PRIVATE);
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies the file in chunks of up to 1024 bytes until read returns -1 at
                        // the end of the stream.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        in.close();
                        out.close();
                    }
                } catch (Exception e1) {
                    MyLog.d(LOGTAG, "configuraCliSitef 0: ocorrencia de erro");
                    MyLog.d(LOGTAG, e.getMessage());
                }
            }
        }

        private void leArquivoConfig() {
            // Le arquivo de configuracao do Sitef
            MyLog.i(getClass().getSimpleName(), "configuraCliSitef 1");
            cfg = new Config(activityAutenticador.getApplicationContext());

            ip1 = cfg.getIp1();
            if (ip1.equals("")) {
                ip1 = "127.0.0.1";
            }

            porta1 = cfg.getPorta1();
            if (porta1.equals("")) {
                porta1 = "4096";
            }

            empresa = cfg.getEmpresa();
            if (empresa.equals("")) {
                empresa = "00000000";
            }

            terminalArq = cfg.getTerminal();
            if (terminalArq.equals("")) {
                terminalArq = "12345678";
            }
        }

        /**
         * Turns resultado into a message for the user; codes it does not recognise get a generic
         * text with the number appended, such as "...pinpad: -5".
         */
        private String trataErroAutenticador() {
            String retorno;
            switch (resultado) {
                case ERRO_CONFIG_LE_ARQ_CRG:
                    retorno = "Favor configurar pinpad!";
                    break;
                case -41:
                    retorno = "CNPJ/CPF inv\u00e1lido!";
                    break;
                case -9:
                    retorno = "Pinpad incompat\u00edvel!";
                    break;
                default:
                    retorno = "Erro de comunica\u00e7\u00e3o com o pinpad: " + String.valueOf(resultado);
            }
            return retorno;
        }

        /**
         * Sets resultado to zero and returns it, which is the value doInBackground stores.
         */
        private int configuraCliSiTef() {
            MyLog.d(LOGTAG, "configuraCliSiTef - modalidade: " + modalidade);

            resultado = 0;
            MyLog.d(LOGTAG, "configuraCliSitef 6:" + String.valueOf(resultado));
            return resultado;
        }

        @Override
        protected void onPreExecute() {
            // The file copy has to run before Config is read, so that a configuration taken from
            // external storage is the one that gets loaded.
            inicializaArquivoCfg();
            leArquivoConfig();
        }

        @Override
        protected void onPostExecute(Integer res) {
            MyLog.d(LOGTAG, "onPostExecute");
            Intent it = new Intent();
            if (resultado == 0) { // Se for possivel inicializar o pinpad com o Sitef
                String parmsClient = "";

                // With no pinpad chosen, a placeholder address made of zeros is sent as
                // PINPAD.MAC.
                if (pinpadAddress == null || pinpadAddress.isEmpty()) {
                    pinpadAddress = "00:00:00:00:00:00";
                }

                String valueCNPJ = cfg.getCnpj();
                MyLog.d(LOGTAG, "pinpadAddress: " + pinpadAddress);

                MyLog.d(LOGTAG, "cfg com externa: " + cfg.getComExterna());

                String comExterna = "";
                // Picks the external communication block from the configured value; "0", "5" and
                // unknown values add nothing.
                switch (cfg.getComExterna()) {
                    case "0": //Sem Comunicacao Externa
                        comExterna += "";
                        break;
                    case "1": //SSL
                        comExterna += ";TipoComunicacaoExterna=SSL;CaminhoCertificadoCA=" + cfg.getcaminhoCertificadoCA() + ";";
                        if (cfg.getCaminhoCertificadoCliente() != null && !cfg.getCaminhoCertificadoCliente().isEmpty()) {
                            // When a client certificate path is set, this replaces the whole SSL
                            // block, so the CA path set just above is dropped.
                            comExterna = ";TipoComunicacaoExterna=SSL;CaminhoCertificadoCliente=" +
                                cfg.getCaminhoCertificadoCliente() + ";CaminhoChaveCliente=" + cfg.getChaveCertificado() +
                                ";SenhaChaveCliente=" + cfg.getSenhaChave();
                        }
                        break;
                    case "2": //Comnect
                        comExterna = ";TipoComunicacaoExterna=COMNECT";
                        break;
                    case "3": //Gsurf
                        // The GSURF terminal UUID uses cfg.getTerminal() directly, without the
                        // default that leArquivoConfig applies.
                        comExterna = ";TipoComunicacaoExterna=GSURF.SSL;GSurf.OTP=" + cfg.getOtp() + ";TerminalUUID=" + cfg.getTerminal();
                        break;
                    case "4": //TLS GWP
                        String tokenRegistro = cfg.getTokenRegistro();
                        // The registration token is included only when one is configured, and the
                        // CA path is added in both cases.
                        if (!tokenRegistro.isEmpty()) {
                            comExterna += ";TipoComunicacaoExterna=TLSGWP;TokenRegistro=" + tokenRegistro;
                        } else {
                            comExterna += ";TipoComunicacaoExterna=TLSGWP";
                        }
                        comExterna += ";CaminhoCertificadoCA=" + cfg.getcaminhoCertificadoCA() + ";";
                        break;
                    case "5":
                        comExterna = "";
                        break;
                    default:
                        break;
                }

                MyLog.d(LOGTAG, "SOFTDESC: false");

                // Always added, even when the configured value is empty.
                String dadosSubAdquirencia = ";DadosSubAdquirencia=" + cfg.getDadosSubAdqui();

                // The value is checked as a CNPJ first and then as a CPF. If both checks fail, no
                // ParmsClient group is opened, and its ";2=", ";4=" entries and "]" are left out.
                if (Verificador.isValidCNPJ(valueCNPJ)) {
                    parmsClient += ";[ParmsClient=1=" + valueCNPJ;
                } else if (Verificador.isValidCPF(valueCNPJ)) {
                    parmsClient += ";[ParmsClient=3=" + valueCNPJ;
                }

                String valueCnpjAutomacao = cfg.getCnpjAutomacao();
                // The ";2=" and ";4=" entries are added only when a ParmsClient group was opened
                // above.
                if (!parmsClient.isEmpty() && !valueCnpjAutomacao.isEmpty()) {
                    parmsClient += ";2=" + valueCnpjAutomacao;
                }
                String valueCnpjFacilitador = cfg.getCnpjFacilitador();

                if (!parmsClient.isEmpty() && !valueCnpjFacilitador.isEmpty()) {
                    parmsClient += ";4=" + valueCnpjFacilitador;
                }

                if (!parmsClient.isEmpty()) {
                    parmsClient += "]";
                }

                // With comExterna "0", sub-acquirer data X, a valid CNPJ C and automation CNPJ A,
                // this gives
                // "[DiretorioApp=/data/data/<pkg>;PINPAD.MAC=<mac>;DadosSubAdquirencia=X];[ParmsClient=1=C;2=A]".
                parametrosAdicionais = "[DiretorioApp=/data/data/" + getPackageName() + ";PINPAD.MAC=" + pinpadAddress + comExterna + dadosSubAdquirencia + "]" + parmsClient;
                if (cfg.getParamAdicionalCfg()) {
                    if (!cfg.getParamAdicionalCfgValor().isEmpty()) {
                        // A configured value without a leading bracket gets wrapped, so "X=1" is
                        // appended as ";[X=1]", while "[X=1]" is appended as it is.
                        boolean brackets = !cfg.getParamAdicionalCfgValor().startsWith("[");
                        parametrosAdicionais += ";" + (brackets ? "[" : "") + cfg.getParamAdicionalCfgValor() + (brackets ? "]" : "");
                    }
                }

                if (cfg.getTipoPinpad() != null && !cfg.getTipoPinpad().isEmpty()) {
                    MyLog.d("FluxoClisitef configura:", "tipoPinpad:" + cfg.getTipoPinpad());

                    parametrosAdicionais += ";[TIPOPINPAD=" + cfg.getTipoPinpad() + "]";
                }

                String clsit = cfg.getClsit();
                if (clsit != null && !clsit.isEmpty()) {
                    // Writes the configured CLSIT content to a file through IniFileUtils.
                    IniFileUtils iniFileUtils = new IniFileUtils(getApplicationContext());
                    MyLog.d(LOGTAG, "clsit content:" + cfg.getTipoPinpad());
                    iniFileUtils.writeToFile("CLSIT", cfg.getClsit());
                }

                // The address, port, empresa and terminal as leArquivoConfig read them, with its
                // defaults for the ones the configuration lacks.
                resultado = clisitef.configuraIntSiTefInterativoEx(ip1 + ":" + porta1, empresa, terminalArq, parametrosAdicionais);
                CliSiTefI.GeraTrace("mSiTef", "Flavor", "msitef_mobile_Sitef6D");
                CliSiTefI.GeraTrace("mSiTef", "Version name", "3.306-Mobile-117.108.r2_sit6s-demo");
                CliSiTefI.GeraTrace("mSiTef", "Version code", 306);
                CliSiTefI.GeraTrace("mSiTef", "Default TLS", "0");
                CliSiTefI.GeraTrace("mSiTef", "SOFTDESC", "false");

                // Oculta a senha da chave do cliente no log
                MyLog.d(LOGTAG, "parametrosAdicionais: " + parametrosAdicionais.replaceAll("SenhaChaveCliente=[^;\\]]*", "SenhaChaveCliente=***"));
                MyLog.d(LOGTAG, "terminal: " + cfg.getTerminal());
                MyLog.d(LOGTAG, "configuraIntSiTefInterativoEx: " + resultado);
                MyLog.d(LOGTAG, "Current Language 2: " + Locale.getDefault().getLanguage());
                // Loads the Spanish translation file only when the device language is Spanish;
                // every other language keeps the default texts.
                if (!Locale.getDefault().getLanguage().contentEquals("pt") && Locale.getDefault().getLanguage().contentEquals("es")) {
                    MyLog.d(LOGTAG, "carregaArquivosTraducao 2: " + clisitef.carregaArquivosTraducao("Espanhol.ini"));
                }

                // Caso nao seja possivel efetuar a configuracao
                if (resultado != 0) {
                    // A failed configuration call returns its code under "resultado", while the
                    // earlier-stage error below uses the RESULT_AUTH_PINPAD key, so callers have
                    // to check both keys.
                    it.putExtra("resultado", resultado);
                    activityAutenticador.setResult(Activity.RESULT_CANCELED, it);
                    MyLog.d(LOGTAG, "onPostExecute RESULT_CANCELED Config");
                } else {
                    activityAutenticador.setResult(Activity.RESULT_OK, it);
                    MyLog.d(LOGTAG, "onPostExecute RESULT_OK");
                }
            } else {
                // Reached when resultado is not zero after doInBackground, and carries both the
                // code and the text from trataErroAutenticador.
                it.putExtra(RESULT_AUTH_PINPAD, resultado);
                it.putExtra(MSG_FOR_USER, trataErroAutenticador());
                activityAutenticador.setResult(Activity.RESULT_CANCELED, it);
                MyLog.d(LOGTAG, "onPostExecute RESULT_CANCELED");
            }

            // Every path ends the activity, so the caller always gets back whichever result was
            // set above.
            activityAutenticador.finish();
        }

        @Override
        protected Integer doInBackground(String...arg0) {
            resultado = configuraCliSiTef();
            return resultado;
        }

        @Override
        protected void onProgressUpdate(
            String...values) {
            // Shows the first progress value in the pinpad message view of the attached activity.
            TextView mensagem = activityAutenticador.findViewById(R.id.tvPinpadMsg);
            mensagem.setText(values[0]);
        }
    }
}
