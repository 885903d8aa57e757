package com.jx.market.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Values that the watch launcher (com.jx.launcher) publishes for other apps in Settings.Global,
 * read the same way MyApplication reads "watch_userId" and "serivce_type".
 */
public class ZyLauncherConf {

    /**
     * Settings.Global key written by the launcher: an int, 1 when the watch is bound to a phone
     * account, anything else (or absent) when it is not.
     */
    private static final String KEY_WATCH_BIND = "watch_bind";

    public static boolean checkBind(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), KEY_WATCH_BIND, 0) == 1;
    }
}
