/*
 * Collects a numeric entry in its own activity and hands it back to the caller as a digit-only
 * string in the input extra. The tipo extra selects the mode: monetary entries are reformatted as
 * cents while typing, and modality entries keep raw digits and default to "0". A TextWatcher keeps
 * the visible text formatted, getValor strips it back to digits on OK, and the permiteValorNulo
 * extra decides whether an empty or zero amount may be confirmed. Back and Cancel both return
 * RESULT_CANCELED, but only the back key adds backKeyPressed.
 */
package br.com.jaldazo.msitef;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MyActivityValor extends MyActivityColeta {

    /**
     * Values of the tipo extra; any other value gets neither a default title nor the modality hint
     * and behaves as a plain digit field.
     */
    private class Tipo {
        private static final  int MONETARIO = 1;
        private static final  int MODALIDADE = 2;
    }

    /**
     * Shown as the hint in modality mode and sent back when OK is pressed with the field empty.
     */
    private static String HINT_MODALIDADE = "0";

    private int tipo;
    /**
     * When false, a monetary amount of zero or an empty field cannot be confirmed, and OK simply
     * does nothing.
     */
    private Boolean permiteValorNulo;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("backKeyPressed", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("MyActivityValor", "onCreate");

        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.kb_valor);

        Boolean acessibilidadeVisual = getIntent().getExtras().getBoolean("acessibilidadeVisual", false);
        if(!acessibilidadeVisual)
            configureWindowDialog();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final TextView lblTitle = findViewById(R.id.lblTitle);
        final EditText edtValor = findViewById(R.id.edtValor);
        // Limits the text, separators included, to 16 characters.
        edtValor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});

        permiteValorNulo = true;
        // Defaults to true when the caller sends no such extra.
        if ( getIntent().hasExtra("permiteValorNulo") ) {
            permiteValorNulo = getIntent().getExtras().getBoolean("permiteValorNulo");
        }

        tipo = getIntent().getExtras().getInt("tipo");

        String message = getIntent().getExtras().getString("message");
        MyLog.d("MyActivityValor.java", "message: " + message);
        MyLog.d("MyActivityValor.java", "message length: " + message.length());

        // A non-empty message wins; otherwise the title falls back by mode, and for an unknown
        // mode it keeps the layout's text.
        if (message.length() > 0) {
            lblTitle.setText(message);
        } else {
            if (tipo == Tipo.MONETARIO){
                lblTitle.setText("Valor");
            } else if (tipo == Tipo.MODALIDADE) {
                lblTitle.setText("Função");
            }
        }

        edtValor.setText("");
        if (tipo == Tipo.MODALIDADE) {
            edtValor.setHint(HINT_MODALIDADE);
        }

        final Button btnOK = findViewById(R.id.btnKbVenda);
        Button btnCancela = findViewById(R.id.btnKbCancela);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field holds formatted text, so getValor strips separators: "123,45" becomes
                // "12345", the amount in cents.
                String valorTef = getValor();

                MyLog.d("MyActivityValor","valorTef: " + valorTef);

                long iValor = 0;
                if (valorTef.length() > 0) {
                    iValor = Long.parseLong(valorTef);
                } else {
                    if (tipo == Tipo.MODALIDADE) {
                        valorTef = HINT_MODALIDADE;
                    }
                }

                // Examples: an empty monetary field with permiteValorNulo false gives iValor 0 and
                // is rejected; an empty modality field is sent as "0"; "0,05" gives 5 and is
                // accepted.
                if (permiteValorNulo || tipo == Tipo.MODALIDADE || iValor > 0)
                {
                    MyLog.d("MyActivityValor.java", "iValor: " + iValor);

                    Intent intent = new Intent();
                    intent.putExtra("input",valorTef);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        btnCancela.setOnClickListener(new View.OnClickListener() {
            // Unlike the back key, no backKeyPressed extra is added.
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });

        edtValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // não faz diferença
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // não faz diferença
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detached while rewriting so that setText does not call this watcher again
                // recursively; it is reattached at the end.
                edtValor.removeTextChangedListener(this);
                String valor = s.toString().replaceAll("[^0-9]", ""); // Remove tudo menos dígitos

                // An empty field, and any mode other than monetary, just keeps the digits.
                if (valor.isEmpty() || tipo != Tipo.MONETARIO) {

                    edtValor.setText(valor);
                    edtValor.setSelection(valor.length());

                } else {
                    try {
                        long valorInteiro = Long.parseLong(valor, 10);

                        // Treats the digits as cents: "12345" parses to 12345, giving 123 and 45
                        // and the text "123,45", and a single "5" shows as "0,05"; the thousands
                        // separator follows the default locale.
                        String valorFormatado = String.format("%,d,%02d", valorInteiro / 100, valorInteiro % 100);

                        edtValor.setText(valorFormatado);
                        edtValor.setSelection(edtValor.length()); // Coloca o cursor na posição final (o filtro pode ter cortado o texto)
                    } catch (NumberFormatException e) {
                        // Digits that do not fit in a long end up here, and the field keeps its
                        // text as typed.
                        MyLog.d("MyActivityValor.java", "message: " + e);
                    }
                }
                edtValor.addTextChangedListener(this);
            }
        });


    }


    private String getValor() {
        EditText edtValor = findViewById(R.id.edtValor);
        String valorTef = edtValor.getText().toString().replaceAll("[^0-9]", "");
        return valorTef;
    }

    /**
     * Mirrors the watcher's formatting for a stored digit string; in monetary mode the string must
     * parse as a long, so "700" shows as "7,00".
     */
    private void setValor(String valor) {
        EditText edtValor = findViewById(R.id.edtValor);
        if (tipo == Tipo.MONETARIO) {
            long valorInteiro = Long.parseLong(valor, 10);
            String valorFormatado = String.format("%,d,%02d", valorInteiro / 100, valorInteiro % 100);
            edtValor.setText(valorFormatado);
        } else {
            edtValor.setText(valor);
        }
    }



}
