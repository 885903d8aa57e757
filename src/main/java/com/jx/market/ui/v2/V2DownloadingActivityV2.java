/*
 * Lists the unfinished downloads and lets the user resume, pause, install or delete each one. On
 * creation it reads saved download records from DbHolder and drops any whose package is already
 * installed at the same version. It then asks MarketAPI for each remaining record's product
 * details and builds AppItem rows in listItem, which DownloadAdapter displays. Button touches go
 * through onProgramessButtonUp, which submits tasks to the shared DownloadHelper tagged with
 * DOWNLOAD_ACTION, and broadcasts with that action are folded back into listItem by
 * mDifferentReceiver. Package-added broadcasts remove finished rows, and both receivers are
 * registered in onCreate and unregistered in onDestroy.
 */
package com.jx.market.ui.v2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.jx.market.common.apapter.DownloadAdapter;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.view.DownloadProgressButton;
import com.dalvidor.update.util.HandlerUtil;
import com.mibeto.download.DownloadHelper;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 下载列表页面
 *
 */
public class V2DownloadingActivityV2 extends com.jx.market.common.widget.BaseActivity implements Observer {

    /**
     * Set to this activity in onCreate and used for dialogs, toasts, network checks and detail
     * requests.
     */
    private Context mContext;

    private TextView mTitle;

    /**
     * Persistent download records; the list is built from it and a row's record is deleted here
     * when the user deletes the task.
     */
    private DbHolder mDbHolder;

    private DownloadHelper mDownloadHelper;

    /**
     * Rows shown on screen; the same list object is given to DownloadAdapter and re-sent with
     * setListItem after each change, and detail callbacks only append to it.
     */
    private ArrayList<AppItem> listItem = new ArrayList<AppItem>();

    /**
     * Records read from the database, minus those already installed at the same version; which
     * list object it holds decides whether a detail callback still belongs to the current load.
     */
    private ArrayList<FileInfo> fileInfoList;

    /**
     * Last progress button touched; its getState value picks the action in onProgramessButtonUp.
     */
    private DownloadProgressButton mMyProgressView;
    /**
     * Last record parsed from a DOWNLOAD_ACTION broadcast, overwritten for each row checked.
     */
    private FileInfo mFileInfo;
    
    /**
     * Empty-list hint, hidden while records exist and shown again once the last row is gone.
     */
    private TextView mTxtTip;

    private View mCommonBar;

    /**
     * Action string passed with every task this screen submits and the one mDifferentReceiver
     * listens for to receive progress.
     */
    private static final String DOWNLOAD_ACTION = "download_helper_download_action";
    /**
     * Passed only with the pause submitted on delete; neither receiver here registers this action.
     */
    private static final String DELETE_ACTION = "download_helper_delete_action";
    /**
     * Public so other code can send it; on receipt the whole list is rebuilt from the database.
     */
    public static final String INSTALL_FAIL__ACTION = "install_fail_action";

    //用于判断是否已经请求完所有的网络请求
    private int fileInfoNum = -1;

    static final int REFRESH = 0;
    static final int UPDATE_ITEM = 1;
    static final int REMOVE_ITEM = 2;

    private DownloadAdapter mAdapter;

    RecyclerView mRecyclerView;
    HashMap<String, UpgradeInfo> mUpdateList;

    private ImageView imgBack;

    /**
     * Order matters: initView must run before initRecyclerView because initDownloadingApps toggles
     * mTxtTip, and receivers are registered only after mAdapter exists, since the install handler
     * uses mAdapter without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Round screens get their own layout, and both layouts must provide the view ids looked up
        // in initView.
        setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_download_manager_circle : R.layout.v2_activity_download_manager);
        mContext = this;

        mDownloadHelper = DownloadHelper.getInstance();
        mDbHolder = new DbHolder(mContext);

        fileInfoList = new ArrayList<FileInfo>();

        initView();
        initRecyclerView();

        registerReceivers();

        MyApplication.getInstance().addActivity(this);
        //页面统计
        MobclickAgentUtil.onEventPage(this, "下载列表页面");
        ZyLog.i("任务列表", "mTxtTip.getVisibility()=" + mTxtTip.getVisibility());
        
        knobEventEncoder.setScrollView(mRecyclerView);
    }

    /**
     * Receivers are unregistered before the activity leaves the application's activity list; each
     * was registered once in onCreate, and Android throws if an unregistered receiver is
     * unregistered again.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver();
        MyApplication.getInstance().delActivity(this);
        super.onDestroy();
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // 安装广播接收
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);

        // 不同广播的接收
        filter = new IntentFilter();
        filter.addAction(DOWNLOAD_ACTION);
        filter.addAction(INSTALL_FAIL__ACTION);
        registerReceiver(mDifferentReceiver, filter);
    }

    /**
     * 反注册广播
     */
    private void unregisterReceiver() {
        unregisterReceiver(mInstallReceiver);
        unregisterReceiver(mDifferentReceiver);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 获取recycleview
        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_article);
        mCommonBar = findViewById(R.id.customapps_toolbar);
        mTitle = (TextView) findViewById(R.id.custom_apps_title);
        mTitle.setText(getResources().getText(R.string.menu_1));
        
