package com.jx.market.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Download button: a rounded bar whose left part, up to the progress, is filled in a second colour,
 * with the TextView's own text centred on top.
 * States: 0 idle (download / update / open), 1 downloading, 2 paused, 3 done.
 */
public class DownloadProgressButton extends AppCompatTextView {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_FINISH = 3;

    private static final float MAX_PROGRESS = 100f;
    private static final int COLOR_IDLE = 0xFF1E88E5;       // blue
    private static final int COLOR_TRACK = 0xFF455A64;      // dark grey, the part not yet loaded
    private static final int COLOR_DOWNLOADING = 0xFF1E88E5; // blue
    private static final int COLOR_PAUSED = 0xFFF29100;     // orange
    private static final int COLOR_FINISH = 0xFF43A047;     // green
    private static final int COLOR_PRESSED_MASK = 0x40000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mState = STATE_NORMAL;
    /** Progress drawn now (0..100); moves towards mToProgress. */
    private float mProgress;
    /** Progress last asked for. */
    private float mToProgress;
    private boolean mSecondColor;
    private ValueAnimator mAnimator;

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The bar is drawn in onDraw; a background from the layout would show at its corners.
        setBackground(null);
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (mState != state) {
            mState = state;
            invalidate();
        }
    }

    /**
     * Shows text and moves the bar to progress (0..100). With immediately the bar jumps there;
     * otherwise it slides from where it is.
     */
    public void setProgressText(String text, float progress, boolean immediately) {
        setText(text);
        float target = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        mToProgress = target;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (immediately || target <= mProgress) {
            mProgress = target;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public float getProgress() {
        return mToProgress;
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    public boolean isDownLoadFinish() {
        return mState == STATE_FINISH;
    }

    /** Pressed look: true while a finger is down on the button. */
    public void setBackgroundSecondColor(boolean second) {
        if (mSecondColor != second) {
            mSecondColor = second;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            mProgress = mToProgress;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w > 0 && h > 0) {
            float radius = h / 2f;
            mRect.set(0, 0, w, h);
            switch (mState) {
                case STATE_DOWNLOADING:
                case STATE_PAUSE:
                    mPaint.setColor(COLOR_TRACK);
                    canvas.drawRoundRect(mRect, radius, radius, mPaint);
                    float right = w * mProgress / MAX_PROGRESS;
                    if (right > 0) {
                        canvas.save();
                        canvas.clipRect(0, 0, right, h);
                        mPaint.setColor(mState == STATE_PAUSE ? COLOR_PAUSED : COLOR_DOWNLOADING);
                        canvas.drawRoundRect(mRect, radius, radius, mPaint);
                        canvas.restore();
                    }
                    break;
                case STATE_FINISH:
                    mPaint.setColor(COLOR_FINISH);
                    canvas.drawRoundRect(mRect, radius, radius, mPaint);
                    break;
                default:
                    mPaint.setColor(COLOR_IDLE);
                    canvas.drawRoundRect(mRect, radius, radius, mPaint);
                    break;
            }
            if (mSecondColor) {
                mPaint.setColor(COLOR_PRESSED_MASK);
                canvas.drawRoundRect(mRect, radius, radius, mPaint);
            }
        }
        super.onDraw(canvas);
    }
}
