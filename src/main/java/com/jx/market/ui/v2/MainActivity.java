package com.jx.market.ui.v2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.HttpClientFactory;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.net.ResponseCacheManager;
import com.jx.market.common.notification.NotificationUtil;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.CacheManager;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.IosAlertDialog;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.v2.adapter.PagerMainAdapter;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.v2.view.PageIndicator;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;

/**
 * Main screen: a three-page ViewPager holding the home, category and settings fragments. It also
 * receives the upgrade-check result (request 2) and the request 16 result through
 * ApiRequestListener.
 */
public class MainActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {

    private ViewPager vp;
    private List<Fragment> mFragments;
    private static final int FIRST_ITEM_INDEX = 1;
    private int mCurrentPagePosition = FIRST_ITEM_INDEX;

    protected Session mSession;
    private boolean mIsChanged = false;

    private TextView errTipTv;
    private long mExitTime;
    /**
     * Window in milliseconds within which a second back press exits instead of showing the tip
     * again.
     */
    private static final int INTERVAL = 2000;
    private View mViewYinDao;
    private DbHolder mDbHolder;
    private Context mContext;

    @Override
    protected int getLayoutID() {
        return R.layout.v2_activity_main;
    }

    @Override
    protected void initListener() {
        // Swipe-back is enabled only on page 0, so on later pages a horizontal swipe reaches the
        // pager and moves back a page.
        vp.addOnPageChangeListener(new PageIndicator(act, dotHorizontal, POINT_LENGTH, new PageIndicator.OnPageScrolledLisenter() {
            @Override
            public void onPageScrolled(int index) {
                if (index != 0) {
                    setSwipeBackEnable(false);
                } else {
                    setSwipeBackEnable(true);
                }

            }
        }));

    }

    private LinearLayout dotHorizontal;
    /**
     * Must match the three fragments added in initData, or the indicator dots and the pages
     * disagree.
     */
    private static final int POINT_LENGTH = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = Session.get(this);
        mContext = this;
        registerReceivers();
        // An offline start shows a toast and a lasting tip; mNetworkReceiver hides the tip once a
        // network becomes available.
        if (!NetworkType.isConnectTONetWork(this)) {
            Utils.makeEventToast(this, getString(R.string.no_valid_network), false);
            showErrTip(getString(R.string.no_valid_network));
        }

        mDbHolder = new DbHolder(mContext);

        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventShowLibao(mContext,"首页",MyApplication.getInstance().getWatch_uid()+"");

        // With the permission granted and isFwatch true, a zero watch uid while online finishes
        // this screen and relaunches the app. The return skips the upgrade check and
        // showLibaoDialog. Offline, startup continues with uid 0.
        if(checkPermission(Manifest.permission.READ_PHONE_STATE) && isFwatch()) {
            if (MyApplication.getInstance().getWatch_uid() == 0) {
                if (NetworkType.isConnectTONetWork(this)) {
                    this.finish();
                    restartApp(getApplicationContext());
                    return;
                }
            }
        }

        if (Utils.isNeedCheckUpgrade(this.getApplicationContext())) {
            sendBroadcast(new Intent("com.jx.market.broadcast.check.upgrade"));
            // The check time is stored when the request is sent, before any result arrives.
            mSession.setUpdataCheckTime(System.currentTimeMillis());
            MarketAPI.checkUpgrade(this.getApplicationContext(), this);
        }