        //返回上一页
        mCommonBar.setOnClickListener(new View.OnClickListener(){
            // Tapping anywhere on the toolbar view finishes the activity.
            @Override
            public void onClick(View view) {
                V2DownloadingActivityV2.this.finish();
            }
        });
        
        mTxtTip = (TextView) findViewById(R.id.txt_tip);
        ZyLog.i("任务列表", "mTxtTip.getVisibility()=" + mTxtTip.getVisibility());
        mTxtTip.setText(R.string.no_apps_download_task);
    }

    /**
     * 初始化RecyclerView
     */
    private void initRecyclerView() {
        // Loads records and fires the detail requests before mAdapter exists; callbacks check
        // mAdapter for null, and rows they add land in the same listItem the adapter is built on.
        initDownloadingApps();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DownloadAdapter(this, listItem, 1);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //点击不做处理
            }
        });
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener(){
            @Override
            public void onItemLongClick(View view, int position) {
                //长按不做处理
            }
        });
        // Touch-up on a row's progress button is the only interaction that acts; plain and long
        // clicks are ignored.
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

    }

    /**
     * 进度条监听
     * @param view
     * @param position
     */
    private void onProgramessButtonUp(View view, int position) {
        // Dispatches on the button state: 0 goes through startDownload, 2 resubmits the task with
        // addTask, 1 pauses it and 3 installs the downloaded file, and any other state does
        // nothing. Each task is built from the row's AppItem and submitted with DOWNLOAD_ACTION.
        mMyProgressView = (DownloadProgressButton)view;
        //根据位置得到对应条目
        AppItem item = mAdapter.getItem(position);
        if (item == null) return;
        ZyLog.i("任务列表", "item=" + item);
        ZyLog.i("任务列表", "item.mId=" + item.mId);
        ZyLog.i("任务列表", "item.mDownloadUrl=" + item.mDownloadUrl);
        ZyLog.i("任务列表", "item.mFilePath=" + item.mFilePath);
        ZyLog.i("任务列表", "mMyProgressView.getState()=" + mMyProgressView.getState());
        //等待下载
        if(mMyProgressView.getState() == 0){
            //下载
            startDownload(item);
        }else if(mMyProgressView.getState() == 2){
            ZyLog.i("任务列表", "进入恢复下载");
            // On Wi-Fi the resume is submitted at once; on any other network the same addTask runs
            // only if the user confirms in the dialog.
            if(NetworkType.isConnectToWifi(mContext)){
                //恢复下载
                mDownloadHelper.addTask(item.mId, item.mDownloadUrl
                            , new File(item.mFilePath)
                            , DOWNLOAD_ACTION
                            , item.mPackageName
                            , item.mCurrentVersion
                            , item.mfileMD5
                            , item.mAppName
                            , item.mSize == null ? 0 : Long.parseLong(item.mSize)
                            , (String)item.mIcon
                    ).submit(this);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("下载确认")
                        .setMessage("当前为非WIFI网络，是否继续下载？")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //继续恢复下载
                                ZyLog.i("换断网下载", "用户选择继续下载");
                                // Inside the click listener the outer activity is named
                                // explicitly, because plain this would be the listener.
                                mDownloadHelper.addTask(item.mId, item.mDownloadUrl
                                        , new File(item.mFilePath)
                                        , DOWNLOAD_ACTION
                                        , item.mPackageName
                                        , item.mCurrentVersion
                                        , item.mfileMD5
                                        , item.mAppName
                                        , item.mSize == null ? 0 : Long.parseLong(item.mSize)
                                        , (String)item.mIcon
                                ).submit(V2DownloadingActivityV2.this);
                            }
                        });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //取消下载
                                ZyLog.i("换断网下载", "用户选择取消下载");
                            }
                        });
                builder.show();
            }
        }else if(mMyProgressView.getState() == 1){
            // The pause passes 0 as the size, whereas addTask sends the row's parsed size.
            ZyLog.i("任务列表", "进入暂停下载");
            //暂停下载
            mDownloadHelper.pauseTask(item.mId, item.mDownloadUrl
                    , new File(item.mFilePath)
                    , DOWNLOAD_ACTION
                    , item.mPackageName
                    , item.mCurrentVersion
                    , item.mfileMD5
                    , item.mAppName
                    , 0
                    , (String)item.mIcon
            ).submit(this);
        }else if(mMyProgressView.getState() == 3){
            //安装
            if (!TextUtils.isEmpty(item.mFilePath)) {
                // Hands the file at mFilePath to Utils.installApkNoMD5; an empty or null path
                // shows the file-not-exist toast instead.
                Utils.installApkNoMD5(mContext, new File(item.mFilePath));
            } else {
                Utils.makeEventToast(mContext, getString(R.string.install_fail_file_not_exist),
                        false);
            }
        }
    }

    /**
     * 下载列表表再次下载暂停任务开始任务
     *
     * @param appItem
     */
    private void startDownload(final AppItem appItem) {
        // Same Wi-Fi gate as the resume branch: on Wi-Fi the task is submitted and a start toast
        // shown at once, otherwise both happen only after the user confirms. A null item does
        // nothing. The size sent is 0 when mSize is null, else Long.parseLong(mSize), which throws
        // on a non-numeric string.
        if (appItem != null) {
            if(NetworkType.isConnectToWifi(mContext)){
                //重新下载
                mDownloadHelper.addTask(appItem.mId, appItem.mDownloadUrl
                        , new File(appItem.mFilePath)
                        , DOWNLOAD_ACTION
                        , appItem.mPackageName
                        , appItem.mCurrentVersion
                        , appItem.mfileMD5
                        , appItem.mAppName
                        , appItem.mSize == null ? 0 : Long.parseLong(appItem.mSize)
                        , (String)appItem.mIcon
                ).submit(this);
                Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("下载确认")
                        .setMessage("当前为非WIFI网络，是否继续下载？")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //继续下载
                                ZyLog.i("换断网下载", "用户选择继续下载");
                                mDownloadHelper.addTask(appItem.mId, appItem.mDownloadUrl
                                        , new File(appItem.mFilePath)
                                        , DOWNLOAD_ACTION
                                        , appItem.mPackageName
                                        , appItem.mCurrentVersion
                                        , appItem.mfileMD5
                                        , appItem.mAppName
                                        , appItem.mSize == null ? 0 : Long.parseLong(appItem.mSize)
                                        , (String)appItem.mIcon
                                ).submit(V2DownloadingActivityV2.this);
                                Utils.makeEventToast(V2DownloadingActivityV2.this.mContext, V2DownloadingActivityV2.this.mContext.getString(R.string.download_start), false);
                            }
                        });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //取消下载
                        ZyLog.i("换断网下载", "用户选择取消下载");
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * 初始化获得下载中的信息
     */
    private void initDownloadingApps() {
        // Starting at -1 means the first response brings the counter to 0, and the list goes to
        // the adapter when it reaches size - 1. With three records the responses bring it to 0, 1
        // and 2, and the third triggers setListItem whatever order they arrive in.
        fileInfoNum = -1;
        // Reassigning the field is what each callback later compares against to tell whether it
        // belongs to this load.
        fileInfoList = mDbHolder.getFileInfo();
        //通过包名，如果已经安装过的软件就不应该在下载列表显示，因为有可能下载下来没有安装，
        if (fileInfoList != null) {
            for (int i = 0; i < fileInfoList.size(); i++) {
                PackageInfo packageInfo = null;
                try {
                    // NameNotFoundException means the package is not installed, so packageInfo
                    // stays null and the record is kept.
                    packageInfo = getPackageManager().getPackageInfo(
                            fileInfoList.get(i).getPackageName(),
                            0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                //判断软件如果已经安装，并且版本一致就删除当前条目
                if (packageInfo != null
                        && fileInfoList.get(i).getVersion().equals(packageInfo.versionName)) {
                    // Removing at i shifts the next record into slot i, so i-- makes the loop
                    // check it rather than skip it; with records A, B, C and B removed at 1, C
                    // moves to 1 and is examined next.
                    fileInfoList.remove(i);
                    i--;
                }
            }
        }

        // The hint depends only on how many records remain, decided before any detail request has
        // answered.
        if (fileInfoList != null && fileInfoList.size() != 0) {
            mTxtTip.setVisibility(View.GONE);
        } else {
            mTxtTip.setVisibility(View.VISIBLE);
        }

        if (fileInfoList != null) {
            //列表重新加载后，旧请求的结果不再使用
            final ArrayList<FileInfo> requested = fileInfoList;
            for (int i = 0; i < fileInfoList.size(); i++) {
                // One detail request per remaining record, keyed by that record's id; responses
                // may come back in any order.
                MarketAPI.getProductDetail(mContext, new ApiAsyncTask.ApiRequestListener() {
                    @Override
                    public void onSuccess(int type, Object data) {
                        if (requested != fileInfoList) return;
                        //服务器返回失败（例如应用已下架）时按请求失败处理
                        if (data == null) {
                            // A null payload goes through onError so it still counts toward the
                            // completion total.
                            onError(type, 0);
                            return;
                        }

                        fileInfoNum++;
                        HashMap<String, String> result = (HashMap<String, String>) data;
                        //找到document的position
                        int position = 0;
                        // A missing or non-numeric appid, or a non-numeric record id, throws
                        // NumberFormatException; position is then set to size so no row is built.
                        try {
                            // Matches by id instead of using fileInfoNum as the index because
                            // responses arrive out of order; with no match, position ends at size
                            // and the response adds no row.
                            while (position < fileInfoList.size()) {
                                int targetId = Integer.parseInt(result.get("appid"));
                                //注意，由于网络请求返回的信息不是依次返回的，所以不能用fileInfoNum找到正确的位置，
                                // 应该比较每项的id，去找到位置
                                if (Integer.parseInt(fileInfoList.get(position).getId()) == targetId) {
                                    break;
                                } else {
                                    position++;
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            //如果appid为空会报这个错误，这时没有对应的条目
                            position = fileInfoList.size();
                        }

                        //没有对应的条目时不加入列表
                        if (position < fileInfoList.size()) {
                            AppItem item = new AppItem();
                            item.mAppName = result.get("name");
                            item.mPackageName = result.get("packagename");
                            item.mKey = result.get("packagename");
                            item.mIcon = result.get("icon_url");
                            item.mId = Long.parseLong(result.get("appid"));
                            item.mStatus = fileInfoList.get(position).getDownloadStatus();
                            item.mInfo = result.get("desc");
                            item.mInfo2 = FormatUtil.sizeFormatNum2String(fileInfoList.get(position).getSize());
                            item.mFilePath = fileInfoList.get(position).getFilePath();
                            item.mDownloadUrl = fileInfoList.get(position).getDownloadUrl();
                            item.mCurrentVersion = fileInfoList.get(position).getVersion();
                            // Downloaded bytes over total size as a truncated whole percent: 512
                            // of 2048 bytes gives 0.25 * 100 = 25, and 2047 of 2048 gives 99.
                            item.mProgress = (int) ((float) (fileInfoList.get(position).getDownloadLocation() * 1.0 / fileInfoList.get(position).getSize()) * 100.0F);
                            item.mfileMD5 = result.get("filemd5");
                        
                            //文件路径为空时不加入列表
                            if(item.mFilePath == null || item.mFilePath.length() == 0){
                                // A record without a file path gets no row, since every button
                                // action builds a File from mFilePath.
                                item = null;
                            }else{
                                listItem.add(item);
                            }
                        }

                        // Only the final response hands the list over; earlier ones just append to
                        // listItem.
                        if (fileInfoNum == fileInfoList.size() - 1 && mAdapter != null) {
                            ZyLog.i("任务列表", "更新下载状态");
                            mAdapter.setListItem(listItem);
                        }
                    }

                    @Override
                    public void onError(int type, int errCode) {
                        if (requested != fileInfoList) return;
                        //请求失败也算完成一个请求，否则列表不会交给适配器
                        fileInfoNum++;
                        // A failed request still counts, so one unanswered app does not stop the
                        // list from reaching the adapter.
                        if (fileInfoNum == fileInfoList.size() - 1 && mAdapter != null) {
                            mAdapter.setListItem(listItem);
                        }
                    }
                }, fileInfoList.get(i).getId());
            }
        }
        ZyLog.i("任务列表", "listItem=" + listItem.toString());
    }

    /**
     * 观察者
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * 删除下载中的任务
     *
     * @param position
     */
    public void onDeleteButtonClick(int position) {
        // Removes the task from every place it is kept: the partial file on disk, the running task
        // (paused with DELETE_ACTION), the database record, listItem and the adapter. The database
        // key is the id cast to int and turned into a string, the same form the record ids are
        // parsed from with Integer.parseInt when the list is built.
        AppItem item = mAdapter.getItem(position);
        if (item == null) return;
        ZyLog.i("任务列表", "item.mFilePath=" + item.mFilePath);
        File file = new File(item.mFilePath);
        if (file.exists()) {
            file.delete();
        }
        ZyLog.i("任务列表", "item=" + item.toString());
        DownloadHelper.getInstance().pauseTask(item.mId, item.mDownloadUrl
                , new File(item.mFilePath)
                , DELETE_ACTION
                , item.mPackageName
                , item.mCurrentVersion
                , item.mfileMD5
                , item.mAppName
                , 0
                , (String)item.mIcon).submit(this);

        mDbHolder.deleteFileInfo(Integer.toString((int) item.mId));
        if(listItem != null && listItem.size() > 0){
            // remove finds the row through AppItem equality; if nothing in listItem matches, the
            // list is left as it was.
            listItem.remove(item);
        }
        mAdapter.removeData(position);
        mAdapter.notifyItemRemoved(position);
        ZyLog.i("任务列表", "mAdapter.getItemCount()=" + mAdapter.getItemCount());
        if (mAdapter.getItemCount() <= 0) {
            // When the last row is removed, the empty hint is shown 100 ms later through the main
            // handler.
            HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTxtTip.setVisibility(View.VISIBLE);
                }
            }, 100);
        }

    }

    /**
     * 安装app后触发的函数
     * @param pkgName
     */
    void installAppWithPackageName(final String pkgName) {
        // Called on each package-added broadcast; rows with a matching package are dropped, and
        // once none remain the hint returns 100 ms later.
        mAdapter.removeDataByPkgName(pkgName);
        if (mAdapter.getItemCount() <= 0) {
            HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTxtTip.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
    }

    /**
     * 删除app后触发的函数
     *
     * @param pkgName
     */
    void removedAppWithPackageName(final String pkgName) {
    }

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the activity is closing; returning early keeps them away
            // from views being torn down.
            if(isFinishing() || isDestroyed()){
                return;
            }
            final String action = intent.getAction();
            final Uri data = intent.getData();
            // Because the filter uses the package scheme, the scheme-specific part is the package
            // name.
            final String pkgName = data.getSchemeSpecificPart();
            // ACTION_PACKAGE_CHANGED is registered too but matches neither branch.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                installAppWithPackageName(pkgName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                removedAppWithPackageName(pkgName);
            }
        }
    };

    private BroadcastReceiver mDifferentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ZyLog.i("任务列表", "进入广播回调");
            if(isFinishing() || isDestroyed()){
                return;
            }
            final String action = intent.getAction();
            if (DOWNLOAD_ACTION.equals(action)) {
                // Each row's record is looked up under its appid as the extra key, so one
                // broadcast can update several rows; rows with no matching extra keep their old
                // status and progress.
                for (int i = 0; i < listItem.size(); i++) {
                    //发布广播的时候是通过appid为键发布的，所以再取得时候要根据appid取得
                    mFileInfo = (FileInfo) intent.getParcelableExtra(Long.toString(listItem.get(i).mId));
                    if (mFileInfo != null) {
                        ZyLog.i("任务列表", "mFileInfo=" + mFileInfo.toString());
                        // The parsed id must also match before status and progress are copied, and
                        // progress uses the same truncated percentage as when the list was built.
                        if(listItem.get(i).mId == Long.parseLong(mFileInfo.getId())){
                            listItem.get(i).mStatus = mFileInfo.getDownloadStatus();
                            //计算进度并赋值
                            int progress = (int) ((float) (mFileInfo.getDownloadLocation() * 1.0 / mFileInfo.getSize()) * 100.0F);
                            listItem.get(i).mProgress = progress;
                        }
                    }
                }
                
                if(mAdapter != null){
                    ZyLog.i("任务列表", "更新下载状态");
                    // The whole list is re-sent on every progress broadcast, even if no row
                    // changed.
                    mAdapter.setListItem(listItem);
                }
            } else if (INSTALL_FAIL__ACTION.equals(action)) {
                // listItem is cleared first because initDownloadingApps only appends; the adapter
                // gets the emptied list now and the rebuilt rows once every new detail request has
                // answered.
                ZyLog.i("换断网下载", "安装包异常的广播回调");
                //安装包异常，重新加载列表
                listItem.clear();
                initDownloadingApps();
                mAdapter.setListItem(listItem);
                mAdapter.refresh();
            }

        }
    };
}
