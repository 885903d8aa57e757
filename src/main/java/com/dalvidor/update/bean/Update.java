/*
 * Holds one offered version as plain mutable state. Each field has a getter and a setter with no
 * checks, so any value, null included, is stored as given. The no-argument constructor leaves the
 * strings null, the numbers 0 and force false until the setters run.
 */
package com.dalvidor.update.bean;

/**
 * A version offered by the update server, filled in by the check parser.
 */
public class Update {
    private String updateUrl;
    private int versionCode;
    /**
     * Stored as a long, so sizes beyond int's maximum of 2,147,483,647 still fit.
     */
    private long apkSize;
    private String versionName;
    private String updateContent;
    private boolean force;
    /** Checksum of the APK as hex; 32 digits for MD5, 40 for SHA-1 (the server's "sha1"). */
    private String md5;

    public Update() {
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
