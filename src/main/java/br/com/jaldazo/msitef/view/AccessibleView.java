/*
 * Lets ViewAccessibilityHandler keep, on each widget, the gesture detector it builds and the click
 * listener it holds back from the platform.
 */
package br.com.jaldazo.msitef.view;

import android.view.GestureDetector;
import android.view.View;

public interface AccessibleView {

    GestureDetector getGestureDetector();

    void setGestureDetector(GestureDetector gestureDetector);

    View.OnClickListener getMOnClickListener();

    void setMOnClickListener(View.OnClickListener onClickListener);

}
