/*
 * Sets up process-wide services when the app starts. Crash capture is installed in
 * attachBaseContext, then onCreate starts the ad SDK, creates the download folders, configures the
 * Kalle HTTP client, starts analytics and rewrites stored download records from status 44 to 45.
 * onCreate also stores this object in a static field, so other code reaches shared state through
 * getInstance. That state includes the device and user JSON built by getBaseOjb, the tracked
 * Activity list that exit finishes, and in-memory holders for gift data, hot words and the charge
 * URL. The watch user id comes from a global setting, with a settable field as fallback.
 */
package com.jx.market.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.jx.launcher.DataController;
import com.jx.market.common.entity.HotWords;
import com.jx.market.common.entity.Libao;
import com.jx.market.common.entity.LibaoDownload;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.IOUtils;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Sha1;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLauncherConf;
import com.jx.market.common.util.ZyLog;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.KalleConfig;
import com.yanzhenjie.kalle.OkHttpConnectFactory;
import com.yanzhenjie.kalle.connect.BroadcastNetwork;
import com.yanzhenjie.kalle.cookie.DBCookieStore;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;
import com.belranex.adsdk.ADSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import xcrash.XCrash;

public class MyApplication extends Application {

    private DataController dataController;

    /**
     * Assigned in onCreate; getInstance hands out this reference.
     */
    private static MyApplication mInstance;
    private Context mContext;
    private boolean mConnect;

    /**
     * Fallback used by getWatch_uid only when the global setting is missing or 0.
     */
    private int watch_uid=0;

    /**
     * Returns the object stored by onCreate; if called while the field is still null, a separately
     * constructed instance is stored and returned instead.
     */
    public static MyApplication getInstance() {

        if (mInstance == null) {
            mInstance = new MyApplication();
        }
        return mInstance;
    }

    public boolean isCircleScreen() {
        if ("circle".equals(Session.get(getApplicationContext()).getScreenType())) {
            return true;
        } else {
            return false;
        }
    }

    public int getWatch_uid() {
        // A missing setting reads as 0. For example, setting 0 and field 1234 gives 1234, while
        // setting 55 gives 55 whatever the field holds.
        int uid = Settings.Global.getInt(mContext.getContentResolver(), "watch_userId", 0);
        if (uid != 0) {
            return uid;
        } else {
            return watch_uid;
        }
    }

    public int getWatchServiceType() {
        // Yields -1 when the key is absent. getBaseOjb turns the value 4 into elder=1.
        return Settings.Global.getInt(mContext.getContentResolver(), "serivce_type", -1);
    }

    public void setWatch_uid(int watch_uid) {
        this.watch_uid = watch_uid;
    }

    public boolean forbiddenEnable(String pkg) {
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so crash capture also covers failures in everything onCreate
        // calls.
        XCrash.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the rest of startup, so code reached from here that calls getInstance sees
        // this object.
        mInstance = this;
        ZyLog.setDebug(false);
        ZyLog.i("应用初始类", "应用开始");
        mContext = getApplicationContext();
        // Any failure while rewriting download records is swallowed, so the rest of startup still
        // runs.
        try {
            dealExceptionData();
        } catch (Exception e) {
        }

        ADSDK.init(this);
        // 创建下载路径
        createDownLoadPath();
        //初始化网络请求框架
        Kalle.setConfig(KalleConfig.newBuilder()
                .connectFactory(OkHttpConnectFactory.newBuilder().build())
                .cookieStore(DBCookieStore.newBuilder(this).build()) // 新增Cookie保持。
                .connectionTimeout(5000, TimeUnit.MILLISECONDS) // 连接超时5s。
                .readTimeout(5000, TimeUnit.MILLISECONDS) // 读取超时5s。
                .network(new BroadcastNetwork(this)) // 网络改变监听。
                .build());
        MobclickAgentUtil.init(this);
        MobclickAgentUtil.setScenarioType(this);
        // Only changes the http.keepAlive system property on SDK levels below Froyo.
        disableConnectionReuseIfNecessary();
        ZyLog.i("应用初始类", "应用初始结束");
    }

