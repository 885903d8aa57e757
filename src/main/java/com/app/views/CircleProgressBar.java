package com.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download button: a ring whose arc shows the progress (0..100) and a sign in the middle.
 * Statue: 0 idle (download arrow, or the update bitmap when {@link #UPDATE_NEED}), 1 waiting,
 * 2 paused (play sign), 3 downloading (pause sign), 4 done / open (the finish bitmap).
 */
public class CircleProgressBar extends View {
    /** Set by the detail screens when the installed app has an update; the idle sign becomes the update bitmap. */
    public static boolean UPDATE_NEED = false;

    private static final int COLOR_DEFAULT = 0xFF607D8B;   // ring not yet loaded, grey
    private static final int COLOR_DOWNLOAD = 0xFF1E88E5;  // loaded part of the ring, blue
    private static final int COLOR_PAUSED = 0xFFF29100;    // ring and sign while paused, orange
    private static final int COLOR_WAIT = 0xFFB0BEC5;      // waiting, light grey

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Path mPath = new Path();
    private int mStatue;
    private int mProgress;
    private Bitmap mFinishBitmap;
    private Bitmap mUpdateBitmap;

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getStatue() {
        return mStatue;
    }

    public void setStatue(int statue) {
        mStatue = statue;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFinishBitmap(int drawableRes) {
        mFinishBitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    public void setUpdateBitmap(int drawableRes) {
        mUpdateBitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float stroke = size / 12f;
        float r = size / 2f - stroke / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);

        if (mStatue == 4 || (mStatue == 0 && UPDATE_NEED && mUpdateBitmap != null)) {
            Bitmap bmp = mStatue == 4 ? mFinishBitmap : mUpdateBitmap;
            if (bmp != null) {
                mOval.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
                canvas.drawBitmap(bmp, null, mOval, mPaint);
                return;
            }
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(mStatue == 1 ? COLOR_WAIT : COLOR_DEFAULT);
        canvas.drawCircle(cx, cy, r, mPaint);
        if ((mStatue == 2 || mStatue == 3 || mStatue == 4) && mProgress > 0) {
            mPaint.setColor(mStatue == 2 ? COLOR_PAUSED : COLOR_DOWNLOAD);
            canvas.drawArc(mOval, -90, 360f * mProgress / 100f, false, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        float s = size / 4f;
        mPath.reset();
        switch (mStatue) {
            case 2:
                // paused: a play sign to resume
                mPaint.setColor(COLOR_PAUSED);
                mPath.moveTo(cx - s * 0.6f, cy - s);
                mPath.lineTo(cx + s, cy);
                mPath.lineTo(cx - s * 0.6f, cy + s);
                mPath.close();
                canvas.drawPath(mPath, mPaint);
                break;
            case 3:
                // downloading: a pause sign
                mPaint.setColor(COLOR_DOWNLOAD);
                canvas.drawRect(cx - s * 0.7f, cy - s, cx - s * 0.2f, cy + s, mPaint);
                canvas.drawRect(cx + s * 0.2f, cy - s, cx + s * 0.7f, cy + s, mPaint);
                break;
            case 1:
                // waiting: three dots
                mPaint.setColor(COLOR_WAIT);
                float dot = s / 4f;
                canvas.drawCircle(cx - s * 0.7f, cy, dot, mPaint);
                canvas.drawCircle(cx, cy, dot, mPaint);
                canvas.drawCircle(cx + s * 0.7f, cy, dot, mPaint);
                break;
            case 4:
                // done without a finish bitmap: a full disc
                mPaint.setColor(COLOR_DOWNLOAD);
                canvas.drawCircle(cx, cy, s, mPaint);
                break;
            default:
                // idle: a download arrow
                mPaint.setColor(COLOR_DOWNLOAD);
                canvas.drawRect(cx - s * 0.2f, cy - s, cx + s * 0.2f, cy, mPaint);
                mPath.moveTo(cx - s * 0.7f, cy);
                mPath.lineTo(cx + s * 0.7f, cy);
                mPath.lineTo(cx, cy + s * 0.8f);
                mPath.close();
                canvas.drawPath(mPath, mPaint);
                break;
        }
    }
}
