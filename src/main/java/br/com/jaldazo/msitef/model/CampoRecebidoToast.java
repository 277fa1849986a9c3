/*
 * Runnable that shows a long Toast on the flow's activity describing one received field, built
 * from its CamposClisitef name, its numeric code and its value, e.g. "Campo recebido
 * (NAME/7):value".
 */
package br.com.jaldazo.msitef.model;

import android.widget.Toast;

class CampoRecebidoToast implements Runnable {
    final FluxoClisitef fluxoClisitef;
    final int campo;
    final String valorCampo;

    CampoRecebidoToast(FluxoClisitef fluxoClisitef, int campo, String valorCampo) {
        this.fluxoClisitef = fluxoClisitef;
        this.campo = campo;
        this.valorCampo = valorCampo;
    }

    public void run() {
        Toast.makeText(this.fluxoClisitef.instanceActivity, "Campo recebido (" + CamposClisitef.get(this.campo) + "/" + this.campo + "):" + this.valorCampo, Toast.LENGTH_LONG).show();
    }
}
