package com.jx.market.common.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;

import com.jx.market.common.MyApplication;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * The app-wide state: the account uid and settings (kept in SharedPreferences), device facts,
 * the installed packages, the upgrade list from MarketProvider and the downloads of the old
 * DownloadManager. Observers are told, on the main thread, with Integer 0 when the upgrade list
 * was reloaded, Integer 1 when the download list was reloaded on request, and with the download
 * map itself (HashMap<String, DownloadInfo> keyed by package) when a download changed.
 */
public class Session extends Observable {

    private static final int INFO_UPDATE = 0;
    private static final int INFO_REFRESH = 1;

    private static final String PREFS_NAME = "com.jx.market.session";
    private static final String KEY_UID = "uid";
    private static final String KEY_UPDATE_CHECK_TIME = "update_check_time";
    private static final String KEY_SPLASH_TIME = "splash_time";
    private static final String KEY_AUTO_INSTALL = "setting_auto_install";
    private static final String KEY_AUTO_DELETE = "setting_auto_delete";
    private static final String KEY_AUTO_CLEAR_CACHE = "setting_auto_clear_cache";

    private static final String SCREEN_CIRCLE = "circle";
    private static final String SCREEN_SQUARE = "square";

    private static Session sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mIMEI;
    private String mScreenType;
    private int mUpgradeNumber;
    private ArrayList<String> mInstalledApps;
    private HashMap<String, UpgradeInfo> mUpdateList;
    private final HashMap<String, DownloadInfo> mDownloadingList = new HashMap<String, DownloadInfo>();
    private DownloadManager mDownloadManager;

