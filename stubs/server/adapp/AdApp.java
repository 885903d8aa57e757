/*
 * Test helper for the stand-in ad host app (com.congren.littlevideo): makes ADSDK's bindService reach
 * AdAppService under Robolectric. Not part of the app.
 */
package adapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Shadows;

public final class AdApp {

    private AdApp() {
    }

    /**
     * Binds the intent ADSDK uses (package com.congren.littlevideo, action
     * "com.congren.littlevideo.aidl") to an AdAppService. Robolectric picks the service when
     * bindService is called, so this must run before ADSDK.init, which MyApplication.onCreate calls:
     * e.g. from a test Application's onCreate before super.onCreate().
     */
    public static void register(Application app) {
        Intent intent = new Intent();
        intent.setPackage("com.congren.littlevideo");
        intent.setAction("com.congren.littlevideo.aidl");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.congren.littlevideo", "com.congren.littlevideo.ADService"),
                new AdAppService().onBind(null));
    }
}
