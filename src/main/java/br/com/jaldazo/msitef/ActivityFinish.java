/*
 * Finishes itself in onCreate without setting any layout, so starting it closes it again at once
 * and leaves nothing of its own on screen.
 */
package br.com.jaldazo.msitef;

import android.app.Activity;
import android.os.Bundle;

public class ActivityFinish extends Activity {

    // =============================================================================================
    // Controle de ciclo de vida da Activity
    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
