package com.jx.market.ui.v2.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hides a view after a quiet spell: {@link #startHideTimer()} shows it and hides it again
 * HIDE_DELAY_MS later; {@link #resetHideTimer()} only restarts the countdown.
 */
public abstract class HideControl {
    private static final long HIDE_DELAY_MS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            HideView();
        }
    };

    public abstract void HideView();

    public abstract void ShowView();

    public void startHideTimer() {
        mHandler.removeCallbacks(mHide);
        ShowView();
        mHandler.postDelayed(mHide, HIDE_DELAY_MS);
    }

    public void resetHideTimer() {
        mHandler.removeCallbacks(mHide);
        mHandler.postDelayed(mHide, HIDE_DELAY_MS);
    }
}
