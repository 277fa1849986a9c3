/*
 * Robolectric tests of the screens that show a receipt or report and send it on. Pressing confirm
 * starts a send dialog for a result; send builds that dialog from the recorded intent, answers it
 * and, once it finishes, hands its result back to the screen as Android would. SMS sends are read
 * from the SmsManager shadow, and e-mail sends from the target intent wrapped inside an
 * ACTION_CHOOSER. The receipt screen sends numbered-length pieces with single text messages, the
 * report screen one multipart message.
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ISms;

import java.util.Arrays;

import br.com.jaldazo.msitef.cripto.CriptoAES;
import br.com.jaldazo.msitef.model.Config;

/** Receipts and reports: shown, then sent by SMS or handed to an e-mail app (no printer here). */
@RunWith(RobolectricTestRunner.class)
public class ActivityReceiptTest {
    /**
     * Each line is 40 columns, 41 characters with its newline: three lines make 123 characters and
     * the whole receipt 205, of which 82 are left for the last piece.
     */
    private static final String LINE = "0123456789012345678901234567890123456789";
    /** Five 40-column lines: the first SMS piece takes three (123 chars), the last piece two. */
    private static final String RECEIPT = LINE + "\n" + LINE + "\n" + LINE + "\n" + "TOTAL" + LINE.substring(5) + "\n" + LINE + "\n";

    /**
     * The body shown, the body sent, the title and the SMS number all come in as extras; tests
     * override one by calling putExtra again on the result.
     */
    private static Intent receipt() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityReceipt.class)
                .putExtra("BODY_VIEW_RECEIPT", RECEIPT).putExtra("BODY_SEND_RECEIPT", RECEIPT)
                .putExtra("TITLE_RECEIPT", "VIA CLIENTE").putExtra("SMS_RECEIPT", "11988887777");
    }

    /** Confirms the screen, then answers the send dialog it opens with the given option and contact. */
    private static Activity send(Activity screen, int confirm, Class<? extends Activity> dialog, boolean email, String contact) {
        screen.findViewById(confirm).performClick();
        // The confirm button must start the dialog for a result; the recorded intent and request
        // are read back here.
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(dialog.getName(), asked.intent.getComponent().getClassName());
        // The dialog is built from the intent the screen sent, so it gets that screen's extras,
        // such as the prefilled SMS number.
        Activity choice = Robolectric.buildActivity(dialog, asked.intent).setup().get();
        if (email)
            choice.findViewById(R.id.optionSendEmail).performClick();
        // A null contact leaves the field as the dialog filled it.
        if (contact != null)
            ((EditText) choice.findViewById(R.id.edtPhoneSMSAndClientEmail)).setText(contact);
        choice.findViewById(R.id.btnDlgSendReceipt).performClick();
        // Only a finished dialog hands a result back; a dialog that refused its input stays open
        // and the screen gets nothing.
        if (choice.isFinishing())
            shadowOf(screen).receiveResult(asked.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        return choice;
    }

    /**
     * E-mail goes out through an ACTION_CHOOSER; the intent a mail app would get is carried in its
     * EXTRA_INTENT.
     */
    private static Intent chooserTarget(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void receiptIsShownThenSentBySmsInPiecesOrByEmail() {
        ActivityReceipt shown = Robolectric.buildActivity(ActivityReceipt.class, receipt()).setup().get();
        assertEquals(RECEIPT, ((TextView) shown.findViewById(R.id.lblComprovante)).getText().toString());
        assertEquals("VIA CLIENTE", ((TextView) shown.findViewById(R.id.lblTitle)).getText().toString());
        send(shown, R.id.btnConfirma, ActivitySendReceipt.class, false, null);
        // With no contact typed, the SMS goes to the number given in SMS_RECEIPT.
        assertEquals("11988887777", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The shadow keeps only the last text message, which holds the two lines after the first
        // 123 characters.
        assertEquals(RECEIPT.substring(123), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(shown.isFinishing());
        // After sending, the receipt screen closes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());

        ActivityReceipt mailed = Robolectric.buildActivity(ActivityReceipt.class, receipt()).setup().get();
        send(mailed, R.id.btnConfirma, ActivitySendReceipt.class, true, "cliente@exemplo.com.br");
        Intent mail = chooserTarget(mailed);
        assertEquals("cliente@exemplo.com.br", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A receipt is mailed as a PNG attachment through EXTRA_STREAM, while a report goes as
        // plain EXTRA_TEXT.
        assertEquals("image/png", mail.getType());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void lineLongerThanAnSmsIsSentInPiecesThatFit() {
        // A single 200-character line with no newline to break at.
        String longLine = LINE + LINE + LINE + LINE + LINE;
        ActivityReceipt shown = Robolectric.buildActivity(ActivityReceipt.class,
                receipt().putExtra("BODY_SEND_RECEIPT", longLine + "\n")).setup().get();
        send(shown, R.id.btnConfirma, ActivitySendReceipt.class, false, null);
        // The last piece starts at character 151, leaving 49 characters plus the newline, so a
        // line longer than a piece is cut inside itself.
        assertEquals(longLine.substring(151) + "\n", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void reportIsSentBySmsOrToTheConfiguredEmail() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the phone's SMS service, which SmsManager.divideMessage asks for the subscription
        Binder sms = new Binder();
        sms.attachInterface(new ISms.Default(), ISms.class.getName());
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { public IBinder asBinder() { return sms; } });
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("11977776666");
        Config config = new Config(app);
        config.setCnpj("11222333000181");
        // The store's e-mail is kept encrypted under the CNPJ, and the screen mails to the
        // decrypted address.
        config.setEmail(CriptoAES.encrypt("11222333000181", "loja@exemplo.com.br"));
        config.saveToFile();
        // The report screen takes its text in message and isReport instead of the receipt extras.
        Intent report = new Intent(app, MyActivityComprovante.class).putExtra("message", RECEIPT).putExtra("isReport", true);

        MyActivityComprovante texted = Robolectric.buildActivity(MyActivityComprovante.class, report).setup().get();
        assertEquals(RECEIPT, ((TextView) texted.findViewById(R.id.lblComprovante)).getText().toString());
        send(texted, R.id.btnConfirma, MyActivityDialogEnviarComprovante.class, false, null);
        assertEquals("11977776666", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // A report is sent as one multipart message, split exactly as SmsManager.divideMessage
        // splits the whole text.
        assertEquals(Arrays.asList(SmsManager.getDefault().divideMessage(RECEIPT).toArray()),
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(texted.isFinishing());

        MyActivityComprovante mailed = Robolectric.buildActivity(MyActivityComprovante.class, report).setup().get();
        // With no address typed, the report goes to the e-mail stored in Config.
        send(mailed, R.id.btnConfirma, MyActivityDialogEnviarComprovante.class, true, null);
        Intent mail = chooserTarget(mailed);
        assertEquals("loja@exemplo.com.br", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(RECEIPT, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendDialogRefusesAnEmptyContact() {
        // An empty SMS_RECEIPT leaves the dialog's contact field empty.
        ActivityReceipt shown = Robolectric.buildActivity(ActivityReceipt.class, receipt().putExtra("SMS_RECEIPT", "")).setup().get();
        Activity dialog = send(shown, R.id.btnConfirma, ActivitySendReceipt.class, false, null);
        // Sending with no contact shows the lblSmsEmail alert, and neither the dialog nor the
        // receipt screen closes.
        assertEquals(shown.getString(R.string.lblSmsEmail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!dialog.isFinishing() && !shown.isFinishing());
    }
}
