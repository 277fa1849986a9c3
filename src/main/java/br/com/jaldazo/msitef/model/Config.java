/*
 * Persists terminal, merchant, connection, certificate and current-transaction settings as
 * key/value entries in one private Android SharedPreferences file, msitefile.xml. The constructor
 * opens that file and keeps a single Editor. Each setter checks its argument, stages it on that
 * Editor and flushes it asynchronously with apply(). saveToFile() and resetConfig() commit
 * synchronously. Getters read straight from the preferences and return a default, usually the
 * empty string, when a key is absent. Some checks read other stored values, so setModalidade
 * should run before setHoraTrn for the time to be validated.
 */
package br.com.jaldazo.msitef.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import br.com.jaldazo.msitef.MyLog;
import br.com.jaldazo.msitef.Verificador;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Config {

    /**
     * Each string below is a key in the preferences file; renaming one leaves any value already
     * saved under the old key unreachable, and its getter then returns the default.
     */
    private static String CAMINHO_CERTIFICADO_CA = "caminhoCertificadoCA";

    private static String CAMINHO_CERTIFICADO_CLIENTE = "caminhoCertificadoCliente";

    private static String SUPERVISOR = "supervisor";

    /**
     * Name of the preferences file, used by the constructor, deleteConfig and getConfigFilename.
     */
    private static final String arq_config = "msitefile.xml";

    private static String EMPRESA = "empresa";

    private static String TERMINAL = "terminal";
    private static String IP1 = "ip1";
    private static String OTP = "otp";
    private static String IP2 = "ip2";
    private static String IP3 = "ip3";
    private static String PORTA1 = "porta1";
    private static String PORTA2 = "porta2";
    private static String PORTA3 = "porta3";
    private static String CPF_CNPJ = "cpf_cnpj";
    private static String ESTADO = "estado";
    private static String NOME_FANTASIA = "nome_fantasia";
    private static String CIDADE = "cidade";
    private static String PAIS = "pais";
    private static String EMAIL = "email";

    private static String COM_EXTERNA = "comExterna";

    private static String CHAVE = "chave";

    private static String SENHACHAVE = "senhachave";

    private static final String PARAM_ADICIONAL_TRN = "param_adc_trn";

    private static final String PARAM_ADICIONAL_CFG = "param_adc_cfg";

    private static final String PARAM_ADICIONAL_CFG_VALUE = "param_adc_cfg_value";

    private static final String PARAM_ADICIONAL_HABILITA_COLETA_TAXA_EMBARQUE_IATA = "param_adc_habilita_coleta_taxa_embarque_IATA";

    private static final String PARAM_ADICIONAL_HABILITA_COLETA_VALOR_ENTRADA_IATA = "param_adc_habilita_coleta_valor_entrada_IATA";

    private static String CNPJ_AUTOMACAO = "cnpj_automacao";

    private static String CNPJ_FACILITADOR = "cnpj_facilitador";

    private static final String VERSAO_TEF_MOVEL = "versaoTefMovel";
    private static final String ID_CODIGO_REDE = "idCodigoRedeTefMovel";

    private static String ESTADO_TRN = "estadoTrn";

    private static String DATA_TRN = "dataTrn";

    private static String HORA_TRN = "horaTrn";

    private static String MODALIDADE = "modalidade";

    private static String VALOR = "valor";

    private static String OPERADOR = "operador";

    private static String CUPOM_FISCAL = "numero_fiscal";

    private static String PENDENTE_CUPOM_FISCAL = "pendente_numero_fiscal";

    private static String PENDENTE_DATA_TRN = "pendente_dataTrn";

    private static String PENDENTE_HORA_TRN = "pendente_horaTrn";

    private static String NUMPARCELAS = "numparcelas";

    private static String TIPO_PINPAD = "tipo_pinpad";

    private static final String DADOS_CONFIRMA_TRANSACAO = "dados_confirma_transacao";
    private static final String DADOS_CLSIT = "clsit";
    private static final String DADOSUBADQUI = "dadosSubAdqui";

    private static String TIPO_TERMINAL = "tipo_terminal";

    private static String POSITION = "position";

    private static String VISUAL_ACCESSIBILITY = "visualAccessibility";

    private static final String TOKEN_TLS = "tokenTls";

    /**
     * Context that owns the preferences; deleteConfig sets it to null, after which this object
     * cannot be used again.
     */
    private Context contextActivity;

    private SharedPreferences settings;
    /**
     * One Editor reused by every setter: edits staged on it, such as the remove in setIp2, are
     * written by the next apply or commit call on it.
     */
    private SharedPreferences.Editor editor;

    public Config(Context contextActivity) {

        this.contextActivity = contextActivity;

        // Context.MODE_PRIVATE: the file is readable only by this app.
        settings = this.contextActivity.getSharedPreferences(arq_config, Context.MODE_PRIVATE);
        // The editor is created once here. Android caches the preferences object per file name, so
        // separate Config instances see each other's applied changes.
        editor = settings.edit();
    }

    /**
     * Removes the whole preferences file and leaves this object unusable: settings, editor and
     * contextActivity end up null, so any later getter or setter throws NullPointerException and a
     * new Config must be built.
     */
    public void deleteConfig() {

        // deleteSharedPreferences exists only from API 24 (N); older devices get the file emptied
        // instead of removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contextActivity.deleteSharedPreferences(arq_config);
        } else {
            SharedPreferences preferences = contextActivity.getSharedPreferences(arq_config, Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
        }
        contextActivity = null;
        settings = null;
        // resetConfig still needs the editor, so it must run before editor is set to null; it
        // clears and commits whatever is staged on that editor.
        resetConfig();
        editor = null;

    }

    /**
     * Writes pending edits synchronously with commit(); the boolean result of commit is discarded,
     * so 0 is returned in every case.
     */
    public int saveToFile() {
        editor.commit();

        return 0;
    }

    public String getEmpresa() {
        return settings.getString(EMPRESA, "");
    }

    public String getVerTefMovel() {

        return settings.getString(VERSAO_TEF_MOVEL, "");
    }

    public String getIdCodigoRede() {
        return settings.getString(ID_CODIGO_REDE,"");
    }

    public String getStateApp() {
        return settings.getString(ESTADO, "");
    }


    public String getTerminal() {
        return settings.getString(TERMINAL, "");
    }

    public String getIp1() {
        return settings.getString(IP1, "");
    }

    public String getIp2() {
        return settings.getString(IP2, "");
    }

    public String getIp3() {
        return settings.getString(IP3, "");
    }

    public String getOtp() {
        return settings.getString(OTP, "");
    }

    public String getPorta1() {
        return settings.getString(PORTA1, "");
    }

    public String getPorta2() {
        return settings.getString(PORTA2, "");
    }

    public String getPorta3() {
        return settings.getString(PORTA3, "");
    }

    public String getCnpj() {
        return settings.getString(CPF_CNPJ, "");
    }

    public String getStateTrn() {
        return settings.getString(ESTADO_TRN, "");
    }

    public String getDataTrn() {
        return settings.getString(DATA_TRN, "");
    }

    public String getHoraTrn() {
        return settings.getString(HORA_TRN, "");
    }

    public String getSupervisorCode() {
        return settings.getString(SUPERVISOR, "");
    }

    public String getNomeFantasia() {
        return settings.getString(NOME_FANTASIA, "");
    }

    public String getCidade() {
        return settings.getString(CIDADE, "");
    }

    public String getPais() {
        return settings.getString(PAIS, "");
    }

    /**
     * Defaults to "0", the first of the five values setComExterna accepts.
     */
    public String getComExterna() {
        return settings.getString(COM_EXTERNA, "0");
    }

    public boolean getParamAdicionalTrn(){
        return settings.getBoolean(PARAM_ADICIONAL_TRN, false);
    }

    public boolean getParamAdicionalCfg(){
        return settings.getBoolean(PARAM_ADICIONAL_CFG, false);
    }

    public String getParamAdicionalCfgValor(){
        return settings.getString(PARAM_ADICIONAL_CFG_VALUE, "");
    }

    public boolean getParamAdicionalHabilitaTaxaEmbarqueIATA(){
        return settings.getBoolean(PARAM_ADICIONAL_HABILITA_COLETA_TAXA_EMBARQUE_IATA, false);
    }

    public void setParamAdicionalHabilitaTaxaEmbarqueIATA(boolean value){
        apply(PARAM_ADICIONAL_HABILITA_COLETA_TAXA_EMBARQUE_IATA, value);
    }


    public boolean getParamAdicionalHabilitaColetaValorEntradaIATA(){
        return settings.getBoolean(PARAM_ADICIONAL_HABILITA_COLETA_VALOR_ENTRADA_IATA, false);
    }

    /**
     * Unlike the other path getters, this one falls back to the file name ca_cert_prod.pem when no
     * path is stored.
     */
    public  String getcaminhoCertificadoCA(){
        return settings.getString(CAMINHO_CERTIFICADO_CA, "ca_cert_prod.pem");
    }
    public void setParamAdicionalHabilitaColetaValorEntradaIATA(boolean value){
        apply(PARAM_ADICIONAL_HABILITA_COLETA_VALOR_ENTRADA_IATA, value);
    }

    public String getModalidade() {
        return settings.getString(MODALIDADE, "");
    }

    public String getTipoPinpad() {
        return settings.getString(TIPO_PINPAD, "");
    }

    /**
     * Stages one string and flushes with Editor.apply(), which updates memory at once and writes
     * to disk in the background without reporting failure; a null value removes the key.
     */
    private void apply(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Boolean overload used by the flag setters; it uses the same asynchronous apply as the string
     * version.
     */
    private void apply(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Accepts only the exact strings "0" to "4"; null, "5" or " 1" throw before anything is
     * stored.
     */
    public void setComExterna(String comExterna) throws IllegalArgumentException {
        // The value is logged before it is checked, so rejected input also appears in the log.
        MyLog.d("Verificador", "verifyConnection - campo: " + comExterna);
        if(comExterna == null || (!comExterna.equals("0") && !comExterna.equals("1") && !comExterna.equals("2") && !comExterna.equals("3") && !comExterna.equals("4")))
            throw new IllegalArgumentException("Tipo de comunicação externa inválida");
        apply(COM_EXTERNA, comExterna);

    }

    /**
     * Refuses null and empty paths; whether the file exists is not checked.
     */
    public void setcaminhoCertificadoCA(String caminhoCertificado) throws IllegalArgumentException {
        if(caminhoCertificado == null)
            throw new IllegalArgumentException("Caminho do certificadoCA não encontrado");
        if(caminhoCertificado.isEmpty())
            throw new IllegalArgumentException("Caminho do certificadoCA vazio");
        apply(CAMINHO_CERTIFICADO_CA, caminhoCertificado);
    }

    /**
     * Null is ignored and the stored code is kept; any other string, including an empty one, is
     * saved.
     */
    public void setSupervisorCode(String code) {
        if (code != null)
            apply(SUPERVISOR, code);
    }

    /**
     * Null skips validation and removes the stored date; otherwise the text must be exactly eight
     * characters that parse as yyyyMMdd.
     */
    public void setDataTrn(String dataTrn) throws IllegalArgumentException {
        if (dataTrn != null) {
            if (TextUtils.isEmpty(dataTrn))
                throw new IllegalArgumentException("Data fiscal vazia");
            else if (dataTrn.length() != 8)
                throw new IllegalArgumentException("Data fiscal inválida");
            // parse() does not have to consume the whole string, so the exact-length test above is
            // what limits the input to eight characters.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // With lenient parsing off, a month of 13 or a day of 32 fails instead of rolling over
            // into the next month or year.
            df.setLenient(false);
            try {
                df.parse(dataTrn);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Data fiscal inválida");
            }
        }

        apply(DATA_TRN, dataTrn);
    }

    /**
     * Validation depends on the stored modalidade. Only for "0", "2" or "3" must the time be six
     * characters that parse as HHmmss. Any other modalidade, or none stored yet, lets any string
     * through unchecked, and null removes the key.
     */
    public void setHoraTrn(String horaTrn) throws IllegalArgumentException {
        if ((getModalidade().equals("0") ||
                getModalidade().equals("2") ||
                getModalidade().equals("3")) && horaTrn != null) {
            if (TextUtils.isEmpty(horaTrn))
                throw new IllegalArgumentException("Hora fiscal vazia");
            else if (horaTrn.length() != 6)
                throw new IllegalArgumentException("Hora fiscal inválida");
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.getDefault());
            // With lenient parsing off, an hour of 24 or a minute of 60 is rejected instead of
            // carried over.
            sdf.setLenient(false);
            try {
                sdf.parse(horaTrn);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Hora fiscal inválida");
            }
        }

        apply(HORA_TRN, horaTrn);
    }

    public void setStateTrn(String stateTrn) {
        if (stateTrn != null)
            apply(ESTADO_TRN, stateTrn);
    }

    /**
     * \w allows letters, digits and underscore, and both the length test and the anchored regex
     * require exactly eight; for example "0000000A" passes and "ABC-1234" fails on the hyphen.
     */
    public void setEmpresa(String empresa) throws IllegalArgumentException {
        if (empresa == null)
            throw new IllegalArgumentException("Campo empresaSitef não encontrado");
        else if ((empresa.length() != 8) || !empresa.matches("^\\w{8}$"))
            throw new IllegalArgumentException("Campo empresaSitef deve possuir 8 caracteres alfanuméricos");
        apply(EMPRESA, empresa);
    }

    /**
     * Normalises to exactly eight characters: longer input keeps its last eight, shorter input is
     * left-padded with zeros, and null is ignored.
     */
    public void setTerminal(String terminal) {

        if (terminal != null) {
            int len = terminal.length();
            // Example: "ABCDEFGHIJ" (length 10) keeps substring(2, 10) = "CDEFGHIJ". "123" gets 8
            // - 3 = 5 zeros and becomes "00000123". Empty input becomes "00000000".
            if (len >= 8)
                terminal = terminal.substring(len - 8, len);
            else
                terminal = "00000000".substring(0, 8 - len) + terminal;
            apply(TERMINAL, terminal);
        }
    }

    /**
     * Stored without any check; null removes the key.
     */
    public void setVerTefMovel(String verTefMovel) {
        apply(VERSAO_TEF_MOVEL, verTefMovel);
    }

    public void setIdCodigoRede(String idCodigoRede) {
        apply(ID_CODIGO_REDE, idCodigoRede);
    }

    /**
     * Only null and empty are refused; unlike setIp2 and setIp3, the address format is not checked
     * here.
     */
    public void setIp1(String ip1) throws IllegalArgumentException {
        if (ip1 == null)
            throw new IllegalArgumentException("Campo enderecoSitef não encontrado");
        else if (TextUtils.isEmpty(ip1))
            throw new IllegalArgumentException("Campo enderecoSitef vazio");

        apply(IP1, ip1);
    }

    /**
     * Null clears the stored second address (setIp3 likewise the third); an empty or invalid one
     * is refused.
     */
    public void setIp2(String ip2) throws IllegalArgumentException {
        // The remove is only staged; apply(IP2, null) below then puts null, which also removes the
        // key, and flushes.
        if (ip2 == null)
            editor.remove(IP2);
        else if (TextUtils.isEmpty(ip2))
            throw new IllegalArgumentException("Campo enderecoSitef vazio");
        else if (!Verificador.isValidIpAddress(ip2))
            throw new IllegalArgumentException("Campo enderecoSitef inválido");

        apply(IP2, ip2);
    }

    public void setIp3(String ip3) throws IllegalArgumentException {
        if (ip3 == null)
            editor.remove(IP3);
        else if (TextUtils.isEmpty(ip3))
            throw new IllegalArgumentException("Campo enderecoSitef vazio");
        else if (!Verificador.isValidIpAddress(ip3))
            throw new IllegalArgumentException("Campo enderecoSitef inválido");

        apply(IP3, ip3);
    }

    /**
     * Refuses null and empty; any other string is saved as given.
     */
    public void setOtp(String otp) {
        if (otp == null)
            throw new IllegalArgumentException("Campo OTP não encontrado");
        else if (TextUtils.isEmpty(otp))
            throw new IllegalArgumentException("Campo OTP vazio");
        apply(OTP, otp);
    }


    /**
     * Null is ignored and the previous port is kept; no numeric or range check is made. setPorta2
     * and setPorta3 behave the same way.
     */
    public void setPorta1(String porta1) {

        if (porta1 != null)
            apply(PORTA1, porta1);
    }

    public void setPorta2(String porta2) {

        if (porta2 != null)
            apply(PORTA2, porta2);
    }

    public void setPorta3(String porta3) {

        if (porta3 != null)
            apply(PORTA3, porta3);
    }

    public void setStateApp(String estado) {
        if (estado != null)
            apply(ESTADO, estado);
    }


    /**
     * Checks run in order: presence, digits only, then a CPF or CNPJ test from Verificador. A
     * formatted value, such as one with dots or a slash, already fails the digits-only test.
     */
    public void setCnpj(String cnpj) throws IllegalArgumentException {
        if (cnpj == null || cnpj.length() == 0)
            throw new IllegalArgumentException("Campo CPF/CNPJ não encontrado");
        else if (!cnpj.matches("^\\d+$"))
            throw new IllegalArgumentException("Campo CPF/CNPJ deve ser apenas numérico");
        else if (!Verificador.isValidCPF(cnpj) && !Verificador.isValidCNPJ(cnpj))
            throw new IllegalArgumentException("Campo CPF/CNPJ inválido");

        apply(CPF_CNPJ, cnpj);

    }

    public void setNomeFantasia(String nomeFantasia) {
        if (nomeFantasia != null)
            apply(NOME_FANTASIA, nomeFantasia);
    }

    public void setCidade(String cidade) {
        if (cidade != null)
            apply(CIDADE, cidade);
    }

    public void setPais(String pais) {
        if (pais != null)
            apply(PAIS, pais);
    }

    /**
     * Static, so callers can find the file name without an instance.
     */
    public static String getConfigFilename() {
        return arq_config;
    }

    /**
     * Clears every key through the shared editor and commits synchronously, unlike the setters'
     * asynchronous apply.
     */
    public void resetConfig() {
        editor.clear();
        saveToFile();
    }

    /**
     * An absent or empty number reads as "1", so callers never receive an empty coupon number.
     */
    public String getNumeroCupomFiscal() {
        String numeroCupomFiscal = settings.getString(CUPOM_FISCAL, "");

        if ("".equals(numeroCupomFiscal))
            return "1";

        return numeroCupomFiscal;
    }

    /**
     * Null skips the checks and removes the key, after which the getter returns "1". Otherwise 1
     * to 20 ASCII letters or digits are required; for example "A1" passes and "12-3" fails.
     */
    public void setNumeroCupomFiscal(String numeroCupomFiscal) throws IllegalArgumentException {
        if (numeroCupomFiscal != null) {
            if (TextUtils.isEmpty(numeroCupomFiscal))
                throw new IllegalArgumentException("Campo de número do cupom vazio");
            else if (!numeroCupomFiscal.matches("^[a-zA-Z0-9]*$"))
                throw new IllegalArgumentException("Campo de número do cupom deve ser alfanumérico");
            else if (numeroCupomFiscal.length() > 20)
                throw new IllegalArgumentException("Campo de número do cupom não deve exceder 20 caracteres");
        }

        apply(CUPOM_FISCAL, numeroCupomFiscal);
    }

    public void setEmail(String email) {
        apply(EMAIL, email);
    }

    public String getEmail() {
        return settings.getString(EMAIL, "");
    }

    public void setParamAdicionalTrn(boolean value){
        apply(PARAM_ADICIONAL_TRN, value);
    }

    public void setParamAdicionalCfg(boolean value){
        apply(PARAM_ADICIONAL_CFG, value);
    }

    /**
     * Null becomes an empty string, so the entry stays present and the getter returns "".
     */
    public void setParamAdicionalCfgValor(String value){
        if(value == null)
            value = "";
        apply(PARAM_ADICIONAL_CFG_VALUE, value);
    }

    /**
     * Like the certificate path setters, only null and empty are refused.
     */
    public void setChaveCertificado(String chave) throws IllegalArgumentException {
        if (chave == null) {
            throw new IllegalArgumentException("Caminho da chave do cliente não encontrado");
        } else if (chave.isEmpty()) {
            throw new IllegalArgumentException("Caminho da chave do cliente vazio");
        }
        apply(CHAVE, chave);
    }

    public void setSenhaChave(String senhachave) throws IllegalArgumentException{
        if (senhachave == null) {
            throw new IllegalArgumentException("Senha do certificado não encontrada");
        } else if (senhachave.isEmpty()) {
            throw new IllegalArgumentException("Senha do certificado vazia");
        }

        apply(SENHACHAVE, senhachave);
    }

    public String getChaveCertificado() {
        return settings.getString(CHAVE, "");
    }

    public String getSenhaChave() {
        return settings.getString(SENHACHAVE, "");
    }

    public String getCaminhoCertificadoCliente() {
        return settings.getString(CAMINHO_CERTIFICADO_CLIENTE, "");
    }

    public void setCaminhoCertificadoCliente(String caminhoClienteCert) throws IllegalArgumentException {
        if (caminhoClienteCert == null) {
            throw new IllegalArgumentException("Caminho do certificado do cliente não encontrado");
        } else if (caminhoClienteCert.isEmpty()) {
            throw new IllegalArgumentException("Caminho do certificado do cliente vazio");
        }
        apply(CAMINHO_CERTIFICADO_CLIENTE, caminhoClienteCert);
    }

    public String getCnpjAutomacao() {
        return settings.getString(CNPJ_AUTOMACAO, "");
    }

    public void setCnpjAutomacao(String cnpjAutomacao) {
        apply(CNPJ_AUTOMACAO, cnpjAutomacao);
    }

    public String getCnpjFacilitador() {
        return settings.getString(CNPJ_FACILITADOR, "");
    }

    public void setCnpjFacilitador(String cnpjFacilitador) {
        apply(CNPJ_FACILITADOR, cnpjFacilitador);
    }

    /**
     * Any non-empty string is accepted; setHoraTrn later reads this value to decide whether to
     * validate the time.
     */
    public void setModalidade(String modalidade) throws IllegalArgumentException {
        if (modalidade == null || modalidade.isEmpty())
            throw new IllegalArgumentException("Campo modalidade não encontrado");

        apply(MODALIDADE, modalidade);
    }

    public String getValor() {
        return settings.getString(VALOR, "");
    }

    public String getOperador() {
        return settings.getString(OPERADOR, "");
    }

    /**
     * Null skips the checks and removes the stored operator; otherwise 1 to 20 ASCII letters or
     * digits are required.
     */
    public void setOperador(String operador) throws IllegalArgumentException {
        if (operador != null) {
            if (TextUtils.isEmpty(operador))
                throw new IllegalArgumentException("Campo de operador vazio");
            else if (operador == null)
                throw new IllegalArgumentException("Campo de operador não encontrado");
            else if (!operador.matches("^[a-zA-Z0-9]*$"))
                throw new IllegalArgumentException("Campo de operador deve ser alfanumérico");
            else if (operador.length() > 20)
                throw new IllegalArgumentException("Campo de operador não deve exceder 20 caracteres");
        }
        apply(OPERADOR, operador);
    }

    /**
     * Accepts only digit strings whose value lies between 1 and 999999999999. For example, "1500"
     * passes, "0" fails as zero and "1000000000000" fails as too large. The text as given is
     * stored, leading zeros included.
     */
    public void setValor(String valor) throws IllegalArgumentException {
        if (valor == null)
            throw new IllegalArgumentException("Campo valor não encontrado");
        else if (!valor.matches("^\\d+$"))
            throw new IllegalArgumentException("Campo valor inválido");
        // A digit string too long for a long, over 19 digits, throws NumberFormatException here
        // and is reported as invalid.
        try {
            long l = Long.parseLong(valor);
            if (l == 0L)
                throw new IllegalArgumentException("Campo valor não pode ser zero");
            else if (Long.parseLong(valor) >= 1000000000000L)
                throw new IllegalArgumentException("Campo valor excede valor máximo");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Campo valor inválido");
        }

        apply(VALOR, valor);
    }


    /**
     * Null removes the key. Otherwise the text must be the digits of a positive int, so "0" fails
     * as non-positive and "3000000000" overflows parseInt and fails as invalid.
     */
    public void setNumParcelas(String numParcelas) {
        if (numParcelas != null) {
            if (TextUtils.isEmpty(numParcelas))
                throw new IllegalArgumentException("Campo de número de parcelas vazio");
            if (!numParcelas.matches("^\\d+$"))
                throw new IllegalArgumentException("Campo de número de parcelas deve ser numérico");
            int parcelas;
            try {
                parcelas = Integer.parseInt(numParcelas);
            } catch (Exception e) {
                throw new IllegalArgumentException("Campo de número de parcelas inválido");
            }
            if (parcelas <= 0)
                throw new IllegalArgumentException("Campo de número de parcelas deve ser positivo");
        }

        apply(NUMPARCELAS, numParcelas);
    }

    public String getNumParcelas() {
        return settings.getString(NUMPARCELAS, "");
    }

    /**
     * Stored as given with no validation; null removes the key.
     */
    public void setPendenteNumeroCupomFiscal(String numeroCupomFiscal)
            throws IllegalArgumentException {

        apply(PENDENTE_CUPOM_FISCAL, numeroCupomFiscal);
    }

    /**
     * As with getNumeroCupomFiscal, an absent or empty value reads as "1".
     */
    public String getPendenteNumeroCupomFiscal() {
        String numeroCupomFiscal = settings.getString(PENDENTE_CUPOM_FISCAL, "");


        if ("".equals(numeroCupomFiscal))
            return "1";
        else
            return numeroCupomFiscal;
    }

    /**
     * No format check here, unlike setDataTrn; setPendenteHoraTrn is likewise stored unchecked.
     */
    public void setPendenteDataTrn(String cupomData) throws IllegalArgumentException {

        apply(PENDENTE_DATA_TRN, cupomData);
    }

    public String getPendenteDataTrn() {
        return settings.getString(PENDENTE_DATA_TRN, "");
    }

    public void setPendenteHoraTrn(String cupomHora) throws IllegalArgumentException {

        apply(PENDENTE_HORA_TRN, cupomHora);
    }

    public String getPendenteHoraTrn() {
        return settings.getString(PENDENTE_HORA_TRN, "");
    }

    /**
     * Null and empty pass, as do the four names compared ignoring case. The value is saved as
     * given, so "android_bt" is stored and returned in lower case.
     */
    public void setTipoPinpad(String tipoPinpad) {
        if (tipoPinpad == null || TextUtils.isEmpty(tipoPinpad) ||
                tipoPinpad.equalsIgnoreCase("ANDROID_USB") ||
                tipoPinpad.equalsIgnoreCase("ANDROID_BT")  ||
                tipoPinpad.equalsIgnoreCase("ANDROID_AUTO") ||
                tipoPinpad.equalsIgnoreCase("NENHUM")   ) {
            apply(TIPO_PINPAD, tipoPinpad);
        } else
            throw new IllegalArgumentException("tipoPinpad inválido: " + tipoPinpad);
    }

    /**
     * Stored unchecked; this setter and the string setters after it remove their key when given
     * null.
     */
    public void setDadosConfirmacao(String dados)
    {
        apply(DADOS_CONFIRMA_TRANSACAO, dados);
    }
    public String getDadosConfirmacao()
    {
        return settings.getString(DADOS_CONFIRMA_TRANSACAO, "");
    }

    public  void setClsit(String clsit){
        apply(DADOS_CLSIT, clsit);
    }

    public String getClsit(){
        return settings.getString(DADOS_CLSIT, "");
    }

    public  void setDadosSubAdqui(String dadosSubAdqui){
        apply(DADOSUBADQUI, dadosSubAdqui);
    }

    public String getDadosSubAdqui(){
        return settings.getString(DADOSUBADQUI, "");
    }

    public void setTipoTerminal(String tipoTerminal)
    {
        apply (TIPO_TERMINAL, tipoTerminal);
    }

    public String getTipoTerminal()
    {
        return settings.getString(TIPO_TERMINAL, "");
    }

    public void setPositionTipoTerminal(String position){
        apply(POSITION, position);
    }

    public String getPositionTipoTerminal()
    {
        return settings.getString(POSITION, "");
    }

    /**
     * Returns false until setVisualAccessibility has stored a value.
     */
    public boolean isVisualAccessibility() {
        return settings.getBoolean(VISUAL_ACCESSIBILITY, false);
    }

    public void setVisualAccessibility(boolean visualAccessibility) {
        apply(VISUAL_ACCESSIBILITY, visualAccessibility);
    }

    /**
     * Saved under the tokenTls key and read back through getTokenRegistro.
     */
    public void setTokenRegistroTls(String tokenRegistroTls)
    {
        apply (TOKEN_TLS, tokenRegistroTls);
    }

    public String getTokenRegistro()
    {
        return settings.getString(TOKEN_TLS, "");
    }

}
