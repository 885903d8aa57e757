/*
 * Lists downloads held in the Session's downloading map that are not also in its update list, and
 * lets the user start, pause, resume, install or cancel each one from its progress button. The
 * activity observes Session; Integer and HashMap notifications go through onChanged, which
 * refreshes the update list or copies changed status, description and progress into rows already
 * in the adapter. A package broadcast receiver removes a row once its app is installed. When the
 * list is or becomes empty, a "no download tasks" tip is shown, sometimes through mHandler or a
 * short delay.
 */
package com.jx.market.ui.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.UpdateAdapter;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.view.DownloadProgressButton;
import com.dalvidor.update.util.HandlerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 下载管理
 */
public class V2DownloadingActivity extends BaseActivity implements Observer {
	RecyclerView mRecyclerView;
	HashMap<String, UpgradeInfo> mUpdateList;
	static final int REFRESH = 0;
	static final int UPDATE_ITEM = 1;
	static final int REMOVE_ITEM = 2;
	private ImageView imgBack;
	private View mCommonBar;
	private TextView mTitle;
	private UpdateAdapter mAdapter;
	private DownloadManager mDownloadManager;
	private Context mContext;
	private DownloadProgressButton mMyProgressView;
	private ArrayList<AppItem> listItem = new ArrayList<AppItem>();
	private TextView mTxtTip;

