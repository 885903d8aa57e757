/*
 * Lists every installed app returned by Utils.getInstalledApps and lets the user uninstall one
 * from its row's delete button. A package broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It keeps the list in sync: an added package is appended through
 * AppItem.getApkInfo, and a removed package is dropped by name. Whenever the adapter becomes
 * empty, the list is hidden and a "no apps installed" tip is shown; an install makes the list
 * visible again.
 */
package com.jx.market.ui.v2;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.UninstallManagerAdapter;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;

import java.util.HashMap;
import java.util.List;

public class V2UninstallManagerActivity extends com.jx.market.common.widget.BaseActivity {
    public static final int REFRESH = 0;  //界面变化
    public static final int UPDATE_ITEM = 1; //更新条目
    public static final int REMOVE_ITEM = 2; //移除条目

    private ImageView imgBack;
    private TextView mTitle;
    private UninstallManagerAdapter mUninstallAdapter = null;
    private View mCommonBar;
    private TextView mTxtTip;
    private Session mSession;

    private DownloadManager mDownloadManager;
    private HashMap<String, DownloadInfo> mDownloadingList;

    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either layout must provide the ids looked up later (txt_tip, img_back, txt_title,
        // rcv_article), or findViewById returns null.
        setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_download_manager_circle : R.layout.v2_activity_download_manager);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, so the filter needs this scheme to match
        // them at all.
        filter.addDataScheme("package");
        this.registerReceiver(mInstallReceiver, filter);

        mSession = Session.get(this);
        mDownloadManager = mSession.getDownloadManager();
        mDownloadingList = mSession.getDownloadingList();
        // initRecyclerView has to run before loadInstalledApps. That method adds items only when
        // mUninstallAdapter is non-null, so with the order swapped every app would be skipped
        // without error.
        initView();
        initRecyclerView();
        loadInstalledApps();

        // When no apps were loaded, the list is hidden and the tip is shown instead.
        if (mUninstallAdapter.getItemCount() <= 0) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mTxtTip.setVisibility(View.VISIBLE);
        }
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "卸载页面");

        knobEventEncoder.setScrollView(mRecyclerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registerReceiver call in onCreate, so the receiver stops receiving
        // broadcasts after this point.
        unregisterReceiver(mInstallReceiver);
    }

    private void initView() {
        mTxtTip = findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.no_apps_installed);

        ImageView backView = (ImageView) findViewById(R.id.img_back);
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.menu_3));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView = findViewById((R.id.rcv_article));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no data; loadInstalledApps fills it later through addData and a
        // single refresh.
        mUninstallAdapter = new UninstallManagerAdapter(this, null);
        mUninstallAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                AppItem item = mUninstallAdapter.getItem(position);
            }
        });

        mUninstallAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {

            }
        });

        mUninstallAdapter.setOnItemClickDelButtonListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                AppItem item = mUninstallAdapter.getItem(position);
                // This only launches the system uninstall. The row is removed later, when the
                // resulting ACTION_PACKAGE_REMOVED reaches mInstallReceiver.
                Utils.uninstallApk(V2UninstallManagerActivity.this, item.mPackageName);
            }
        });
        mRecyclerView.setAdapter(mUninstallAdapter);
    }

    /**
     * Load all installed apps into the list.
     */
    private void loadInstalledApps() {
        List<PackageInfo> packages = Utils.getInstalledApps(this);
        PackageManager pm = this.getPackageManager();
        for (PackageInfo packageInfo : packages) {
            final AppItem item = new AppItem();
            Drawable icon = null;
            // An OutOfMemoryError while loading one icon is logged, and that app keeps a null icon
            // instead of aborting the whole scan.
            try {
                icon = packageInfo.applicationInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Utils.W("OutOfMemoryError when loading icon drawables from installed apps.");
            }
            item.mIcon = icon;
            item.mAppName = packageInfo.applicationInfo.loadLabel(pm).toString();

            // A null or empty versionName is replaced with the "unknown version" warning string.
            String currentVersion = TextUtils.isEmpty(packageInfo.versionName) ?
                    getString(R.string.warning_unknown_version) : packageInfo.versionName;
            item.mCurrentVersion = currentVersion;
            // The label is the "banben" string, a space, then the version; for a version "1.2.0"
            // it reads "<banben> 1.2.0".
            item.mCurrentVersionString = getString(R.string.banben) + " " + currentVersion;
            item.mPackageName = packageInfo.packageName;
            item.mKey = packageInfo.packageName;
            if (mUninstallAdapter != null) {
                mUninstallAdapter.addData(item);
            }
        }
        // The refresh runs once after the loop instead of once per added app.
        if (mUninstallAdapter != null) {
            mUninstallAdapter.refresh();
        }
    }

    /**
     * The item is removed by package name. Only a transition to empty changes visibility: the list
     * is hidden and the tip shown.
     */
    public void onRemovedAppWithPackageName(String packageName) {
        if (mUninstallAdapter != null) {
            mUninstallAdapter.removeData(packageName);
            mUninstallAdapter.refresh();
            if (mUninstallAdapter.getItemCount() <= 0) {
                mRecyclerView.setVisibility(View.INVISIBLE);
                mTxtTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Nothing happens when getApkInfo returns null for the package. Otherwise the item is
     * appended, and the list is shown with the tip set to GONE.
     */
    public void onInstallAppWithPackageName(String packageName) {
        if (mUninstallAdapter != null) {
            AppItem item = AppItem.getApkInfo(this, packageName);
            if (item != null) {
                mUninstallAdapter.addData(item);
                mUninstallAdapter.refresh();
                mRecyclerView.setVisibility(View.VISIBLE);
                mTxtTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receive installing intents
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing or destroyed are ignored.
            // ACTION_PACKAGE_CHANGED matches the filter but falls through both branches.
            if (!isFinishing() && !isDestroyed()) {
                String action = intent.getAction();
                // For a URI such as "package:com.example.app", the scheme-specific part is the
                // bare package name "com.example.app".
                String packageName = intent.getData().getSchemeSpecificPart();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    onInstallAppWithPackageName(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    onRemovedAppWithPackageName(packageName);
                }
            }
        }
    };

}
