/*
 * Lazily creates one shared Handler bound to the main Looper; the synchronized getter keeps
 * concurrent first calls from building two.
 */
package com.dalvidor.update.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    private static Handler sMainHandler;

    /**
     * A Handler on the main thread's Looper.
     */
    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