    private void createDownLoadPath() {
        // Builds the external storage root plus "jx", then "market" under it. The parent folder is
        // created before the child.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+"jx";
        String path = rootPath + File.separator + "market";
        IOUtils.createFolder(rootPath);
        IOUtils.createFolder(path);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        ZyLog.i("应用初始类", "进入onTerminate");
        super.onTerminate();
        MobclickAgentUtil.onProfileSignOff();
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * Result feeds the isfwatch flag in getBaseOjb as 1 or 0.
     */
    private boolean isFwatch() {
        if (ZyLauncherConf.checkBind(getApplicationContext())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keys are added in order inside one try. An exception partway through is printed and the
     * object is returned with only the keys added before it.
     */
    public JSONObject getBaseOjb() {
        JSONObject object = new JSONObject();
        try {
            Session session = Session.get(getApplicationContext());
            // Colons are stripped from the certificate fingerprint, e.g. "AB:CD:EF" becomes
            // "ABCDEF".
            object.put("sha1", Sha1.getCertificateSHA1Fingerprint(this).replace(":", ""));
            object.put("imsi", DeviceUtil.getDeviceIMSI(getApplicationContext()));
            object.put("company", session.getJxCompany());
            object.put("model", session.getJxModel());
            object.put("os", "Android" + "-" + DeviceUtil.getDeviceSystemSDKVersion());
            // Screen size and version code are sent as strings, not JSON numbers.
            object.put("screen_w", String.valueOf(DeviceUtil.getDeviceWidth(getApplicationContext())));
            object.put("screen_h", String.valueOf(DeviceUtil.getDeviceHeight(getApplicationContext())));
            object.put("packagename", getPackageName());
            object.put("channel", DeviceUtil.getChannle(getApplicationContext()));
            object.put("version", String.valueOf(DeviceUtil.getVersionCode(getApplicationContext())));
            object.put("ver_api", "3.0");
            object.put("ver_plat", DeviceUtil.getDeviceSystemVersion());
            object.put("memsize", session.getTotalMemSize());
            object.put("imei", session.getIMEI());
            object.put("device_factory", DeviceUtil.getDeviceManufacturer());
            object.put("device_model", DeviceUtil.getDeviceModel());
            object.put("storage_size", session.getInternalToatalSpace());
            object.put("android_id", Utils.getAndroidID(getApplicationContext()));
            object.put("user_id", Session.get(getApplicationContext()).getUid());
            // Concatenation with "" sends the watch id as a string, e.g. "1234".
            object.put("watch_userid", "" + MyApplication.getInstance().getWatch_uid());
            object.put("isfwatch", isFwatch() ? 1 : 0);
            // The ABI list is sent as one string such as "[arm64-v8a, armeabi-v7a]".
            object.put("cpu", Arrays.toString(Build.SUPPORTED_ABIS));
            // Service type 4 maps to elder=1; any other value, including the -1 default, maps to
            // 0.
            if (getWatchServiceType() == 4) {
                object.put("elder", 1);
            } else {
                object.put("elder", 0);
            }
            if ("circle".equals(session.getScreenType())) {
                object.put("circle", 1);
            } else {
                object.put("circle", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    //存放Activity
    private List<Activity> activitys = new LinkedList<>();

    //---添加Activity方法
    public void addActivity(Activity activity) {
        // The contains check keeps each Activity at most once; an empty list takes the Activity
        // directly.
        if (activitys != null && activitys.size() > 0) {
            if (!activitys.contains(activity)) {
                activitys.add(activity);
            }
        } else {
            activitys.add(activity);
        }
    }

    //---移除Activity方法
    public void delActivity(Activity activity) {
        // Removes the Activity only if it is present; otherwise nothing changes.
        if (activitys != null && activitys.size() > 0) {
            if (activitys.contains(activity)) {
                activitys.remove(activity);
            }
        }
    }

    //---遍历所有Activity并finish
    public void exit() {
        // Every tracked Activity is finished before the process is killed; System.exit follows.
        if (activitys != null && activitys.size() > 0)
            for (Activity activity : activitys)
                activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid()); //结束进程
        System.exit(0);
    }

    public void exitDelay() {
        // The Handler uses the calling thread's looper, so exit runs on that thread 100 ms later.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exit();
            }
        },100);

    }

    /**
     * Reads every stored download record and collects those with status 44 after changing them to
     * 45. Only the changed records are then written back, one saveFile call each. A null list from
     * the database writes nothing.
     */
    private void dealExceptionData() {
        DbHolder db = DbHolder.getInstance(this);
        ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
        ArrayList<FileInfo> needFileInfos = new ArrayList<FileInfo>();
        fileInfos = db.getFileInfo();
        if (fileInfos != null) {
            for (FileInfo info : fileInfos) {//将下载中的处理为暂停状态.
                if (info.getDownloadStatus() == 44) {
                    info.setDownloadStatus(45);
                    needFileInfos.add(info);
                }
            }
        }
        for (FileInfo info : needFileInfos) {
            db.saveFile(info);
        }
    }

    /**
     * Disables HTTP keep-alive on SDK versions before Froyo.
     */
    private void disableConnectionReuseIfNecessary() {
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Starts as an empty object, but setLibao can replace it with null, hence the null check in
     * getLibaoDownload.
     */
    private Libao libao=new Libao();

    public Libao getLibao() {
        return libao;
    }

    public void setLibao(Libao libao) {
        this.libao = libao;
    }

    private HotWords hotWords=new HotWords();

    public HotWords getHotWords() {
        return hotWords;
    }

    public void setHotWords(HotWords hotWords) {
        this.hotWords = hotWords;
    }
    private List<String> words=new ArrayList<>();

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }

    /**
     * Returns null when no gift data is held; otherwise the lookup by package is left to Libao.
     */
    public LibaoDownload getLibaoDownload(String pkg){
        if(libao==null)return null;
        return libao.getDownLoad(pkg);
    }

    /**
     * Default charge URL, which setChargeUrl can replace at runtime.
     */
    private String chargeUrl="http://pay.example/weixin/Account/WatchPay?";

    public String getChargeUrl() {
        return chargeUrl;
    }

    public void setChargeUrl(String chargeUrl) {
        this.chargeUrl = chargeUrl;
    }

    /**
     * A connect callback stores the launcher's interface in dataController and sets mConnect; a
     * disconnect only clears mConnect and leaves dataController as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("market", "onServiceConnected");
            dataController = DataController.Stub.asInterface(service);
            mConnect = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnect = false;
        }
    };

    /**
     * Binds by action within the launcher package with BIND_AUTO_CREATE. A false return is only
     * logged, and mConnect stays false until onServiceConnected fires.
     */
    private void bindAidlService() {
        Intent intent = new Intent();
        intent.setPackage("com.jx.launcher");
        intent.setAction("com.zmapp.aidl.watchinfo");
        if (!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("market", "bind launcher Service fail");
        }
    }


}
