/*
 * Static helpers that read screen size and density, the status bar height, a screenshot of an
 * activity, telephony identifiers, build fields and the app's own version and channel metadata.
 * Most lookups that can fail catch the exception, print it and return a fallback: an empty string,
 * 0, or -1 for the status bar height. The unit conversions add 0.5 to the scaled value.
 */
package com.jx.market.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class DeviceUtil {

    private static final int REQUEST_CODE_READ_CONTACTS = 1;

    /**
     * Reads metrics of the default display through WindowManager; the density getters below use
     * the Resources metrics instead.
     */
    private static DisplayMetrics obtain(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        return dm;
    }

    public static int getDeviceWidth(Context context) {
        return obtain(context).widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return obtain(context).heightPixels;
    }

    public static int[] getDeviceSize(Context context) {
        DisplayMetrics dm = obtain(context);
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static float getDeviceDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns -1 when any reflective step throws.
     */
    public static int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            // read the status bar height from the internal framework resources
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            // The reflected field holds a resource id, and this turns that dimension into pixels.
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * Crops the decor view's drawing cache to the display size. Example: on a 1080 by 1920 display
     * with a visible frame top of 72, leaving out the status bar crops from y 72 with height 1848.
     */
    public static Bitmap snapCurrentScreenShot(Activity activity,
            boolean includeStatusBar) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        int[] size = getDeviceSize(activity);
        int offset = 0;
        int height = size[1];
        if (!includeStatusBar) {
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            offset += frame.top;
            height -= frame.top;
        }
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, offset, size[0],
                height);
        // The drawing cache is released once the cropped bitmap has been made from it.
        view.destroyDrawingCache();
        return resultBitmap;
    }

    /**
     * A null subscriber id or any exception gives an empty string.
     */
    public static String getDeviceIMSI(Context context) {
        String imsi = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
            imsi = imsi == null ? "" : imsi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsi;
    }

    /**
     * An empty string comes back when the service is null or a call throws, but a null device id
     * is returned as it is.
     */
    public static String getDeviceIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getDeviceSystemSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Example: 30 px at density 2.0 gives 15.5.
     */
    public static float pxToDip(Context context, float px) {
        return (px / getDeviceDensity(context)) + 0.5f;
    }

    public static float dipToPx(Context context, float dip) {
        // Example: 10 dip at density 3.0 gives 30.5.
        return (dip * getDeviceDensity(context)) + 0.5f;
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so results differ from pxToDip
     * when text is scaled.
     */
    public static float pxToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (px / scaledDensity) + 0.5f;
    }

    public static float spTpPx(Context context, float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return ((sp * scaledDensity) + 0.5f);
    }

    /**
     * Reads the "channel" meta-data entry from this app's own manifest; an empty string comes back
     * if the package lookup fails.
     */
    public static String getChannle(Context ctx) {
        String channel = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Falls back to 0 if this app's package cannot be found.
     */
    public static int getVersionCode(Context ctx) {
        int version = 0;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Falls back to an empty string if this app's package cannot be found.
     */
    public static String getVerName(Context ctx) {
        String version = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
