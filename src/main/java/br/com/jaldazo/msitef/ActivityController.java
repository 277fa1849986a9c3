/*
 * Shows a splash screen and then moves on to another activity. The flavor check tests a fixed
 * literal that contains "msitef", so the path taken waits two seconds, opens
 * ActivityLauncherInformation and closes the splash. The other path does several things in order.
 * It registers ResponseReceiverController, makes sure a CliSiTefI instance exists and, once
 * permissions are granted, runs Controller as an AsyncTask. Controller waits 2.5 seconds off the
 * UI thread, picks a code and broadcasts it; the receiver maps that code to ActivityIdle or
 * ActivityAppInit and finishes this activity. The receiver must be registered before Controller
 * runs, or the broadcast has no listener.
 */
package br.com.jaldazo.msitef;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.sitef.android.CliSiTefI;

import java.util.Locale;

/**
 * Activity responsável pelo gerenciamento geral da aplicação.
 * Decide qual activity deve ser aberta em seguida.
 */

public class ActivityController extends Activity {

    private static final String LOGTAG = "ActivityController";

    /**
     * Static, so the client instance is shared by later instances of this activity; a new one is
     * built only when CliSiTefI.getInstance() returns null.
     */
    private static CliSiTefI clisitefI;
    private Controller appControl;
    /**
     * Request code that ties the request made in checkPermission to the case handled in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_ANDROID = 1000;
    /**
     * Stays null on the launcher-information path, which is why onDestroy checks it before
     * unregistering.
     */
    private ResponseReceiverController receiver;

    // =============================================================================================
    // Controle de ciclo de vida da Activity
    // =============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        MyLog.initLogcatCapture(getApplicationContext());
        MyLog.d(LOGTAG,"onCreate");
        MyLog.d(LOGTAG,"m-SiTef Flavor: msitef_mobile_Sitef6D");
        setContentView(R.layout.controller_splash_screen);

