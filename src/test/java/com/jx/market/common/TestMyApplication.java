package com.jx.market.common;

import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.belranex.adsdk.ADSDK;
import com.jx.market.common.session.Session;

import java.lang.reflect.Field;
import java.util.Map;

import adapp.AdApp;

/**
 * The app under test as the watch would run it: before MyApplication starts, the launcher (a host)
 * has published a bound watch with a watch uid, and the ad app stand-in answers ADSDK's bind.
 * Robolectric makes a new application for every test in one JVM, so state that the app keeps in
 * statics for the life of its process starts afresh here.
 */
public class TestMyApplication extends MyApplication {
    public static final int LAUNCHER_WATCH_UID = 30001;

    @Override
    public void onCreate() {
        // a new process: no session, no binding to the ad app and no FileProvider roots (of an
        // earlier test's folders) left over from an earlier test's application
        Session.get(this).close();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            for (String name : new String[] {"adController", "isBound", "isBinding", "unbindRequested"}) {
                Field field = ADSDK.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AdApp.register(this);
        Settings.Global.putInt(getContentResolver(), "watch_bind", 1);
        Settings.Global.putInt(getContentResolver(), "watch_userId", LAUNCHER_WATCH_UID);
        super.onCreate();
    }
}
