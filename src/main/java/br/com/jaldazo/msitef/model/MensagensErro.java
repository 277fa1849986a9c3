/*
 * Pairs each negative return code with a Portuguese message and looks messages up by code. The
 * codes are unique but not contiguous, so there is no entry for -11, -14, -16 or the other gaps.
 */
package br.com.jaldazo.msitef.model;

/****************************************************************************************
 * 																						*
 * Objetivo: enumeração com as mensagens de erro e seus códigos de retorno.				*
 * 																						*
 ***************************************************************************************/

public enum MensagensErro {
	
	MODULO_NAO_INICIALIZADO(-1,"M\u00f3dulo n\u00e3o inicializado"),

	CANCELADO_OPERADOR(-2,"Cancelado pelo operador"),

	FUNCAO_INVALIDA(-3,"Fun\u00e7\u00e3o inv\u00e1lida"),

	FALHA_MEMORIA_DISPOSITIVO(-4,"Falta de mem\u00f3ria no dispositivo"),

	FALHA_COMUNICACAO_SITEF(-5,"Falha de comunica\u00e7\u00e3o com o servidor SiTef"),

	CANCELADO_PORTADOR(-6,"Cancelado pelo portador"),

	RESERVADO(-7,"Erro reservado"),

	FUNCAO_NAO_ENCONTRADA(-8,"Fun\u00e7\u00e3o n\u00e3o encontrada."),

	PROCESSO_ITERATIVO_NAO_INICIADO(-9,"Processo iterativo n\u00e3o iniciado"),

	PARAMETRO_OBRIGATORIO_NAO_ENCONTRADO(-10,"Par\u00e2metro obrigatorio n\u00e3o encontrado"),

	ERRO_PROCESSO_ITERATIVO(-12,"Erro na execu\u00e7\u00e3o da rotina iterativa"),

	DOC_FISCAL_NAO_ENCONTRADO(-13,"Documento fiscal n\u00e3o encontrado nos registros da clisitef."),
	
	CANCELADO_AUTOMACAO(-15,"Opera\u00e7\u00e3o cancelada pela automa\u00e7\u00e3o comercial."),

	PARAM_INVALIDO(-20,"Parametro invalido passado para a fun\u00e7\u00e3o."),

	ERRO_CORRES_BANCARIO(-25,"Erro no correspondente banc\u00e1rio."),

	ERRO_ACESS_ARQUIVO(-30,"Erro de acesso ao arquivo."),

	TRANSACAO_NEGADA_SITEF(-40,"Transa\u00e7\u00e3o negada pelo SiTef."),

	DADOS_INVALIDOS(-41,"Dados invalidos."),

	FALHA_COMUNICACAO_PINPAD(-43,"Falha na comunica\u00e7\u00e3o com o PinPad."),
	
	TRANSACAO_NAO_SEGURA(-50,"Transa\u00e7\u00e3o n\u00e3o segura."),
	
	OUTROS_ERROS(-100,"Outros erros");

	private final int codigo;
	private final String mensagem;

	private MensagensErro(int codigo, String mensagem) {
		this.codigo = codigo;
		this.mensagem = mensagem;
	}

	public int getCodigo() {
		return this.codigo;
	}

	public String getMensagem() {
		return this.mensagem;
	}
	
	/**
	 * Scans values() in declaration order for the single match. An unknown code yields "Retorno "
	 * followed by the number, e.g. -11 gives "Retorno -11" and 0 gives "Retorno 0".
	 */
	public static String getMensagemPorCodigo(int input){
		
		for (MensagensErro erro : values()) {
			
			if(erro.getCodigo() == input){
				
				return erro.getMensagem();
			}
		}
		
		return "Retorno "+ input;
	}
}
