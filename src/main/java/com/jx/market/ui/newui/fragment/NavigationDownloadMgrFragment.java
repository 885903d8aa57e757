/*
 * Shows the download task list: on each resume it reads saved download records from DbHolder,
 * turns them into AppItem rows with at most one per package, and hands them to DownloadAdapter. A
 * touch on a row's progress button is routed by the button's state to start, pause, resume or
 * install through DownloadHelper, and a delete click removes the file, the task and the database
 * row. Two broadcast receivers, registered in onCreateView and unregistered in onDestroyView, keep
 * the shared listItem in step: progress broadcasts update status and progress, an install-failure
 * broadcast reloads from the database, and a package-added broadcast drops that app's row.
 */
package com.jx.market.ui.newui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.apapter.DownloadAdapter;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.observer.ObserverListener;
import com.jx.market.common.observer.ObserverManager;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.view.DownloadProgressButton;
import com.dalvidor.update.util.HandlerUtil;
import com.mibeto.download.DownloadHelper;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载管理
 */

public class NavigationDownloadMgrFragment extends Fragment implements ObserverListener {

    public RecyclerView getmRecyclerView() {
        return mRecyclerView;
    }

    public void setmRecyclerView(RecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    RecyclerView                    mRecyclerView;
    HashMap<String, UpgradeInfo>    mUpdateList;
    static final int                REFRESH         = 0;
    /**
     * Action that tasks started or paused here report on; mDifferentReceiver listens for it to
     * update progress.
     */
    private static final String     DOWNLOAD_ACTION = "download_helper_download_action";
    /**
     * Used only for the pause sent when a row is deleted; neither filter here includes it, so
     * those reports never reach this fragment's receivers.
     */
    private static final String DELETE_ACTION   = "download_helper_delete_action";
    static final int                UPDATE_ITEM     = 1;
    static final int                REMOVE_ITEM     = 2;

    private Context      mContext;
    private ImageView    imgBack;
    private TextView     mTitle;
    private View         mCommonBar;
    private DownloadAdapter     mAdapter;
    private TextView     mTxtTip;
    /**
     * Rows shared by the reload, both receivers and the delete path; the adapter is given this
     * same list through setListItem.
     */
    private ArrayList<AppItem> listItem        = new ArrayList<AppItem>();
    private FileInfo mFileInfo;
    private ArrayList<FileInfo> fileInfoList;
    private DbHolder        mDbHolder;
    private DownloadHelper mDownloadHelper;
    /**
     * Holds the last progress button touched; reassigned on every touch-up before its state is
     * read.
     */
    private DownloadProgressButton mMyProgressView;
    private static int             fileInfoNum = -1;
    /**
     * Broadcast action that makes mDifferentReceiver rebuild the list from the database.
     */
    public static final String INSTALL_FAIL__ACTION = "install_fail_action";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_fragment_download_manager, container, false);
        mContext = getContext();
        mDownloadHelper = DownloadHelper.getInstance();
        mDbHolder = new DbHolder(mContext);
        fileInfoList = new ArrayList<>();
        initView(view);
        initRecyclerView();
        registerReceivers();
        ZyLog.i("任务列表", "mTxtTip.getVisibility()=" + mTxtTip.getVisibility());
        ObserverManager.getInstance().add(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with registerReceivers in onCreateView; Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered, so the
        // two calls must stay balanced.
        unregisterReceiver();
        ObserverManager.getInstance().remove(this);
        super.onDestroyView();
    }
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the
            // package name.
            String pkgName = intent.getData().getSchemeSpecificPart();
            // PACKAGE_CHANGED is in the filter but matches neither branch, so it is ignored.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                installAppWithPackageName(pkgName);
            }
            else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                removedAppWithPackageName(pkgName);
            }
        }

    };
    /**
     * 注册广播
     */
    private  void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry data with the "package" scheme; without this line the filter
        // would not match them.
        intentFilter.addDataScheme("package");
        getContext().registerReceiver(mInstallReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction(DOWNLOAD_ACTION);
        intentFilter1.addAction(INSTALL_FAIL__ACTION);
        getContext().registerReceiver(mDifferentReceiver, intentFilter1);
    }
    /**
     * 解注册广播
     */
    private void  unregisterReceiver() {
        getContext().unregisterReceiver(mInstallReceiver);
        getContext().unregisterReceiver(mDifferentReceiver);
    }
    private void initView(View view) {
        mRecyclerView = (RecyclerView)view.findViewById(R.id.rcv_article);
        mTxtTip = (TextView) view.findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.no_apps_download_task);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so tasks added or finished while the screen was hidden
        // show up.
        initDownloadingApps();
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new DownloadAdapter(getContext(), listItem,DownloadAdapter.FUN_TYPE_DOWLOAD);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes all touches while the adapter is empty, and returns false otherwise so
                // normal scrolling still works.
                return mAdapter.getItemCount()==0?true:false;
            }
        });
        mAdapter.setOnItemProgressButtonOnTouchUpListener(new OnItemProgressButtonOnTouchUpListener() {
            @Override
            public void onItemProgressButtonOnTouchUp(View v, int position) {
                onProgramessButtonUp(v,position);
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
    /**
     * Dispatches on the button state: 0 starts a new download, 2 resumes, 1 pauses, 3 installs the
     * finished file; any other state does nothing.
     */
    private void onProgramessButtonUp(View view, int position) {
        mMyProgressView = ((DownloadProgressButton)view);
        final AppItem item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }
        if (mMyProgressView.getState() == 0) {
            startDownload(item);
        } else if(mMyProgressView.getState() == 2){
            //进入恢复下载
            ZyLog.i("任务列表", "进入恢复下载");
            // On Wi-Fi the task is resubmitted at once; otherwise the user must confirm in a
            // dialog, and cancelling only logs.
            if(NetworkType.isConnectToWifi(mContext)){
                // A null size becomes 0; any other value goes through Long.parseLong and throws
                // NumberFormatException if it is not numeric.
                mDownloadHelper.addTask(item.mId, item.mDownloadUrl,new File(item.mFilePath),DOWNLOAD_ACTION,item.mPackageName,item.mCurrentVersion,item.mfileMD5,item.mAppName,item.mSize==null?0:Long.parseLong(item.mSize), (String)item.mIcon).submit(getContext());
            }else {
                //当前为非wifi网络
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("下载确认").setMessage("当前为非WIFI网络，是否继续下载？").setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ZyLog.i("换断网下载","用户选择继续下载");
                        mDownloadHelper.addTask(item.mId, item.mDownloadUrl,new File(item.mFilePath),DOWNLOAD_ACTION,item.mPackageName,item.mCurrentVersion,item.mfileMD5,item.mAppName,item.mSize==null?0:Long.parseLong(item.mSize), (String)item.mIcon).submit(getContext());
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ZyLog.i("换断网下载","用户选择取消下载");
                    }
                });
                builder.show();
            }

        }else if (mMyProgressView.getState() == 1) {
            //进入暂停下载
            ZyLog.i("任务列表", "进入暂停下载");
            // Pausing passes a size of 0 instead of the item's size.
            mDownloadHelper.pauseTask(item.mId, item.mDownloadUrl,new File(item.mFilePath),DOWNLOAD_ACTION,item.mPackageName,item.mCurrentVersion,item.mfileMD5,item.mAppName,0,(String)item.mIcon).submit(getContext());
        }else {
            if (mMyProgressView.getState() == 3) {
                // Installs only when a file path is set and its MD5 matches; an empty path or a
                // mismatch shows the same "file not exist" toast.
                if (!TextUtils.isEmpty(item.mFilePath)) {
                    File apkFile = new File(item.mFilePath);
                    if (matchesMd5(apkFile, item.mfileMD5)) {
                        Utils.installApkNoMD5(mContext, apkFile);
                    } else {
                        Utils.makeEventToast(mContext,getString(R.string.install_fail_file_not_exist),false);
                    }
                }else{
                    Utils.makeEventToast(mContext,getString(R.string.install_fail_file_not_exist),false);
                }
            }
        }
    }

    /**
     * Returns true without reading the file when no MD5 is expected; otherwise hashes the file in
     * 8192-byte chunks and compares lowercase hex with the trimmed expected value, ignoring case.
     */
    private static boolean matchesMd5(File file, String expectedMd5) {
        if (TextUtils.isEmpty(expectedMd5)) {
            return true;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask turns a signed byte such as -1 into 255, giving "ff", and %02x pads 10
                // to "0a", so a 16-byte MD5 always yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(expectedMd5.trim());
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, counts as a mismatch, so the
            // caller shows the install-failure toast.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Deletes the partial file, pauses the task, deletes its database row, then drops the row from
     * listItem and the adapter; a position with no item does nothing.
     */
    public void onDeleteButtonClick(int position) {
        AppItem item = mAdapter.getItem(position);
        if(item == null){
            return;
        }
        ZyLog.i("任务列表","item.mFilePath="+item.mFilePath);
        File file = new File(item.mFilePath);
        if(file.exists()){
            file.delete();
        }
        ZyLog.i("任务列表","item="+item.toString());
        DownloadHelper.getInstance().pauseTask(item.mId, item.mDownloadUrl,new File(item.mFilePath),DELETE_ACTION,item.mPackageName,item.mCurrentVersion,item.mfileMD5,item.mAppName,0,(String)item.mIcon).submit(getContext());
        // The database row is keyed by the id cast to int and written in decimal.
        mDbHolder.deleteFileInfo(Integer.toString((int)item.mId));
        if(listItem!=null&&listItem.size()>0){
            listItem.remove(item);
        }
        mAdapter.removeData(position);
        mAdapter.notifyItemRemoved(position);
        ZyLog.i("任务列表","mAdapter.getItemCount()="+mAdapter.getItemCount());
        if(mAdapter.getItemCount() <=0){
            // The empty tip is shown after a 100 ms delay on the main thread.
            HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTxtTip.setVisibility(View.VISIBLE);
                }
            }, 100);

        }
    }

    /**
     * Same Wi-Fi check as a resume, but a start toast is shown after submitting; a null item is
     * ignored.
     */
    private void startDownload(final AppItem appItem){
        if (appItem != null){
            if(NetworkType.isConnectToWifi(mContext)){
                mDownloadHelper.addTask(appItem.mId, appItem.mDownloadUrl,new File(appItem.mFilePath),DOWNLOAD_ACTION,appItem.mPackageName,appItem.mCurrentVersion,appItem.mfileMD5,appItem.mAppName,appItem.mSize==null?0:Long.parseLong(appItem.mSize), (String)appItem.mIcon).submit(getContext());
                Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
            }else {
                //当前为非wifi网络
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("下载确认").setMessage("当前为非WIFI网络，是否继续下载？").setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ZyLog.i("换断网下载","用户选择继续下载");
                        mDownloadHelper.addTask(appItem.mId, appItem.mDownloadUrl,new File(appItem.mFilePath),DOWNLOAD_ACTION,appItem.mPackageName,appItem.mCurrentVersion,appItem.mfileMD5,appItem.mAppName,appItem.mSize==null?0:Long.parseLong(appItem.mSize), (String)appItem.mIcon).submit(getContext());
                        Utils.makeEventToast(mContext, mContext.getString(R.string.download_start), false);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ZyLog.i("换断网下载","用户选择取消下载");
                    }
                });
                builder.show();
            }
        }
    }
    /**
     * Replaces listItem with rows rebuilt from every saved record, then pushes it to the adapter.
     */
    private void initDownloadingApps(){
        fileInfoNum = -1;
        fileInfoList = mDbHolder.getFileInfo();
        // The tip follows the number of database records, counted before rows without a file path
        // or with a duplicate package are dropped.
        if(fileInfoList == null || fileInfoList.size() == 0){
            mTxtTip.setVisibility(View.VISIBLE);
        }else {
            mTxtTip.setVisibility(View.GONE);
        }

        if(fileInfoList != null){
            listItem.clear();
            for(int i = 0; i < fileInfoList.size(); i++) {
                AppItem item = new AppItem();
                item.mAppName = fileInfoList.get(i).getAppName();
                item.mPackageName = fileInfoList.get(i).getPackageName();
                item.mKey = fileInfoList.get(i).getPackageName();
                item.mIcon = fileInfoList.get(i).getIconUrl();
                item.mId = Long.parseLong(fileInfoList.get(i).getId());
                item.mStatus = fileInfoList.get(i).getDownloadStatus();
                item.mInfo = fileInfoList.get(i).getAppName();
                item.mInfo2 = FormatUtil.sizeFormatNum2String(fileInfoList.get(i).getSize());
                item.mFilePath = fileInfoList.get(i).getFilePath();
                item.mDownloadUrl = fileInfoList.get(i).getDownloadUrl();
                item.mCurrentVersion = fileInfoList.get(i).getVersion();
                // Progress is downloaded bytes over total size as a percentage, truncated: 512 of
                // 2048 gives 0.25, times 100, which is 25.
                item.mProgress = (int)((float)(fileInfoList.get(i).getDownloadLocation()*1.0/fileInfoList.get(i).getSize())*100);
                item.mfileMD5 = fileInfoList.get(i).getFileMD5();
                // Records without a file path never become rows.
                if (!TextUtils.isEmpty(item.mFilePath)) {
                    updateAppItem(item);
                }
            }
            if (mAdapter != null) {
                mAdapter.setListItem(listItem);
            }
        }
    }
    /**
     * Adds the item only if no existing row has the same package name, so the first record for a
     * package wins and later ones are dropped.
     */
    private void updateAppItem(AppItem item) {
        boolean isNew = true;
        for (AppItem appItem : listItem) {
            if (appItem.mPackageName.equals(item.mPackageName)) {
                isNew = false;
                break;
            }
        }
        if (isNew)
            listItem.add(item);
    }
    /**
     * Handles progress and install-failure broadcasts for the rows in listItem.
     */
    private BroadcastReceiver mDifferentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZyLog.i("任务列表", "进入广播回调");
            String action = intent.getAction();
            if(DOWNLOAD_ACTION.equals(action)){
                for (int i = 0; i < listItem.size(); i++) {
                    try {
                        // Each row reads its own FileInfo from an extra keyed by its id in
                        // decimal; rows with no matching extra keep their old status.
                        mFileInfo = intent.getParcelableExtra(Long.toString(listItem.get(i).mId));
                        if (null != mFileInfo) {
                            ZyLog.i("任务列表", "mFileInfo=" + mFileInfo.toString());
                            // The id stored inside the FileInfo must also match before status and
                            // progress are overwritten.
                            if (listItem.get(i).mId == Long.parseLong(mFileInfo.getId())) {
                                listItem.get(i).mStatus = mFileInfo.getDownloadStatus();
                                // Uses the same truncated percentage as the reload, for example
                                // 300 of 1200 gives 25.
                                int progress = (int) (((float) (mFileInfo.getDownloadLocation() * 1.0 / mFileInfo.getSize())) * 100);
                                listItem.get(i).mProgress = progress;
                            }
                        }
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (null != mAdapter) {
                    ZyLog.i("任务列表", "更新下载状态");
                    mAdapter.setListItem(listItem);
                }
            }else if(INSTALL_FAIL__ACTION.equals(action)){
                ZyLog.i("换断网下载","安装包异常的广播回调");
                // Rebuilds from the database so the row's status reflects what the download code
                // saved after the failed install.
                listItem.clear();
                initDownloadingApps();
                mAdapter.setListItem(listItem);
                mAdapter.refresh();
            }

        }
    };

    /**
     * Removes the row for a newly installed package from listItem and from the adapter, then shows
     * the empty tip if nothing is left.
     */
    void  installAppWithPackageName(String packageName) {
        for (AppItem item : listItem) {
            if (item.mPackageName.equals(packageName)) {
                listItem.remove(item);
                // Stopping after the first removal also avoids a ConcurrentModificationException
                // from continuing the for-each loop over a list that was just changed.
                break;
            }
        }
        // The adapter is cleared by package name separately, since listItem removal alone does not
        // update its rows.
        mAdapter.removeDataByPkgName(packageName);
        if (mAdapter.getItemCount() <= 0) {
            HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTxtTip.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
    }
    void  removedAppWithPackageName(String packageName) {
    }

    @Override
    public void observerUpData(Object o) {
        if (o instanceof DownloadInfo) {
            DownloadInfo info = (DownloadInfo)o;
        }
        if (o instanceof String) {
            String change = (String) o;
        }
    }

}
