/*
 * A CheckedTextView that, while the visual accessibility setting is on, passes its click and touch
 * handling to ViewAccessibilityHandler. A touch-down is announced through the context's onClick,
 * and the click listener runs only on a double tap. With the setting off it acts as a plain
 * CheckedTextView.
 */
package br.com.jaldazo.msitef.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

public class MyCheckedTextView extends CheckedTextView implements AccessibleView {

    private GestureDetector gestureDetector;
    private OnClickListener mOnClickListener;

    public MyCheckedTextView(Context context) {
        this(context, null);
    }

    public MyCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkedTextViewStyle);
    }

    public MyCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Called after super so that the context is available; when the setting is on, this builds
        // the gesture detector that onTouchEvent depends on.
        ViewAccessibilityHandler.setUp(this);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // In accessible mode the listener is stored only in mOnClickListener and never registered
        // with the platform, so an ordinary tap cannot trigger it.
        if (!ViewAccessibilityHandler.setOnClickListener(this, l)) {
            super.setOnClickListener(l);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super skips the view's own press, click and check-toggle
        // processing completely.
        if (!ViewAccessibilityHandler.setOnTouchEvent(this, event)) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public OnClickListener getMOnClickListener() {
        return mOnClickListener;
    }

    @Override
    public void setMOnClickListener(OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }
}
