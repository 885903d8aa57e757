package com.dalvidor.update.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the update library kept in SharedPreferences: the custom layout of the download
 * dialog (0 = the library's own) and whether the update being downloaded is forced.
 * UpdateHelper.init binds it to the application.
 */
public class UpdateSP {
    private static final String NAME = "jjdxm_update";
    private static final String KEY_DIALOG_DOWNLOAD_LAYOUT = "dialog_download_layout";
    private static final String KEY_FORCED = "forced";

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Layout id for DownloadDialogActivity; 0 or less means its default layout.
     */
    public static int getDialogDownloadLayout() {
        return sPrefs == null ? 0 : sPrefs.getInt(KEY_DIALOG_DOWNLOAD_LAYOUT, 0);
    }

    public static void clearDialogDownloadLayout() {
        sPrefs.edit().remove(KEY_DIALOG_DOWNLOAD_LAYOUT).apply();
    }

    public static boolean isForced() {
        return sPrefs != null && sPrefs.getBoolean(KEY_FORCED, false);
    }

    public static void setForced(boolean forced) {
        sPrefs.edit().putBoolean(KEY_FORCED, forced).apply();
    }
}