        showLibaoDialog(FIRST_ITEM_INDEX);
    }

    private boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install time, so they count as granted here.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void restartApp(Context context) {

        PackageManager pm = context.getPackageManager();
        if (pm == null) return;

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Without a launch intent for this package nothing is started.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Deep link: packageName, appId and appName must all be non-empty, otherwise the link is
     * ignored. The map keys match those built in analysisAndJump.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        ZyLog.i("", "进入MainActivity initIntentData");
        if (uri != null) {
            String packageName = uri.getQueryParameter("packageName");
            String appId = uri.getQueryParameter("appId");
            String appName = uri.getQueryParameter("appName");

            HashMap<String, String> boardData = new HashMap<String, String>();
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appName)) {
                boardData.put("appid", appId);
                boardData.put("name", appName);
                boardData.put("packagename", packageName);
                Intent i = new Intent(this, ProductDetailActivityV3.class);
                i.putExtra("extra.product.detail", boardData);
                startActivity(i);
                MobclickAgentUtil.onEventShowZtBroadCastDetail(this, appId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().delActivity(this);
        unregisterReceiver();
        this.exit();
    }

    protected void initView() {
        vp = (ViewPager) f(R.id.vp);
        errTipTv = (TextView) f(R.id.err_tip);
        mViewYinDao = (View) f(R.id.user_yindao);
        dotHorizontal = (LinearLayout) f(R.id.dot_horizontal);
    }

    protected void initData() {
        if (mSharedPrefs.getInt("main.user_yindao", 0) == 0) {
            mViewYinDao.setVisibility(View.VISIBLE);
        } else {
            mViewYinDao.setVisibility(View.GONE);

        }
        mViewYinDao.setVisibility(View.GONE);
        mFragments = new ArrayList<Fragment>();
        Fragment home = new MainHomeFragment();
        Fragment category = new MainCategoryFragment();
        Fragment setting = new MainSettingFragment();
        mFragments.add(home);
        mFragments.add(category);
        mFragments.add(setting);

        vp.setAdapter(new PagerMainAdapter(getSupportFragmentManager(), mFragments));
        // With three pages, a limit of 2 keeps every fragment alive, so switching tabs never
        // recreates one.
        vp.setOffscreenPageLimit(2);

        initIntentData();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // keep polling until the home fragment's view has been created
                if (home.getView() == null) {
                    vp.postDelayed(this, 50);
                }
            }
        };
        vp.postDelayed(runnable, 50);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("KnobEventEncoder", "onPageSelected()...i=" + i);
                if (i == 0) {
                    home.getView();
                } else if (i == 1) {
                    category.getView();
                } else if (i == 2) {
                    setting.getView();
                }

            }

        });
    }

    int mViewPagerIndex = 0;

    private void showErrTip(String tip) {
        if (errTipTv != null) {
            // A tip that is already showing keeps its text; the new text is used only when the
            // view was hidden.
            if (errTipTv.getVisibility() == View.GONE) {
                errTipTv.setText(tip);
                errTipTv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideErrTip() {
        if (errTipTv != null) {
            if (errTipTv.getVisibility() == View.VISIBLE) {
                errTipTv.setVisibility(View.GONE);
            }
        }
    }

    private String beforeTip = "";

    /**
     * The exit tip temporarily replaces any visible tip. beforeTip holds the replaced text, with
     * empty meaning none was showing, and after 1500 ms that text is restored or the view is
     * hidden.
     */
    private void showExitTip(String tip) {
        if (errTipTv != null) {
            if (beforeTip == null) {
                return;
            }
            beforeTip = "";
            if (errTipTv.getVisibility() == View.VISIBLE) {
                beforeTip = errTipTv.getText().toString();
            }
            errTipTv.setVisibility(View.VISIBLE);
            errTipTv.setText(tip);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (errTipTv != null) {
                        if (beforeTip == null) {
                            return;
                        }
                        if (beforeTip.equals("")) {
                            errTipTv.setVisibility(View.GONE);
                        } else {
                            errTipTv.setVisibility(View.VISIBLE);
                            errTipTv.setText(beforeTip);
                        }
                    }
                }
            }, 1500);
        }
    }

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can still arrive while the activity is finishing; its views are not
            // touched then.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    hideErrTip();
                } else {
                    showErrTip(getString(R.string.no_valid_network));
                }
                NetworkType.NetWorkChangeTip(context, intent);
            }

            // The proxy is detected again on every broadcast; when none is found, the client keeps
            // its current setting.
            HttpHost proxy = Utils.detectProxy(getApplicationContext());
            if (proxy != null) {
                HttpClientFactory.get().getHttpClient().useProxyConnection(proxy);
            }
        }
    };

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            String action = intent.getAction();
            // With the "package" data scheme, the scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            ZyLog.i("换断网下载", "packageName=" + packageName);
            // ACTION_PACKAGE_CHANGED is registered but matches neither branch, so it has no effect
            // here.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // A package has been added or replaced
                mSession.getDownloadManager().completeInstallation(packageName);
                if (replacing) {
                    // An in-place upgrade of an app on the upgrade list lowers the pending upgrade
                    // count by one.
                    if (DBUtils.queryUpdateProduct(getApplicationContext()).containsKey(packageName)) {
                        mSession.setUpgradeNumber(mSession.getUpgradeNumber() - 1);
                    }
                    DBUtils.removeUpgradable(getApplicationContext(), packageName);
                } else {
                    mSession.addInstalledApp(packageName);
                }
                ZyLog.i("换断网下载", "安装完成后进行删除安装包");
                mSession.getDownloadingList().remove(packageName);

                // deleteApk acts only on packages in getInstalledApps(), so it runs after the new
                // package is added above.
                deleteApk(packageName);
                removeAddApk(packageName);

                MobclickAgentUtil.onEventInstall(context, packageName);

            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // A package has been removed; an update's remove is followed by its add
                mSession.removeInstalledApp(packageName);
                DBUtils.removeUpgradable(getApplicationContext(), packageName);
            }
        }

    };

    /**
     * Removes only the first download record for the package, and its file, then returns.
     */
    private void removeAddApk(String packageName) {
        if (mDbHolder != null) {
            for (FileInfo fileInfo : mDbHolder.getFileInfo()) {
                if (packageName.equals(fileInfo.getPackageName())) {
                    ZyLog.i("zt", "removeAddApk fileInfo=" + fileInfo.toString());
                    mDbHolder.deleteFileInfo(fileInfo.getId());
                    String filePath = fileInfo.getFilePath();
                    File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        ZyLog.i("zt", "removeAddApk filePath=" + filePath);
                        apkFile.delete();
                    }
                    return;
                }
            }
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilterConnectivityChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mNetworkReceiver, intentFilterConnectivityChanged);

        IntentFilter intentFilterPackageChanged = new IntentFilter();
        intentFilterPackageChanged.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterPackageChanged.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilterPackageChanged.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Without the "package" scheme, package broadcasts would not match this filter.
        intentFilterPackageChanged.addDataScheme("package");
        this.registerReceiver(mInstallReceiver, intentFilterPackageChanged);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mInstallReceiver);
    }

    private void exitApp() {
        // mExitTime starts at 0, so the first press always shows the tip. Example: presses at t
        // and t+1500 ms exit; presses at t and t+2500 ms show the tip twice.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - mExitTime) > INTERVAL) {
            showExitTip(getString(R.string.click_angin_and_exit));
            mExitTime = System.currentTimeMillis();
        } else {
            this.exit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ZyLog.i("按键返回", "event=" + event);
        ZyLog.i("按键返回", "event.getKeyCode()=" + event.getKeyCode());
        ZyLog.i("按键返回", "event.getAction()=" + event.getAction());
        // Every back event is consumed, so the default handler never finishes the activity. Only
        // the first ACTION_DOWN without repeats counts.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    exitApp();
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void exit() {
        ResponseCacheManager.getInstance().clear();
        CacheManager.getInstance().clearFromMemory();

        // exit can run twice, after the second back press and again from onDestroy. Nulling
        // mSession makes the session teardown happen once.
        if (this.mSession != null) {
            mSession.deleteObservers();
            if (this.mSession.isAutoClearCache()) {
                Utils.clearCache(this.getApplicationContext());
            }
            this.mSession.close();
            this.mSession = null;
        }
        HttpClientFactory.get().close();
        this.finish();

    }

    @Override
    public void onSuccess(int requestId, Object result) {
        // Request 2 returns the number of upgradable apps as a decimal string; a null or empty
        // result does nothing.
        if (requestId == MarketAPI.ACTION_CHECK_UPGRADE) {
            ZyLog.d("zt", "ACTION_CHECK_UPGRADE");
            String upgradeCount = (String) result;
            if (null != upgradeCount && upgradeCount.length() > 0) {
                int upgradeNumber = Integer.parseInt(upgradeCount);
                Session.get(mContext).setUpgradeNumber(upgradeNumber);

                if (upgradeNumber > 0) {
                    NotificationUtil notificationUtil = new NotificationUtil(mContext, R.drawable.ic_launcher, getString(R.string.app_name),
                            getString(R.string.notification_update_info, upgradeNumber));
                    notificationUtil.notifyed();
                }
                // 通知
                if (upgradeNumber > 0 && !isSameData("updateapp")) {
                    // No dialog is shown on a finishing activity, whose window may already be
                    // gone.
                    if (isFinishing()) {
                        return;
                    }
                    IosAlertDialog iosAlertDialog = new IosAlertDialog(mContext).builder();
                    iosAlertDialog.setCancelable(false);
                    iosAlertDialog.setTitle(getString(R.string.kindly_reminder));
                    iosAlertDialog.setMsg(getString(R.string.notification_update_info, upgradeNumber)).setPositiveButton(getString(R.string.update_now), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent toDownLoadIntent = new Intent();
                            toDownLoadIntent.setClass(mContext, V2UpgradeActivityV2.class);
                            startActivity(toDownLoadIntent);
                        }
                    }).setNegativeButton(getString(R.string.reminder_torrow), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            saveMsg("updateapp");
                        }
                    }).show();
                }
            }
        } else if (requestId == 16) {
            HashMap<String, Object> dataMap = (HashMap<String, Object>) result;
            // With a null map the defaults apply, so status "0" stores a watch uid of 0.
            String status = "0";
            int watch_userid = 0;
            if (dataMap != null) {
                status = (String) dataMap.get("status");
                watch_userid = (Integer) dataMap.get("watch_userid");

                String chargeUrl = (String) dataMap.get("chargeurl");
                if (!TextUtils.isEmpty(chargeUrl)) {
                    MyApplication.getInstance().setChargeUrl(chargeUrl);
                }
            }

            if (status.equals("0")) {
                Session.get(getApplicationContext()).setWatchUid(watch_userid);
            }
        }

    }

    private void deleteApk(String packageName) {
        ZyLog.i("安装回调", "APKName=" + packageName);
        ArrayList<String> installApps = mSession.getInstalledApps();
        ZyLog.i("安装回调", "安装完成后获取安装的所有应用" + mSession.getInstalledApps());
        // Path: <external storage>/jx/market/<packageName>.apk.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx" + File.separator + "market" + File.separator + packageName + ".apk";
        ZyLog.i("安装回调", "APKPath=" + filePath);
        // Nothing is deleted unless the package is in the session's installed list; only the first
        // matching download record is removed.
        if (installApps != null) {
            for (String s : installApps) {
                if (packageName.equals(s)) {

                    DbHolder dbHolder = DbHolder.getInstance(this);
                    ArrayList<FileInfo> readInfoList = new ArrayList<>();
                    readInfoList = dbHolder.getFileInfo();
                    ZyLog.i("安装回调", "readInfoList=" + readInfoList);
                    if (readInfoList != null) {
                        for (FileInfo fileInfo : readInfoList) {
                            if (packageName.equals(fileInfo.getPackageName())) {
                                ZyLog.i("安装回调", "删除数据库中记录");
                                dbHolder.deleteFileInfo(fileInfo.getId());
                                break;
                            }
                        }
                    }
                    File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        ZyLog.i("安装回调", "file=" + apkFile);
                        apkFile.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onError(int requestId, int error) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            String content = getClipContent();
            ZyLog.i("消息栏", "复制板上面的字符串内容=" + content);
            if (content.equals("")) {
                return;
            }
            boolean isFormat = judgeSign(content);
            if (isFormat) {
                // Only the app's own marker is cleared, before parsing, so it is not acted on
                // again at the next resume; any other text the user copied stays.
                clearClipboard();
                analysisAndJump(content);
            } else
                ZyLog.i("消息栏", "复制板上面的字符串不符合标识要求");
        } catch (Exception e) {
            // Any exception in parsing or navigation is logged and ignored, so onResume still
            // completes.
            Log.e("Clipboard(", "Clipboard(:" + e.getMessage());
        }
    }

    /**
     * 获取剪切板内容
     */
    public static String getClipContent() {
        // Returns "" when there is no clip. A first item without text gives "null" from
        // String.valueOf, which judgeSign rejects because it does not start with '&'.
        MyApplication ctx = MyApplication.getInstance();
        String content = "";
        ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null && cmb.hasPrimaryClip()) {
            ClipData clipData = cmb.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                CharSequence text = clipData.getItemAt(0).getText();
                content = String.valueOf(text);
                if (!TextUtils.isEmpty(content)) {
                    return content;
                }
            }
        }
        return content;
    }

    /**
     * 清空剪切板
     */
    public static void clearClipboard() {
        MyApplication ctx = MyApplication.getInstance();
        ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            try {
                ClipData primaryClip = cmb.getPrimaryClip();
                cmb.setPrimaryClip(primaryClip);
                cmb.setText(null);
                ZyLog.i("消息栏", "清空复制板上面的字符串成功");
            } catch (Exception e) {
                ZyLog.i("消息栏", "清空复制板上面的字符串失败：" + e.getMessage());
            }
        }
    }

    public static boolean judgeSign(String content) {
        // Needs at least one character: an empty string throws here, which onResume avoids by
        // returning first. A lone "&" passes because it is both the first and the last character.
        String first = content.substring(0, 1);
        String last = content.substring(content.length() - 1);
        ZyLog.i("消息栏", "第一个字符=" + first + ",最后一个字符=" + last);
        if (first.equals("&") && last.equals("&"))
            return true;
        else
            return false;
    }

    /**
     * 解析和跳转页面
     */
    public void analysisAndJump(String content) {
        // Expected shape: &appId#appName#packageName#001&, or any four fields ending in 002.
        // Example: "&12#Clock#com.example.clock#001&" splits into
        // ["12","Clock","com.example.clock","001"].
        HashMap<String, String> boardData = new HashMap<String, String>();
        // Every '&' is removed, including any inside a field, not just the two markers.
        String realContent = content.replace("&", "");
        String[] array = realContent.split("#");
        for (int i = 0; i < array.length; i++) {
            ZyLog.i("消息栏", "解析出来的第" + i + "个字符串的信息=" + array[i]);
        }
        // split drops trailing empty fields, so "&a#b#c#&" yields three fields and is rejected.
        if (array.length != 4) {
            ZyLog.i("消息栏", "解析出来的字符串的信息不是四个");
            return;
        }
        String tag = array[array.length - 1];
        // Tags other than 001 and 002 are ignored.
        if (tag.equals("001")) {
            String appId = array[0];
            String appName = array[1];
            String package_name = array[2];
            boardData.put("appid", appId);
            boardData.put("name", appName);
            boardData.put("packagename", package_name);
            ZyLog.i("消息栏", "boardData=" + boardData);
            Intent i = new Intent(mContext, ProductDetailActivityV3.class);
            i.putExtra("extra.product.detail", boardData);
            startActivity(i);
        } else if (tag.equals("002")) {
            Intent intent = new Intent();
            intent.setClass(mContext, V2UserInfoActivity.class);
            startActivity(intent);
        }
    }
}
