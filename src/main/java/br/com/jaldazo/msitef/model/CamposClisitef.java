/*
 * Gives names to integer field codes and converts between the two: getCodigo and isSame read a
 * constant's code, while get maps a received code back to a constant by a linear search over
 * values(). Some codes are shared by two constants, and codes with no constant resolve to
 * CAMPO_IGNORADO.
 */
package br.com.jaldazo.msitef.model;

import br.com.jaldazo.msitef.MyLog;

public enum CamposClisitef {

    CAMPO_DADOS_CONFIRMACAO(1),
    CAMPO_MENU_OPCAO_DEBITO(15),
    CAMPO_MENU_OPCAO_CREDITO(25),
    CAMPO_DADOS_TRN_PGTO(100),
    CAMPO_DADOS_TRN_CANC(110),
    CAMPO_COMPROVANTE_CLIENTE(121),
    CAMPO_COMPROVANTE_ESTAB(122),
    CAMPO_VLTROCO(130),
    CAMPO_REDE_AUT(131),
    CAMPO_TIPO_CARTAO(132),
    CAMPO_NSU_SITEF(133),
    CAMPO_NSU_HOST(134),
    CAMPO_COD_AUTORIZACAO(135),
    CAMPO_VALOR_TRANSACAO_CANCELAMENTO(147),
    CAMPO_SUPERVISOR(500),
    CAMPO_NUMERO_CARTAO_DIGITADO(512),
    CAMPO_CODIGO_SEGURANCA_CARTAO(514),
    CAMPO_TAXA_SERVICO(504),
    CAMPO_NUMERO_PARCELAS(505),
    CAMPO_DATA_PRE_DATADO(506),
    CAMPO_NUMERO_PARCELAS_CDC(511),
    CAMPO_DATA_VENCIMENTO_CARTAO(513),
    /**
     * Codes 515 and 516 each belong to two constants, and get returns whichever is declared first,
     * so get(515) yields CAMPO_DATA_TRANSACAO_REIMPRESSAO and get(516) yields
     * CAMPO_NUMERO_DOCUMENTO_CANCELAMENTO.
     */
    CAMPO_DATA_TRANSACAO_REIMPRESSAO(515),
    CAMPO_DATA_TRANSACAO_CANCELAMENTO(515),
    CAMPO_NUMERO_DOCUMENTO_CANCELAMENTO(516),
    CAMPO_NUMERO_DOCUMENTO_REIMPRESSAO(516),
    CAMPO_CODIGO_PLANO_PAGAMENTO(519),
    CAMPO_ENDERECO(550),
    CAMPO_NUMERO_ENDERECO(551),
    CAMPO_ANDAR_ENDERECO(552),
    CAMPO_CONJUNTO_ENDERECO(553),
    CAMPO_BLOCO_ENDERECO(554),
    CAMPO_CEP_ENDERECO(555),
    CAMPO_BAIRRO_ENDERECO(556),
    CAMPO_CPF_CONSULTA_AVS(557),
    CAMPO_NUMERO_DIAS_PRE(559),
    CAMPO_QRCODE(584),
    CAMPO_4_ULTIMOS_DIGITOS_CARTAO(1190),
    CAMPO_TIPO_TABELA_CDC(2054),
    CAMPO_GENERICO_DATA_DDMMAAAA(2370), CAMPO_GENERICO_DATA_DDMMAA(2371),
    CAMPO_GENERICO_DATA_MMAAAA(2372),
    CAMPO_GENERICO_DATA_MMAA(2373),
    CAMPO_GENERICO_DATA_DDMM(2374),
    CAMPO_ANO_MINIMO_FABRICACAO_VEICULO(2375), CAMPO_ANO_MAXIMO_FABRICACAO_VEICULO(2376),
    CAMPO_CONEXAO_SITEF_IP(2400),
    CAMPO_CONEXAO_SITEF_PORTA(2401),
    CAMPO_CONEXAO_CONECTA(2402),
    CAMPO_CONEXAO_DESCONECTA(2403),
    CAMPO_CONEXAO_ENVIA_RECEBE(2404),
    CAMPO_CONEXAOEXT_SENHA_CERTIFICADO(2428),
    CAMPO_NUMERO_SERIE_PINPAD(2455),
    CAMPO_FIM_COLETA(0),
    CAMPO_CHAVE_CRIPTOGRAFIA(2008),
    CAMPO_CHAVE_CRIPTOGRAFIA_3DES(2335),
    CAMPO_MSGIDX_ODPP(2967),
    CAMPO_MINDIG_ODPP(2968),
    CAMPO_MAXDIG_ODPP(2969),
    CAMPO_TIMEOUT_ODPP(2970),
    CAMPO_DADO_PORTADOR_ODPP(2971),
    CAMPO_QRCODE_NFC(744),
    /**
     * Its code -1 is also the fallback in get, so get(-1) and get(9999) both return this constant.
     */
    CAMPO_IGNORADO(-1);

    private final int codigo;

    CamposClisitef(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /**
     * Compares by number, so it also matches the second constant of a shared code:
     * CAMPO_DATA_TRANSACAO_CANCELAMENTO.isSame(515) is true although get(515) returns the other
     * constant.
     */
    public boolean isSame(int codigo) {
        return this.codigo == codigo;
    }

    /**
     * Logs every requested code, then returns the first match in declaration order; each call
     * makes one pass over values(), which builds a fresh array every time.
     */
    public static CamposClisitef get(int codigo) {
        MyLog.i("MyActivityDialog", "CamposClisitef - código: " + codigo);

        for (CamposClisitef campo : CamposClisitef.values()) {
            if (campo.getCodigo() == codigo) {
                return campo;
            }
        }


        return CAMPO_IGNORADO;
    }


}
