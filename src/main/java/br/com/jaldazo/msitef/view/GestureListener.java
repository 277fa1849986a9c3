/*
 * Turns gestures on one view into clicks. A touch-down hands the view to its context's onClick,
 * and a double tap hands it to the listener given here.
 */
package br.com.jaldazo.msitef.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    View view;
    View.OnClickListener ocl;

    public GestureListener(View view, View.OnClickListener ocl) {
        super();
        this.view = view;
        this.ocl = ocl;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        ((View.OnClickListener) view.getContext()).onClick(view);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (ocl != null) {
            ocl.onClick(view);
        }
        return true;
    }

}
