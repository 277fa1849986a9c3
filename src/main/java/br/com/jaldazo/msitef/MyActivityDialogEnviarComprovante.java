/*
 * Asks the user whether to send the receipt by SMS or e-mail and for the destination. It returns
 * RESULT_OK with "USER_OPTION_SELECTED" ("SMS" or "E-MAIL") and "USER_DATA", or RESULT_CANCELED
 * from the cancel button. A non-zero "bandeira" extra picks the layout with a logo. In report mode
 * the field is prefilled with either the decrypted Config e-mail or the device phone number,
 * depending on the radio choice; otherwise it starts empty. The same prefill runs at start and on
 * every radio change.
 */
package br.com.jaldazo.msitef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.AppInfo;
import br.com.jaldazo.msitef.model.Config;

public class MyActivityDialogEnviarComprovante extends MyActivity {

	private EditText edtPhoneSMS;
	private EditText edtEmailUser;
	private RadioGroup rdgSendReceipt;
    private String userInfoSmsContact;
    private String userInfoEmailContact;
    private boolean isReport;

	/**
	 * Clears focus, writes userInfo into both fields and disables them, then re-enables the chosen
	 * one with a phone or e-mail input type and focuses it. Text typed before a radio change is
	 * replaced by the default.
	 */
	private void setTextFieldDefaultForSendReceiptOption(boolean isSMS,
        String userInfo) {
        if(getCurrentFocus() != null)  {
            getCurrentFocus().clearFocus();
        }
        this.edtPhoneSMS.setText(userInfo);
        this.edtPhoneSMS.setEnabled(false);
        this.edtPhoneSMS.setClickable(false);
        this.edtEmailUser.setText(userInfo);
        this.edtEmailUser.setEnabled(false);
        this.edtEmailUser.setClickable(false);
        if(isSMS) {
            edtPhoneSMS.setInputType(InputType.TYPE_CLASS_PHONE);
            edtPhoneSMS.setEnabled(true);
            edtPhoneSMS.setClickable(true);
            edtPhoneSMS.setFocusableInTouchMode(true);
            edtPhoneSMS.requestFocus();
        } else {
            edtEmailUser.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            edtEmailUser.setEnabled(true);
            edtEmailUser.setClickable(true);
            edtEmailUser.setFocusableInTouchMode(true);
            edtEmailUser.requestFocus();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d("MyActivityDialogEnviarComprovante.java", "onCreate");
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		int resourceId = 0;
		boolean hasImage = false;
                // Checks the extras for null here, but the isReport line below reads them without a
                // check, so the extras are required.
                if(getIntent().getExtras() != null) {
                   resourceId = getIntent().getExtras().getInt("bandeira");
                }
                // Zero, which includes a missing extra, means no logo and the plain layout.
                hasImage = resourceId != 0;
                isReport = getIntent().getExtras().getBoolean("isReport", false);
		if ( hasImage ) {
			setContentView(R.layout.dialog_imagem_enviar_comprovante);
			ImageView img = findViewById(R.id.imgView);

			//Definir a imagem do cartão:
			if ( resourceId == 21212 ) {
				img.setImageResource(R.drawable.main_logo_filled);
			} else if ( resourceId == 1 ) {
				img.setImageResource(R.drawable.visa_logo);
			} else if ( resourceId == 2 ) {
				img.setImageResource(R.drawable.master_logo);
			}			
		} else {
			setContentView(R.layout.dialog_enviar_comprovante);
		}

        edtPhoneSMS = findViewById(R.id.edtPhoneSMSAndClientEmail);
        // Both fields are looked up by the same id, so they are one text box. The option changes
        // only its input type, its contents and which variable the click handler reads.
        edtEmailUser = findViewById(R.id.edtPhoneSMSAndClientEmail);
        rdgSendReceipt = findViewById(R.id.rdgSendReceipt);

		// The initial option is whichever radio button the layout marks as checked.
		int checkedRadioButtonId = rdgSendReceipt.getCheckedRadioButtonId();
		userInfoEmailContact = "";
        userInfoSmsContact = "";

        if (isReport) {
            Config config = new Config(this);
            try {
                userInfoEmailContact = CriptoAES.decrypt(config.getCnpj(), config.getEmail());
                // A decryption failure leaves the empty string set above; a null result also
                // becomes empty.
                userInfoEmailContact = userInfoEmailContact == null ? "" : userInfoEmailContact;
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppInfo appInfo = new AppInfo();
            userInfoSmsContact = appInfo.getMyPhoneNumber(getApplicationContext());
        }


        if (checkedRadioButtonId == R.id.rdbSendSMS) {
            setTextFieldDefaultForSendReceiptOption(true, userInfoSmsContact);
        } else {
            setTextFieldDefaultForSendReceiptOption(false, userInfoEmailContact);
        }

        rdgSendReceipt.setOnCheckedChangeListener(new RadioGroup
            .OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdbSendSMS) {
                    setTextFieldDefaultForSendReceiptOption(true, userInfoSmsContact);
                } else {
                    setTextFieldDefaultForSendReceiptOption(false, userInfoEmailContact);
                }
            }
        });

		Button btnDlgSendReceipt = findViewById(R.id.btnDlgSendReceipt);

		btnDlgSendReceipt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Reads the choice at click time and returns the box text as typed.
				int checkedRadioButtonId = rdgSendReceipt.getCheckedRadioButtonId();
                Intent intent = new Intent();
                if (checkedRadioButtonId == R.id.rdbSendSMS) {
                    intent.putExtra("USER_OPTION_SELECTED", "SMS");
                    intent.putExtra("USER_DATA", edtPhoneSMS.getText().toString());
                } else {
                    intent.putExtra("USER_OPTION_SELECTED", "E-MAIL");
                    intent.putExtra("USER_DATA", edtEmailUser.getText().toString());
                }
                setResult(RESULT_OK, intent);
                finish();
			}
		});

		Button btnDlgCancelar = findViewById(R.id.btnDlgCancelar);

		btnDlgCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent();
                // MyActivityComprovante finishes on this result too.
                setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
	}
}
