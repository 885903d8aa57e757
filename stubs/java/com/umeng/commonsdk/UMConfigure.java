// Stand-in for the Umeng analytics SDK's UMConfigure (com.umeng.commonsdk.UMConfigure). The served SDK
// fails bytecode verification on the JVM and starts its own sending threads; this one sends nothing
// anywhere and only logs.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {

    private static final String TAG = "UMConfigure";

    private UMConfigure() {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d(TAG, "init channel=" + channel + " deviceType=" + deviceType);
    }
}
