/*
 * Lists the installed apps that have an update and lets the user download, pause, resume, install
 * or dismiss each one. The rows are built once from the update records returned by DBUtils, with
 * the session's downloading map laid over them. After that, two channels keep the rows current.
 * Session notifications reach update() and patch row status and progress, and a package broadcast
 * receiver drops a row and its downloaded file when that package is installed or removed. The
 * up-to-date tip is shown once the adapter holds no rows.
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
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.view.DownloadProgressButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class UpgradeActivity extends BaseActivity implements Observer {
    private Context mContext;
    private DownloadManager mDownloadManager;
    private DownloadProgressButton mMyProgressView;
    /**
     * Replaced from the session on each type-0 notification; while it is null, refreshUpdateApps
     * lets every download through its filter.
     */
    private HashMap<String, UpgradeInfo> mUpdateList;
    private UpdateAdapter mAdapter = null;
    /**
     * Filled by initUpdateApps before the adapter is constructed over it, so the adapter starts
     * with every update row.
     */
    private ArrayList<AppItem> listItem = new ArrayList<AppItem>();

    private View mCommonBar;
    private TextView mTitle;
    RecyclerView mRecyclerView;
    private TextView mTxtTip;

    //receiver
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the activity is closing; the guard keeps the
            // adapter and files untouched then.
            if (!UpgradeActivity.this.isFinishing() && !UpgradeActivity.this.isDestroyed()) {
                String action = intent.getAction();
                Uri uri = intent.getData();
                // For a data URI of "package:com.example.app" the scheme-specific part is
                // "com.example.app", the key used to find the row.
                String packageName = uri.getSchemeSpecificPart();
                // ACTION_PACKAGE_CHANGED passes the filter but matches neither branch, so it is
                // ignored here.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    installAppWithPackageName(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    removedAppWithPackageName(packageName);
                }
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH) {
                // The up-to-date tip shows only once no update row is left.
                if (mTxtTip != null && mAdapter.getItemCount() <= 0) {
                    mTxtTip.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    static final int REFRESH = 0;
    static final int UPDATE_ITEM = 1;
    static final int REMOVE_ITEM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        mContext = this;

        Session session = Session.get(UpgradeActivity.this);
        // Registered before the session calls below so that their notifications can reach
        // update().
        session.addObserver(this);
        mDownloadManager = session.getDownloadManager();

        // Must run before initRecyclerView, which uses mRecyclerView, and it sets mTxtTip, which
        // the handler and the delete path rely on.
        initView();
        initRecyclerView();

        // These run only after the adapter exists, because any notification they trigger ends in
        // onChanged, which dereferences mAdapter.
        session.setUpdateList();
        session.updateDownloading();

        registerReceivers();

        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "应用更新页面");
    }

    @Override
    protected void onDestroy() {
        // Detaching stops the session from calling update() on a destroyed activity; it pairs with
        // addObserver in onCreate.
        mSession.deleteObserver(this);

        // Pairs with registerReceivers in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver();

        super.onDestroy();
    }

    //注册广播监听器
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");

        registerReceiver(mInstallReceiver, filter);
    }

    //注销广播监听器
    private void unregisterReceiver() {
        unregisterReceiver(mInstallReceiver);
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.rcv_article);
        mCommonBar = (ImageView) findViewById(R.id.img_back);

        mTitle = findViewById(R.id.txt_title);
        mTitle.setText(getResources().getText(R.string.menu_2));

        mCommonBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The tip starts with this text, and its visibility is switched on only by the handler and
        // by the delete path.
        mTxtTip = findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.apps_version_is_lastest);
    }

    private void initRecyclerView() {

        // Fills listItem first so that the adapter constructed below already holds the full list.
        initUpdateApps();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UpdateAdapter(UpgradeActivity.this, listItem, UpdateAdapter.FUN_TYPE_UPDATE);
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
    }

    //更新或者打开按钮点击事件回调
    private void onProgramessButtonUp(View v, int position) {
        // The action is chosen from the touched button's own state, not from item.mStatus.
        mMyProgressView = (DownloadProgressButton) v;
        AppItem item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }

        //开始下载
        if (mMyProgressView.getState() == 0) {
            startDownload(item);
        }
        //继续下载
        else if (mMyProgressView.getState() == 2) {
            // item.mId comes from startDownload or from the downloading map in initUpdateApps, so
            // both paths must set it before pause or resume can act.
            mDownloadManager.resumeDownload(item.mId);

        }
        //暂停下载
        else if (mMyProgressView.getState() == 1) {
            mDownloadManager.pauseDownload(item.mId);
        }
        //安装
        else if (mMyProgressView.getState() == 3) {
            //调用安装App功能
            String pkgName = item.mPackageName;
            String filePath = item.mFilePath;
            ZyLog.d("jxapp", "filePath:" + filePath);
            // mFilePath is set only when a download reports STATUS_SUCCESS, so an empty path means
            // there is no finished file to install.
            if (!TextUtils.isEmpty(filePath)) {
                Utils.installApkNoMD5(mContext, new File(filePath));

            } else {
                Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist), false);
            }

        }

    }

    //删除按钮点击事件回调
    public void onDeleteButtonClick(int position) {
        AppItem item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }
        //从下载管理取消任务
        mDownloadManager.cancelDownload(item.mId);

        //忽略该应用的更新
        DBUtils.ignoreUpdate(UpgradeActivity.this, item.mPackageName);

        // The row is removed from the data before notifyItemRemoved so the item count the
        // RecyclerView sees matches; the tip is then shown directly, without going through the
        // handler.
        mAdapter.removeData(position);
        mAdapter.notifyItemRemoved(position);

        if (mAdapter.getItemCount() <= 0) {
            mTxtTip.setVisibility(View.VISIBLE);
        }

    }

    //开始下载
    private void startDownload(AppItem appItem) {
        if (appItem != null) {
            Uri uri = Uri.parse(appItem.mDownloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(appItem.mAppName);
            request.setPackageName(appItem.mPackageName);

            // The enqueue id is narrowed to int and stored on the row, and pause, resume and
            // cancel look the task up by this id.
            int downloadId = (int) mDownloadManager.enqueue(request);
            appItem.mId = downloadId;

            Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
        }
    }

    /**
     * Attaches obj to a message for mHandler, which acts only on REFRESH.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * 刷新已有应用的状态
     */
    private void refreshUpdateApps() {

        mUpdateList = mSession.getUpdateList();

        HashMap<String, DownloadInfo> downloadingMap = mSession.getDownloadingList();
        mAdapter.getDataSource();

        for (String key : downloadingMap.keySet()) {
            DownloadInfo down = downloadingMap.get(key);

            // A download whose key is not an update entry is skipped, unless the update list is
            // null, in which case every download is checked.
            if (mUpdateList != null && !mUpdateList.containsKey(key)) {
                continue;
            }

            String pkgName = down.mPackageName;
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                AppItem item = mAdapter.getItem(i);
                // A row is rewritten only when its status, description or progress differs, so an
                // unchanged download causes no rebind; the package name is passed as the payload
                // for a partial bind.
                if (item.mPackageName.equals(pkgName) && (item.mStatus != down.mStatus
                        || !item.mInfo.equals(down.mDescrible) || item.mProgress != down.mProgressNumber)) {
                    item.mStatus = down.mStatus;
                    item.mInfo = down.mDescrible;
                    // Integer division gives whole megabytes, so 5,500,000 bytes / 1,048,576 = 5
                    // and the row shows "5M", with the fraction dropped.
                    item.mInfo2 = down.mTotalSize / (1024 * 1024) + "M";
                    item.mProgress = down.mProgressNumber;
                    // 200: 下载完成
                    if (down.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                        // The file path is copied only on success, which is what the install
                        // branch of onProgramessButtonUp checks for.
                        item.mFilePath = down.mFilePath;
                    }
                    mAdapter.setItem(i, item);
                    mAdapter.notifyItemChanged(i, item.mPackageName);
                }
            }

        }

    }


    /**
     * 初始化可以更新的应用
     */
    private void initUpdateApps() {
        // Builds one row per stored update record, with text taken from the record, then overlays
        // any running download for the same package.
        HashMap<String, UpgradeInfo> upgradeList = DBUtils.queryUpdateProduct(mContext);
        HashMap<String, DownloadInfo> downloadingMap = mSession.getDownloadingList();

        for (String key : upgradeList.keySet()) {
            UpgradeInfo info = upgradeList.get(key);
            AppItem item = new AppItem();
            item.mKey = info.pkgName;
            item.mPackageName = info.pkgName;
            item.mAppName = info.name;
            item.mIcon = info.icon_url;
            item.mDownloadUrl = info.download_url;
            // This version text is the default; a download in progress replaces it with its own
            // description.
            item.mInfo = "版本 " + info.versionName;
            item.mInfo2 = FormatUtil.sizeFormatNum2String(info.size);
            item.mProductId = info.pid;
            item.mIsUpdate = true;
            // Here the downloading map is looked up by package name, so the id, status, progress
            // and description come from the entry for this row's package.
            if (downloadingMap.containsKey(item.mPackageName)) {
                item.mId = downloadingMap.get(item.mPackageName).id;
                item.mStatus = downloadingMap.get(item.mPackageName).mStatus;
                item.mProgress = downloadingMap.get(item.mPackageName).mProgressNumber;
                item.mInfo = downloadingMap.get(item.mPackageName).mDescrible;
                if (downloadingMap.get(item.mPackageName).mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                    item.mFilePath = downloadingMap.get(item.mPackageName).mFilePath;
                }
            }
            listItem.add(item);
        }
    }

    //检测下载中的应用（正在更新的应用，暂停更新的应用，可安装的应用）
    //并更新列表中应用的状态
    private void checkDownloadingApps() {
        // Unlike refreshUpdateApps, this does not check the update list; every downloading entry
        // is matched to rows by package name.
        HashMap<String, DownloadInfo> downloadingMap = mSession.getDownloadingList();
        mAdapter.getDataSource();
        for (String key : downloadingMap.keySet()) {
            DownloadInfo down = downloadingMap.get(key);
            String pkgName = down.mPackageName;
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                AppItem item = mAdapter.getItem(i);
                if (item.mPackageName.equals(pkgName) && (item.mStatus != down.mStatus
                        || !item.mInfo.equals(down.mDescrible) || item.mProgress != down.mProgressNumber)) {
                    item.mStatus = down.mStatus;
                    item.mInfo = down.mDescrible;
                    // The total size is cast to int before formatting, unlike the whole-megabyte
                    // text written by refreshUpdateApps.
                    item.mInfo2 = FormatUtil.sizeFormatNum2String((int) down.mTotalSize);
                    item.mProgress = down.mProgressNumber;
                    if (down.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                        item.mFilePath = down.mFilePath;
                    }
                    mAdapter.setItem(i, item);
                    mAdapter.notifyItemChanged(i, item.mPackageName);
                }
            }
        }

    }

    /**
     * Type 0 re-reads the update list and patches rows, type 1 patches rows from downloads only,
     * and any other type just runs the empty check below.
     */
    private void onChanged(int type) {
        if (type == 0) {
            refreshUpdateApps();

        } else if (type == 1) {
            checkDownloadingApps();
        }

        if (mAdapter.getItemCount() <= 0) {
            mHandler.sendEmptyMessage(REFRESH);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // An Integer payload selects the refresh type, a HashMap payload is handled as type 1, and
        // any other payload is ignored.
        if (data instanceof Integer) {
            int type = ((Integer) data).intValue();
            onChanged(type);
        } else if (data instanceof HashMap<?, ?>) {
            onChanged(1);
        }

    }

    /*
     * 应用安装成功
     */
    void installAppWithPackageName(String packageName) {
        // Both fields are checked because a broadcast could in principle arrive before the view
        // setup has finished.
        if (mAdapter != null && mHandler != null) {
            AppItem appItem = mAdapter.getItem(packageName);
            if (appItem != null) {
                mAdapter.removeData(appItem);
                if (!TextUtils.isEmpty(appItem.mFilePath)) {
                    File file = new File(appItem.mFilePath);
                    // The downloaded APK is deleted once the package is installed; the result of
                    // delete is not checked.
                    file.delete();
                }
                mHandler.sendEmptyMessage(REFRESH);
            }
        }
    }

    /*
     * 应用卸载
     */
    void removedAppWithPackageName(String packageName) {
        // The receiver is registered only after initRecyclerView in onCreate, so mAdapter is
        // already set when this runs.
        AppItem appItem = mAdapter.getItem(packageName);
        if (appItem != null) {
            mAdapter.removeData(appItem);
            if (!TextUtils.isEmpty(appItem.mFilePath)) {
                File file = new File(appItem.mFilePath);
                file.delete();
            }
            mHandler.sendEmptyMessage(REFRESH);
        }
    }
}
