/*
 * Shows the app, Android and CliSiTef versions next to the stored SiTef settings, and lets the
 * user edit the connection mode, server addresses and ports, OTP, supervisor code and extra
 * parameters before writing them back through Config. onCreate binds the views, detaches or
 * collapses rows that are never shown, then calls updateInfoScreen, which loads Config, fills the
 * fields and configures the shared CliSiTefI instance so it can report its version. The spinner
 * position selects one of several connection modes; atualizaConexao collapses the rows a mode does
 * not use and re-chains RelativeLayout BELOW rules so the visible rows stack without gaps. Save
 * validates the input, persists it and closes the screen, while Cancel just closes it. Saving
 * relies on cnpj_cpf, terminalSiTef and otpConfig having been filled by updateInfoScreen first.
 */
package br.com.jaldazo.msitef;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.sitef.android.CliSiTefI;

public class ActivityInfo extends MyActivity {

    private static final String LOGTAG = "ActivityInfo";

    /**
     * Connection-mode selector. Its position (0 to 4) is the value stored as ComExterna and picks
     * both the layout in atualizaConexao and the address rules applied on save.
     */
    private Spinner sConnection;

    /**
     * Kept across recreation through the instance-state Bundle; read back in onCreate and written
     * again in onSaveInstanceState.
     */
    private boolean hasInfo = false;
    /**
     * Becomes true in any instance rebuilt from a saved state, because onSaveInstanceState always
     * stores true for it.
     */
    private boolean hasRotated = false;
    private String appVersion = "";
    private String androidVersion = "";
    private String clisitefVersion = "";

    /**
     * Address string handed to CliSiTefI. Saving builds "ip:port;" entries, each ending in a
     * semicolon, while loading joins them as "ip:port;ip:port" with no trailing semicolon.
     */
    private String enderecoSiTef = "";
    private String empresaSiTef = "";
    private String terminalSiTef = "";
    private String otpConfig = "";
    /**
     * Loaded from Config in updateInfoScreen and passed to CriptoAES both when decrypting the
     * stored supervisor code and when encrypting a new one, so both directions use the same value.
     */
    private String cnpj_cpf = "";
    private String nomeFantasia = "";
    private String cidade = "";
    private String pais = "";
    private String supervisor = "";
    private String supervisor2 = "";
    private String comm = "";


    private EditText edIp1;
    private EditText edIp2;
    private EditText edIp3;
    private EditText edPorta1;
    private EditText edPorta2;
    private EditText edPorta3;
    private EditText edOtp;
    private EditText edAppVersion;
    private EditText edAndroidVersion;
    private EditText edEmpresa;
    private EditText edTerminal;
    private EditText edCnpj_cpf;
    private EditText edNomeFantasia;
    private EditText edCidade;
    private EditText edPais;
    private EditText edSupervisor;
    private EditText edSupervisor2;
    private EditText edClisitefVersion;
    private EditText edVerTefMovel;
    private EditText edIdCodigoRede;
    /**
     * Free-text extra configuration, appended to the CliSiTef configure string only while
     * ctCfgParamAdic is checked.
     */
    private EditText edCfgParamAdic;
    /**
     * Its checked state is loaded from and saved to Config, but its row is collapsed in onCreate,
     * so the user cannot change it on this screen.
     */
    private CheckedTextView ctTrnParamAdic;
    private CheckedTextView ctCfgParamAdic;


