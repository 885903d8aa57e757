package com.mibeto.download;

import android.content.Context;
import android.content.Intent;

import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.service.DownloadService;

import java.io.File;
import java.util.ArrayList;

/**
 * Entry point of the download library. addTask and pauseTask collect requests, and submit hands
 * them to DownloadService in the order they were made. Progress comes back as broadcasts on the
 * given action, with the FileInfo under the key Long.toString(id).
 */
public class DownloadHelper {
    private static DownloadHelper sInstance;

    private final ArrayList<Intent> mRequests = new ArrayList<Intent>();

    private DownloadHelper() {
    }

    public static synchronized DownloadHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadHelper();
        }
        return sInstance;
    }

    /**
     * Starts (or resumes) downloading url into file.
     */
    public synchronized DownloadHelper addTask(long id, String url, File file, String action, String packageName,
                                               String version, String md5, String appName, long size, String iconUrl) {
        mRequests.add(request(DownloadService.TYPE_ADD,
                new DownloadInfo(id, url, file, action, packageName, version, md5, appName, size, iconUrl)));
        return this;
    }

    /**
     * Pauses the download with this id; with the action "download_helper_delete_action" the
     * download is also forgotten.
     */
    public synchronized DownloadHelper pauseTask(long id, String url, File file, String action, String packageName,
                                                 String version, String md5, String appName, long size, String iconUrl) {
        mRequests.add(request(DownloadService.TYPE_PAUSE,
                new DownloadInfo(id, url, file, action, packageName, version, md5, appName, size, iconUrl)));
        return this;
    }

    public synchronized void submit(Context context) {
        for (Intent intent : mRequests) {
            intent.setClass(context, DownloadService.class);
            context.startService(intent);
        }
        mRequests.clear();
    }

    private static Intent request(int type, DownloadInfo info) {
        Intent intent = new Intent();
        intent.putExtra(DownloadService.EXTRA_TYPE, type);
        intent.putExtra(DownloadService.EXTRA_DOWNLOAD_INFO, info);
        return intent;
    }
}
