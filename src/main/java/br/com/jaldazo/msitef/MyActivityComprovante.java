/*
 * Shows the receipt text from the intent's "message" extra and, on confirm, opens
 * MyActivityDialogEnviarComprovante for a result. onActivityResult then either sends an SMS
 * through SmsManager or builds an e-mail for a chooser, and finishes with RESULT_OK whatever the
 * dialog returned. The "isReport" extra switches to report mode. In that mode the sent text is
 * "message" instead of "comprovanteCliente". The e-mail recipient also comes from the stored
 * Config, decrypted, instead of what the user typed.
 */
package br.com.jaldazo.msitef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;

public class MyActivityComprovante extends MyActivity {

	/**
	 * Static, so it is shared by all instances: each onCreate overwrites it, and onActivityResult
	 * and obtemConteudoComprovante read the last value set.
	 */
	private static boolean isReport = false;

        /**
         * Request code 0 for the send-option dialog; the switch in onActivityResult uses this
         * nested class, not the model enum.
         */
        private class RequestCode {
            private static final int COLLECT_USER_OPTION = 0;
        }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d("MyActivityComprovante.java", "onCreate");
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comprovante);

		TextView lblTitle = findViewById(R.id.lblTitle);
		lblTitle.setText(getString(R.string.lblComprovante));

		if ( isDeviceViewHD() ){
			//Dispositivo possui resolução igual ou superior a HD			
			ScrollView scbComprovante = findViewById(R.id.scbView);
			ViewGroup.LayoutParams params = scbComprovante.getLayoutParams();
			//Define a altura do ScrollView
			params.height = getHeight() - 230;
			scbComprovante.setLayoutParams(params);			
		}
		
		//Obter o comprovante a ser exibido:
		TextView lblComprovante = findViewById(R.id.lblComprovante);
		// The extras are required here; without them getExtras returns null and this line throws.
		lblComprovante.setText(getIntent().getExtras().getString("message"));
                isReport = getIntent().getExtras().getBoolean("isReport", false);

		Button btnConfirma = findViewById(R.id.btnConfirma);

		btnConfirma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
                Intent intent = new Intent(getApplicationContext(),
                        MyActivityDialogEnviarComprovante.class);
                intent.putExtra("isReport", isReport);
                startActivityForResult(intent, RequestCode.COLLECT_USER_OPTION);
			}
		});
	}


      //Trata o retorno dos dialogs
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case RequestCode.COLLECT_USER_OPTION:
                    // data is read only on RESULT_OK. The dialog sends "SMS" or "E-MAIL" as the
                    // option, so anything but "SMS" goes to e-mail. In report mode the typed
                    // address is not used.
                    if (resultCode == RESULT_OK) {
                        String contactType = data.getStringExtra("USER_OPTION_SELECTED");
                        String userInfo = data.getStringExtra("USER_DATA");
                        if (contactType.equals("SMS")) {
                            enviaComprovanteSMS(userInfo);
                        } else {
                            if(isReport) {
                                enviaRelatorioEmail();
                            } else {
                                enviaComprovantesEmail(userInfo);
                            }
                        }
                    }
                    // Runs for a cancelled dialog too, so cancelling also ends this screen.
                    setResult(Activity.RESULT_OK, new Intent());
                    this.finish();
                    break;
                default:
                    break;
            }
        }

	private StringBuffer obtemConteudoComprovante(){
		StringBuffer sbComprovante = new StringBuffer();
                // The screen shows "message", but a non-report receipt is sent from the
                // "comprovanteCliente" extra.
                if( isReport ) {
                    sbComprovante.append(getIntent().getExtras().getString("message"));
                } else {
                    sbComprovante.append(getIntent().getExtras().getString("comprovanteCliente"));

                }
		return sbComprovante;
	}
	
	private void enviaComprovanteSMS(String phoneNumber){
		StringBuffer comprovante = obtemConteudoComprovante();
		
		try
		{
			SmsManager smsManager = SmsManager.getDefault();
	        
			// divideMessage splits text longer than one SMS into parts. With no sent or delivery
			// intents, the toast only means the parts were handed to the system. A missing SMS
			// permission throws, which the catch turns into the failure toast.
			ArrayList<String> parts = smsManager.divideMessage(comprovante.toString());
	        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
	        
			Toast.makeText(getApplicationContext(), "SMS enviado!", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(),
                "Falha no envio do SMS",
                    Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	private void enviaComprovantesEmail(String email){
		try
		{
			Intent i = new Intent(android.content.Intent.ACTION_SEND);  
			// The message/rfc822 type narrows the chooser to e-mail apps.
			i.setType("message/rfc822");
			i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{email});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Comprovante de transação");

			i.putExtra(android.content.Intent.EXTRA_TEXT, obtemConteudoComprovante().toString());
			startActivityForResult(Intent.createChooser(i,"Escolha o modo de envio"), 0);
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(),
                    "Falha no envio do e-mail",
                    Toast.LENGTH_LONG).show();
			MyLog.e("MyActivityComprovante", "enviaComprovantesEmail: " +
                    e.getMessage());
		}
	}

	
	private void enviaRelatorioEmail() {
		try {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, "Relatório");
                        Config config = new Config(this);
                        // The stored e-mail is passed through CriptoAES.decrypt together with
                        // config.getCnpj(); a null result becomes an empty recipient.
                        String addr = CriptoAES.decrypt(config.getCnpj(), config.getEmail());
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {addr == null ? "" : addr});
			i.putExtra(android.content.Intent.EXTRA_TEXT, new StringBuffer().append(getIntent().getExtras().getString("message")).toString());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(Intent.createChooser(i,"Escolha o modo de envio"), 0);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
				"Falha no envio do e-mail",
				Toast.LENGTH_LONG).show();
			MyLog.e("MyActivityComprovante", "enviaTelatorioEmail: " + e.getMessage());
		}
	}	

}
