/*
 * Builds a one-field input screen from the launching Intent's extras and hands the entry back to
 * the caller as the activity result. onCreate reads the extras once and sets up the title,
 * message, logo and EditText. It then installs OK and Cancel listeners, and each of them closes
 * the screen with a result. The OK listener captures the final bundle and minimum length, so its
 * check and the returned "campo" use the values the screen was created with.
 */
package br.com.jaldazo.msitef;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Field entry for the CliSiTef collect/fill-out commands: "tipoCampo" 2 takes digits only, any
 * other value free text, with "tamanhoMinCampo".."tamanhoMaxCampo" characters. The result has the
 * typed text in "input" and the "campo" it was asked for.
 */
public class MyActivityDialog extends MyActivityColeta {

    /**
     * Only this "tipoCampo" value selects the number keyboard. A missing extra reads as 0 and gets
     * plain text.
     */
    private static final int TIPO_NUMERICO = 2;

    /**
     * Back returns RESULT_CANCELED just like the Cancel button, but it adds "backKeyPressed" true
     * so the caller can tell the two apart.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("backKeyPressed", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("MyActivityDialog", "onCreate");

        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView because Android accepts window
        // features only before content is set.
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog);

        // Every later read uses this one bundle, and the OK listener keeps this reference so it
        // can return "campo".
        final Bundle extras = getIntent().getExtras();
        // With visual accessibility on, configureWindowDialog is not called and the activity keeps
        // its default window.
        if (!extras.getBoolean("acessibilidadeVisual", false))
            configureWindowDialog();

        // This opens the soft keyboard with the screen, so the field can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The card brand logo is shown as in MyActivityMenu; other codes hide the image.
        ImageView img = findViewById(R.id.imgView);
        // A missing "bandeira" reads as 0, which falls to the last branch and hides the image.
        int bandeira = extras.getInt("bandeira");
        if (bandeira == 21212) {
            img.setImageResource(R.drawable.main_logo_filled);
        } else if (bandeira == 1) {
            img.setImageResource(R.drawable.visa_logo);
        } else if (bandeira == 2) {
            img.setImageResource(R.drawable.master_logo);
        } else {
            img.setVisibility(View.GONE);
        }

        TextView lblTitle = findViewById(R.id.lblTitle);
        String mensagemVisor = extras.getString("mensagemVisor");
        // Hiding the title instead of blanking it also removes its space from the layout.
        if (mensagemVisor == null || mensagemVisor.isEmpty()) {
            lblTitle.setVisibility(View.GONE);
        } else {
            lblTitle.setText(mensagemVisor);
        }

        TextView lblMensagem = findViewById(R.id.lblMensagem);
        String message = extras.getString("message");
        // Carriage returns become line feeds so the TextView breaks lines where the message does;
        // for example, "A\rB" shows on two lines. A missing message shows an empty label.
        lblMensagem.setText(message == null ? "" : message.replace("\r", "\n"));

        // Missing size extras read as 0, and a zero minimum lets an empty entry pass.
        final int tamanhoMin = extras.getInt("tamanhoMinCampo");
        int tamanhoMax = extras.getInt("tamanhoMaxCampo");

        final EditText edtCampo = findViewById(R.id.edtCampo);
        if (extras.getInt("tipoCampo") == TIPO_NUMERICO) {
            edtCampo.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edtCampo.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // A zero maximum means no limit.
        if (tamanhoMax > 0) {
            // The LengthFilter stops typing past the maximum: with 4, a fifth character is
            // dropped. It replaces any filters the layout set.
            edtCampo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(tamanhoMax)});
        }

        Button btnOK = findViewById(R.id.btnDlgCampoOk);
        Button btnCancela = findViewById(R.id.btnDlgCampoCancelar);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String input = edtCampo.getText().toString();
                // Too short an entry keeps the screen open.
                if (input.length() < tamanhoMin) {
                    // The string formats the minimum into the alert. For example, with tamanhoMin
                    // 4 and "12" typed, 2 < 4, so the alert shows and the screen stays open.
                    alert(getString(R.string.strTamanhoMinimo, tamanhoMin));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("input", input);
                // The requested field id is echoed back so the caller can match this answer to its
                // request.
                intent.putExtra("campo", extras.getString("campo"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnCancela.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Cancel returns an empty Intent without "backKeyPressed", which is how it differs
                // from Back.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
}
