package br.com.jaldazo.msitef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.StringTokenizer;

/**
 * Menu that lists options separated by ';' and returns the text before ':' of the chosen option as
 * "input".
 */
public class MyActivityMenu extends MyActivityColeta {
	private AdapterView.OnItemClickListener ItemMenuClickListener =
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long rowId) {

					Intent resultsIntent = new Intent();
					
					TextView txtTexto = (TextView) view;
					
					// Returns the key part of an option like "1:Crédito", which gives "1". An item
					// with no text makes nextToken throw.
					StringTokenizer tokens = new StringTokenizer(txtTexto.getText().toString(), ":", false);

					//Obtém a chave selecionada pelo usuário
					resultsIntent.putExtra("input", tokens.nextToken());
                                        
					//Devolve o resultados para a activity que chamou:
					setResult(RESULT_OK, resultsIntent);
					finish();
				}
			};
	
				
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
		MyLog.d("MyActivityMenu", "onCreate");
		super.onCreate(savedInstanceState);
		
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		String  s;
		// Uses the image layout first, then switches to the plain layout only when the "bandeira"
		// code is not a known logo.
		setContentView(R.layout.menu_imagem);
                int resourceId = getIntent().getExtras().getInt("bandeira");
		ImageView img = findViewById(R.id.imgView);

		//Definir a imagem do cartão:
		if ( resourceId == 21212 ) {
			img.setImageResource(R.drawable.main_logo_filled);
		} else if ( resourceId == 1 ) {
			img.setImageResource(R.drawable.visa_logo);
		} else if ( resourceId == 2 ) {
			img.setImageResource(R.drawable.master_logo);
		} else {
			// Views are looked up after this point, so they come from whichever layout was set
			// last.
			setContentView(R.layout.menu);
		}
		
		TextView lblMenuImagem = findViewById(R.id.lblTitle);
		s = getIntent().getExtras().getString("mensagemVisor");
		lblMenuImagem.setText(s);
		
		//Cria uma ListView para exibir o menu:
		ListView lvw = findViewById(R.id.lvw);

		//Cria o adaptador para a lista:

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.menu_item);
		lvw.setAdapter(adapter);

		lvw.setOnItemClickListener(ItemMenuClickListener);
		
		//Separa as opções à serem exibidas:		
		String mensagem = getIntent().getExtras().getString("message");
		// Empty entries are skipped. For example, "1:A;;2:B" yields two items.
		StringTokenizer tokens = new StringTokenizer(mensagem, ";", false);
		while (tokens.hasMoreTokens()) {
			adapter.add(tokens.nextToken());
		}
		
		Button btnMenuCancelar = findViewById(R.id.btnMenuCancelar);
		
		btnMenuCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Coloca um valor no Intent para indicar que a operação foi cancelada:
				Intent resultsIntent = new Intent();
				//Devolve o resultados para a activity que chamou:
				setResult(Activity.RESULT_CANCELED, resultsIntent);
				finish();
			}
		});		
	}
}
