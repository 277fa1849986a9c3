/*
 * Main idle screen. Its buttons start ActivityClisitef for a sale, a cancellation or a reprint,
 * each chosen by a "modalidade" string extra. Its menu offers administration, information, several
 * debug flows and a visual accessibility toggle. Config stores the accessibility flag; the buttons
 * read it at click time and pass it as "1" or "0", and onPrepareOptionsMenu mirrors it in the
 * checkbox. A message for the user can come in the starting intent or in the result from
 * ActivityAuthInfo. Either way it is shown only when SHOW_MSG_FOR_USER is true and MSG_FOR_USER is
 * non-empty, and then both keys are removed.
 */
package br.com.jaldazo.msitef;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.sitef.android.CliSiTefI;

public class ActivityIdle extends MyActivity {

    private static final String LOGTAG = "ActivityIdle";
    /**
     * Extra keys read both from the starting intent and from the ActivityAuthInfo result; they are
     * public static, so other classes can use the same names.
     */
    public static String MSG_FOR_USER = "MSG_FOR_USER";
    public static String SHOW_MSG_USER = "SHOW_MSG_FOR_USER";
    /**
     * Static and shared across instances; created only when CliSiTefI.getInstance() returns null,
     * and then with debug turned on.
     */
    private static CliSiTefI clisitefI;
    private Config config;

    // =============================================================================================
    // Controle de ciclo de vida da Activity
    // =============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before the listeners and menu callbacks, all of which read or write it.
        this.config = new Config(getApplicationContext());

        clisitefI = CliSiTefI.getInstance();
        if(clisitefI == null) {
            clisitefI = new CliSiTefI(getApplicationContext());
            MyLog.d(LOGTAG,"CliSiTefI Java:" + clisitefI.getVersion());
            clisitefI.setDebug(true);
        }

        setContentView(R.layout.main);

