package com.mibeto.download.bean;

import java.io.File;
import java.io.Serializable;

/**
 * One request made through DownloadHelper (addTask/pauseTask): what to fetch, where to store it,
 * and the broadcast action its progress goes out on. It travels to DownloadService as an intent
 * extra, so it is Serializable.
 */
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String url;
    private File file;
    private String action;
    private String packageName;
    private String version;
    private String fileMD5;
    private String appName;
    private long size;
    private String appIcon;

    public DownloadInfo(long id, String url, File file, String action, String packageName,
                        String version, String fileMD5, String appName, long size, String appIcon) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.action = action;
        this.packageName = packageName;
        this.version = version;
        this.fileMD5 = fileMD5;
        this.appName = appName;
        this.size = size;
        this.appIcon = appIcon;
    }

    public long getId() {
        return id;
    }

    /**
     * The id as stored in FileInfo and used as the key of DownloadService.mTasks.
     */
    public String getUniqueId() {
        return Long.toString(id);
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public long getSize() {
        return size;
    }
}
