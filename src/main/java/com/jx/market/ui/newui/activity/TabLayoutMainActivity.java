/*
 * Hosts the main screen: a three-page ViewPager (home, downloads, mine) driven by a bottom
 * navigation bar, with a knob encoder whose scroll target follows the visible page. onCreate sets
 * up the encoder and may start an upgrade check, whose result arrives in onSuccess. It also
 * registers a package broadcast receiver that keeps the Session's installed, upgrade and
 * downloading lists in step and deletes finished APKs through deleteApk and removeAddApk. initView
 * builds the pages, two page listeners and a navigation listener, which share indexPage and
 * menuItem. The encoder follows the lifecycle through onResume, onPause, onDestroy and
 * dispatchKeyEvent, and Back must be pressed twice within two seconds to exit.
 */
package com.jx.market.ui.newui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.jx.knobencoder.KnobEventEncoder;
import com.jx.knobencoder.helper.KnobEventEncoderHelper;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.notification.NotificationUtil;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.AntiShakeUtils5;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.IosAlertDialog;
import com.jx.market.ui.newui.adapter.ViewPagerAdapter;
import com.jx.market.ui.newui.fragment.NavigationDownloadMgrFragment;
import com.jx.market.ui.newui.fragment.NavigationHomeFragment;
import com.jx.market.ui.newui.fragment.NavigationMineFragment;
import com.jx.market.ui.v2.BaseActivity;
import com.jx.market.ui.v2.V2UpgradeActivityV2;
import com.jx.market.ui.v2.util.NetworkType;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as both click listener and API listener; only the API callbacks carry logic.
 */
public class TabLayoutMainActivity extends BaseActivity implements View.OnClickListener, ApiAsyncTask.ApiRequestListener {

    TextView title;
    ImageView searchBar;
    TextClock time;

    protected Session mSession;

    private Context mContext;

    /**
     * Download-record database made in onCreate and used by removeAddApk; deleteApk reaches the
     * records through DbHolder.getInstance instead.
     */
    private DbHolder mDbHolder;


    BottomNavigationView navigation;
    ViewPager viewpager;
    private MenuItem menuItem;
    /**
     * Page index 0 to 2, shared by both page listeners, the navigation listener and the knob
     * callback. onPageScrolled also writes it, so during a swipe it holds the left-hand one of the
     * two pages on screen.
     */
    private int indexPage=0;
    private KnobEventEncoder knobEventEncoder;

    private NavigationDownloadMgrFragment navigationDownloadMgrFragment;
    private NavigationHomeFragment navigationHomeFragment;
    private NavigationMineFragment navigationMineFragment;

