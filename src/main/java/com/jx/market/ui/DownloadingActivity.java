/*
 * Lists the session's download records and lets the user start, pause, resume, install or drop
 * each one. onCreate registers the activity as a Session observer and snapshots the update list.
 * It then builds rows from the download records, skipping packages found in that update list, and
 * starts listening for package broadcasts. Session notifications reach update, which routes them
 * through onChanged either to reload the update list or to sync changed rows in place. When the
 * list ends up empty, a REFRESH message makes the handler show the tip. The observer and the
 * receiver are both removed in onDestroy.
 */
package com.jx.market.ui;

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
import com.mibeto.download.DownloadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class DownloadingActivity extends BaseActivity implements Observer {

    RecyclerView mRecyclerView;
    /**
     * Packages keyed here are left out of this screen, both when rows are built and when they are
     * synced.
     */
    HashMap<String, UpgradeInfo> mUpdateList;
    private ImageView imgBack;
    private UpdateAdapter mAdapter;
    /**
     * Filled by initDownloadingApps before the adapter is built from it.
     */
    private ArrayList<AppItem> listItem = new ArrayList<AppItem>();
    private DownloadProgressButton mMyProgressView;
    private Context mContext;
    private DownloadHelper mDownloadHelper;

    private TextView mTitle;
    private View mCommonBar;
    private TextView mTxtTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        mContext = this;
        Session session = Session.get(this);
        session.addObserver(this);
        mDownloadHelper = DownloadHelper.getInstance();
        // The update list is loaded before initRecyclerView because initDownloadingApps reads
        // mUpdateList to decide which packages to skip.
        mSession.setUpdateList();
        mUpdateList = mSession.getUpdateList();

        initView();
        initRecyclerView();
        session.setUpdateList();
        mSession.updateDownloading();

        registerReceivers();
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "下载列表页面");
    }

    @Override
    protected void onDestroy() {
        mSession.deleteObserver(this);
        unregisterReceiver();
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        registerReceiver(mInstallReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mInstallReceiver);
    }

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is closing are dropped, so the adapter is
            // not touched after teardown.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            final String action = intent.getAction();
            Uri data = intent.getData();
            // For package broadcasts the scheme-specific part of the data URI is the package name.
            String packageName = data.getSchemeSpecificPart();

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                installAppWithPackageName(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                removedAppWithPackageName(packageName);
            }
        }
    };

    void installAppWithPackageName(String packageName) {
        // An installed package no longer needs its download row, so the row matching that package
        // name is taken out.
        mAdapter.removeDataByPkgName(packageName);
    }

    void removedAppWithPackageName(String packageName) {

    }


    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_article);
        mCommonBar = (ImageView) findViewById(R.id.img_back);
        mTitle = (TextView) findViewById(R.id.txt_title);
        mTitle.setText(getResources().getText(R.string.menu_1));
        mCommonBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTxtTip = findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.no_apps_download_task);
    }

    private void initRecyclerView() {
        initDownloadingApps();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UpdateAdapter(this, listItem, UpdateAdapter.FUN_TYPE_DOWLOAD);

        mSession.getDownloadingList();
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
            }
        });
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int postion) {
            }
        });

        mAdapter.setOnItemProgressButtonOnTouchUpListener(new OnItemProgressButtonOnTouchUpListener() {

            @Override
            public void onItemProgressButtonOnTouchUp(View view, int postion) {
                onProgramessButtonUp(view, postion);
            }
        });

        mAdapter.setOnDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                onDeleteButtonClick(postion);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.refresh();
    }

    // Button states: 0 normal, 1 downloading, 2 paused, 3 completed
    private void onProgramessButtonUp(View view, int postion) {
        // The view is the touched progress button, and its state decides the action: idle starts a
        // new download, downloading pauses, paused resumes and completed installs.
        mMyProgressView = (DownloadProgressButton) view;
        AppItem model = mAdapter.getItem(postion);
        if (null == model) {
            return;
        }
        if (mMyProgressView.getState() == 0) {
            startDownload(model);
        } else if (mMyProgressView.getState() == 2) {
            // Unfinished rows carry no file path; the download record names the file.
            mDownloadHelper.addTask(model.mId, model.mDownloadUrl, new File(mSession.getDownloadingList().get(model.mPackageName).mFilePath), "", model.mPackageName,
                    model.mCurrentVersion, model.mfileMD5, model.mAppName, model.mSize == null ? 0 : Long.parseLong(model.mSize), (String)model.mIcon).submit(this);
        } else if (mMyProgressView.getState() == 1) {
            // Pausing reuses the resume arguments except for size, which is passed as 0. Both
            // calls look up the file path by package name in the session's download records.
            mDownloadHelper.pauseTask(model.mId, model.mDownloadUrl, new File(mSession.getDownloadingList().get(model.mPackageName).mFilePath), "", model.mPackageName,
                    model.mCurrentVersion, model.mfileMD5, model.mAppName, 0, (String)model.mIcon).submit(this);
        } else if (mMyProgressView.getState() == 3) {
            // Only rows built from records with success status carry a file path, so a completed
            // row without one gets a failure toast instead of an install.
            if (!TextUtils.isEmpty(model.mFilePath)) {
                Utils.installApkNoMD5(mContext, new File(model.mFilePath));
            } else {
                Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist), false);
            }
        }
    }

    public void onDeleteButtonClick(int postion) {
        AppItem model = mAdapter.getItem(postion);
        if (null == model) {
            return;
        }
        // When the last row is removed, the empty-list tip is shown again.
        mAdapter.removeData(postion);
        mAdapter.notifyItemRemoved(postion);
        if (mAdapter.getItemCount()<=0){
            mTxtTip.setVisibility(View.VISIBLE);
        }
    }

    private void startDownload(AppItem model) {
        if (model != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.mDownloadUrl));
            request.setTitle(model.mAppName);
            request.setPackageName(model.mPackageName);
            // The id returned by enqueue is narrowed to int and stored on the row, so later pause
            // and resume calls address this download by it.
            model.mId = (int) mSession.getDownloadManager().enqueue(request);
            Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
        }
    }

    private void refreshUpdateApps() {
        mUpdateList = mSession.getUpdateList();
    }

    private void initDownloadingApps() {
        // Each record becomes one row keyed by its package name. The file path is copied only for
        // successful downloads, and the total size is narrowed to int before formatting.
        final HashMap<String, DownloadInfo> downloadList = mSession.getDownloadingList();
        for (String key : downloadList.keySet()) {
            DownloadInfo model = downloadList.get(key);
            // Skipping is decided by the map key, while rows themselves are keyed and matched by
            // the record's package name.
            if (null != mUpdateList && mUpdateList.containsKey(key)) {
                continue;
            }
            String keyFlag = model.mPackageName;

            AppItem download = new AppItem();
            download.mAppName = model.mAppName;
            download.mPackageName = model.mPackageName;
            download.mKey = keyFlag;
            download.mIcon = model.mIconUrl;
            download.mId = model.id;
            download.mDownloadUrl = model.mDownloadUrl;
            download.mStatus = model.mStatus;
            download.mInfo = model.mDescrible;
            download.mInfo2 = FormatUtil.sizeFormatNum2String((int) model.mTotalSize);
            if (model.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                download.mFilePath = model.mFilePath;
            }
            download.mProgress = model.mProgressNumber;
            download.mfileMD5 = model.mfileMD5;
            listItem.add(download);
        }
    }

    private void checkDownloadingApps() {
        final HashMap<String, DownloadInfo> downloadList = mSession.getDownloadingList();
        mAdapter.getDataSource();
        for (String key : downloadList.keySet()) {
            DownloadInfo model = downloadList.get(key);
            if (null != mUpdateList && mUpdateList.containsKey(key)) {
                continue;
            }
            String keyFlag = model.mPackageName;
            // Rows are matched by package name with a full scan of the adapter for each record;
            // records with no matching row are not added here.
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                AppItem download = mAdapter.getItem(i);
                if (download.mPackageName.equals(keyFlag)) {
                    // A row is rewritten only when its status, description or progress differ, so
                    // repeated notifications do not rebind unchanged rows.
                    if (download.mStatus != model.mStatus || !download.mInfo.equals(model.mDescrible) || download.mProgress != model.mProgressNumber) {
                        download.mStatus = model.mStatus;
                        download.mInfo = model.mDescrible;
                        download.mInfo2 = FormatUtil.sizeFormatNum2String((int) model.mTotalSize);
                        download.mProgress = model.mProgressNumber;
                        if (model.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                            download.mFilePath = model.mFilePath;
                        }
                        download.mfileMD5 = model.mfileMD5;
                        mAdapter.setItem(i, download);
                        // The package name goes along as the change payload, so the adapter's bind
                        // step can update just this row if it handles payloads.
                        mAdapter.notifyItemChanged(i, download.mPackageName);
                    }
                }
            }
        }
    }

    private void onChanged(int signal) {
        // Signal 0 only reloads the update list and signal 1 syncs the download rows; any other
        // value only runs the empty check below.
        if (signal == 0) {
            refreshUpdateApps();
            Utils.D("DownloadingActivity:onChanged:signal == Constants.INFO_UPDATE");
        } else if (signal == 1) {
            Utils.D("DownloadingActivity:onChanged:signal == Constants.INFO_REFRESH");
            checkDownloadingApps();
        }
        // The tip is shown through mHandler, which was created on the UI thread, so the view is
        // changed there even if the notification came from another thread.
        if (mAdapter.getItemCount()<=0){
            mHandler.sendEmptyMessage(REFRESH);
        }
    }
    /**
     * 只处理下载状态的数据源修改
     */
    @Override
    public void update(Observable observable, Object data) {
        // An Integer carries a signal for onChanged, and a map payload is treated as signal 1 to
        // trigger a row sync. Other payloads are ignored.
        if (data instanceof Integer) {
            Utils.D("DownloadingActivity:update:11111");
            onChanged((Integer) data);
            return;
        } else if (data instanceof HashMap<?, ?>) {
            // 刷新为下载状态的数据
            onChanged(1);
            Utils.D("DownloadingActivity:update:2222");
            return;
        }
    }

    static final int REFRESH = 0x00;
    static final int UPDATE_ITEM = 0x01;
    static final int REMOVE_ITEM = 0x02;
    /**
     * Only REFRESH is acted on, and it makes the empty-list tip visible.
     */
    private Handler mHandler = new android.os.Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFRESH:
                    mTxtTip.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        };
    };
}
