package com.jx.market.ui.v2.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MacUtils {
    /** What Android itself reports when the real address is withheld (Android 6 and later). */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /** The Wi-Fi MAC address as WifiManager reports it, or 02:00:00:00:00:00 when it gives none. */
    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info != null && info.getMacAddress() != null) {
            return info.getMacAddress();
        }
        return DEFAULT_MAC;
    }
}
