/*
 * Lists the installed apps with an uninstall button on each row, and keeps the list in step with
 * package broadcasts while it is open. onCreate registers the package receiver, sets up views and
 * the adapter, then fills the adapter from Utils.getInstalledApps. A delete tap only starts the
 * uninstall. The row goes away when the PACKAGE_REMOVED broadcast reaches
 * onRemovedAppWithPackageName, and PACKAGE_ADDED adds a row through onInstallAppWithPackageName.
 * The receiver is unregistered in onDestroy.
 */
package com.jx.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.jx.market.common.widget.BaseActivity;

import java.util.HashMap;
import java.util.List;

public class UninstallManagerActivity extends BaseActivity {
	
	
	public static final int REFRESH = 0;
	public static final int UPDATE_ITEM = 1;
	public static final int REMOVE_ITEM = 2;
	
	private Session mSession;


	
	private UninstallManagerAdapter mUninstallAdapter;
	private DownloadManager mDownloadManager;
	private View mCommonBar;
	private TextView mTitle;


	private HashMap<String, DownloadInfo> mDownloadingList;
	

	private TextView mTxtTip;
	private ImageView imgBack;

	RecyclerView mRecyclerView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		// PACKAGE_CHANGED is subscribed to but onReceive ignores it. The "package" scheme is
		// needed because these broadcasts carry package: URIs.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addDataScheme("package");
		registerReceiver(mInstallReceiver, intentFilter);
		mSession = Session.get(this);
		mDownloadManager = mSession.getDownloadManager();
		mDownloadingList = mSession.getDownloadingList();
		initView();
		initRecyclerView();
		loadInstalledApps();
		// The empty-state tip is decided once here, from the list as first loaded; later
		// broadcasts only update the list.
		if ( mUninstallAdapter.getItemCount() <= 0) {
			mRecyclerView.setVisibility(View.INVISIBLE);
			mTxtTip.setVisibility(View.VISIBLE);
		}
		MyApplication.getInstance().addActivity(this);
		MobclickAgentUtil.onEventPage(this,"卸载页面");
	}

	private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing() || isDestroyed()) {
				return;
			}
			String action = intent.getAction();
			Uri uri = intent.getData();
			// For a URI like package:com.example.app the scheme-specific part is com.example.app,
			// which matches the AppItem key set in loadInstalledApps.
			String pkgName = uri.getSchemeSpecificPart();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				onInstallAppWithPackageName(pkgName);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				onRemovedAppWithPackageName(pkgName);
			}

		}

	};

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mInstallReceiver);
	}
	
	private void initView() {
		// The back arrow simply closes the screen.
		mCommonBar = (ImageView) findViewById(R.id.img_back);
		mTitle = (TextView) findViewById(R.id.txt_title);
		mTitle.setText(R.string.menu_3);
		mCommonBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTxtTip = (TextView) findViewById(R.id.txt_tip);
		mTxtTip.setText(R.string.no_apps_installed);
	}

	private void initRecyclerView(){
		mRecyclerView = (RecyclerView) findViewById(R.id.rcv_article);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mUninstallAdapter = new UninstallManagerAdapter(this,null);
		mUninstallAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				AppItem apkInfo =mUninstallAdapter.getItem(position);

			}
		});
		mUninstallAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		// Only launches the system uninstall. If the user cancels, no broadcast arrives and the
		// row stays.
		mUninstallAdapter.setOnItemClickDelButtonListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				AppItem apkInfo = mUninstallAdapter.getItem(position);
				Utils.uninstallApk(UninstallManagerActivity.this, apkInfo.mPackageName);
			}
		});
		mRecyclerView.setAdapter(mUninstallAdapter);
	}

	
	/**
	 * Builds one AppItem per installed package. If the icon runs out of memory, the item is kept
	 * with a null icon. An empty versionName shows a placeholder, so "1.2" becomes "版本 1.2". The
	 * package name serves as both display id and key, and the adapter refreshes once after the
	 * loop rather than per item.
	 */
	private void loadInstalledApps() {
		PackageManager pm;
		List<PackageInfo> apps;
		pm = getPackageManager();
		apps = Utils.getInstalledApps(this);
		for (final PackageInfo info : apps) {
			AppItem app = new AppItem();

			try {
				app.mIcon = info.applicationInfo.loadIcon(pm);
			} catch (OutOfMemoryError ex) {
				app.mIcon = null;
				Utils.W("OutOfMemoryError when loading icon drawables from installed apps.");
			}
			app.mAppName = info.applicationInfo.loadLabel(pm).toString();
			String version;
			if (TextUtils.isEmpty(info.versionName)) {
				version = getString(R.string.warning_unknown_version);
			} else {
				version = info.versionName;
			}
			app.mCurrentVersion = version;
			app.mCurrentVersionString = "版本 " + version;
			app.mPackageName = info.packageName;
			app.mKey = info.packageName;
			if (mUninstallAdapter != null) {
				mUninstallAdapter.addData(app);
			}
		}
		if (mUninstallAdapter != null) {
			mUninstallAdapter.refresh();
		}
	}

	/**
	 * Removes by package name, the same key loadInstalledApps assigned.
	 */
	public void onRemovedAppWithPackageName(String packageName) {
		if (mUninstallAdapter != null) {
			mUninstallAdapter.removeData(packageName);
			mUninstallAdapter.refresh();
		}
	}

	public void onInstallAppWithPackageName(String packageName) {
		if (mUninstallAdapter != null) {
			// If no AppItem can be built for the package, nothing is added and the list is not
			// refreshed.
			AppItem apkInfo = AppItem.getApkInfo(this, packageName);
			if (apkInfo != null) {
				mUninstallAdapter.addData(apkInfo);
				mUninstallAdapter.refresh();
			}	
		}
	}
}
