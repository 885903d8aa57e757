package com.jx.market.common.util;

import android.os.SystemClock;

/**
 * Debounce for repeated input: after updateLastClickTime, canResponseClick stays false for
 * MIN_INTERVAL ms.
 */
public class AntiShakeUtils5 {

    private static final long MIN_INTERVAL = 500;

    // Starts one interval in the past so that the first event is always accepted.
    private static long sLastClickTime = -MIN_INTERVAL;

    public static boolean canResponseClick() {
        return SystemClock.elapsedRealtime() - sLastClickTime >= MIN_INTERVAL;
    }

    public static void updateLastClickTime() {
        sLastClickTime = SystemClock.elapsedRealtime();
    }
}