    /**
     * Binds the views before anything reads them, because updateInfoScreen and every listener use
     * the fields assigned here. It then shapes the layout, fills the screen and only after that
     * attaches the Save, spinner and Cancel listeners.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.info);
        // Restores only the two flags. Field contents are reloaded from Config by updateInfoScreen
        // below.
        if (savedInstanceState != null) {
            hasInfo = savedInstanceState.getBoolean("hasInfo");
            hasRotated = savedInstanceState.getBoolean("hasRotated");
        }

        sConnection = findViewById(R.id.sComm);
        edAppVersion = findViewById(R.id.edtAppVersion);
        edAndroidVersion = findViewById(R.id.edtSystemVersion);
        edClisitefVersion = findViewById(R.id.edtClisitefVersion);
        edEmpresa = findViewById(R.id.edtCfgEmpresa);
        edTerminal = findViewById(R.id.edtCfgTerminal);
        edCnpj_cpf = findViewById(R.id.edtCfgCnpjCpf);
        edSupervisor = findViewById(R.id.edtSupervisorCode);
        edSupervisor2 = findViewById(R.id.edtSupervisorCode2);
        edVerTefMovel = findViewById(R.id.edtVerTefMovel);
        edIdCodigoRede = findViewById(R.id.edtIdCodigoRede);

        Button btSave = findViewById(R.id.btSaveInfo);
        Button btCancel = findViewById(R.id.btCancelInfo);
        edOtp = findViewById(R.id.edtCfgOtp);
        edIp1 = findViewById(R.id.edtIpSitef_1);
        edPorta1 = findViewById(R.id.edtPortaSitef_1);
        edIp2 = findViewById(R.id.edtIpSitef_2);
        edPorta2 = findViewById(R.id.edtPortaSitef_2);
        edIp3 = findViewById(R.id.edtIpSitef_3);
        edPorta3 = findViewById(R.id.edtPortaSitef_3);

        // These three rows are detached from the hierarchy rather than hidden, so findViewById
        // returns null for their ids from here on.
        View nomeFantasia = findViewById(R.id.linearLayoutInfoNomeFantasia);
        ((ViewGroup) nomeFantasia.getParent()).removeView(nomeFantasia);
        View cidade = findViewById(R.id.linearLayoutInfoCidade);
        ((ViewGroup) cidade.getParent()).removeView(cidade);
        View pais = findViewById(R.id.linearLayoutInfoPais);
        ((ViewGroup) pais.getParent()).removeView(pais);

        // Anchors the spinner row directly below the CNPJ/CPF row now that the three rows above
        // have been removed.
        corrigeLayouts(R.id.llInfoCPF_CPNJ, R.id.llSpinnerConnection);

        edCfgParamAdic = findViewById(R.id.edtCfgParamAdic);
        LinearLayout llTrnParamAdic = findViewById(R.id.llInfoTrn_ParamAdic);

        // Collapses the transaction extra-parameter row, leaving ctTrnParamAdic with no visible
        // way to change it.
        escondeLinearLayout(llTrnParamAdic);
        ctTrnParamAdic = findViewById(R.id.ctTrnParamAdic);
        ctCfgParamAdic = findViewById(R.id.ctCfgParamAdic);
        // A CheckedTextView does not toggle itself on click, so this handler flips the state. It
        // keeps the icon and the edit field's height in step with the new state.
        ctCfgParamAdic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state read here is the state before the click. A checked box becomes
                // unchecked and its field collapses; an unchecked box becomes checked and its
                // field expands.
                if (ctCfgParamAdic.isChecked()) {
                    ctAtualizaCancelado(ctCfgParamAdic);
                    escondeEditCfgParam(true);
                } else {
                    ctAtualizaHabilitado(ctCfgParamAdic);
                    escondeEditCfgParam(false);
                }
            }
        });

        // escondeLinearLayout is called on two different rows here; the variable is reused for the
        // second one.
        View viewParamCfg = findViewById(R.id.llInfoCfg_ParamAdic);
        escondeLinearLayout(viewParamCfg);

        View viewParamTrn = findViewById(R.id.llInfoTrn_ParamAdic);
        escondeLinearLayout(viewParamTrn);

        viewParamCfg = findViewById(R.id.llInfoCfg_ParamAdic_text);
        escondeLinearLayout(viewParamCfg);

        // Keeps the keyboard closed when the screen opens, even though many of its fields are
        // editable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs before the listeners are attached. The spinner selection it makes therefore lays
        // out the rows directly through atualizaConexao, without going through the listener.
        updateInfoScreen();
        btSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // A new Config object is used for the write. Values this handler never sets reach
                // saveToFile only as Config itself supplies them.
                Config config = new Config(getApplicationContext());
                String ip;
                String porta;
                // stays true until at least one valid address is found
                boolean temErro = true;

                // The company code is stored exactly as typed, but the check below uses its
                // trimmed length.
                empresaSiTef = edEmpresa.getText().toString();

                // The company code must be exactly 8 characters after trimming. For example, "
                // 12345678 " passes and "1234567" is rejected before anything is written.
                if (empresaSiTef.trim().length() != 8) {
                    alertView(ActivityInfo.this, getString(R.string.strAppName), getString(R.string.strInvalidCompany));
                    return;
                }

                // Stores the mode index as text, for example "3", matching the Integer.parseInt
                // read in updateInfoScreen.
                int iPos = sConnection.getSelectedItemPosition();
                config.setComExterna(String.valueOf(iPos));
                if (iPos == 0) {
                    ip = edIp1.getText().toString();
                    String ip2 = edIp2.getText().toString();
                    String ip3 = edIp3.getText().toString();
                    porta = edPorta1.getText().toString();
                    String porta2 = edPorta2.getText().toString();
                    String porta3 = edPorta3.getText().toString();
                    enderecoSiTef = "";
                    // Only the first pair has no clearing branch, so an empty or invalid first
                    // entry leaves whatever ip1 and port1 Config already holds.
                    if (!ip.isEmpty() && Verificador.isValidIp(ip) && !porta.isEmpty()) {
                        config.setIp1(ip);
                        config.setPorta1(porta);
                        enderecoSiTef += ip + ":" + porta + ";";
                        temErro = false;
                    }
                    // A blank second IP clears the stored pair, while a non-empty IP that fails
                    // the check or lacks a port is neither stored nor cleared and is left out of
                    // enderecoSiTef.
                    if (!ip2.isEmpty() && Verificador.isValidIp(ip2) && !porta2.isEmpty()) {
                        config.setIp2(ip2);
                        config.setPorta2(porta2);
                        enderecoSiTef += ip2 + ":" + porta2 + ";";
                        temErro = false;
                    } else if (ip2.isEmpty()) {
                        config.setIp2(null);
                        config.setPorta2("");
                    }
                    // Third pair, handled with the same three outcomes as the second.
                    if (!ip3.isEmpty() && Verificador.isValidIp(ip3) && !porta3.isEmpty()) {
                        config.setIp3(ip3);
                        config.setPorta3(porta3);
                        enderecoSiTef += ip3 + ":" + porta3 + ";";
                        temErro = false;
                    } else if (ip3.isEmpty()) {
                        config.setIp3(null);
                        config.setPorta3("");
                    }

                    // Fails only when no pair at all passed, so one good entry is enough for the
                    // save to go on.
                    if (temErro) {
                        alertView(ActivityInfo.this, getString(R.string.strAppName), getString(R.string.strInvalidIp));
                        return;
                    }
                } else if (iPos == 3) {
                    ip = "127.0.0.1";
                    config.setIp1(ip);
                    porta = "4096";
                    config.setPorta1(porta);

                    enderecoSiTef = ip + ":" + porta;

                    // otpConfig is a field, so the value typed here is the one later stored by
                    // setOtp.
                    otpConfig = edOtp.getText().toString();
                    if (otpConfig.isEmpty()) {
                        alertView(ActivityInfo.this, getString(R.string.strAppName), getString(R.string.strMandatoryOTP));
                        return;
                    }
                } else if (iPos == 2) {
                    // Mode 2 fixes the same local endpoint as mode 3 but asks for no OTP.
                    ip = "127.0.0.1";
                    config.setIp1(ip);
                    porta = "4096";
                    config.setPorta1(porta);
                    enderecoSiTef = ip + ":" + porta;
                } else {
                    // Mode 1 and any other index take a single server. Unlike mode 0, the IP is
                    // checked only for being non-empty, not with Verificador.isValidIp.
                    ip = edIp1.getText().toString();
                    porta = edPorta1.getText().toString();
                    enderecoSiTef = "";
                    if (ip.isEmpty() || porta.isEmpty()) {
                        alertView(ActivityInfo.this, getString(R.string.strAppName), getString(R.string.strInvalidIp));
                        return;
                    } else {
                        config.setIp1(ip);
                        config.setPorta1(porta);
                        enderecoSiTef += ip + ":" + porta + ";";
                    }
                }

                // The code must be entered twice and both copies must match. Empty input, for
                // example, is rejected even when both fields are blank.
                supervisor = edSupervisor.getText().toString();
                supervisor2 = edSupervisor2.getText().toString();
                if (supervisor.isEmpty() || supervisor2.isEmpty() || !supervisor.equals(supervisor2)) {
                    alertView(ActivityInfo.this, getString(R.string.strAppName), getString(R.string.strInvalidSupervisorCode));
                    return;
                }

                // This local shadows the plain-text field supervisor. The encrypted form goes to
                // Config, while the field keeps the plain text.
                String supervisor = CriptoAES.encrypt(cnpj_cpf, ActivityInfo.this.supervisor);

                config.setEmpresa(empresaSiTef);
                MyLog.d(LOGTAG, "empresaSiTef: " + empresaSiTef);
                // Only mode 3 writes anything in this switch (the OTP). Modes 0 and 1 only log the
                // address, and mode 2 writes nothing here.
                switch (iPos) {
                    case 0:
                    case 1:
                        MyLog.d(LOGTAG, "enderecoSiTef: " + enderecoSiTef);
                        break;
                    case 3:
                        config.setOtp(otpConfig);
                        MyLog.d(LOGTAG, "otpConfig: " + otpConfig);
                        break;
                }

                // The extra-parameter flags and text are saved in every mode, even when their rows
                // are hidden.
                config.setSupervisorCode(supervisor);
                config.setParamAdicionalCfg(ctCfgParamAdic.isChecked());
                config.setParamAdicionalTrn(ctTrnParamAdic.isChecked());
                config.setParamAdicionalCfgValor(edCfgParamAdic.getText().toString());
                config.setVerTefMovel(edVerTefMovel.getText().toString());
                config.setIdCodigoRede(edIdCodigoRede.getText().toString());

                // Persisting happens only after every check has passed. Any earlier return leaves
                // the stored settings untouched, apart from whatever the Config object kept in
                // memory.
                config.saveToFile();

                // Closes the screen after saving. The new settings are not pushed to CliSiTefI
                // here.
                onBackPressed();
            }
        });

        // Re-lays out the rows whenever the user picks another mode. Nothing is saved until Save
        // is pressed.
        sConnection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                atualizaConexao(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /** Defining a click event listener for the button "Cancel" */
        btCancel.setOnClickListener(new View.OnClickListener() {

            // Leaves without writing Config, discarding any edits.
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Pairs the checked state with its icon, so the mark and the state always change together.
     */
    private static void ctAtualizaHabilitado(CheckedTextView ctChecked) {
        ctChecked.setCheckMarkDrawable(R.drawable.icone_ok_laranja);
        ctChecked.setChecked(true);
    }

    /**
     * Unchecked counterpart of ctAtualizaHabilitado, using the cancel icon.
     */
    private static void ctAtualizaCancelado(CheckedTextView ctChecked) {
        ctChecked.setCheckMarkDrawable(R.drawable.icone_cancelamento_laranja);
        ctChecked.setChecked(false);
    }


    /**
     * Collapses or expands the extra-parameter field by changing only its height, so it keeps its
     * place and its text.
     */
    private void escondeEditCfgParam(boolean escondeOCampo) {

        ViewGroup.LayoutParams layoutParams = edCfgParamAdic.getLayoutParams();

        // A height of 0 hides the field without setting visibility; WRAP_CONTENT gives it back its
        // natural height.
        if (escondeOCampo)
            layoutParams.height = 0;
        else
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        edCfgParamAdic.setLayoutParams(layoutParams);
    }


    /**
     * Makes a row take no space at all: zero width and height, no margins, and invisible. The cast
     * assumes the parent hands out MarginLayoutParams.
     */
    private void escondeLinearLayout(View v) {

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Both variables refer to the same params object, so the margins set through the cast
        // apply to what setLayoutParams receives.
        ViewGroup.MarginLayoutParams marginlayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.width = 0;
        marginlayoutParams.setMargins(0, 0, 0, 0);
        v.setLayoutParams(layoutParams);
        // INVISIBLE on its own would still reserve space, which is why the size and margins are
        // zeroed as well.
        v.setVisibility(View.INVISIBLE);
        v.requestLayout();
    }


    /**
     * First restores every IP/port and OTP row to full size, then collapses the ones the mode does
     * not use, then rebuilds the BELOW chain from the spinner down to the supervisor row.
     */
    private void atualizaConexao(int position) {
        // The add and remove helpers install new LayoutParams objects, which drop any BELOW rules
        // added earlier. That is why every case re-applies corrigeLayouts for each visible row.
        adicionaIpPortaLayout();
        adicionaOtpLayout();

        // Mode 0 shows three IP/port pairs, mode 1 one pair, mode 2 none, and mode 3 only the OTP
        // row. The supervisor row is always anchored under the last visible row.
        switch (position) {
            case 0:
                removeOtpLayout();
                corrigeLayouts(R.id.llSpinnerConnection, R.id.llInfoIPSiTef1);
                corrigeLayouts(R.id.llInfoIPSiTef1, R.id.llInfoPortaSiTef1);
                corrigeLayouts(R.id.llInfoPortaSiTef1, R.id.llInfoIPSiTef2);
                corrigeLayouts(R.id.llInfoIPSiTef2, R.id.llInfoPortaSiTef2);
                corrigeLayouts(R.id.llInfoPortaSiTef2, R.id.llInfoIPSiTef3);
                corrigeLayouts(R.id.llInfoIPSiTef3, R.id.llInfoPortaSiTef3);
                corrigeLayouts(R.id.llInfoPortaSiTef3, R.id.layoutInfoSupervisor);
                break;
            case 1:
                removeOtpLayout();
                removeIpPortaLayout2e3();
                corrigeLayouts(R.id.llSpinnerConnection, R.id.llInfoIPSiTef1);
                corrigeLayouts(R.id.llInfoIPSiTef1, R.id.llInfoPortaSiTef1);
                corrigeLayouts(R.id.llInfoPortaSiTef1, R.id.layoutInfoSupervisor);
                break;
            case 2:
                removeOtpLayout();
                removeIpPortaLayout();
                removeIpPortaLayout2e3();
                corrigeLayouts(R.id.llSpinnerConnection, R.id.layoutInfoSupervisor);
                break;
            case 3:
                removeIpPortaLayout();
                removeIpPortaLayout2e3();
                corrigeLayouts(R.id.llSpinnerConnection, R.id.linearLayoutOTP);
                corrigeLayouts(R.id.linearLayoutOTP, R.id.layoutInfoSupervisor);
                break;
            // Any other index, such as 4, shows all address rows and the OTP row together.
            default:
                corrigeLayouts(R.id.llSpinnerConnection, R.id.llInfoIPSiTef1);
                corrigeLayouts(R.id.llInfoIPSiTef1, R.id.llInfoPortaSiTef1);
                corrigeLayouts(R.id.llInfoPortaSiTef1, R.id.llInfoIPSiTef2);
                corrigeLayouts(R.id.llInfoIPSiTef2, R.id.llInfoPortaSiTef2);
                corrigeLayouts(R.id.llInfoPortaSiTef2, R.id.llInfoIPSiTef3);
                corrigeLayouts(R.id.llInfoIPSiTef3, R.id.llInfoPortaSiTef3);
                corrigeLayouts(R.id.llInfoPortaSiTef3, R.id.linearLayoutOTP);
                corrigeLayouts(R.id.linearLayoutOTP, R.id.layoutInfoSupervisor);
        }
    }


    /**
     * Collapses the OTP row to 0x0 instead of removing it, so adicionaOtpLayout can bring it back.
     * The null check covers the case where the row was detached.
     */
    private void removeOtpLayout() {
        View otp = findViewById(R.id.linearLayoutOTP);
        if (otp != null)
            otp.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
    }

    private void adicionaOtpLayout() {
        View otp = findViewById(R.id.linearLayoutOTP);
        if (otp != null)
            otp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Collapses only the first IP/port pair; removeIpPortaLayout2e3 handles the other two.
     */
    private void removeIpPortaLayout() {
        View v = findViewById(R.id.llInfoIPSiTef1);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        v = findViewById(R.id.llInfoPortaSiTef1);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
    }

    /**
     * Collapses the second and third pairs, which every mode except 0 and the default hides.
     */
    private void removeIpPortaLayout2e3() {
        View v = findViewById(R.id.llInfoIPSiTef2);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        v = findViewById(R.id.llInfoPortaSiTef2);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        v = findViewById(R.id.llInfoIPSiTef3);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        v = findViewById(R.id.llInfoPortaSiTef3);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
    }

    /**
     * Gives all six address rows full-width, wrap-height params. These carry no rules yet, so the
     * caller must re-anchor them afterwards.
     */
    private void adicionaIpPortaLayout() {
        View v = findViewById(R.id.llInfoIPSiTef1);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v = findViewById(R.id.llInfoPortaSiTef1);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v = findViewById(R.id.llInfoIPSiTef2);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v = findViewById(R.id.llInfoPortaSiTef2);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v = findViewById(R.id.llInfoIPSiTef3);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v = findViewById(R.id.llInfoPortaSiTef3);
        if (v != null)
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Places row nodeB below row nodeA. nodeB must be a LinearLayout inside a RelativeLayout,
     * otherwise the cast fails.
     */
    private void corrigeLayouts(int nodeA, int nodeB) {
        LinearLayout ll = findViewById(nodeB);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll.getLayoutParams();

        // addRule replaces any earlier BELOW anchor on the same params, so calling this again for
        // one row, such as the supervisor row, moves it instead of adding constraints.
        lp.addRule(RelativeLayout.BELOW, nodeA);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, nodeA);
        ll.setLayoutParams(lp);
    }

    /**
     * Detaches the OTP row for good. After this, findViewById returns null for it, which the null
     * checks in the OTP helpers allow for.
     */
    private void removeGsurfLayout() {
        View gsurf = findViewById(R.id.linearLayoutOTP);
        ((ViewGroup) gsurf.getParent()).removeView(gsurf);
    }

    /**
     * Detaches all six IP and port rows permanently. Unlike removeIpPortaLayout, this cannot be
     * undone by the add helpers.
     */
    private void removeIpsPortasLayout() {
        View ip = findViewById(R.id.llInfoIPSiTef1);
        ((ViewGroup) ip.getParent()).removeView(ip);
        ip = findViewById(R.id.llInfoIPSiTef2);
        ((ViewGroup) ip.getParent()).removeView(ip);
        ip = findViewById(R.id.llInfoIPSiTef3);
        ((ViewGroup) ip.getParent()).removeView(ip);
        View porta = findViewById(R.id.llInfoPortaSiTef1);
        ((ViewGroup) porta.getParent()).removeView(porta);
        porta = findViewById(R.id.llInfoPortaSiTef2);
        ((ViewGroup) porta.getParent()).removeView(porta);
        porta = findViewById(R.id.llInfoPortaSiTef3);
        ((ViewGroup) porta.getParent()).removeView(porta);
    }

    /**
     * Stores hasInfo as it is but always stores hasRotated as true, marking the next instance as a
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hasInfo", hasInfo);
        // Stored as a constant, so the current value of the field does not matter here.
        outState.putBoolean("hasRotated", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads Config into the screen, then builds the CliSiTef configure string and configures the
     * library only so that it can read and show the library version. It also sets the fields that
     * the Save handler later uses.
     */
    private void updateInfoScreen() {

        Config config = new Config(getApplicationContext());
        String codigoConfig = "";
        String parmsClient;

        String cnpj = config.getCnpj();

        try {
            // versionName comes from the installed package; if the lookup fails, the field shows
            // an empty string.
            appVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }

        edAppVersion.setText(appVersion);

        // Android release string, for example "13", shown as is.
        androidVersion = Build.VERSION.RELEASE;
        edAndroidVersion.setText(androidVersion);

        empresaSiTef = config.getEmpresa();
        edEmpresa.setText(empresaSiTef);

        terminalSiTef = config.getTerminal();
        edTerminal.setText(terminalSiTef);

        cnpj_cpf = config.getCnpj();
        edCnpj_cpf.setText(cnpj_cpf);

        // The stored connection type is "0" to "4" ("0" when unset). The same index drives the
        // spinner, the field layout, and the address rules used when saving.
        int iPos = Integer.parseInt(config.getComExterna());
        sConnection.setSelection(iPos);
        atualizaConexao(iPos);

        // Only the default branch reads the addresses. For modes 2 and 3, enderecoSiTef is not set
        // here and stays empty when it is passed to CliSiTefI.
        switch (iPos) {
            case 3:
                otpConfig = config.getOtp();
                edOtp.setText(otpConfig);
                codigoConfig += ";TipoComunicacaoExterna=GSURF.SSL;GSurf.OTP=" + otpConfig + ";TerminalUUID=" + terminalSiTef;
                break;
            case 2:
                codigoConfig += ";TipoComunicacaoExterna=COMNECT";
                break;
            default:
                enderecoSiTef = "";
                String ip = config.getIp1();
                // A length above 1 is the test for a value being present, so a one-character value
                // is shown as blank and left out of the address.
                if (ip.length() > 1) {
                    enderecoSiTef += ip;
                    edIp1.setText(ip);
                } else
                    edIp1.setText("");
                String porta = config.getPorta1();
                if (porta.length() > 1) {
                    enderecoSiTef += ":" + porta;
                    edPorta1.setText(porta);
                } else
                    edPorta1.setText("");
                ip = config.getIp2();
                if (ip.length() > 1) {
                    enderecoSiTef += ";" + ip;
                    edIp2.setText(ip);
                } else
                    edIp2.setText("");
                porta = config.getPorta2();
                if (porta.length() > 1) {
                    enderecoSiTef += ":" + porta;
                    edPorta2.setText(porta);
                } else
                    edPorta2.setText("");
                ip = config.getIp3();
                if (ip.length() > 1) {
                    enderecoSiTef += ";" + ip;
                    edIp3.setText(ip);
                } else
                    edIp3.setText("");
                porta = config.getPorta3();
                if (porta.length() > 1) {
                    enderecoSiTef += ":" + porta;
                    edPorta3.setText(porta);
                } else
                    edPorta3.setText("");
                break;
        }

        // Builds "[ParmsClient=" with type 1 for a valid CNPJ or type 3 for a valid CPF. If the
        // value is neither, parmsClient stays empty, and the ";2=" and ";4=" entries and the
        // closing "]" of that block are left out with it.
        parmsClient = "";
        if (Verificador.isValidCNPJ(cnpj))
            parmsClient = ";[ParmsClient=1=" + cnpj;
        else if (Verificador.isValidCPF(cnpj)) {
            parmsClient = ";[ParmsClient=3=" + cnpj;
        }

        if (!parmsClient.isEmpty() && !config.getCnpjAutomacao().isEmpty())
            parmsClient += ";2=" + config.getCnpjAutomacao();

        if (!parmsClient.isEmpty() && !config.getCnpjFacilitador().isEmpty())
            parmsClient += ";4=" + config.getCnpjFacilitador();
        if (!parmsClient.isEmpty())
            parmsClient += "]";

        supervisor = CriptoAES.decrypt(cnpj_cpf, config.getSupervisorCode());

        edSupervisor.setText(supervisor);
        edSupervisor2.setText(supervisor);

        CliSiTefI cliSiTef = CliSiTefI.getInstance();

        if (cliSiTef == null) {
            cliSiTef = new CliSiTefI(getApplicationContext());
            MyLog.d(LOGTAG, "CliSiTefI Java:" + cliSiTef.getVersion());
        }

        // Read back from the spinner, which was just set to iPos. This switch overwrites the
        // codigoConfig built earlier for modes 1 to 3, while modes 0 and 4 keep what the first
        // switch left.
        int comm = sConnection.getSelectedItemPosition();
        switch (comm) {
            case 1:
                codigoConfig = ";TipoComunicacaoExterna=SSL" +
                        ";CaminhoCertificadoCA=ca_cert_prod.pem;";
                break;
            case 2:
                codigoConfig = ";TipoComunicacaoExterna=COMNECT";
                break;
            case 3:
                codigoConfig = ";TipoComunicacaoExterna=GSURF.SSL;GSurf.OTP=" + otpConfig +
                        ";TerminalUUID=" + terminalSiTef;
                break;
        }
        // For example, with mode 2 and package name p the string starts as
        // "[DiretorioApp=/data/data/p;TipoComunicacaoExterna=COMNECT]", and the ParmsClient block,
        // if any, follows it.
        String configure = "[DiretorioApp=/data/data/" + getPackageName() + codigoConfig + "]";
        configure += parmsClient;

        // The extra text is added only when the flag is on and the text is non-empty.
        if (config.getParamAdicionalCfg())
            if (!config.getParamAdicionalCfgValor().isEmpty()) {
                // Text that does not start with "[" gets wrapped. For example, "Foo=1" is added as
                // ";[Foo=1]", while "[Foo=1]" is added unchanged.
                boolean chavete = !config.getParamAdicionalCfgValor().substring(0, 1).equals("[");
                configure += ";" + (chavete ? "[" : "") + config.getParamAdicionalCfgValor() + (chavete ? "]" : "");
            }

        // Configures the library with the address, company, terminal and configure string built
        // above.
        cliSiTef.configuraIntSiTefInterativoEx(enderecoSiTef, empresaSiTef, terminalSiTef, configure);

        // The version field is filled only when obtemVersao returns 0; any other result leaves it
        // unchanged.
        if (cliSiTef.obtemVersao() == 0) {
            clisitefVersion = cliSiTef.getVersaoCliSiTef();
            edClisitefVersion.setText(clisitefVersion);
        }

        // Sets the stored states first, then lets the icon helpers match each icon to its state.
        ctTrnParamAdic.setChecked(config.getParamAdicionalTrn());
        ctCfgParamAdic.setChecked(config.getParamAdicionalCfg());
        edCfgParamAdic.setText(config.getParamAdicionalCfgValor());

        if (ctTrnParamAdic.isChecked())
            ctAtualizaHabilitado(ctTrnParamAdic);
        else
            ctAtualizaCancelado(ctTrnParamAdic);

        if (ctCfgParamAdic.isChecked())
            ctAtualizaHabilitado(ctCfgParamAdic);
        else
            ctAtualizaCancelado(ctCfgParamAdic);

        // The field's height follows the checkbox, in the same way the click handler sets it.
        if (ctCfgParamAdic.isChecked())
            escondeEditCfgParam(false);
        else
            escondeEditCfgParam(true);
        // These two values are loaded and saved as plain text, with no checks on this screen.
        edVerTefMovel.setText(config.getVerTefMovel());
        edIdCodigoRede.setText(config.getIdCodigoRede());
    }
}
