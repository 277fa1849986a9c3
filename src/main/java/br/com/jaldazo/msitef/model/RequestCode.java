/*
 * Lists the kinds of callback messages as plain constants, with no codes or data attached to them.
 */
package br.com.jaldazo.msitef.model;

/**********************************************************************************
 * 	Centraliza o tipo das mensagens de callback.
 * 	
 * 
 **********************************************************************************/

public enum RequestCode {

	VALOR,
	COLETA,
	MENSAGEM,
	COMPROVANTE,
	PINPAD,
	PINPADERROR,
	CLISITEF,
	AUTORIZADOR,
	QRCODE,
	CLIENT_ERROR_MESSAGE
}
