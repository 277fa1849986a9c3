/*
 * Reports that no printer is available. print accepts a message and returns without using it, and
 * the constructor keeps no context.
 */
package br.com.jaldazo.msitef.plat;

import android.content.Context;

public class PosPrinter {

    public PosPrinter(Context ctx) {
    }

    public boolean isAvailable() {
        return false;
    }

    public void print(String msg) {
    }

}
