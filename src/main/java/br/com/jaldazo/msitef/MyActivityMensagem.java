/*
 * Shows the "message" extra with an OK button and returns to the caller. OK gives RESULT_CANCELED
 * with "CancelarClient"; back gives RESULT_CANCELED with "backKeyPressed". Without accessibility
 * mode the window is sized as a centered dialog. For messages containing "Resgate não efetuado"
 * the button is hidden and the screen closes itself with RESULT_OK after 5000 ms. The inactivity
 * timer from MyActivityColeta also applies.
 */
package br.com.jaldazo.msitef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MyActivityMensagem extends MyActivityColeta {
	/**
	 * Used both as the inactivity minimum and as the auto-close delay.
	 */
	private int ACTIVITY_TIMEOUT = 5000;

	@Override
	public void onBackPressed() {
		Intent resultsIntent = new Intent();
		resultsIntent.putExtra("backKeyPressed", true);
		//Devolve o resultados para a activity que chamou:
		setResult(Activity.RESULT_CANCELED, resultsIntent);
		finish();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d("MyActivityMensagem.class", "onCreate");
		super.onCreate(savedInstanceState);
		
		this.setActivityTimeout(ACTIVITY_TIMEOUT);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mensagem);

		TextView lblMensagem = findViewById(R.id.lblTituloMsg);

		// Extras are required: getExtras is read here without a null check, and "message" must be
		// present for contains below.
		Boolean isAcessibilidadeEnabled = getIntent().getExtras().getBoolean("acessibilidadeVisual", false);
		if (!isAcessibilidadeEnabled) {
			configureWindowDialog();
		}

		String msg = getIntent().getExtras().getString("message");		
		lblMensagem.setText(msg);

		Button btnDlgOk = findViewById(R.id.btnDlgOk);
		// Case-sensitive substring match on the shown text.
		Boolean resgateNaoEfetuado = msg.contains("Resgate não efetuado");
		if ( resgateNaoEfetuado ){
			//Esconde o botão, deixando o usuário esperar a mensagem sumir sozinha
			btnDlgOk.setVisibility(Button.INVISIBLE);
			//Coloca o app esperando por X segundos
			Handler timerHandler = new Handler();
			// The Handler is created in onCreate, so it posts to the main thread's looper and
			// finish runs on the UI thread.
			timerHandler.postDelayed(new Runnable() {
	
				public void run() {
					MyLog.d("MyActivityMensagem.class", "Wait 5 seconds");
		    		Intent resultsIntent = new Intent();
		    		//Devolve o resultados para a activity que chamou:
		    		setResult(RESULT_OK, resultsIntent);
		    		finish();
				}
			} , ACTIVITY_TIMEOUT);
		} 
		
		btnDlgOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyLog.d("MyActivityMensagem.class", "onClick");
                                Intent resultsIntent = new Intent();
                                MyLog.d("MyActivityMensagem.class", "Voltando para a aplicação!!!");
                                //Coloca um valor no Intent para indicar que a operação foi cancelada:
                                resultsIntent.putExtra("CancelarClient", true);
                                setResult(Activity.RESULT_CANCELED, resultsIntent);
                                finish();
			}
		});        
		
		
	}
}
