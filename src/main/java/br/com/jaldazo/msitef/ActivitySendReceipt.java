/*
 * Asks the user whether to send the receipt by SMS or e-mail, and for the phone number or address,
 * prefilled from the extras that ActivityReceipt passes. onCreate builds the screen only when
 * extras exist, then keeps one text field in step with the radio group through
 * setTextFieldDefaultForSendReceiptOption. The send button returns RESULT_OK with the chosen
 * option ("SMS" or "E-MAIL") and the typed text, or shows an alert when the field is empty. The
 * cancel button returns RESULT_CANCELED.
 */
package br.com.jaldazo.msitef;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ActivitySendReceipt extends MyActivity {


    private RadioGroup rdgSendReceipt;
    private EditText edtEmailUser;
    private EditText edtPhoneSMS;
    /**
     * Prefill values, turned into empty strings when missing, and reused each time the option
     * changes.
     */
    private String userInfoEmailContact;
    private String userInfoSmsContact;


    /**
     * Keys for the incoming prefill extras and for the result extras; SEND_RECEIPT_ACTION is the
     * request code ActivityReceipt uses to recognise this screen's answer.
     */
    static final String DATA_EMAIL_ADDRESS  = "DATA_EMAIL_ADDRESS";
    static final String DATA_NUMBER_PHONE_SMS = "DATA_NUMBER_PHONE_SMS";
    static final String DATA_USER_OPTION_SELECTED = "USER_OPTION_SELECTED";
    static final String DATA_USER_INFO_DATA = "USER_DATA";
    static final int SEND_RECEIPT_ACTION      = 1;

    /**
     * Resets the shared field for the chosen option: it clears focus, writes the stored prefill,
     * then sets the input type, hint and focus for SMS or e-mail. Switching options therefore
     * discards anything the user typed before.
     */
    private void setTextFieldDefaultForSendReceiptOption(boolean isSMS, String textFieldStr) {

        if (this.getCurrentFocus() != null) {
            this.getCurrentFocus().clearFocus();
        }

        // Both field references point at the same widget, so these disable-then-enable steps leave
        // it enabled, and the hint set through edtPhoneSMS in the e-mail branch also lands on that
        // widget.
        edtPhoneSMS.setText(textFieldStr);
        edtPhoneSMS.setEnabled(false);
        edtPhoneSMS.setClickable(false);

        edtEmailUser.setText(textFieldStr);
        edtEmailUser.setEnabled(false);
        edtEmailUser.setClickable(false);

        if (isSMS) {
            edtPhoneSMS.setInputType(InputType.TYPE_CLASS_PHONE);
            edtPhoneSMS.setEnabled(true);
            edtPhoneSMS.setClickable(true);
            edtPhoneSMS.setHint(R.string.edtEnviarSMS);
            edtPhoneSMS.setFocusableInTouchMode(true);
            edtPhoneSMS.requestFocus();
        }
        else {
            edtEmailUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            edtEmailUser.setEnabled(true);
            edtEmailUser.setClickable(true);
            edtPhoneSMS.setHint(R.string.edtEnviarEmail);
            edtEmailUser.setFocusableInTouchMode(true);
            edtEmailUser.requestFocus();
        }//if else
    }
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("ActivitySendReceipt.java","onCreate");
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = this.getIntent();

        // Without extras no layout is set and the view fields stay unassigned, so the screen
        // offers nothing to interact with.
        if (intent != null && intent.getExtras() != null ) {
            Bundle recoveryExtras = intent.getExtras();

            userInfoSmsContact = recoveryExtras.getString(DATA_NUMBER_PHONE_SMS);
            
           if(userInfoSmsContact == null || userInfoSmsContact.length() == 0) {
            	userInfoSmsContact = "" ;
			}

            userInfoEmailContact = recoveryExtras.getString(DATA_EMAIL_ADDRESS);

            if(userInfoEmailContact == null || userInfoEmailContact.length() == 0) {
                userInfoEmailContact = "" ;
            }

            setContentView(R.layout.dialog_enviar_comprovante);
            
            TextView    lblTitle       = findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.lblPromptEnvioComprovante));

            // Both names resolve to the same view id, so a single input is shared by the two
            // options.
            edtPhoneSMS = findViewById(R.id.edtPhoneSMSAndClientEmail);
            edtEmailUser = findViewById(R.id.edtPhoneSMSAndClientEmail);

            rdgSendReceipt = findViewById(R.id.rdgSendReceipt);
            // The button the layout checks at start decides which prefill is shown first; anything
            // other than the SMS button gets the e-mail setup.
            int radioButtonID = rdgSendReceipt.getCheckedRadioButtonId();

            if (radioButtonID == R.id.rdbSendSMS){
                setTextFieldDefaultForSendReceiptOption(true, userInfoSmsContact);
            }
            else {
                setTextFieldDefaultForSendReceiptOption(false, userInfoEmailContact);
            }//if else

            rdgSendReceipt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rdbSendSMS) {
                        setTextFieldDefaultForSendReceiptOption(true, userInfoSmsContact);
                    }
                    else {
                        setTextFieldDefaultForSendReceiptOption(false, userInfoEmailContact);
                    }
                }
            });

            Button btnDlgSendReceipt = findViewById(R.id.btnDlgSendReceipt);
            btnDlgSendReceipt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int rdoCheckedID = rdgSendReceipt.getCheckedRadioButtonId();
                    Intent resultIntent = new Intent();

                    // A result is returned only when the checked option's field is non-empty; with
                    // no button checked or an empty field, an alert is shown and the screen stays
                    // open.
                    if ((rdoCheckedID == R.id.rdbSendSMS) &&
                            (edtPhoneSMS.getText().toString().equals("") == false)) {
                        resultIntent.putExtra(DATA_USER_OPTION_SELECTED, "SMS");
                        resultIntent.putExtra(DATA_USER_INFO_DATA, edtPhoneSMS.getText().toString());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else if ((rdoCheckedID == R.id.optionSendEmail) &&
                            (edtEmailUser.getText().toString().equals("") == false)) {
                        // ActivityReceipt handles any value other than "SMS" as e-mail.
                        resultIntent.putExtra(DATA_USER_OPTION_SELECTED, "E-MAIL");
                        resultIntent.putExtra(DATA_USER_INFO_DATA, edtEmailUser.getText().toString());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        Context context = getWindow().getContext();
                        alertView(context, context.getString(R.string.strAppName),
                                getResources().getString(R.string.lblSmsEmail));
                    }
                }
            });
            /**
             * Acao do botao que cancela a tela
             */
            Button btnDlgCancelar = findViewById(R.id.btnDlgCancelar);
            btnDlgCancelar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            });
        }
    }/*OnCreate*/
}/*ActivitySendReceipt*/
