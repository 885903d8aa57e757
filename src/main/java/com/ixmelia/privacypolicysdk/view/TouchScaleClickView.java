/*
 * Makes the shrink-on-touch container clickable by sending its own touch events through a
 * GestureDetector. The detector reports taps and long presses to listeners kept here instead of in
 * View. The parent still animates on every event and calls touchUp on release, which this class
 * uses to turn an unhandled long press into a click.
 */
package com.ixmelia.privacypolicysdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手指触摸的时候缩小的View
 */
public class TouchScaleClickView extends TouchScaleView implements GestureDetector.OnGestureListener {
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private GestureDetector detector;
    /**
     * Set by each long press and cleared on each new down, so touchUp knows how the finished
     * gesture went.
     */
    private boolean isOnLongClick;

    public TouchScaleClickView(Context context) {
        super(context);
        // Each constructor lowers the shrink target from the parent's 0.8 to 0.95 and builds the
        // detector with this as its listener.
        scaleMin=0.95f;
        detector = new GestureDetector(context, this);
    }

    public TouchScaleClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleMin=0.95f;
        detector = new GestureDetector(context, this);
    }

    public TouchScaleClickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleMin=0.95f;
        detector = new GestureDetector(context, this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true whatever the detector does keeps the rest of the gesture coming to this
        // view, so the false results of the callbacks below do not matter.
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        isOnLongClick=false;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(clickListener!=null) {
            clickListener.onClick(this);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        isOnLongClick=true;
        if(longClickListener!=null) {
            longClickListener.onLongClick(this);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Keeping the listener here rather than passing it to View means clicks come only from the
        // detector and touchUp.
        this.clickListener = l;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        this.longClickListener = l;
    }

    @Override
    public void touchUp() {
        super.touchUp();
        // After a long press the detector reports no single tap, so with no long-click listener
        // the release is delivered as a click instead.
        if(isOnLongClick &&longClickListener==null){
            if(clickListener!=null) {
                clickListener.onClick(this);
            }
        }
    }

    @Override
    public float getFastScale(float scale) {
        // At 0.95 this gives alpha 0.5 and at 1 it gives 1, so the view fades to half while
        // shrinking by 5%.
        return (scale*10.0f -9.0f);
    }
}
