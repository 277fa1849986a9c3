/*
 * Base activity for the app's screens. In onCreate it reads the launching intent's extras. When
 * "acessibilidadeVisual" is true, it switches to accessibility mode: a doubled font scale, a
 * high-contrast theme, and a text-to-speech reader that speaks the views passed to onClick.
 * alertView shows an alert dialog and records its title and message in dialogBundle, so
 * onSaveInstanceState and onRestoreInstanceState can reopen it after the activity is recreated. If
 * the speech engine fails to start or lacks the device language, MyActivityMensagem is opened with
 * an error message. It also offers screen-size helpers and dialog window sizing for subclasses.
 */
package br.com.jaldazo.msitef;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.jaldazo.msitef.model.RequestCode;

import java.util.Locale;

public class MyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result code that MyActivityColeta sets when its inactivity timer runs out. 101 does not
     * clash with the platform's RESULT_OK (-1), RESULT_CANCELED (0) or RESULT_FIRST_USER (1).
     */
    public static final int RESULT_TIMEDOUT = 101;

    private static final String LOGTAG = "MyActivity";

    /**
     * Font scale used in accessibility mode; the reset path uses 1 instead.
     */
    private static final float ACESSIBILITY_FONT_SCALE = 2f;

    protected Boolean acessibilidadeVisualHabilitada = false;

    private Boolean erroAcessibilidade = false;

    private AlertDialog alert;

    /**
     * True while the dialog from alertView is open; OK or cancel clears it.
     */
    private boolean hasDialog = false;

    /**
     * Title and message of the last alertView dialog, kept so the dialog can be rebuilt after
     * recreation.
     */
    private Bundle dialogBundle;

    private MyTextToSpeech textToSpeech;

    @Override
    protected void onRestoreInstanceState(Bundle extras) {
        super.onRestoreInstanceState(extras);
        // Reopens the dialog saved by onSaveInstanceState. That method writes hasDialog only
        // together with dialogBundle, so the bundle is present here.
        if (extras != null && extras.getBoolean("hasDialog")) {
            hasDialog = true;
            dialogBundle = extras.getBundle("dialogBundle");
            alertView(this, dialogBundle.getString("title"), dialogBundle.getString("message"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A dialog already closed with OK or by cancelling is not saved, so it does not reappear
        // after rotation.
        if (hasDialog && dialogBundle != null) {
            outState.putBoolean("hasDialog", hasDialog);
            outState.putBundle("dialogBundle", dialogBundle);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive its activity.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside a dialog-themed window do not finish the activity.
        setFinishOnTouchOutside(false);
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                try {
                    acessibilidadeVisualHabilitada = getIntent().getExtras().getBoolean("acessibilidadeVisual", false);
                    erroAcessibilidade = getIntent().getExtras().getBoolean("erroAcessibilidade", false);
                    // setupAccessibility calls setTheme, which must happen before a layout is
                    // inflated. Subclasses call super.onCreate before setContentView, so the theme
                    // and font scale reach their views.
                    if (acessibilidadeVisualHabilitada) {
                        setupAccessibility();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void alertView(Context context, String titulo, String mensagem) {
        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
        alerta.setTitle(titulo);
        alerta.setMessage(mensagem);
        alerta.setIcon(android.R.drawable.ic_dialog_alert);
        alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hasDialog = false;
            }
        });
        alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hasDialog = false;
            }
        });
        // Marked open before show. The bundle is rebuilt on each call, so only the latest dialog
        // is restored, and alert holds only the latest dialog.
        hasDialog = true;
        dialogBundle = new Bundle();
        dialogBundle.putString("title", titulo);
        dialogBundle.putString("message", mensagem);
        alert = alerta.create();
        alert.show();
    }

    public void alert(String mensagem) {
        Toast.makeText(this, mensagem, Toast.LENGTH_SHORT).show();
    }

    public boolean isDeviceViewHD() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int display_width = 0;
        // Uses the shorter side so orientation does not matter: 1280x720 gives 720, which is above
        // 599, so true; 800x480 gives 480, so false.
        if (size.x > size.y) {
            display_width = size.y;
        } else {
            display_width = size.x;
        }
        return display_width > 599 ? true : false;
    }

    public int getWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width and height follow the current orientation, so they swap when the device rotates.
        return size.x;
    }

    public int getHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Single tap on an accessible view (GestureListener.onDown): the view is read aloud.
     */
    @Override
    public void onClick(View view) {
        if (textToSpeech != null) textToSpeech.read(view);
    }

    public Boolean getAcessibilidadeVisualHabilitada() {
        return acessibilidadeVisualHabilitada;
    }

    public void setupAccessibility() {
        MyLog.d(LOGTAG, "setupAccessibility");
        adjustFontScaleForAccessibility(false);
        adjustColorForHighContrast();
        // The reader speaks the device language; an engine without it gets the error message.
        textToSpeech = MyTextToSpeech.getInstance(getApplicationContext(), status -> {
            // setLanguage returns 0 to 2 when the language is available, with or without country
            // or variant, and negative codes when data is missing or unsupported. The listener
            // reads the textToSpeech field, which is assigned from getInstance's return value.
            if (status == TextToSpeech.SUCCESS && textToSpeech.setLanguage(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE)
                textToSpeech.setInitialized();
            else
                callAccessibilityErrorMessage();
        });
    }

    public void resetAccessibilitySettings() {
        adjustFontScaleForAccessibility(true);
    }

    private void adjustFontScaleForAccessibility(Boolean disable) {
        MyLog.d(LOGTAG, "adjustFontScaleForAccessibility");
        MyLog.d(LOGTAG, "Accessibility font scale - ON");
        Configuration configuration = getResources().getConfiguration();
        // Changes the resources' Configuration object in place: 2 in accessibility mode, 1 on
        // reset. scaledDensity follows it, e.g. a density of 2.0 gives 4.0 with accessibility and
        // 2.0 after reset. updateConfiguration then applies both.
        configuration.fontScale = disable ? 1 : ACESSIBILITY_FONT_SCALE;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    private void adjustColorForHighContrast() {
        setTheme(R.style.ThemeHighContrast);
    }

    public void configureWindowDialog() {
        float alertSize = getResources().getDimension(R.dimen.alert_size);
        // Window width is the screen width times the alert_size dimension, e.g. 1080 px times 0.9
        // gives 972 px; the height wraps the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * alertSize);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT );
    }

    private void callAccessibilityErrorMessage() {
        MyLog.d(LOGTAG, "callAccessibilityErrorMessage");
        Intent intent = new Intent(getApplicationContext(),
                MyActivityMensagem.class);
        intent.putExtra("message", getString(R.string.strTTSLanguageNotSupported));
        intent.putExtra("acessibilidadeVisual", true);
        intent.putExtra("erroAcessibilidade", true);
        // The request code is the ordinal of RequestCode.MENSAGEM, so reordering that enum's
        // constants changes it. The extras make the message screen open in accessibility mode with
        // the error flag set.
        startActivityForResult(intent, RequestCode.MENSAGEM.ordinal());
    }

}