    private Session(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Session get(Context context) {
        if (sInstance == null) {
            sInstance = new Session(context);
        }
        return sInstance;
    }

    /**
     * Forgets this instance; the next get() starts again from the stored values.
     */
    public void close() {
        synchronized (Session.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    // ---- account -------------------------------------------------------------------------

    /**
     * The market user id given by the server at registration, "" before that.
     */
    public String getUid() {
        return mPrefs.getString(KEY_UID, "");
    }

    /**
     * Stores the uid, and hands it to other apps (AppShareService) in <external storage>/jx/uuid.dat
     * as Base64 of its UTF-8 text, the form StringUtils.decode reads.
     */
    public void setUid(String uid) {
        mPrefs.edit().putString(KEY_UID, uid).apply();
        File jxDir = new File(Environment.getExternalStorageDirectory().getPath(), "jx");
        if (IOUtils.createFolder(jxDir.getPath())) {
            try (FileOutputStream out = new FileOutputStream(new File(jxDir, "uuid.dat"))) {
                out.write(Base64.encode(uid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            } catch (IOException ignored) {
            }
        }
    }

    public void setWatchUid(int watchUid) {
        MyApplication.getInstance().setWatch_uid(watchUid);
    }

    // ---- device ----------------------------------------------------------------------------

    /**
     * The device IMEI, or "" when it cannot be read (callers put it into URLs).
     */
    public String getIMEI() {
        if (mIMEI == null || mIMEI.length() == 0) {
            String imei = DeviceUtil.getDeviceIMEI(mContext);
            mIMEI = imei == null ? "" : imei;
        }
        return mIMEI;
    }

    /**
     * The customer build the app was made for: the "channel" meta-data (e.g. "xsm_A"). Gift-pack
     * offers are chosen by this value.
     */
    public String getJxCompany() {
        String channel = DeviceUtil.getChannle(mContext);
        return channel == null ? "" : channel;
    }

    public String getJxModel() {
        return Build.MODEL;
    }

    /**
     * "circle" on a round watch face, otherwise "square".
     */
    public String getScreenType() {
        if (mScreenType == null) {
            mScreenType = screenTypeOf(mContext.getResources().getConfiguration());
        }
        return mScreenType;
    }

    /**
     * Takes the screen shape from the activity's configuration.
     */
    public void setScreenSize(Activity activity) {
        mScreenType = screenTypeOf(activity.getResources().getConfiguration());
    }

    private static String screenTypeOf(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && config.isScreenRound()) {
            return SCREEN_CIRCLE;
        }
        return SCREEN_SQUARE;
    }

    /**
     * Total RAM in bytes.
     */
    public long getTotalMemSize() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Size in bytes of the internal data storage.
     */
    public long getInternalToatalSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public String getAppName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    public String getVersionName() {
        return DeviceUtil.getVerName(mContext);
    }

    // ---- installed apps -----------------------------------------------------------------------

    /**
     * Package names of every installed package, read once and then kept up to date by the
     * package receivers through addInstalledApp/removeInstalledApp.
     */
    public synchronized ArrayList<String> getInstalledApps() {
        if (mInstalledApps == null) {
            List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
            mInstalledApps = new ArrayList<String>(packages.size());
            for (PackageInfo info : packages) {
                mInstalledApps.add(info.packageName);
            }
        }
        return mInstalledApps;
    }

    public synchronized void addInstalledApp(String packageName) {
        ArrayList<String> apps = getInstalledApps();
        if (!apps.contains(packageName)) {
            apps.add(packageName);
        }
    }

    public synchronized void removeInstalledApp(String packageName) {
        getInstalledApps().remove(packageName);
    }

    // ---- upgrades ----------------------------------------------------------------------------

    /**
     * The upgradable apps keyed by package (ignored ones left out), loaded from MarketProvider on
     * first use.
     */
    public HashMap<String, UpgradeInfo> getUpdateList() {
        if (mUpdateList == null) {
            mUpdateList = DBUtils.queryUpdateProduct(mContext);
        }
        return mUpdateList;
    }

    /**
     * Reloads the upgrade list from MarketProvider (this also sets the upgrade number) and tells
     * the observers with Integer 0.
     */
    public void setUpdateList() {
        mUpdateList = DBUtils.queryUpdateProduct(mContext);
        notifyOnMainThread(INFO_UPDATE);
    }

    public int getUpgradeNumber() {
        return mUpgradeNumber;
    }

    public void setUpgradeNumber(int number) {
        mUpgradeNumber = number;
    }

    public long getUpdataCheckTime() {
        return mPrefs.getLong(KEY_UPDATE_CHECK_TIME, 0L);
    }

    public void setUpdataCheckTime(long time) {
        mPrefs.edit().putLong(KEY_UPDATE_CHECK_TIME, time).apply();
    }

    // ---- downloads ---------------------------------------------------------------------------

    public synchronized DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(mContext, new DownloadManager.OnChangeListener() {
                @Override
                public void onDownloadsChanged() {
                    reloadDownloads();
                    setChanged();
                    notifyObservers(mDownloadingList);
                }
            });
        }
        return mDownloadManager;
    }

    /**
     * The downloads of the DownloadManager keyed by package name.
     */
    public HashMap<String, DownloadInfo> getDownloadingList() {
        return mDownloadingList;
    }

    /**
     * Reloads the download list from the DownloadManager and tells the observers with Integer 1.
     */
    public void updateDownloading() {
        reloadDownloads();
        notifyOnMainThread(INFO_REFRESH);
    }

    private void reloadDownloads() {
        HashMap<String, DownloadInfo> current = getDownloadManager().getDownloadsByPackage();
        mDownloadingList.clear();
        mDownloadingList.putAll(current);
    }

    // ---- settings -----------------------------------------------------------------------------

    public void setSplashTime(long time) {
        mPrefs.edit().putLong(KEY_SPLASH_TIME, time).apply();
    }

    public boolean getSettingAutoInstalled() {
        return mPrefs.getBoolean(KEY_AUTO_INSTALL, true);
    }

    public void setSettingAutoInstalled(boolean autoInstall) {
        mPrefs.edit().putBoolean(KEY_AUTO_INSTALL, autoInstall).apply();
    }

    public boolean getSettingAutoDeleted() {
        return mPrefs.getBoolean(KEY_AUTO_DELETE, true);
    }

    public void setSettingAutoDeleted(boolean autoDelete) {
        mPrefs.edit().putBoolean(KEY_AUTO_DELETE, autoDelete).apply();
    }

    public boolean isAutoClearCache() {
        return mPrefs.getBoolean(KEY_AUTO_CLEAR_CACHE, false);
    }

    // ---- observers ----------------------------------------------------------------------------

    /**
     * Posts the notice to the main looper's queue, also from the main thread, so that a screen
     * that asks for a reload in onCreate is told after onCreate.
     */
    private void notifyOnMainThread(final Object arg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(arg);
            }
        });
    }
}
