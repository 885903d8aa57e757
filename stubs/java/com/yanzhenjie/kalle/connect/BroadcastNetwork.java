// Stand-in for the Kalle HTTP library's BroadcastNetwork (com.yanzhenjie.kalle.connect.BroadcastNetwork):
// tells whether a network is connected. The library followed connectivity broadcasts; this one asks
// the ConnectivityManager on each request.
package com.yanzhenjie.kalle.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BroadcastNetwork {

    private final Context mContext;

    public BroadcastNetwork(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
