/*
 * Shows a yes/no prompt whose text comes from the launching intent and returns the choice through
 * setResult: yes gives input "0" and no gives input "1", both with RESULT_OK, while the back key
 * gives RESULT_CANCELED with backKeyPressed set.
 */
package br.com.jaldazo.msitef;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MyActivitySimNao extends MyActivityColeta {

    /**
     * Cancels with the backKeyPressed extra so the caller can tell the back key apart from a
     * chosen answer.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("backKeyPressed",true);
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("MyActivitySimNao","onCreate");

        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sim_nao);

        // Requires extras on the launching intent; the parent's dialog window setup is skipped
        // only when visual accessibility is requested.
        Boolean acessibilidadeVisual = getIntent().getExtras().getBoolean("acessibilidadeVisual", false);
        if(!acessibilidadeVisual)
           configureWindowDialog();

        TextView lblMensagem = findViewById(R.id.lblYesOrNo);
        // The message extra must be present; carriage returns become line breaks, so "A\rB" shows
        // on two lines.
        lblMensagem.setText(getIntent().getExtras().getString("message").replace("\r", "\n"));

        Button btnSim = findViewById(R.id.btnYes);
        Button btnNao = findViewById(R.id.btnNo);

        btnSim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("input","0");
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        btnNao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("input","1");
                setResult(RESULT_OK,intent);
                finish();
            }
        });

    }

}
