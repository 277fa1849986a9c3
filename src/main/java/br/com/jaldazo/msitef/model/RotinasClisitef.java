/*
 * Declares the UI steps for showing and removing messages, collecting fields and values, menus,
 * cancel, header, QR code and waiting for a key. None of these methods take arguments or return
 * values, so each implementation gets what it shows or collects from its own state.
 */
package br.com.jaldazo.msitef.model;

/**********************************************************************************
 * 																					*
 * Objetivo: rotinas de callback da CliSiTef.										*
 * 																					*
 **********************************************************************************/

public interface RotinasClisitef {

	public void showMessage();

	public void removeMessage();

	public void collectField();
	
	public void collectValues();

	public void fillOutField( );

	public void showMenu();

	public void showCancel();

	public void showHeader();

	public void showQRCode();

	public void updateQrCodeMessage();

	public void removeQRCode();

	public void waitKey();
}
