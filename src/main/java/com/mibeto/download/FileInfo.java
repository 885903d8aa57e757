package com.mibeto.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one download: what is fetched, where it goes, how far it got and its status
 * (42 waiting, 43 preparing, 44 downloading, 45 paused, 46 complete, 47 failed).
 * It is stored by DbHolder and sent in the progress broadcasts under the key Long.toString(id).
 */
public class FileInfo implements Parcelable {
    private String id;
    private String packageName;
    private String version;
    private String downloadUrl;
    private String filePath;
    private String fileMD5;
    private String appName;
    private String iconUrl;
    private long size;
    private long downloadLocation;
    private int downloadStatus;

    public FileInfo() {
    }

    protected FileInfo(Parcel in) {
        id = in.readString();
        packageName = in.readString();
        version = in.readString();
        downloadUrl = in.readString();
        filePath = in.readString();
        fileMD5 = in.readString();
        appName = in.readString();
        iconUrl = in.readString();
        size = in.readLong();
        downloadLocation = in.readLong();
        downloadStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(packageName);
        dest.writeString(version);
        dest.writeString(downloadUrl);
        dest.writeString(filePath);
        dest.writeString(fileMD5);
        dest.writeString(appName);
        dest.writeString(iconUrl);
        dest.writeLong(size);
        dest.writeLong(downloadLocation);
        dest.writeInt(downloadStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(long downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "id='" + id + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version='" + version + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", appName='" + appName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", size=" + size +
                ", downloadLocation=" + downloadLocation +
                ", downloadStatus=" + downloadStatus +
                '}';
    }
}
