/*
 * Lists apps with a pending update, read from DBUtils.queryUpdateProduct, and drives each row's
 * download through DownloadProgressButton taps: start, pause, resume, or install the finished
 * file. The activity observes the Session. Integer codes and HashMap payloads in update() lead to
 * refreshUpdateApps or checkDownloadingApps, which copy status, description, size and progress
 * from the session's downloading list into matching rows. A package broadcast receiver drops rows
 * for packages that are added or removed. An empty adapter leads to a REFRESH message, whose
 * handler shows the "already latest" tip.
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
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.view.DownloadProgressButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class V2UpgradeActivity extends com.jx.market.common.widget.BaseActivity implements Observer {
    static final int REFRESH = 0;  //界面变化
    static final int UPDATE_ITEM = 1; //更新条目
    static final int REMOVE_ITEM = 2; //移除条目
    private UpdateAdapter mAdapter = null;
    private View mCommonBar;
    private TextView mTitle;
    private ArrayList<AppItem> listItem = new ArrayList<>();
    private DownloadManager mDownloadManager;
    private HashMap<String, UpgradeInfo> mUpdateList;
    private DownloadProgressButton mMyProgressView;

    RecyclerView mRecyclerView;
    private Context mContext;
    private TextView mTxtTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_download_manager_circle : R.layout.v2_activity_download_manager);
        mContext = this;
        Session session = Session.get(this);
        // The observer is registered and initRecyclerView creates mAdapter before setUpdateList
        // and updateDownloading are called. Any update() those calls trigger dereferences
        // mAdapter, so it must already exist.
        session.addObserver(this);
        mDownloadManager = session.getDownloadManager();
        initView();
        initRecyclerView();
        session.setUpdateList();
        session.updateDownloading();
        registerReceivers();

        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "应用更新页面");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The activity detaches from the session and the receiver before super.onDestroy, so no
        // later notification or broadcast reaches its adapter.
        mSession.deleteObserver(this);
        unregisterReceiver();
        MyApplication.getInstance().delActivity(this);
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // The "package" data scheme is required because package broadcasts carry a "package:" URI.
        this.registerReceiver(mInstallReceiver, filter);
    }

    private void unregisterReceiver() {
        this.unregisterReceiver(mInstallReceiver);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_article);
        mCommonBar = findViewById(R.id.customapps_toolbar);
        mTitle = (TextView) findViewById(R.id.custom_apps_title);
        mTitle.setText(getResources().getText(R.string.menu_2));
        mCommonBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTxtTip = (TextView) findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.apps_version_is_lastest);
    }

    private void initRecyclerView() {
        // listItem must be filled before the adapter is constructed with it below.
        initUpdateApps();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UpdateAdapter(this, listItem, 2);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
            }
        });

        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {
            }
        });

        mAdapter.setOnItemProgressButtonOnTouchUpListener(new OnItemProgressButtonOnTouchUpListener() {
            @Override
            public void onItemProgressButtonOnTouchUp(View v, int position) {
                onProgramessButtonUp(v, position);
            }
        });

        mAdapter.setOnDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                onDeleteButtonClick(position);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.refresh();
        // If no updates were loaded, the tip is shown at once instead of waiting for an observer
        // callback.
        if (listItem == null || listItem.size() == 0) {
            mTxtTip.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Maps the button state to an action on that row's download: 0 enqueues a new download, 1
     * pauses and 2 resumes using item.mId, and 3 installs the file at item.mFilePath. Other states
     * do nothing.
     */
    private void onProgramessButtonUp(View v, int position) {
        mMyProgressView = (DownloadProgressButton) v;
        AppItem item = mAdapter.getItem(position);
        if (item == null) return;
        if (mMyProgressView.getState() == 0) {
            startDownload(item);
        } else if (mMyProgressView.getState() == 2) {
            mDownloadManager.resumeDownload(item.mId);
        } else if (mMyProgressView.getState() == 1) {
            mDownloadManager.pauseDownload(item.mId);
        } else if (mMyProgressView.getState() == 3) {
            final String packageName = item.mPackageName;
            final String filePath = item.mFilePath;
            final String md5 = item.mfileMD5;
            ZyLog.d("jxapp", "filePath:" + filePath);
            // mFilePath is copied from the download info only once its status is STATUS_SUCCESS,
            // so an empty path leads to the "file not exist" toast instead of an install attempt.
            if (!TextUtils.isEmpty(filePath)) {
                Utils.installApkNoMD5(mContext, new File(filePath));
            } else {
                Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist), false);
            }
        }
    }

    /**
     * Cancels any download for the row by its id, records the package through
     * DBUtils.ignoreUpdate, removes the row with an item-removed animation, and shows the tip when
     * nothing is left.
     */
    public void onDeleteButtonClick(int position) {
        final AppItem item = mAdapter.getItem(position);
        if (item == null)
            return;
        mDownloadManager.cancelDownload(item.mId);
        DBUtils.ignoreUpdate(this, item.mPackageName);
        mAdapter.removeData(position);
        mAdapter.notifyItemRemoved(position);
        if (mAdapter.getItemCount() <= 0) {
            mTxtTip.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Enqueues a download of item.mDownloadUrl titled with the app name. The returned id is
     * narrowed to int and stored in item.mId, which the pause, resume and cancel calls use later.
     * Progress then reaches the row only through the observer path.
     */
    private void startDownload(AppItem item) {
        if (item != null) {
            final Uri uri = Uri.parse(item.mDownloadUrl);
            final DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(item.mAppName);
            request.setPackageName(item.mPackageName);
            item.mId = (int) mDownloadManager.enqueue(request);
            Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
        }
    }

    /**
     * Obtains a message carrying what and obj from mHandler and posts it, so handling runs on the
     * handler's thread.
     */
    private void sendMessage(int what, Object obj) {
        Message message = mHandler.obtainMessage(what);
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * For each entry in the session's downloading list, finds adapter rows with the same package
     * name and copies status, description, size and progress into them. Only rows where one of
     * these differs are updated, and each is re-bound with the package name as payload.
     */
    private void refreshUpdateApps() {
        mUpdateList = mSession.getUpdateList();
        HashMap<String, DownloadInfo> list = mSession.getDownloadingList();
        mAdapter.getDataSource();
        for (String key : list.keySet()) {
            DownloadInfo info = list.get(key);
            // Downloads for packages absent from a non-null update list are skipped; when the
            // session's update list is null, every download is considered.
            if (mUpdateList != null && !mUpdateList.containsKey(key)) {
                continue;
            }
            String packageName = info.mPackageName;
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                AppItem item = mAdapter.getItem(i);
                if (item.mPackageName.equals(packageName)) {
                    if (item.mStatus != info.mStatus || !item.mInfo.equals(info.mDescrible)
                            || item.mProgress != info.mProgressNumber) {
                        item.mStatus = info.mStatus;
                        item.mInfo = info.mDescrible;
                        // The size in megabytes uses integer division, so 5,242,880 bytes gives
                        // "5M" and 1,500,000 bytes gives "1M".
                        item.mInfo2 = info.mTotalSize / 1048576L + "M";
                        item.mProgress = info.mProgressNumber;
                        if (info.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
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
     * Builds one AppItem per stored update row, keyed by package name, with mIsUpdate set and
     * mInfo as the "banben" string directly followed by the version name.
     */
    private void initUpdateApps() {
        HashMap<String, UpgradeInfo> listUpdate = DBUtils.queryUpdateProduct(mContext);
        HashMap<String, DownloadInfo> mDownloadingList = mSession.getDownloadingList();
        for (String key : listUpdate.keySet()) {
            UpgradeInfo item = listUpdate.get(key);
            AppItem updateItem = new AppItem();
            updateItem.mKey = item.pkgName;
            updateItem.mPackageName = item.pkgName;
            updateItem.mAppName = item.name;
            updateItem.mIcon = item.icon_url;
            updateItem.mDownloadUrl = item.download_url;
            updateItem.mInfo = getString(R.string.banben) + item.versionName;
            updateItem.mInfo2 = FormatUtil.sizeFormatNum2String(item.size);
            updateItem.mProductId = item.pid;
            updateItem.mIsUpdate = true;
            // If the session already tracks a download for this package, the row takes its id,
            // status, progress and description, so the button reflects a download started before
            // the screen opened. The file path is taken only on STATUS_SUCCESS.
            if (mDownloadingList.containsKey(updateItem.mPackageName)) {
                updateItem.mId = mDownloadingList.get(updateItem.mPackageName).id;
                updateItem.mStatus = mDownloadingList.get(updateItem.mPackageName).mStatus;
                updateItem.mProgress = mDownloadingList.get(updateItem.mPackageName).mProgressNumber;
                updateItem.mInfo = mDownloadingList.get(updateItem.mPackageName).mDescrible;
                if (mDownloadingList.get(updateItem.mPackageName).mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                    updateItem.mFilePath = mDownloadingList.get(updateItem.mPackageName).mFilePath;
                }
            }
            listItem.add(updateItem);
        }
    }

    /**
     * Does the same row sync as refreshUpdateApps, with two differences: there is no update-list
     * filter, and the size is formatted by FormatUtil after narrowing the total to int instead of
     * as whole megabytes.
     */
    private void checkDownloadingApps() {
        HashMap<String, DownloadInfo> list = mSession.getDownloadingList();
        mAdapter.getDataSource();
        for (String key : list.keySet()) {
            DownloadInfo info = list.get(key);
            String packageName = info.mPackageName;

            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                AppItem item = mAdapter.getItem(i);
                if (item.mPackageName.equals(packageName)) {
                    if (item.mStatus != info.mStatus || !item.mInfo.equals(info.mDescrible)
                            || item.mProgress != info.mProgressNumber) {
                        item.mStatus = info.mStatus;
                        item.mInfo = info.mDescrible;
                        item.mInfo2 = FormatUtil.sizeFormatNum2String((int) info.mTotalSize);
                        item.mProgress = info.mProgressNumber;
                        if (info.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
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
     * REFRESH (0) runs refreshUpdateApps and UPDATE_ITEM (1) runs checkDownloadingApps; any other
     * code, such as REMOVE_ITEM, only reaches the empty check. An empty adapter is reported
     * through mHandler instead of touching the tip here.
     */
    private void onChanged(int arg) {
        if (arg == REFRESH) {
            refreshUpdateApps();
        } else if (arg == UPDATE_ITEM) {
            checkDownloadingApps();
        }
        if (mAdapter.getItemCount() <= 0) {
            mHandler.sendEmptyMessage(REFRESH);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // An Integer payload is used as the change code, a HashMap payload is treated as
        // UPDATE_ITEM, and any other payload is ignored.
        if (data instanceof Integer) {
            int arg = (int) data;
            onChanged(arg);
        } else if (data instanceof HashMap) {
            onChanged(UPDATE_ITEM);
        }
    }

    /**
     * Handler for internal messages sent between threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    if (mTxtTip != null) {
                        mTxtTip.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Receive installing intents
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing or destroyed are dropped, and
            // ACTION_PACKAGE_CHANGED has no branch. The scheme-specific part of
            // "package:com.example.app" is the package name.
            if (!isFinishing() && !isDestroyed()) {
                String action = intent.getAction();
                String packageName = intent.getData().getSchemeSpecificPart();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    installAppWithPackageName(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    removedAppWithPackageName(packageName);
                }
            }
        }
    };

    /**
     * Removes the package's rows by name. If the adapter still returns an item for that name, that
     * item is removed too, its downloaded file is deleted when a path is set, and REFRESH is
     * posted to show the tip.
     */
    void installAppWithPackageName(String packageName) {
        if (mAdapter != null && mHandler != null) {
            final AppItem item;
            mAdapter.removeDataByPkgName(packageName);

            item = mAdapter.getItem(packageName);
            if (item != null) {
                mAdapter.removeData(item);
                if (!TextUtils.isEmpty(item.mFilePath)) {
                    new File(item.mFilePath).delete();
                }
                mHandler.sendEmptyMessage(REFRESH);
            }
        }
    }

    /**
     * Runs the same steps as installAppWithPackageName, so removing a package and installing one
     * affect the list in the same way.
     */
    void removedAppWithPackageName(String packageName) {
        if (mAdapter != null && mHandler != null) {
            final AppItem item;
            mAdapter.removeDataByPkgName(packageName);
            item = mAdapter.getItem(packageName);
            if (item != null) {
                mAdapter.removeData(item);
                if (!TextUtils.isEmpty(item.mFilePath)) {
                    new File(item.mFilePath).delete();
                }
                mHandler.sendEmptyMessage(REFRESH);
            }
        }
    }
}
