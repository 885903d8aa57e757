// Stand-in for the watch's knob (rotary encoder) library (com.jx.knobencoder.KnobEventEncoder). There is
// no knob device here: no key event is turned into a knob event, so the listener is never called.
package com.jx.knobencoder;

import android.view.KeyEvent;
import android.view.View;

public class KnobEventEncoder {

    private View mScrollView;
    private KnobEventListener mEventListener;

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mScrollView = null;
        mEventListener = null;
    }

    /**
     * @return whether the event was used as a knob event; never, as there is no knob
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /** The view that knob turns scroll; may be null. */
    public void setScrollView(View view) {
        mScrollView = view;
    }

    public void setEventListener(KnobEventListener listener) {
        mEventListener = listener;
    }

    public interface KnobEventListener {
        void dispatchEvent(int direction, long eventTime, float[] horizontalAndVerticalProportion);

        void onScrollEvent(int motionValue);

        boolean onScrollEvent2(int motionValue);

        void overScrollEvent(int direction, float distance);

        boolean overScrollEvent2(int direction, float distance);
    }
}
