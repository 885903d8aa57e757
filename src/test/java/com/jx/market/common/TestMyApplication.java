package com.jx.market.common;

import android.provider.Settings;

import adapp.AdApp;

/**
 * The app under test as the watch would run it: before MyApplication starts, the launcher (a host)
 * has published a bound watch with a watch uid, and the ad app stand-in answers ADSDK's bind.
 */
public class TestMyApplication extends MyApplication {
    public static final int LAUNCHER_WATCH_UID = 30001;

    @Override
    public void onCreate() {
        AdApp.register(this);
        Settings.Global.putInt(getContentResolver(), "watch_bind", 1);
        Settings.Global.putInt(getContentResolver(), "watch_userId", LAUNCHER_WATCH_UID);
        super.onCreate();
    }
}