	/**
	 * Package names come from the broadcast URI, e.g. "package:com.example.app" gives
	 * "com.example.app"; broadcasts arriving while the activity is finishing or destroyed are
	 * ignored.
	 */
	private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing() || isDestroyed()) return;
			String action = intent.getAction();
			String packageName = intent.getData().getSchemeSpecificPart();
			// ACTION_PACKAGE_CHANGED is registered too, but matches neither branch, so it leaves
			// the list unchanged.
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { // 安装状态已经改变
				installAppWithPackageName(packageName);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// 应用被卸载
				removedAppWithPackageName(packageName);
			}
		}
	};
	/**
	 * REFRESH only reveals the empty-list tip; other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH:
					mTxtTip.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = R.layout.v2_activity_download_manager;

		boolean isCircleScreen = MyApplication.getInstance().isCircleScreen() ? true : false;
		if(isCircleScreen){
			layoutId = R.layout.v2_activity_download_manager_circle;
		}
		setContentView(layoutId);

		mContext = this;
		Session session = Session.get(this);
		// The observer is added before the list is built, so Session changes during setup still
		// reach update().
		session.addObserver(this);
		mDownloadManager = session.getDownloadManager();
		// The update list must be set and read before initRecyclerView, because
		// initDownloadingApps skips every download whose key is in it.
		mSession.setUpdateList();
		mUpdateList = mSession.getUpdateList();
		initView();
		initRecyclerView();
		session.setUpdateList();
		mSession.updateDownloading();
		registerReceivers();
		MyApplication.getInstance().addActivity(this);
		MobclickAgentUtil.onEventPage(this,"下载列表页面");
	}

	@Override
	protected void onDestroy() {
		// Removes the Session observer and the package receiver that onCreate added.
		mSession.deleteObserver(this);
		unregisterReceiver();
		super.onDestroy();
	}


	/**
	 * Register this receiver
	 */
	private void registerReceivers() {

		IntentFilter app_intentFilter = new IntentFilter();
		// Receive install broadcast
		app_intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Receive remove broadcast
		app_intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Receive update broadcast
		app_intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Receive package broadcast
		app_intentFilter.addDataScheme("package");
		registerReceiver(mInstallReceiver, app_intentFilter);
	}


	/**
	 * Unregister application on this receiver
	 */
	private void unregisterReceiver() {
		unregisterReceiver(mInstallReceiver);
	}

	private void initView() {
		mRecyclerView = (RecyclerView) this
				.findViewById(R.id.rcv_article);
		mCommonBar = (View) this.findViewById(R.id.customapps_toolbar);
		mTitle = (TextView) this.findViewById(R.id.custom_apps_title);
		mTitle.setText(getResources().getText(R.string.menu_1));
		mCommonBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		mTxtTip = (TextView) findViewById(R.id.txt_tip);
		mTxtTip.setText(R.string.no_apps_download_task);
	}

	private void initRecyclerView() {
		initDownloadingApps();
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new UpdateAdapter(this, listItem,1);

		mSession.getDownloadingList();

		mAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
			}
		});
		mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {

			}
		});

		mAdapter.setOnItemProgressButtonOnTouchUpListener(new OnItemProgressButtonOnTouchUpListener() {
			@Override
			public void onItemProgressButtonOnTouchUp(View view, int position) {
				onProgramessButtonUp(view, position);
			}
		});

		mAdapter.setOnDeleteClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				onDeleteButtonClick(position);
			}
		});

		mRecyclerView.setAdapter(mAdapter);
		mAdapter.refresh();
		// The tip is shown right after setup when no downloads passed the update-list filter.
		if (listItem == null || listItem.size() == 0) {
			mTxtTip.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The button state chooses the action: 0 enqueues a new download, 1 pauses, 2 resumes, and 3
	 * installs the file after an MD5 check; other states do nothing.
	 */
	private void onProgramessButtonUp(View view, int position) {
		mMyProgressView = (DownloadProgressButton) view;
		AppItem item = mAdapter.getItem(position);
		if(item == null){
			return;
		}

		// 0: idle, 1: downloading, 2: paused, 3: finished
		if (mMyProgressView.getState() == 0) {
			startDownload(item);

		} else if (mMyProgressView.getState() == 2) {
			mDownloadManager.resumeDownload(item.mId);

		} else if (mMyProgressView.getState() == 1) {
			mDownloadManager.pauseDownload(item.mId);

		} else if(mMyProgressView.getState() == 3){
			// Installing needs both a recorded file path and a matching MD5; either failing shows
			// the same file-missing toast.
			if (!TextUtils.isEmpty(item.mFilePath)) {
				File apkFile = new File(item.mFilePath);
				if (matchesMd5(apkFile, item.mfileMD5)) {
					Utils.installApkNoMD5(mContext, apkFile);
				} else {
					Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist), false);
				}
			} else {
				Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist), false);
			}
		}
	}

	/**
	 * An empty expected hash passes without reading the file. Otherwise the file is hashed in
	 * 8192-byte chunks and each byte becomes two lowercase hex digits (0x0a gives "0a"; masking
	 * with 0xff turns -1 into "ff"), compared case-insensitively with the trimmed expected value;
	 * a read error or a missing file returns false.
	 */
	private static boolean matchesMd5(File file, String expected) {
		if (TextUtils.isEmpty(expected)) {
			return true;
		}
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equalsIgnoreCase(expected.trim());
		} catch (IOException | NoSuchAlgorithmException e) {
			return false;
		}
	}

	public void onDeleteButtonClick(int position) {
		AppItem item = mAdapter.getItem(position);
		if(item == null){
			return;
		}

		/* 删除数据 */
		mDownloadManager.cancelDownload(item.mId);
		mAdapter.removeData(position);
		mAdapter.notifyItemRemoved(position);
		if (mAdapter.getItemCount() <= 0) {
			// The empty tip is posted on the main handler 100 ms later rather than shown at once.
			HandlerUtil.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mTxtTip.setVisibility(View.VISIBLE);
				}
			}, 100);
		}

	}


	/**
	 * 开始下载
	 */
	private void startDownload(AppItem item) {
		if(item != null){
			DownloadManager.Request request = new DownloadManager.Request(Uri
					.parse(item.mDownloadUrl));
			request.setTitle(item.mAppName);
			request.setPackageName(item.mPackageName);
			// The manager's long id is cast to int and kept on the item, so later pause, resume
			// and cancel calls use it.
			item.mId = (int) mDownloadManager.enqueue(request);
			Utils.makeEventToast(mContext, mContext.getString(R.string.download_start),
					false);
		}
	}

	private void refreshUpdateApps(){
		 mUpdateList = mSession.getUpdateList();
	 }

	private void initDownloadingApps() {
		HashMap<String, DownloadInfo> downloadingList = mSession.getDownloadingList();
		// Each entry becomes one AppItem keyed by its package name; the file path is copied only
		// for finished downloads, so unfinished ones reach the install check with an empty path.
		for (String key : downloadingList.keySet()) {
			DownloadInfo info = downloadingList.get(key);
			if (mUpdateList != null && mUpdateList.containsKey(key)) {
				continue;
			}
			String packageName = info.mPackageName;
			AppItem item = new AppItem();
			item.mAppName = info.mAppName;
			item.mPackageName = packageName;
			item.mKey = packageName;
			item.mIcon = info.mIconUrl;
			item.mId = info.id;
			item.mStatus = info.mStatus;
			item.mInfo = info.mDescrible;
			// The total size is cast to int before formatting.
			item.mInfo2 = FormatUtil.sizeFormatNum2String((int) info.mTotalSize);
			if(info.mStatus == DownloadManager.Impl.STATUS_SUCCESS){
				item.mFilePath = info.mFilePath;
			}
			item.mProgress = info.mProgressNumber;
			item.mfileMD5=info.mfileMD5;
			listItem.add(item);
		}
	}

	private void checkDownloadingApps() {
		HashMap<String, DownloadInfo> downloadingList = mSession.getDownloadingList();
		mAdapter.getDataSource();
		// Only rows already in the adapter are updated; a download missing from the adapter gets
		// no new row here.
		for (String key : downloadingList.keySet()) {
			DownloadInfo info = downloadingList.get(key);
			if (mUpdateList != null && mUpdateList.containsKey(key)) {
				continue;
			}
			String packageName = info.mPackageName;
			int size = mAdapter.getItemCount();
			for (int i = 0; i < size; i++) {
				AppItem item = mAdapter.getItem(i);
				if (item.mPackageName.equals(packageName)) {
					// A row is rewritten only when status, description or progress differs, and
					// notifyItemChanged passes the package name as payload so the adapter can do a
					// partial rebind.
					if(item.mStatus != info.mStatus||!item.mInfo.equals(info.mDescrible)||item.mProgress != info.mProgressNumber){
						item.mStatus = info.mStatus;
						item.mInfo=info.mDescrible;
						item.mInfo2=FormatUtil.sizeFormatNum2String((int)info.mTotalSize);
						item.mProgress=info.mProgressNumber;
						if(info.mStatus == DownloadManager.Impl.STATUS_SUCCESS){
							item.mFilePath = info.mFilePath;
						}
						mAdapter.setItem(i, item);
						mAdapter.notifyItemChanged(i, item.mPackageName);
					}

				}
			}

		}
	}

	/**
	 * Signal 0 reloads the update list and signal 1 syncs the rows with the downloading map; after
	 * either, an empty adapter triggers the tip through mHandler.
	 */
	private void onChanged(int signal) {
		if (signal == 0) {
			refreshUpdateApps();
			Utils.D("DownloadingActivity:onChanged:signal == Constants.INFO_UPDATE");
		} else if (signal == 1) {
			Utils.D("DownloadingActivity:onChanged:signal == Constants.INFO_REFRESH");
			checkDownloadingApps();
		}
		if (mAdapter.getItemCount() <= 0) {
			mHandler.sendEmptyMessage(REFRESH);
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// Integer data is passed on as the signal; HashMap data is treated as signal 1, and other
		// data types are ignored.
		if (data instanceof Integer) {
			int signal = (Integer) data;
			Utils.D("DownloadingActivity:update:11111");
			onChanged(signal);
		}else if (data instanceof HashMap) {
			onChanged(1);
			Utils.D("DownloadingActivity:update:2222");
		} 

	}
	void installAppWithPackageName(String packageName) {
		// A newly installed package loses its row; the empty tip is not shown here.
		mAdapter.removeDataByPkgName(packageName);

	}

	void removedAppWithPackageName(String packageName) {

	}
}
