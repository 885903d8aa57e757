package com.jx.market.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jx.market.common.session.Session;
import com.mibeto.download.utils.InstallUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;

public final class Utils {

    private static final String TAG = "Market";

    /** Time between two automatic upgrade checks. */
    private static final long UPGRADE_CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    private static Handler sMainHandler;

    private Utils() {
    }

    public static void D(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void D(String msg, Throwable e) {
        Log.d(TAG, String.valueOf(msg), e);
    }

    public static void V(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void W(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void W(String msg, Throwable e) {
        Log.w(TAG, String.valueOf(msg), e);
    }

    public static void E(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void E(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    /**
     * Shows a toast, long when isLong is true. Several callers run on worker threads, so the
     * toast is posted to the main thread when needed.
     */
    public static void makeEventToast(Context context, final String text, final boolean isLong) {
        final Context appContext = context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler().post(show);
        }
    }

    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Hands the APK to the system installer without checking it, through the download library's
     * installer call.
     */
    public static void installApkNoMD5(Context context, File file) {
        InstallUtils.installApk(context, file, null, file.getName());
    }

    /**
     * The packages the user installed (no system apps, updated or not), without this app.
     */
    public static List<PackageInfo> getInstalledApps(Context context) {
        List<PackageInfo> all = context.getPackageManager().getInstalledPackages(0);
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        String self = context.getPackageName();
        for (PackageInfo info : all) {
            if (info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (self.equals(info.packageName)) {
                continue;
            }
            apps.add(info);
        }
        return apps;
    }

    /**
     * True when a day or more has passed since the last upgrade check stored in Session.
     */
    public static boolean isNeedCheckUpgrade(Context context) {
        long last = Session.get(context).getUpdataCheckTime();
        return System.currentTimeMillis() - last >= UPGRADE_CHECK_INTERVAL;
    }

    /**
     * Opens the launcher activity of an installed app; does nothing when it has none.
     */
    public static void startActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            W("no launch intent for " + packageName);
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Asks the system to uninstall the package.
     */
    public static void uninstallApk(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The HTTP proxy of the current network, or null when there is none.
     */
    @SuppressWarnings("deprecation")
    public static HttpHost detectProxy(Context context) {
        String host = null;
        int port = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
            if (proxy != null) {
                host = proxy.getHost();
                port = proxy.getPort();
            }
        } else {
            host = System.getProperty("http.proxyHost");
            try {
                port = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new HttpHost(host, port);
    }

    /**
     * Deletes everything under the app's cache folder (the API reply cache and image cache).
     */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The body stream of the response, unzipped when the server sent it gzip-encoded. Returns
     * null when there is no body or it cannot be opened.
     */
    public static InputStream getInputStreamResponse(HttpResponse response) {
        if (response == null) {
            return null;
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        try {
            InputStream in = entity.getContent();
            Header encoding = entity.getContentEncoding();
            if (in != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                in = new GZIPInputStream(in);
            }
            return in;
        } catch (IOException e) {
            D("cannot open the response body", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetWorkOk(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetWorkOk(context);
    }

    public static String getUTF8String(byte[] data) {
        if (data == null) {
            return "";
        }
        return new String(data, Charset.forName("UTF-8"));
    }

    /**
     * Reports a user event of a page to the statistics service.
     */
    public static void trackEvent(Context context, String page, String event) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("page", String.valueOf(page));
        root.put("event", event);
        MobclickAgent.onEvent(context, "track_event", root);
    }
}
