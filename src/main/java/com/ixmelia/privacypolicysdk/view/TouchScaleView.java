/*
 * A FrameLayout that shrinks and fades while pressed and grows back on release. dispatchTouchEvent
 * looks at each event before passing it on and starts a ValueAnimator toward scaleMin or toward 1.
 * The shared field holds the only running animator. Each frame sets both scales, plus an alpha
 * taken from getFastScale.
 */
package com.ixmelia.privacypolicysdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 手指触摸的时候缩小的View
 */
public class TouchScaleView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    /**
     * With the default alpha mapping, the 0.8 default fades the view to alpha 0.4 at full press.
     */
    protected float scaleMin = 0.8f;
    /**
     * When false, no animation runs but events are still dispatched normally.
     */
    protected boolean touchEnable = true;
    protected ValueAnimator animator;

    public TouchScaleView(Context context) {
        super(context);
    }

    public TouchScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 缩小自己
     */
    public void animatorStartDown() {
        // Cancelling first stops the old animator from writing scale alongside the new one.
        // Starting from the current getScaleX lets a press that reverses mid-animation continue
        // smoothly instead of jumping.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(getScaleX(), scaleMin);
        animator.addUpdateListener(this);
        animator.start();
    }
    /**
     * 变成本来的大小
     */
    public void animatorStartUp() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(getScaleX(), 1);
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEnable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animatorStartDown();
                    break;
                case MotionEvent.ACTION_UP:
                    // touchUp runs before the event goes to children or onTouchEvent, so
                    // subclasses act on the release first.
                    touchUp();
                    animatorStartUp();
                    break;
                // Any move, cancel or secondary pointer lift starts the grow-back, so dragging a
                // finger undoes the shrink.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    animatorStartUp();
                    break;
                default:
                    break;
            }
        }
        // The result is whatever normal dispatch returns, so the animation never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    public void touchUp(){

    }

    /**
     * 默认的根据缩放值计算透明度的函数，子类可以重写
     * @param scale 获取的动画当前值
     * @return 默认返回scale*3.0f-2.0f
     */
    public float getFastScale(float scale){
        // For example, scale 0.9 gives 3*0.9-2 = 0.7.
        return (scale*3.0f-2.0f);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        setScaleX(value);
        setScaleY(value);
        // Both axes get the same animated value, which runs from the start scale to the target,
        // and alpha is derived from it on every frame.
        setAlpha(getFastScale(value));
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }
}
