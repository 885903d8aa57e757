/*
 * Hosts the market's three-tab home screen and owns the app-wide exit path. onCreate builds the
 * tabs, each an embedded activity started from an Intent, and registers two receivers that live
 * until onDestroy. One receiver points the shared HTTP client at a proxy whenever one is detected
 * after a connectivity change. The other keeps the session's installed, upgradable and downloading
 * records in step with package installs and removals. Every back press is consumed here, and two
 * presses within INTERVAL clear the caches, close the HTTP client and the session, and finish the
 * activity.
 */
package com.jx.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.HttpClientFactory;
import com.jx.market.common.net.ResponseCacheManager;
import com.jx.market.common.util.CacheManager;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.Utils;
import com.jx.market.common.widget.BaseTabActivity;

import java.util.HashMap;

import org.apache.http.HttpHost;

public class HomeTabActivity extends BaseTabActivity {

    private static final String TAB_HOME = "home";
    private static final String TAB_APP = " app";
    private static final String TAB_RANK = "rank";

    /**
     * Window in milliseconds for the second back press. A press at 10000 followed by one at 11500
     * is 1500 apart, which is not above 2000, so the app exits.
     */
    private static final int INTERVAL = 2000;
    private TabHost mTabHost;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * is always far more than INTERVAL after it and only shows the toast.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Paired with unregisterReceiver in onDestroy, so both receivers live exactly as long as
        // this activity.
        registerReceivers();
        setContentView(R.layout.activity_home_tab_main);
        HashMap<String, Object> values = (HashMap<String, Object>) getIntent()
                .getSerializableExtra("extra.home.data");
        initView(values);
        // Right after the check broadcast is sent, the session records the current time as the
        // moment of the latest upgrade check.
        if (Utils.isNeedCheckUpgrade(getApplicationContext())) {
            sendBroadcast(new Intent("com.jx.market.broadcast.check.upgrade"));
            mSession.setUpdataCheckTime(System.currentTimeMillis());
        }

        MyApplication.getInstance().addActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private void registerReceivers() {
        // The first filter matches connectivity changes. The second, with the package data scheme,
        // matches install, remove and change broadcasts, whose data URI carries the package name.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);

    }

    private void unregisterReceiver() {
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mInstallReceiver);
    }

    private void initView(HashMap<String, Object> values) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() has to run before addTab, because it looks up the tab widget and content area
        // that the tabs are added to.
        mTabHost.setup();
        // Each tab gets its own freshly inflated indicator, because a view can have only one
        // parent and cannot be shared between tabs.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_tab,
                null);
        ((TextView) layout.findViewById(R.id.tv_title)).setText(R.string.menu_title1);
        ((ImageView) layout.findViewById(R.id.iv_mark)).setImageResource(R.drawable.main_tab_index_selector);
        // The first two tabs both host ProductTabActivity and differ only in the category extras
        // it receives; only the home tab also passes a category id of "0".
        Intent homeintent = new Intent(this, ProductTabActivity.class);
        homeintent.putExtra("extra.category", "main");
        homeintent.putExtra("extra.category.id", "0");
        TabSpec spec = mTabHost.newTabSpec(TAB_HOME).setIndicator(layout).setContent(homeintent);
        mTabHost.addTab(spec);

        layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        ((TextView) layout.findViewById(R.id.tv_title)).setText(R.string.menu_title2);
        ((ImageView) layout.findViewById(R.id.iv_mark)).setImageResource(R.drawable.main_tab_game_selector);
        Intent gamesintent = new Intent(this, ProductTabActivity.class);
        gamesintent.putExtra("extra.category", "game");
        spec = mTabHost.newTabSpec(TAB_APP).setIndicator(layout).setContent(gamesintent);
        mTabHost.addTab(spec);

        layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        ((TextView) layout.findViewById(R.id.tv_title)).setText(R.string.menu_title3);
        ((ImageView) layout.findViewById(R.id.iv_mark)).setImageResource(R.drawable.main_tab_soft_selector);
        // The third tab hosts AdminMainActivity with no extras.
        Intent manageintent = new Intent(this,AdminMainActivity.class);
        spec = mTabHost.newTabSpec(TAB_RANK).setIndicator(layout).setContent(manageintent);
        mTabHost.addTab(spec);
    }

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the activity is finishing or destroyed, so they
            // are ignored at that point.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // When no proxy is detected, the client is left as it was; only a non-null host
            // switches it to proxy connections.
            HttpHost host = Utils.detectProxy(getApplicationContext());
            if (host != null) {
                HttpClientFactory.get().getHttpClient().useProxyConnection(host);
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
            // The package name is the scheme-specific part of the package: URI that the filter
            // requires.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // EXTRA_REPLACING marks an update of an existing app. Updates of an upgradable app
                // lower the upgrade count, and every update leaves the upgradable list, while
                // fresh installs are added to the installed set.
                boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // The download manager is told the install finished for fresh installs and updates
                // alike.
                mSession.getDownloadManager().completeInstallation(packageName);
                if (isUpdate) {
                    if (DBUtils.queryUpdateProduct(getApplicationContext()).containsKey(packageName)) {
                        mSession.setUpgradeNumber(mSession.getUpgradeNumber() - 1);
                    }
                    DBUtils.removeUpgradable(getApplicationContext(), packageName);
                } else {
                    mSession.addInstalledApp(packageName);
                }
                // Once installed, the package no longer counts as downloading, whichever branch
                // ran above.
                mSession.getDownloadingList().remove(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // An update's remove is followed by its add, so the app stays installed.
                mSession.removeInstalledApp(packageName);
                // A fully uninstalled app also leaves the upgradable list. ACTION_PACKAGE_CHANGED
                // matches neither branch and has no effect here.
                DBUtils.removeUpgradable(getApplicationContext(), packageName);
            }
        }
    };

    /**
     * try to exit Application
     */
    private void exitApp() {
        // A first press, or a press more than INTERVAL after the last toast, shows the toast and
        // restarts the window; a press within the window calls exit.
        if ((System.currentTimeMillis() - mExitTime) > INTERVAL) {
            Utils.makeEventToast(this, getString(R.string.click_angin_and_exit), false);
            mExitTime = System.currentTimeMillis();
        } else {
            exit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back key event is consumed, down and up alike, so the default back handling never
        // runs. Only the first down of a press counts toward exiting, not auto-repeats.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                exitApp();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * exit Application
     */
    private void exit() {
        // Memory caches and session observers are cleared first. The disk cache is cleared only
        // when the session's auto-clear setting is on.
        ResponseCacheManager.getInstance().clear();
        CacheManager.getInstance().clearFromMemory();
        mSession.deleteObservers();
        if (mSession.isAutoClearCache()) {
            Utils.clearCache(getApplicationContext());
        }
        // The HTTP client and the session are closed before mSession is set to null and the
        // activity finishes, because close still needs the reference.
        HttpClientFactory.get().close();
        mSession.close();
        mSession = null;
        finish();
    }
}
