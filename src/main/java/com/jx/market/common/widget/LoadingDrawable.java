/*
 * Draws a 270-degree arc whose start angle follows the clock. start() records the start time and
 * schedules run() through the drawable's callback. Each run() recomputes the rotation from elapsed
 * time, invalidates, and schedules itself about 16 ms later; draw() then paints the arc at that
 * rotation. stop() clears the running flag and removes the pending run(), and a run() that still
 * arrives returns early once the flag is off.
 */
package com.jx.market.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Loading spinner for indeterminate progress bars: an arc that turns once a second. ProgressBar
 * starts and stops it through Animatable.
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_DELAY = 16;
    private static final long TURN_DURATION = 1000;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final int mSize;
    private boolean mRunning;
    private long mStartTime;
    private float mRotation;

    public LoadingDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The intrinsic size is 36 dp square, e.g. (int) (36 * 3) = 108 px at density 3.
        mSize = (int) (36 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setColor(Color.parseColor("#FFF29100"));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the stroke width is kept inside the bounds so the round-capped stroke is not
        // clipped at the edges.
        float inset = mPaint.getStrokeWidth() / 2;
        float side = Math.min(bounds.width(), bounds.height()) - 2 * inset;
        float left = bounds.exactCenterX() - side / 2;
        float top = bounds.exactCenterY() - side / 2;
        mArcBounds.set(left, top, left + side, top + side);
        // Canvas angles start at 3 o'clock, so subtracting 90 makes rotation 0 start the arc at 12
        // o'clock.
        canvas.drawArc(mArcBounds, mRotation - 90, SWEEP_ANGLE, false, mPaint);
    }

    @Override
    public void start() {
        // Without this guard, a second start() would reset the start time and queue a second chain
        // of frames.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        scheduleSelf(this, mStartTime + FRAME_DELAY);
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Rotation comes from elapsed time rather than a frame count, so late frames do not slow
        // the spin. For example, 2250 ms after start gives 360 * 250 / 1000 = 90 degrees.
        mRotation = 360f * ((now - mStartTime) % TURN_DURATION) / TURN_DURATION;
        invalidateSelf();
        scheduleSelf(this, now + FRAME_DELAY);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
