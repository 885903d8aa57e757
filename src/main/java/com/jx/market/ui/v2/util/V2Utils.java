package com.jx.market.ui.v2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class V2Utils {
    /** Taps closer together than this count as one. */
    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private static long sLastClickTime;

    /**
     * Debounce shared by every screen: true when the tap may go on (the previous accepted tap was
     * at least MIN_CLICK_INTERVAL_MS ago), false for a repeated tap, which callers drop.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }

    /**
     * The launcher icon of an installed package, or null when the package is not installed.
     */
    public static Drawable getIconFromPackageName(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
