package com.mibeto.download.utils;

import android.util.Log;

/**
 * Log wrapper of the download library.
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
