/*
 * Lists the apps installed on the device and keeps the list current while the screen is open.
 * initData reads the installed packages into LocalAppV2Adapter and registers a receiver for
 * package broadcasts. That receiver adds a row when an app is installed and removes one when an
 * app is uninstalled, switching between the list and the empty view as the count changes. Tapping
 * a row launches that app by its package name. The adapter and the views come from initView, which
 * initData relies on having already run.
 */
package com.jx.market.ui.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.ui.v2.adapter.LocalAppV2Adapter;
import com.jx.market.ui.v2.util.V2Utils;

import java.util.HashMap;
import java.util.List;

/**
 * 已安装的应用 activity
 */
public class LocalAppV2Activity extends BaseActivity {
    public static final int REFRESH = 0;
    public static final int UPDATE_ITEM = 1;
    public static final int REMOVE_ITEM = 2;

    RecyclerView mRecyclerView;
    private LocalAppV2Adapter mAdapter;
    View emptyView;
    private HashMap<String, DownloadInfo> mDownloadingList;
    private DownloadManager mDownloadManager;
    private Session mSession;

    @Override
    protected int getLayoutID() {
        return MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_local_app_layout_circle : R.layout.v2_activity_local_app_layout;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initData registered, so it does not outlive the activity.
        unregisterReceiver(mInstallReceiver);
    }

    @Override
    protected void initListener() {

    }

    private void registerReceivers() {
        final IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        installFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so the filter only matches them when it
        // declares this scheme.
        installFilter.addDataScheme("package");
        registerReceiver(mInstallReceiver, installFilter);
    }

    @Override
    protected void initView() {
        findViewById(R.id.localapps_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = findViewById(R.id.empty_layout);
        TextView emptyText = ((TextView) emptyView.findViewById(R.id.tipslayout_error_text));
        emptyText.setText(R.string.no_apps_installed);
        initRecyclerView();
    }

    @Override
    protected void initData() {
        mSession = Session.get(this);
        mDownloadManager = mSession.getDownloadManager();
        mDownloadingList = mSession.getDownloadingList();
        loadInstalledApps();
        // The install and removal handlers switch the views again as the list fills or empties.
        if (mAdapter != null && mAdapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
        registerReceivers(); //注册安装和卸载的广播

        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "本地应用页面");
    }


    private void initRecyclerView() {

        mRecyclerView = (RecyclerView) findViewById(R.id.apps_content);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with no data; loadInstalledApps fills it.
        mAdapter = new LocalAppV2Adapter(this, null);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                AppItem item = mAdapter.getItem(position);
                if (item != null) {
                    if (V2Utils.isFastClick()) {
                        // The app is launched by package name, and only when V2Utils.isFastClick()
                        // returns true.
                        Utils.startActivity(LocalAppV2Activity.this, item.mPackageName);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadInstalledApps() {
        List<PackageInfo> packageInfos = Utils.getInstalledApps(this);
        PackageManager pm;
        AppItem item;
        pm = getPackageManager();
        for (PackageInfo pi : packageInfos) {
            item = new AppItem();
            Drawable appIcon = null;
            // If loading an icon runs out of memory, the item keeps a null icon, and the rest of
            // the list still loads.
            try {
                appIcon = pi.applicationInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Utils.W("OutOfMemoryError when loading icon drawables from installed apps.");
            }
            item.mIcon = appIcon;
            item.mAppName = pi.applicationInfo.loadLabel(pm).toString();

            // A missing or empty version name is replaced with the warning_unknown_version string.
            String versionName = TextUtils.isEmpty(pi.versionName) ? getString(R.string.warning_unknown_version) : pi.versionName;
            item.mCurrentVersion = versionName;
            item.mCurrentVersionString = "版本 " + versionName;
            item.mPackageName = pi.packageName;
            // The package name serves as the item key, and removeData looks items up by it.
            item.mKey = pi.packageName;

            if (mAdapter != null) {
                mAdapter.addData(item);
            }
        }
        // The list is refreshed once after all items are added, not once for each item.
        if (mAdapter != null)
            mAdapter.refresh();
    }

    public void onRemovedAppWithPackageName(String packageName) {
        if (mAdapter != null) {
            mAdapter.removeData(packageName);
            mAdapter.refresh();
            // Switches to the empty view when the last row has been removed.
            if (mAdapter.getItemCount() <= 0) {
                mRecyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onInstallAppWithPackageName(String packageName) {
        if (mAdapter != null) {
            // If getApkInfo cannot build an item for the package, nothing changes.
            AppItem item = AppItem.getApkInfo(this, packageName);
            if (item != null) {
                mAdapter.addData(item);
                mAdapter.refresh();
                mRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is closing are dropped, so the views are
            // not touched after teardown.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            String action = intent.getAction();
            // The data URI has the form package:<name>, so its scheme-specific part is the package
            // name. PACKAGE_CHANGED matches the filter but falls through both branches. An app
            // update arrives as a removal followed by an addition, so its row is dropped and then
            // added again.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                onInstallAppWithPackageName(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                onRemovedAppWithPackageName(packageName);
            }
        }
    };
}
