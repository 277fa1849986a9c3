/*
 * Checks a supervisor code before opening ActivityInfo. When the OK button is pressed, the stored
 * code is read from Config and decrypted with CriptoAES, then compared with the text the user
 * typed. On a match it opens ActivityInfo and closes itself; on a mismatch it shows a toast and
 * stays open.
 */
package br.com.jaldazo.msitef;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;

public class ActivityAuthInfo extends MyActivity{


    private boolean hasInfo = false;
    private boolean hasRotated = false;
    private String TAG = "ActivityAuthInfo";

    Button okButton, cancelButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_auth_info);


        TextView tv = findViewById(R.id.lblTitle);
        tv.setText(getString(R.string.lblTitleMain));
        MyLog.d(TAG, "onCreate");
        if (savedInstanceState != null) {
            MyLog.d(TAG, "savedInstanceState != null");
            hasInfo = savedInstanceState.getBoolean("hasInfo");
            hasRotated = savedInstanceState.getBoolean("hasRotated");
        }

        okButton = findViewById(R.id.okAuthButton);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "setOnClickListener - onClick");
                EditText supervisorField = findViewById(R.id.edtAuthSupervisorCode);

                // Gives the text typed in the field, or an empty string when the field is empty.
                String supervisorCode = supervisorField.getText().toString() != null
                                            && !supervisorField.getText().toString().isEmpty()
                        ? supervisorField.getText().toString()
                        : "";

                Config config = new Config(getApplicationContext());

                // Decrypts the stored supervisor code, passing the configured CNPJ as the first
                // argument to decrypt.
                String storedSupervisorCode = CriptoAES.decrypt(config.getCnpj(), config.getSupervisorCode());

                // The comparison is exact, so case and spaces in the typed code must match the
                // stored code.
                boolean isValidAuth =  storedSupervisorCode.equals(supervisorCode);

                MyLog.d(TAG, "isValidAuth: " + isValidAuth);
                if (isValidAuth) {
                    MyLog.d(TAG, "isValidAuth");
                    Intent it = new Intent(getApplicationContext(), ActivityInfo.class);
                    startActivity(it);
                    // Finishing this screen means that pressing back from ActivityInfo does not
                    // return to the code prompt.
                    finish();

                } else {
                    // On a wrong code the screen stays open, so the user can try again.
                    Toast.makeText(getApplication(), getResources().getString(R.string.strInvalidPwd), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyLog.d(TAG, "onBackPressed");
    }
}