        // After lowercasing, the literal always contains "msitef", so this branch is the one
        // taken.
        if ("msitef_mobile_Sitef6D".toLowerCase().contains("msitef")) {
            /* Direciona para activity de informacao para versao m-sitef*/
            Handler handler = new Handler();
            // Calling finish() after startActivity removes the splash from the back stack, so Back
            // does not return to it.
            handler.postDelayed(() -> {
                Intent intent = new Intent(getApplicationContext(), ActivityLauncherInformation.class);
                startActivity(intent);
                finish();
            }, 2000);
        } else {
            /* Direciona para activities de acordo com a resposta do BROADCAST */
            IntentFilter it = new IntentFilter(Controller.NEXT_ACTIVITY_ACTION);
            // The category must match the one Controller adds to its broadcast, because a filter
            // accepts only intents whose categories it lists.
            it.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ResponseReceiverController();
            // Registered before Controller starts so its broadcast is received; onDestroy
            // unregisters it.
            registerReceiver(receiver, it);

            clisitefI = CliSiTefI.getInstance();
            if(clisitefI == null) {
                MyLog.d(LOGTAG, "new CliSiTefI");
                clisitefI = new CliSiTefI(getApplicationContext());
                MyLog.d(LOGTAG, "CliSiTefI Java:" + clisitefI.getVersion());
                if(!Locale.getDefault().getLanguage().contentEquals("pt")) {
                    Locale.getDefault().getLanguage().contentEquals("en");
                }
                clisitefI.setDebug(true);
            }

            // When permissions are still missing, checkPermission asks for them and Controller is
            // started later from onRequestPermissionsResult instead.
            if(checkPermission() == true) {
                this.appControl = new Controller(this);
                this.appControl.execute("1");
            }
        }
    }

    @Override
    public void onDestroy(){
        if(this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    // =============================================================================================
    // Permissões do Controller
    // =============================================================================================
    private boolean checkPermission(){
        MyLog.d(LOGTAG,"checkPermission");
        // Below API 23, dangerous permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                return true;
            }else {
                MyLog.d(LOGTAG,"checkSelfPermission READ_PHONE_STATE or SEND_SMS");
                // Asks for all three together even if only some are missing; the answer arrives
                // asynchronously in onRequestPermissionsResult with PERMISSION_ANDROID.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_ANDROID);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        MyLog.d(LOGTAG,"onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_ANDROID:
                // Only the first entry decides whether Controller runs, which is READ_PHONE_STATE
                // in the requested order; an empty array counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MyLog.d(LOGTAG,"onRequestPermissionsResult - PERMISSION_GRANTED");
                    this.appControl = new Controller(this);
                    this.appControl.execute("1");

                } else {
                    // On denial nothing else happens, so the splash screen stays up.
                    MyLog.d(LOGTAG,"permission denied");
                }
                break;
        }
    }

    // =============================================================================================
    // Gerencia próxima activity aplicação
    // =============================================================================================
    public static class Controller extends AsyncTask<String, Void, Integer> {

        /**
         * The action and extra key are shared with the filter in onCreate and with
         * ResponseReceiverController; the ID_ values are the codes carried in that extra.
         */
        public static final String NEXT_ACTIVITY_ACTION = "NEXT_ACTIVITY";
        public static final String ID_NEXT_ACTIVITY = "NAME_NEXT_ACTIVITY";
        public static final int ID_NONE_ACTIVITY = 0;
        public static final int ID_SHOW_TRN_ACTIVITY = 1;
        public static final int ID_SHOW_AUTH_PINPAD_ACTIVITY = 2;
        public static final int ID_SHOW_INIT_ACTIVITY = 3;

        // Objetos de conexão com a base de dados/configurações
        private Config cfg;
        /**
         * Held to reach the application context, both for building Config and for sending the
         * broadcast.
         */
        private ActivityController activityController;

        public Controller(ActivityController activityController) {
            this.activityController = activityController;
        }

        /**
         * Gerencia o processo de configuração do sistema para iniciar
         * @return 2 (ID_SHOW_AUTH_PINPAD_ACTIVITY)
         */
        public int manageApp() {
            MyLog.d(LOGTAG,"manageApp");

            // Always 2, which the receiver's switch sends to its default branch, opening
            // ActivityAppInit.
            return Controller.ID_SHOW_AUTH_PINPAD_ACTIVITY;
        }

        /**
         * Analisar se app está inicializado
         * @return true, se já estiver inicializado ou false, caso contrário
         */
        private boolean isAppInit() {
            MyLog.d(LOGTAG,"isAppInit");
            // cfg is non-null only between onPreExecute and onPostExecute, so this must be called
            // inside that window, for example from doInBackground.
            if( this.cfg.getStateApp().equals("1") ) {

                MyLog.d(LOGTAG,"isAppInit - getStateApp == 1");

                return true;
            }else {
                return false;
            }
        }

        /**
         * Envia por broadcast o código da próxima activity para a thread da UI
         * @param resultCode código da próxima activity
         */
        private void sendResultForUIMainThread(Integer resultCode){
            Intent it = new Intent();
            it.setAction(NEXT_ACTIVITY_ACTION);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.putExtra(ID_NEXT_ACTIVITY, resultCode.intValue());
            // Sent through the application context from onPostExecute, which runs on the UI
            // thread; the receiver registered by the activity picks it up.
            this.activityController.getApplicationContext().sendBroadcast(it);
        }

        /**
         * Runs on the UI thread before doInBackground, so cfg is ready for the background step.
         */
        @Override
        protected void onPreExecute() {
            // maneja banco de dados config
            this.cfg = new Config(activityController.getApplicationContext());
        }

        /**
         * Runs on the UI thread with doInBackground's result; cfg is released before the code is
         * broadcast.
         */
        @Override
        protected void onPostExecute(Integer resultCode) {
            // libera a configuração
            this.cfg = null;

            // enviar para a Thread principal da UI (resultCode, ...)
            this.sendResultForUIMainThread(resultCode);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // wait() requires holding this object's monitor, otherwise it throws
            // IllegalMonitorStateException; here it acts as a 2.5 s pause unless the object is
            // notified.
            synchronized (this){
                try {
                    /* Aguarda antes de decidir a próxima activity */
                    wait(2500);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace, and the decision continues without the
                    // full wait.
                    e.printStackTrace();
                }
            }
            // execute("1") passes exactly one argument; any other count returns -1, which the
            // receiver also sends to its default branch.
            if( strings.length != 1 ){
                return -1;
            }

            return this.manageApp();
        }
    } /* fim Controller */

    // =============================================================================================
    // Intercepta saida(ACTIVITY) por BROADCASTRECEIVER
    // =============================================================================================
    public class ResponseReceiverController extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            MyLog.d(LOGTAG,"onReceive");
            // A missing extra yields ID_NONE_ACTIVITY, which is 0.
            int resultCode = intent.getIntExtra(Controller.ID_NEXT_ACTIVITY,
                    Controller.ID_NONE_ACTIVITY);

            switch(resultCode){
                case Controller.ID_NONE_ACTIVITY:
                    // Code 0 leaves this activity open and starts nothing.
                    return;
                case Controller.ID_SHOW_TRN_ACTIVITY:
                    // Code 1 opens ActivityIdle and closes the splash.
                    Intent intent1 = new Intent(getApplicationContext(), ActivityIdle.class);
                    startActivity(intent1);
                    finish();
                    break;
                // Any other value opens ActivityAppInit, for example 2 from manageApp, 3, or -1
                // from a wrong argument count.
                default:
                    Intent it = new Intent(getApplicationContext(), ActivityAppInit.class);
                    startActivity(it);
                    finish();
                    break;
            }
        }
    }
}
