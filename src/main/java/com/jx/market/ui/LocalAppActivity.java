/*
 * Shows the device's installed apps in a two-column grid and launches an app when its cell is
 * tapped. onCreate loads every app that Utils.getInstalledApps reports into the adapter once.
 * After that, a package receiver that lives until onDestroy adds an item when a package is
 * installed and removes one when a package is removed. When the first load yields nothing, the
 * grid is hidden and a tip takes its place until an install arrives.
 */
package com.jx.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.LocalAppAdapter;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.widget.BaseActivity;

import java.util.HashMap;
import java.util.List;

public class LocalAppActivity extends BaseActivity {

    public static final int REFRESH = 0;
    public static final int UPDATE_ITEM = 1;
    public static final int REMOVE_ITEM = 2;
    private TextView mTxtTip;
    private HashMap<String, DownloadInfo> mDownloadingList;
    private Session mSession;
    private DownloadManager mDownloadManager;
    private LocalAppAdapter mAdapter;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_app_layout);
        mSession = Session.get(this);
        mDownloadManager = mSession.getDownloadManager();
        mDownloadingList = mSession.getDownloadingList();
        initView();
        initRecyclerView();
        // Loading happens before the receiver is registered, so package broadcasts only ever
        // change an adapter that is already filled.
        loadInstalledApps();
        // Runs once after the first load only; an install while the tip shows brings the grid back.
        if (mAdapter != null && mAdapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mTxtTip.setVisibility(View.VISIBLE);
        }
        registerReceivers();
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this,"本地应用页面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mInstallReceiver);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);
    }



    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Package events that arrive while the activity is finishing or destroyed are dropped.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // ACTION_PACKAGE_CHANGED passes the filter but matches neither branch below, so it
            // changes nothing.
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                onInstallAppWithPackageName(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Removals are handled whether or not they are part of an update. For an update,
                // the item comes back when the ACTION_PACKAGE_ADDED that follows arrives.
                onRemovedAppWithPackageName(packageName);
            }
        }

    };

    private void initView() {
        mTxtTip = (TextView) findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.no_apps_installed);
    }

    private void initRecyclerView() {
        mRecyclerView = findViewById(R.id.rcv_grid);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter starts without data. Every add or remove in this class is followed by a
        // refresh call.
        mAdapter = new LocalAppAdapter(this, null);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View itemview, int position) {
                AppItem item = mAdapter.getItem(position);
                if (item != null) {
                    // Launches the tapped app by package name, then asks the application to exit
                    // after a delay.
                    Utils.startActivity(LocalAppActivity.this, item.mPackageName);
                    MyApplication.getInstance().exitDelay();
                }
            }

        });
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public void onItemLongClick(View itemview, int position) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadInstalledApps() {
        List<PackageInfo> pInfos = Utils.getInstalledApps(this);
        PackageManager pm = getPackageManager();
        for (PackageInfo pInfo : pInfos) {
            AppItem item = new AppItem();
            Drawable drawable = null;
            // An OutOfMemoryError while loading an icon is logged, and the item is kept with a
            // null icon rather than dropped.
            try {
                drawable = pInfo.applicationInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Utils.W("OutOfMemoryError when loading icon drawables from installed apps.");
            }
            item.mIcon = drawable;
            item.mAppName = pInfo.applicationInfo.loadLabel(pm).toString();
            // A null or empty versionName falls back to the unknown-version string, and the
            // display string puts a fixed label in front of that value.
            String versionName = TextUtils.isEmpty(pInfo.versionName) ? getString(R.string.warning_unknown_version)
                    : pInfo.versionName;
            item.mCurrentVersion = versionName;
            item.mCurrentVersionString = "版本 " + versionName;
            item.mPackageName = pInfo.packageName;
            // The package name also serves as the item key.
            item.mKey = pInfo.packageName;
            if (mAdapter != null) {
                mAdapter.addData(item);
            }

        }
        if (mAdapter != null) {
            // The adapter is refreshed once after all items are added, not once per item.
            mAdapter.refresh();
        }
    }

    public void onRemovedAppWithPackageName(String packageName) {
        if (mAdapter != null) {
            mAdapter.removeData(packageName);
            mAdapter.refresh();
        }
    }

    public void onInstallAppWithPackageName(String packageName) {
        if (mAdapter != null) {
            // If getApkInfo returns null, the grid and the tip are left untouched.
            AppItem item = AppItem.getApkInfo(this, packageName);
            if (item != null) {
                mAdapter.addData(item);
                mAdapter.refresh();
                // A successful install makes the grid visible and hides the tip, undoing the empty
                // state set in onCreate.
                mRecyclerView.setVisibility(View.VISIBLE);
                mTxtTip.setVisibility(View.GONE);
            }

        }
    }

}
