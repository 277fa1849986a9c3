/*
 * A ListView that, while the visual accessibility setting is on, wraps its item click listener. A
 * single tap on an item goes to the context's onClick, and only a quick second tap on the same
 * item runs the real listener. Touch events still reach ListView's own handling.
 */
package br.com.jaldazo.msitef.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class MyListView extends ListView implements AccessibleView {

    private GestureDetector gestureDetector;
    private OnClickListener mOnClickListener;

    public MyListView(Context context) {
        this(context, null);
    }

    public MyListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewAccessibilityHandler.setUp(this);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // The setting is read once, when the listener is set; a change made later has no effect
        // until the listener is set again.
        if (!ViewAccessibilityHandler.isAcessibilidadeVisualHabilitada(this)) {
            super.setOnItemClickListener(listener);

        } else {
            super.setOnItemClickListener(new AccessibleOnItemClickListener(listener));
        }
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
    public void setMOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * Tells a double tap from a single tap by timing successive item clicks, and keeps that state
     * per wrapped listener.
     */
    private class AccessibleOnItemClickListener implements AdapterView.OnItemClickListener {

        private final int DOUBLE_TAP_MIN_TIME = 40;
        private final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
        private Long selectedId = null;
        private long lastClickTimestamp = 0;
        private AdapterView.OnItemClickListener oicl;

        public AccessibleOnItemClickListener(AdapterView.OnItemClickListener oicl) {
            super();
            this.oicl = oicl;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            long now = System.currentTimeMillis();
            long diff = now - lastClickTimestamp;
            // With a 300 ms timeout, the first tap on item 5 is measured from timestamp 0, so it
            // is announced. A second tap at a 200 ms gap falls inside [40, 300] and runs the
            // listener instead.
            if (diff > DOUBLE_TAP_TIMEOUT || diff < DOUBLE_TAP_MIN_TIME) {
                ((OnClickListener) view.getContext()).onClick(view);
            } else {
                // A tap inside the window on a different item does nothing at all, but it becomes
                // the reference for the next tap.
                if (selectedId != null && selectedId == id) {
                    oicl.onItemClick(parent, view, position, id);
                }
            }

            // Updated on every tap, so a third quick tap on the same item runs the listener again.
            lastClickTimestamp = now;
            selectedId = id;
        }
    }

}
