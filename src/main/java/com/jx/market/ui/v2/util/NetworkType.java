/*
 * Answers connectivity questions from ConnectivityManager's active network and turns a
 * connectivity broadcast into a toast. Every public method goes through the same helper, which
 * yields null when there is no manager or no active network.
 */
package com.jx.market.ui.v2.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jx.market.R;

public class NetworkType {

    /** True when some network is connected. */
    public static boolean isConnectTONetWork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null active network counts as not connected in both checks.
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isConnectToWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * For a CONNECTIVITY_ACTION broadcast: a toast saying which network is now in use, or that
     * there is none.
     */
    public static void NetWorkChangeTip(Context context, Intent intent) {
        String tip;
        // The broadcast's no-connectivity extra decides first. Otherwise the active network is
        // queried, with Wi-Fi checked before any other connection so that a Wi-Fi link gets its
        // own fixed message.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            tip = context.getString(R.string.no_valid_network);
        } else if (isConnectToWifi(context)) {
            tip = "已连接WIFI网络";
        } else if (isConnectTONetWork(context)) {
            tip = "网络已连接";
        } else {
            tip = context.getString(R.string.no_valid_network);
        }
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * The application context is used, so the context passed in is not held by the system service.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