        TextView lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.lblTitleMain));

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The overflow icon may be null; it is wrapped and mutated first, so the white tint
        // applies to this copy rather than to a drawable shared elsewhere.
        final Drawable d = toolbar.getOverflowIcon();
        if(d != null) {
            Drawable wrapped = DrawableCompat.wrap(d);
            DrawableCompat.setTint(wrapped.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(wrapped);
        }
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Both conditions are needed: if SHOW_MSG_FOR_USER is false, or MSG_FOR_USER is null
            // or empty, no alert is shown and the extras stay in place.
            boolean showMsg = bundle.getBoolean(SHOW_MSG_USER, false);
            String msgUser = bundle.getString(MSG_FOR_USER);
            if(showMsg && msgUser != null && msgUser.length() > 0) {
                Context context = getWindow().getContext();
                alertView(context, context.getString(R.string.strAppName), msgUser);
                // Removed from the activity's intent after the alert, so later reads of
                // getIntent() no longer carry the message.
                intent.removeExtra(SHOW_MSG_USER);
                intent.removeExtra(MSG_FOR_USER);
            }
        }

        Button btnVenda = findViewById(R.id.btnVenda);
        btnVenda.setOnClickListener(new View.OnClickListener(){

           @Override
           public void onClick(View view) {

               MyLog.d(LOGTAG, "onClick - Venda");

               Intent intent = new Intent(getApplicationContext(), ActivityClisitef.class);
               // CLEAR_TOP together with SINGLE_TOP reuses an ActivityClisitef already in the
               // task: it clears the activities above it and delivers this intent to it instead of
               // stacking a new one.
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
               /*Parametros para SiTef*/
               intent.putExtra("modalidade", "0" );
               // A sale uses modalidade "0"; the cancellation and reprint buttons send the same
               // extras except permiteValorNulo.
               intent.putExtra("permiteValorNulo", false);
               intent.putExtra("pinpadAutorizado", false);
               // Read from config on every click, so a toggle made from the menu applies to the
               // next launch.
               intent.putExtra("acessibilidadeVisual", config.isVisualAccessibility() ? "1": "0");
               startActivity(intent);
           }
        });

        Button btnCancelamento = findViewById(R.id.btnCancelamento);
        btnCancelamento.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                MyLog.d(LOGTAG, "onClick - Cancelamento");

                Intent intent = new Intent(getApplicationContext(), ActivityClisitef.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                /*Parametros para SiTef*/
                intent.putExtra("modalidade", "200" );
                // Cancellation uses modalidade "200" and sends no permiteValorNulo.
                intent.putExtra("pinpadAutorizado", false);
                intent.putExtra("acessibilidadeVisual", config.isVisualAccessibility() ? "1" : "0");
                startActivity(intent);
            }
        });

        Button btnReimpressao = findViewById(R.id.btnReimpressao);
        btnReimpressao.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                MyLog.d(LOGTAG, "onClick - Reimpressao");

                Intent intent = new Intent(getApplicationContext(), ActivityClisitef.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                /*Parametros para SiTef*/
                intent.putExtra("modalidade", "114" );
                // Reprint uses modalidade "114", with the same flags and accessibility extra as
                // the other buttons.
                intent.putExtra("pinpadAutorizado", false);
                intent.putExtra("acessibilidadeVisual", config.isVisualAccessibility() ? "1" : "0");
                startActivity(intent);
            }
        });
    }

    /**
     * Request codes for startActivityForResult; INFORMACAO (2) links the info menu item to
     * onActivityResult.
     */
    private class RequestCode {
        private static final int INFORMACAO = 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Context context = getWindow().getContext();
        switch(requestCode){
            case RequestCode.INFORMACAO:
                // The message is shown only for a result other than RESULT_OK, such as
                // RESULT_CANCELED, and only when the result carries extras.
                if(resultCode != RESULT_OK && data != null  &&
                        data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    boolean showMsg = bundle.getBoolean(SHOW_MSG_USER, false);
                    String msgUser = bundle.getString(MSG_FOR_USER);
                    if(showMsg && msgUser != null && msgUser.length() > 0) {
                        alertView(context, context.getString(R.string.strAppName), msgUser);
                        data.removeExtra(SHOW_MSG_USER);
                        data.removeExtra(MSG_FOR_USER);
                    }
                }
                break;
            default: break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checkbox follows config even after a
        // toggle.
        menu.findItem(R.id.check_accessibility).setChecked(config.isVisualAccessibility());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        // These two items are hidden on this screen; the rest of option_menu stays visible.
        menu.findItem(R.id.mnConfPre).setVisible(false);
        menu.findItem(R.id.mnDebug).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        if (item.getItemId() == R.id.mnAdministrativo) {
            MyLog.d(LOGTAG, "onOptionsItemSelected - CALL ActivityClisitef");

            // Administration uses modalidade "110" and, unlike the buttons, adds no launch flags.
            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);

            /*Parametros para SiTef*/
            it.putExtra("modalidade", "110" );
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);
            result = true;
        }
        else if(item.getItemId() ==  R.id.mnConfPre){
            MyLog.d(LOGTAG, "onOptionsItemSelected - CALL ActivityClisitef");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);

            /*Parametros para SiTef*/
            it.putExtra("modalidade", "116" );
            // mnConfPre uses modalidade "116".
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);
            result = true;
        }
        else if(item.getItemId() == R.id.mnInfo){

            MyLog.d(LOGTAG, "onOptionsItemSelected - CALL ActivityInfo");

            Intent it = new Intent(getApplicationContext(),
                    ActivityAuthInfo.class);
            // Started for a result so that onActivityResult can show a message returned by
            // ActivityAuthInfo.
            startActivityForResult(it, RequestCode.INFORMACAO);
            result = true;
        }
        else if(item.getItemId() == R.id.mnDebugLeCartaoDireto ||
                item.getItemId() == R.id.mnDebugEnviaRecebeSiTefDireto ){

            MyLog.d(LOGTAG, "onOptionsItemSelected - CALL ActivityClisiTef (DEBUG)");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //Parametros para SiTef
            it.putExtra("debugCmd", item.getTitle() );
            // Both debug items share this branch and use modalidade "116"; only the item title,
            // sent as debugCmd, tells them apart.
            it.putExtra("modalidade", "116" );
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }
        else if(item.getItemId() == R.id.mnDebugVendaFluxoPos){

            MyLog.d(LOGTAG, "onOptionsItemSelected - Venda em Fluxo POS");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //Parametros para Fluxo SiTef
            it.putExtra("modalidade", "29" );
            // The POS-flow sale uses modalidade "29" and, like the sale button, disallows a null
            // value.
            it.putExtra("permiteValorNulo", false);
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }
        else if(item.getItemId() == R.id.mnDebugMeuCartaoRenner){

            MyLog.d(LOGTAG, "onOptionsItemSelected - Meu Cartão Loja Alfa 650");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);

            //Parametros para Fluxo SiTef
            it.putExtra("modalidade", "650" );
            // Modalidade "650", started without launch flags.
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }
        else if(item.getItemId() == R.id.mnDebugFuncaoGenerica) {

            MyLog.d(LOGTAG, "onOptionsItemSelected - Funcao Generica");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Parametros para Fluxo SiTef
            it.putExtra("modalidade", "-1"); // -1 funcao generica Android
            it.putExtra("permiteValorNulo", true); // Valor NULO - Requerido pela funcao generica
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }
        else if(item.getItemId() == R.id.mnDebugDesbloqueioRiachuelo) {
            MyLog.d(LOGTAG, "onOptionsItemSelected - Desbloqueio Loja Beta 640");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);

            // Parametros para Fluxo SiTef
            it.putExtra("modalidade", "640");
            // Modalidade "640"; the next branch uses "641" in the same way.
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }
        else if (item.getItemId() == R.id.mnDebugTrocaSenhaRiachuelo) {
            MyLog.d(LOGTAG, "onOptionsItemSelected - Troca Senha Loja Beta 641");

            Intent it = new Intent(getApplicationContext(), ActivityClisitef.class);

            // Parametros para Fluxo SiTef
            it.putExtra("modalidade", "641");
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);

            result = true;
        }else if(item.getItemId() == R.id.check_accessibility){
            // Only flips the stored flag and leaves result false; the checkbox catches up the next
            // time onPrepareOptionsMenu runs.
            config.setVisualAccessibility(!config.isVisualAccessibility());
        }
        else if(item.getItemId() == R.id.mnDebugFinalizaIdentificada) {

            MyLog.d(LOGTAG, "onOptionsItemSelected - Finaliza Transação Identificada");

            Intent it = new Intent(getApplicationContext(),
                    ActivityClisitef.class);

            /*Parametros para SiTef*/
            it.putExtra("finalizaIdentificada", true);
            // Identified finish sets finalizaIdentificada to true, uses modalidade "-2" and allows
            // a null value, like the generic function.
            it.putExtra("modalidade", "-2" );
            it.putExtra("permiteValorNulo", true);
            it.putExtra("pinpadAutorizado", false);

            startActivity(it);
            result = true;
        }

        // Returns true only for the branches that start an activity; false, including for the
        // accessibility toggle, lets default menu handling continue.
        return result;
    }
}
