// Stand-in for the watch payment library (com.jx.chargelib.Charge). No payment can be made here: every
// purchase is answered "not paid" (code 0), on the main thread.
package com.jx.chargelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Charge {

    private static final Charge INSTANCE = new Charge();

    private Charge() {
    }

    public static Charge getInstance() {
        return INSTANCE;
    }

    public void buyApp(Context context, int price, String name, String appid, String packageName,
                       final ChargeCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.callBack(0, "not paid");
            }
        });
    }
}
