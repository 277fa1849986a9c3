/*
 * Collects the terminal's first-time setup, validates it and saves it through Config. The setup
 * covers a CPF/CNPJ, a company code, a connection mode with its IP/port or OTP, and a supervisor
 * code typed twice. On creation it prefills fields from the params.xml asset and stores two more
 * values from that file in Config. The connection spinner decides which input groups take up
 * space. The init button saves the config with state "1" and starts ActivityClisitef for a result.
 * onActivityResult then opens ActivityController, or on result code 0 shows a pinpad message and
 * deletes the saved config once that message screen returns.
 */
package br.com.jaldazo.msitef;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.RequestCode;
import br.com.jaldazo.msitef.model.command.Installation;
import br.com.jaldazo.msitef.plat.PosUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivityAppInit extends MyActivity {
    private String LOGTAG = "ActivityAppInit";
    /**
     * Its selected position is the connection mode: it decides which fields are shown and is
     * stored as the comExterna value.
     */
    private Spinner sConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_init);
        TextView lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.lblInit));
        sConnection = findViewById(R.id.sCommInit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These three groups are removed from the view tree for good, unlike the IP/port and OTP
        // groups, which are only shrunk and so can still be found and read later.
        View vParent = findViewById(R.id.layoutInitNomeFantasia);
        ((ViewGroup)vParent.getParent()).removeView(vParent);
        vParent = findViewById(R.id.layoutInitCidade);
        ((ViewGroup)vParent.getParent()).removeView(vParent);
        vParent = findViewById(R.id.layoutInitPais);
        ((ViewGroup)vParent.getParent()).removeView(vParent);

        Intent intent = getIntent();
        // A message is shown only when SHOW_MSG_FOR_USER is true and MSG_USER is non-empty. Both
        // extras are then removed from the intent so they are not read from it again.
        if (intent!=null && intent.getExtras()!=null) {
            Bundle bundle = getIntent().getExtras();
            boolean showMessageForUser = bundle.getBoolean("SHOW_MSG_FOR_USER", false);
            String messageUser = bundle.getString("MSG_USER");
            if (showMessageForUser) {
                if (messageUser != null && messageUser.length() > 0) {
                    Context context = getWindow().getContext();
                    alertView(context, context.getString(R.string.strAppName), messageUser);
                    intent.removeExtra("SHOW_MSG_FOR_USER");
                    intent.removeExtra("MSG_USER");
                }
            }
        }

        // Keeps the soft keyboard closed when the screen opens, even though it is full of text
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each selection, including the spinner's initial one, resizes the field groups through
        // atualizaConexao.
        sConnection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                atualizaConexao(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Runs after the listener is set, so the prefilled values land in views that already
        // exist. It also saves Config on every creation.
        loadParams();
    }

    /**
     * Any failure here (missing asset, bad XML, a field that is not an EditText) is only printed.
     * The affected fields stay as the layout left them and Config is not saved.
     */
    private void loadParams() {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("params.xml");

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(inputStream);
            inputStream.close();

            // Each call reads the "init" attribute of the first element with that tag. For
            // example, <porta1 init="..."/> fills the port field, while a missing tag or attribute
            // leaves the field untouched.
            setInitValue(doc, "cnpjcpf", findViewById(R.id.edtCfgCnpjCpf));
            setInitValue(doc, "empresa", findViewById(R.id.edtInitEmpresaSitef));
            setInitValue(doc, "ip1", findViewById(R.id.edtInitIP));
            setInitValue(doc, "porta1", findViewById(R.id.edtInitPorta));

            Config config = new Config(getApplicationContext());

            // Unlike the four form fields, these values have no input on screen and go straight
            // into Config.
            String verTefMovel = getParam(doc, "verTefMovel", "init");
            if (verTefMovel!=null)
                config.setVerTefMovel(verTefMovel);

            String idCodigoRede = getParam(doc, "idCodigoRede", "init");
            if (idCodigoRede!=null)
                config.setIdCodigoRede(idCodigoRede);

            config.saveToFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setInitValue(Document doc, String param, View field) {
        String value = getParam(doc, param, "init");
        if (value!=null) {
            EditText editText = (EditText) field;
            editText.setText(value);
        }
    }

    /**
     * Returns null when the element has no attribute of that name. The node parameter is reused to
     * hold the attribute node.
     */
    private String getParam(Node node, String name) {
        String value = null;
        NamedNodeMap attributes = node.getAttributes();
        node = attributes.getNamedItem(name);
        if (node!=null)
            value = node.getNodeValue();
        return value;
    }

    /**
     * Only the first element of a repeated tag is read, and null means the tag does not occur at
     * all.
     */
    private String getParam(Document doc, String tag, String attrTagName) {
        NodeList nodeList = doc.getElementsByTagName(tag);
        Node node;
        if (nodeList.getLength() > 0) {
            node = nodeList.item(0);
            return getParam(node, attrTagName);
        }
        return null;
    }

    /**
     * Positions 0 and 1 show only IP/port, 2 shows neither, 3 shows only OTP, and any higher
     * position shows both. initButtonClick reads the same positions.
     */
    private void atualizaConexao(int position) {
        switch (position) {
            case 0:
            case 1:
                adicionaIpPortaLayout();
                removeOtpLayout();
                break;
            case 2:
                removeIpPortaLayout();
                removeOtpLayout();
                break;
            case 3:
                removeIpPortaLayout();
                adicionaOtpLayout();
                break;
            default:
                adicionaIpPortaLayout();
                adicionaOtpLayout();
                break;
        }
    }

    /**
     * Hides the group by giving it zero width and height rather than removing it, so findViewById
     * still finds it and the group can be restored with the sizes below.
     */
    private void removeOtpLayout() {
        View vOTP = findViewById(R.id.layoutOTP);
        if(vOTP!=null)
            vOTP.setLayoutParams(new LinearLayout.LayoutParams(0,0));
    }

    private void adicionaOtpLayout() {
        View vOTP = findViewById(R.id.layoutOTP);
        if(vOTP!=null){
            vOTP.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void removeIpPortaLayout() {
        View vIP1 = findViewById(R.id.layoutInitIP);
        if(vIP1!=null)
            vIP1.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        View vPORT1 = findViewById(R.id.layoutInitPorta);
        if(vPORT1!=null)
            vPORT1.setLayoutParams(new LinearLayout.LayoutParams(0,0));
    }

    /**
     * Restores full width and content height, which undoes the zero size set by
     * removeIpPortaLayout.
     */
    private void adicionaIpPortaLayout() {
        View vIP1 = findViewById(R.id.layoutInitIP);
        if(vIP1!=null) {
            vIP1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View vPORT1 = findViewById(R.id.layoutInitPorta);
        if(vPORT1!=null) {
            vPORT1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Closes the screen without saving anything entered.
     */
    public void onBackPressed() {
        finish();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (resultCode) {
            // A result code of 0 is treated as pinpad not connected; the message screen is started
            // with PINPADERROR so its own result (0 from its OK button too) goes on to the default
            // branch.
            case 0: //Pinpad não conectado
                if (requestCode != RequestCode.PINPADERROR.ordinal()) {
                    Intent intent = new Intent(getApplicationContext(), MyActivityMensagem.class);
                    intent.putExtra("mensagemVisor", "");
                    intent.putExtra("message", getResources().getString(R.string.lblPinpadDisconnected));
                    startActivityForResult(intent, RequestCode.PINPADERROR.ordinal());
                    break;
                }
            default:
                // This branch is reached when the pinpad message screen returns, with any result
                // code. The saved config is deleted and this screen stays open for a new attempt.
                if (requestCode == RequestCode.PINPADERROR.ordinal()) {
                    Config myConfig = new Config(getApplicationContext());
                    myConfig.deleteConfig();
                } else {
                    // Any non-zero result from the ActivityClisitef run counts as success, so this
                    // screen is closed after moving on.
                    Intent i = new Intent(getApplicationContext(), ActivityController.class);
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

    /**
     * The checks run in this order: CPF/CNPJ, company, connection data, supervisor codes. The
     * first check that fails shows an alert and returns before saveToFile, so nothing is saved,
     * even though earlier setters have already filled the in-memory config.
     */
    public void initButtonClick(View v) {
        MyLog.d(LOGTAG, "initButtonClick");
        Config config = new Config(this);
        String cnpjOrCpf, empresaSitef, ipSitef, portaSitef, terminal, supervisorCode, supervisorCode2;
        EditText edtCfgCnpjCpf = findViewById(R.id.edtCfgCnpjCpf);
        EditText edtInitEmpresaSitef = findViewById(R.id.edtInitEmpresaSitef);
        EditText editTextSupervisorCode = findViewById(R.id.editTextSupervisorCode);
        EditText editTextSupervisorCode2 = findViewById(R.id.editTextSupervisorCode2);

        cnpjOrCpf = edtCfgCnpjCpf.getText().toString();
        if (Verificador.isValidCPF(cnpjOrCpf) || Verificador.isValidCNPJ(cnpjOrCpf)) {
            config.setCnpj(cnpjOrCpf);
        } else {
            alertView(this,getString(R.string.strAppName), getString(R.string.strInvalidCpfCnpj));
            return;
        }

        empresaSitef = edtInitEmpresaSitef.getText().toString();
        // The length check trims the text, but the value is stored exactly as typed.
        if (empresaSitef.trim().length() == 8) {
            config.setEmpresa(empresaSitef);
        } else {
            alertView(this,getString(R.string.strAppName), getString(R.string.strInvalidCompany));
            return;
        }

        MyLog.d(LOGTAG, "cnpjOrCpf: " + cnpjOrCpf + "\n" +
                "empresaSitef: " + empresaSitef + "\n");

        int commExterna = sConnection.getSelectedItemPosition();
        config.setComExterna(String.valueOf(commExterna));
        // For modes 2 and 3 the server address is fixed to the loopback address and port 4096, and
        // only mode 3 also needs a non-empty OTP.
        if (commExterna==3) {
            EditText edtOtpCode = findViewById(R.id.edtInitOtp);
            String otp = edtOtpCode.getText().toString();
            config.setIp1("127.0.0.1");
            config.setPorta1("4096");
            if (otp.isEmpty()) {
                alertView(this,getString(R.string.strAppName), getString(R.string.strInvalidInformation));
                return;
            } else {
                config.setOtp(otp);
                MyLog.d(LOGTAG, "OTP: ****\n");
            }
        } else if (commExterna==2) {
            config.setIp1("127.0.0.1");
            config.setPorta1("4096");
        } else {
            EditText edtInitIP = findViewById(R.id.edtInitIP);
            EditText edtInitPorta = findViewById(R.id.edtInitPorta);
            ipSitef = edtInitIP.getText().toString();
            portaSitef = edtInitPorta.getText().toString();
            // Only mode 0 checks the IP and port. Mode 1 and modes above 3 store whatever was
            // typed, even when it is empty.
            if (commExterna==0) {
                if (!Verificador.isValidIpAddress(ipSitef) || portaSitef.isEmpty()) {
                    alertView(this, getString(R.string.strAppName), getString(R.string.strInvalidIp));
                    return;
                }
            }
            config.setIp1(ipSitef);
            config.setPorta1(portaSitef);

            MyLog.d(LOGTAG, "ipSitef: " + ipSitef + "\n" +
                    "portaSitef: " + portaSitef + "\n");
        }

        terminal = PosUtil.getSerialNumber(this);
        // A null serial or one equal to "unknown" in any letter case is replaced by
        // Installation.id.
        if (terminal==null || terminal.equalsIgnoreCase("unknown")) {
            terminal = Installation.id(this);
        }

        config.setTerminal(terminal);

        supervisorCode = editTextSupervisorCode.getText().toString();
        supervisorCode2 = editTextSupervisorCode2.getText().toString();
        // Both entries must be non-empty and identical. The stored value is the result of
        // CriptoAES.encrypt with the CPF/CNPJ and the code, not the code itself.
        if (supervisorCode.isEmpty() || supervisorCode2.isEmpty() || !supervisorCode.equals(supervisorCode2)) {
            alertView(this,getString(R.string.strAppName), getString(R.string.strInvalidSupervisorCode));
            return;
        } else {
            String encrypt = CriptoAES.encrypt(cnpjOrCpf, supervisorCode);
            config.setSupervisorCode(encrypt);
        }

        config.setStateApp("1");

        // Config is saved only here, after every check has passed and before ActivityClisitef
        // starts.
        config.saveToFile();

        Intent intent = new Intent(getApplicationContext(), ActivityClisitef.class);
        // With CLEAR_TOP and SINGLE_TOP, an ActivityClisitef already in the task is reused and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("modalidade", "775");
        intent.putExtra("standAlone", true);
        intent.putExtra("pinpadAutorizado", false);
        // Its result comes back to onActivityResult under the PINPAD request code.
        startActivityForResult(intent, RequestCode.PINPAD.ordinal());
    }
}
