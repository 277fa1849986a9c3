/*
 * Gives AccessibleView widgets a second input path that is used only when their context is a
 * MyActivity reporting the setting on. setUp builds a GestureDetector, setOnClickListener aims its
 * double tap at the stored listener, and setOnTouchEvent feeds it touches. A true return tells the
 * widget to skip its platform behavior.
 */
package br.com.jaldazo.msitef.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import br.com.jaldazo.msitef.MyActivity;

/**
 * Os elementos visuais que são interpretados apenas pelo sistema de acessibilidade (leitor de tela) são implementados aqui.
 */
public class ViewAccessibilityHandler {

    /**
     * Runs from each widget constructor. The detector is given the listener stored at that moment,
     * and a later setOnClickListener replaces only its double-tap part.
     */
    public static void setUp(View view) {
        if (!isAcessibilidadeVisualHabilitada(view)) {
            return;
        }
        AccessibleView accessibleView = (AccessibleView) view;
        Context ctx = view.getContext();
        View.OnClickListener ocl = accessibleView.getMOnClickListener();
        accessibleView.setGestureDetector(new GestureDetector(ctx, new GestureListener(view, ocl)));
    }

    /**
     * Returning true tells the caller not to register the listener with the platform.
     */
    public static boolean setOnClickListener(View view, View.OnClickListener l) {
        if (!isAcessibilidadeVisualHabilitada(view)) {
            return false;
        }

        AccessibleView accessibleView = (AccessibleView) view;
        accessibleView.setMOnClickListener(l);

        GestureDetector gestureDetector = accessibleView.getGestureDetector();
        if (gestureDetector != null) {
            gestureDetector.setOnDoubleTapListener(new GestureListener(view, l));
        }

        return true;

    }

    public static boolean setOnTouchEvent(View view, MotionEvent event) {
        if (!isAcessibilidadeVisualHabilitada(view)) {
            return false;

        } else {
            AccessibleView accessibleView = (AccessibleView) view;
            GestureDetector gestureDetector = accessibleView.getGestureDetector();
            // This needs a detector already built by setUp, which only happens if the setting was
            // on at construction. Every event is reported as consumed.
            gestureDetector.onTouchEvent(event);
            return true;
        }

    }

    /**
     * Inside a ListView the result follows the list's item listener, whatever the setting.
     * Elsewhere only a listener stored through this path counts, so with the setting off the
     * result is false.
     */
    public static boolean hasOnClickListeners(View view) {
        /*
        Se eu tiver em um listView, o click colocado na lista tem de valer para os elementos de dentro!
         */

        if (view.getParent() instanceof ListView) {
            ListView parent = (ListView) view.getParent();
            if (parent.getOnItemClickListener() == null) {
                return false;

            } else {
                return true;
            }

        } else {
            if (!isAcessibilidadeVisualHabilitada(view)) {
                return false;

            } else {
                AccessibleView accessibleView = (AccessibleView) view;
                if (accessibleView.getMOnClickListener() == null) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    public static boolean isAcessibilidadeVisualHabilitada(View view) {
        if (!(view instanceof AccessibleView)) {
            return false;
        }

        Context ctx = view.getContext();
        // The context must itself be a MyActivity; any other context, including one that wraps an
        // activity, gives false.
        if (ctx == null || !(ctx instanceof MyActivity)) {
            return false;
        }

        return ((MyActivity) ctx).getAcessibilidadeVisualHabilitada();
    }

}
