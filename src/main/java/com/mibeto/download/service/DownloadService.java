package com.mibeto.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mibeto.download.FileInfo;
import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.db.DbHolder;
import com.mibeto.download.execute.OldDownloadTask;
import com.mibeto.download.utils.LogUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the downloads that DownloadHelper submits. Each started intent carries one DownloadInfo
 * and says whether to start or to pause it. Downloads run as OldDownloadTask on a small thread
 * pool; a task that has to wait for a free thread is announced with status 42.
 * A pause whose action is "download_helper_delete_action" also forgets the download: its record
 * and file are removed once the task has stopped.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    public static final String EXTRA_DOWNLOAD_INFO = "download_info";
    public static final String EXTRA_TYPE = "download_type";
    public static final int TYPE_ADD = 1;
    public static final int TYPE_PAUSE = 2;
    public static final String DELETE_ACTION = "download_helper_delete_action";

    private static final int MAX_RUNNING = 3;

    /**
     * Queued and running tasks, keyed by FileInfo id. Download threads read it
     * (OldDownloadTask.setLoadingOfTasks); changes are made under its lock.
     */
    public static Map<String, OldDownloadTask> mTasks = new ConcurrentHashMap<String, OldDownloadTask>();

    /** Ids deleted while their task was still running. */
    private static final Set<String> sForgotten = new HashSet<String>();

    private ThreadPoolExecutor mExecutor;
    private DbHolder mDbHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        mDbHolder = new DbHolder(this);
        mExecutor = new ThreadPoolExecutor(MAX_RUNNING, MAX_RUNNING, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                onTaskEnded((OldDownloadTask) r);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(EXTRA_DOWNLOAD_INFO);
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (info != null) {
                if (type == TYPE_ADD) {
                    addTask(info);
                } else if (type == TYPE_PAUSE) {
                    pauseTask(info);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (mTasks) {
            for (String id : mTasks.keySet()) {
                OldDownloadTask task = mTasks.get(id);
                if (mExecutor.remove(task)) {
                    mTasks.remove(id);
                } else {
                    task.pause();
                }
            }
        }
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void addTask(DownloadInfo info) {
        String id = info.getUniqueId();
        synchronized (mTasks) {
            OldDownloadTask running = mTasks.get(id);
            if (running != null && !running.isPause()) {
                LogUtils.i(TAG, "addTask: already queued or running, id=" + id);
                return;
            }
            // A task still stopping after a delete must not remove the new download's record.
            sForgotten.remove(id);
            OldDownloadTask task = new OldDownloadTask(getApplicationContext(), info, mDbHolder, true);
            mTasks.put(id, task);
            // Waiting for a free thread; the task itself reports 43 once it starts.
            task.setFileStatus(42);
            sendStatus(task);
            mExecutor.execute(task);
        }
    }

    private void pauseTask(DownloadInfo info) {
        String id = info.getUniqueId();
        boolean delete = DELETE_ACTION.equals(info.getAction());
        synchronized (mTasks) {
            OldDownloadTask task = mTasks.get(id);
            if (task == null) {
                LogUtils.i(TAG, "pauseTask: no task, id=" + id);
                return;
            }
            if (mExecutor.remove(task)) {
                // Still waiting: it never started, so it stops here.
                mTasks.remove(id);
                task.setIsLoading(false);
                if (delete) {
                    forget(task);
                } else {
                    task.setFileStatus(45);
                    mDbHolder.saveFile(task.getFileInfo());
                    sendStatus(task);
                }
            } else {
                if (delete) {
                    sForgotten.add(id);
                }
                task.pause();
            }
        }
    }

    private void onTaskEnded(OldDownloadTask task) {
        String id = task.getFileInfo().getId();
        synchronized (mTasks) {
            if (mTasks.get(id) == task) {
                mTasks.remove(id);
            }
            if (sForgotten.remove(id)) {
                forget(task);
            }
        }
    }

    private void forget(OldDownloadTask task) {
        FileInfo fileInfo = task.getFileInfo();
        mDbHolder.deleteFileInfo(fileInfo.getId());
        File file = new File(fileInfo.getFilePath());
        if (file.exists()) {
            file.delete();
        }
        LogUtils.i(TAG, "forgot download id=" + fileInfo.getId());
    }

    /**
     * The same broadcast OldDownloadTask sends: the caller's action, FileInfo under the id.
     */
    private void sendStatus(OldDownloadTask task) {
        DownloadInfo info = task.getDownLoadInfo();
        Intent intent = new Intent();
        intent.setAction(info.getAction());
        intent.putExtra(Long.toString(info.getId()), task.getFileInfo());
        task.sendBroadcast(intent);
    }
}