    @Override
    protected int getLayoutID() {
        return R.layout.v3_tablayout_main;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(14);
        super.onCreate(savedInstanceState);

        mSession = Session.get(this);
        mContext = this;
        // The encoder comes from the helper for this activity. Its onCreate runs first, and the
        // activity's onResume, onPause, onDestroy and key events are forwarded to it further down.
        knobEventEncoder=KnobEventEncoderHelper.getEncoder(this);
        knobEventEncoder.onCreate();
        knobEventEncoder.setScrollView(title);



        // Only warns when offline. Startup continues, and the upgrade check below still runs if it
        // is due.
        if (!NetworkType.isConnectTONetWork(this)) {
            Utils.makeEventToast(this, getString(R.string.no_valid_network), false);
        }
        //  检查升级
        boolean needCheck = Utils.isNeedCheckUpgrade(getApplicationContext());
        // When a check is due, the broadcast goes out and the check time is stored in the Session
        // before the request. MarketAPI then reports back to onSuccess with ACTION_CHECK_UPGRADE.
        if (needCheck) {
            Intent intent = new Intent("com.jx.market.broadcast.check.upgrade");
            sendBroadcast(intent);
            mSession.setUpdataCheckTime(System.currentTimeMillis());
            MarketAPI.checkUpgrade(getApplicationContext(), this);
        }

        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // unregistering a receiver that is not registered throws.
        registerReceivers();
        mDbHolder = new DbHolder(mContext);


        setSwipeBackEnable(false);
        MyApplication.getInstance().addActivity(this);

        // Knob events that pass the AntiShakeUtils5 gate are only logged with the current page.
        // None of these callbacks changes the page or scrolls anything.
        knobEventEncoder.setEventListener(new KnobEventEncoder.KnobEventListener() {
            @Override
            public void dispatchEvent(int direction, long eventTime, float[] horizontalAndVerticalProportion) {
                // A refused event returns before updateLastClickTime, so only accepted events
                // record a new time.
                if(!AntiShakeUtils5.canResponseClick()) return;
                AntiShakeUtils5.updateLastClickTime();
                Log.e("AAAA","direction="+direction+"  indexPage:"+indexPage);

            }

            @Override
            public void onScrollEvent(int motionValue) {

            }

            @Override
            public boolean onScrollEvent2(int motionValue) {
                return false;
            }

            @Override
            public void overScrollEvent(int direction, float distance) {

            }

            @Override
            public boolean overScrollEvent2(int direction, float distance) {
                return false;
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        navigation =(BottomNavigationView) findViewById(R.id.navigation);
        viewpager =(ViewPager) findViewById(R.id.viewpager);



        // Pages are added in the order of the bottom menu items: position 0 home, 1 downloads, 2
        // mine. Both page listeners and the navigation listener rely on that mapping.
        ViewPagerAdapter mPagerAdapter =new ViewPagerAdapter(getSupportFragmentManager());

        navigationHomeFragment=new NavigationHomeFragment();
        navigationDownloadMgrFragment=new NavigationDownloadMgrFragment();
        navigationMineFragment=new NavigationMineFragment();

        mPagerAdapter.addFragment(navigationHomeFragment);
        mPagerAdapter.addFragment(navigationDownloadMgrFragment);
        mPagerAdapter.addFragment(navigationMineFragment);

        viewpager.setAdapter(mPagerAdapter);
        viewpager.setCurrentItem(0);
        //保留其余页面，防止这三页重新刷新
        viewpager.setOffscreenPageLimit(3);

        // Posted so it runs after the pager has laid out its pages. The home fragment's
        // RecyclerView may still be null then; in that case the knob keeps its earlier target
        // until a page change sets one.
        viewpager.post(new Runnable() {
            @Override
            public void run() {
                if(navigationHomeFragment!=null&&navigationHomeFragment.getRecyclerView()!=null)
                    knobEventEncoder.setScrollView(navigationHomeFragment.getRecyclerView());
            }
        });

        // ViewPager delivers events both to this set listener and to the one added further down.
        // This one points the knob at the visible page's scrolling view.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indexPage=position;

            }

            @Override
            public void onPageSelected(int position) {
                indexPage=position;

                // Each page hands out its scroll view through a differently named getter, so the
                // index picks which getter to call.
                if(indexPage==0){
                    knobEventEncoder.setScrollView(navigationHomeFragment.getRecyclerView());
                }else if(indexPage==1){
                    knobEventEncoder.setScrollView(navigationDownloadMgrFragment.getmRecyclerView());
                }else if(indexPage==2){
                    knobEventEncoder.setScrollView(navigationMineFragment.getNestedScrollView());
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //监听
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each case sets indexPage, moves the pager and retargets the knob directly. When
                // the page actually changes, onPageSelected then sets the same target again.
                // Returning true lets the bar mark the item as selected, and unknown ids return
                // false.
                switch (item.getItemId()){
                    case R.id.action_main:
                        indexPage=0;
                        viewpager.setCurrentItem(indexPage);
                        knobEventEncoder.setScrollView(navigationHomeFragment.getRecyclerView());
                        return true;
                    case R.id.action_download:
                        indexPage=1;
                        viewpager.setCurrentItem(indexPage);
                        knobEventEncoder.setScrollView(navigationDownloadMgrFragment.getmRecyclerView());
                        return true;
                    case R.id.action_mine:
                        indexPage=2;
                        viewpager.setCurrentItem(indexPage);
                        knobEventEncoder.setScrollView(navigationMineFragment.getNestedScrollView());
                        return true;
                }
                return false;
            }
        });

        //viewPager 监听
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the bar in step with swipes. It unchecks the last item, or item 0 while no
            // page change has been recorded yet, since that item starts checked. It then checks
            // the item at the new position; swiping to page 2, for example, checks the mine item.
            @Override
            public void onPageSelected(int position) {
                if (menuItem != null) {
                    menuItem.setChecked(false);
                }else{
                    navigation.getMenu().getItem(0).setChecked(false);
                }
                menuItem = navigation.getMenu().getItem(position);
                menuItem.setChecked(true);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
    @Override
    protected void initListener() {

    }

    /**
     * 删除安装完成的应用apk安装包
     *
     * @param packageName
     */
    private void deleteApk(String packageName) {
        ZyLog.i("zt","APKName="+packageName);
        ArrayList<String> installedApps= mSession.getInstalledApps();
        ZyLog.i("zt","安装完成后获取安装的所有应用"+mSession.getInstalledApps());
        // The path is fixed under external storage: package com.example.app maps to
        // <external>/jx/market/com.example.app.apk. A file stored anywhere else is only reached by
        // removeAddApk, which uses the path kept in the record.
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx" + File.separator + "market";
        String apkPath = downloadDir + File.separator + packageName + ".apk";
        ZyLog.i("zt","APKPath="+apkPath);
        // Nothing happens unless the package is in the Session's installed list. Each matching
        // entry removes the first download record with that package name and then the file, so a
        // repeated entry repeats the work on whatever records are left.
        if (installedApps != null){
            for (String installedPackage : installedApps ){
                if (packageName.equals(installedPackage)){
                    DbHolder dbHolder = DbHolder.getInstance(this);
                    List<FileInfo> readInfoList = new ArrayList<>();
                    readInfoList = dbHolder.getFileInfo();
                    ZyLog.i("zt","readInfoList="+readInfoList);
                    if (readInfoList != null){
                        for (FileInfo fileInfo : readInfoList){
                            if (packageName.equals(fileInfo.getPackageName())){
                                ZyLog.i("zt","删除数据库中记录");
                                dbHolder.deleteFileInfo(fileInfo.getId());
                                break;
                            }
                        }
                    }
                    File file = new File(apkPath);
                    if (file.exists()){
                        ZyLog.i("zt","file="+file);
                        file.delete();
                    }
                }
            }
        }

    }

    /**
     * 移除该应用的下载记录及对应的apk文件
     *
     * @param packageName
     */
    private void removeAddApk(String packageName) {
        // Skipped when mDbHolder is null. Only the first record whose package name matches is
        // removed, together with the file at that record's stored path.
        if (mDbHolder != null) {
            List<FileInfo> readInfoList = mDbHolder.getFileInfo();
            for (FileInfo fileInfo : readInfoList) {
                if (packageName.equals(fileInfo.getPackageName())) {
                    ZyLog.i("zt","removeAddApk fileInfo="+fileInfo.toString());
                    mDbHolder.deleteFileInfo(fileInfo.getId());
                    String filePath = fileInfo.getFilePath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        ZyLog.i("zt","removeAddApk filePath="+filePath);
                        file.delete();
                    }
                    break;
                }
            }
        }
    }

    /***
     *
     * 注册广播
     */
    private void registerReceivers() {
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them. ACTION_PACKAGE_CHANGED is accepted here, but neither branch of the
        // receiver handles it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);
    }

    /***
     * 注销广播
     */
    private void unregisterReceiver() {
        unregisterReceiver(mInstallReceiver);
    }

    /**
     * True for two seconds after the first Back press; a second press within that window exits.
     */
    private boolean mIsExit;

    /**
     * 应用安装、卸载的广播接收器
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that reach a finishing or destroyed activity are dropped, so no Session
            // or file work runs from a closing screen.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            String action = intent.getAction();
            Uri dataUri = intent.getData();
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name, such as com.example.app.
            String packageName = dataUri.getSchemeSpecificPart();
            ZyLog.i("换断网下载", "packageName=" + packageName);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // EXTRA_REPLACING is true when an installed app was updated. An update of an app on
                // the upgrade list consumes one pending upgrade instead of adding a new installed
                // entry.
                boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                mSession.getDownloadManager().completeInstallation(packageName);
                if (isUpdate) {
                    if (DBUtils.queryUpdateProduct(getApplicationContext()).containsKey(packageName)) {
                        // Example: with 3 pending upgrades, updating an app that
                        // queryUpdateProduct lists leaves 2. The upgradable entry is removed on
                        // the next line whether or not it was listed.
                        mSession.setUpgradeNumber(mSession.getUpgradeNumber() - 1);
                    }
                    DBUtils.removeUpgradable(getApplicationContext(), packageName);
                } else {
                    mSession.addInstalledApp(packageName);
                }
                ZyLog.i("换断网下载", "安装完成后进行删除安装包");
                HashMap<String, DownloadInfo> downloadlist = mSession.getDownloadingList();

                // The downloading list is keyed by package name, and removing a name that is
                // absent leaves the map unchanged.
                downloadlist.remove(packageName);
                // 清除安装包
                deleteApk(packageName);
                // Runs after deleteApk, which may already have removed the first matching record.
                // This call then removes the next matching record, if any, and the file at its
                // stored path.
                removeAddApk(packageName);

                //上报安装事件
                MobclickAgentUtil.onEventInstall(context, packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // An update's remove is followed by its add, so the app stays installed.
                mSession.removeInstalledApp(packageName);
                // A full uninstall also drops any upgradable entry for the package.
                DBUtils.removeUpgradable(getApplicationContext(), packageName);
            }

        }
    };




    /**
     * The receiver and the encoder are released after super.onDestroy; both were set up in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        knobEventEncoder.onDestroy();
    }

    /**
     * 返回键按两次退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press shows the toast and arms mIsExit. A second press within 2000 ms
        // ends the whole process with System.exit(0), not just this activity. Other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsExit) {
                mIsExit = false;
                System.exit(0); // 确定退出，退出程序
            } else {
                Toast.makeText(TabLayoutMainActivity.this, "再操作一次退出", Toast.LENGTH_SHORT)
                        .show();
                mIsExit = true;
                // 利用handler延迟发送更改状态信息
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsExit = false; // 取消退出
                    }
                }, 2000);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

    }


    @Override
    public void onSuccess(int requestType, Object result) {
        // The upgrade count arrives as a string. For "3", it is parsed to 3, saved in the Session,
        // posted as a notification once POST_NOTIFICATIONS is granted, and shown in a dialog
        // unless isSameData("updateapp") holds. A null or empty string skips all of this.
        if (requestType == MarketAPI.ACTION_CHECK_UPGRADE) {
            ZyLog.d("zt","ACTION_CHECK_UPGRADE");
            String count = (String) result;
            int number;
            if (count != null && count.length() > 0) {
                number = Integer.parseInt(count);
                Session.get(mContext).setUpgradeNumber(number);
                // The notification is posted only if the permission is granted and the count is
                // above 0.
                XXPermissions.with(this)
                        .permission(Permission.POST_NOTIFICATIONS)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // number is read inside the callback, which Java allows because it
                                // is assigned exactly once above and so is effectively final.
                                if (number > 0) {
                                    new NotificationUtil(mContext,
                                            R.drawable.ic_launcher,
                                            getString(R.string.app_name),
                                            getString(R.string.notification_update_info, number)).notifyed();
                                }

                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {

                            }
                        });

                // The dialog cannot be cancelled, so the user must choose. Update now opens
                // V2UpgradeActivityV2; remind tomorrow passes the same updateapp key to saveMsg
                // that isSameData is asked about here.
                if (number > 0 && !isSameData("updateapp")) {
                    // A dialog cannot be attached to an activity that is finishing, so the prompt
                    // is dropped in that case.
                    if (isFinishing()) {
                        return;
                    }
                    IosAlertDialog dialog = new IosAlertDialog(mContext).builder();
                    dialog.setCancelable(false);
                    dialog.setTitle(getString(R.string.kindly_reminder));
                    dialog.setMsg(getString(R.string.notification_update_info, number))
                            .setPositiveButton(getString(R.string.update_now),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // 跳升级
                                            Intent intent = new Intent();
                                            intent.setClass(mContext, V2UpgradeActivityV2.class);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(getString(R.string.reminder_torrow),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            saveMsg("updateapp");
                                        }
                                    }).show();
                }
            }
        } else if (requestType == 16) {
            // The result is a map. If the map is null, status stays "0" and watch uid 0 is stored.
            // Otherwise watch_userid is stored in the Session only when status is "0", and a
            // non-empty chargeurl is saved on the application whatever the status.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
            String st = "0";
            int watch_uid = 0;
            if (resultMap != null) {
                st = (String) resultMap.get("status");

                watch_uid = (Integer) resultMap.get("watch_userid");

                String url = (String) resultMap.get("chargeurl");
                if (!TextUtils.isEmpty(url)) {
                    MyApplication.getInstance().setChargeUrl(url);
                }

            }
            if (st.equals("0")) {
                Session.get(getApplicationContext()).setWatchUid(watch_uid);
            }
        }
    }

    /**
     * Failures of any request are ignored: no state changes and no message is shown.
     */
    @Override
    public void onError(int requestType, int errorCode) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwarded after super.onResume, matching onPause below, so the encoder runs only while
        // the screen is in the foreground.
        knobEventEncoder.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        knobEventEncoder.onPause();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes to the encoder first. Its result is ignored and normal dispatch
        // always follows, so the key still reaches the views and onKeyDown.
        knobEventEncoder.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }


}
