package com.jx.market.common.entity;

/**
 * A newer version of the market itself, from the "check new version" reply. updageLevel is the
 * server's update_level; 0 never reaches this class (it means no update).
 */
public class UpdateInfo {
    private int updageLevel;
    private int versionCode;
    private String versionName;
    private String description;
    private String apkUrl;

    public void setUpdageLevel(int updageLevel) {
        this.updageLevel = updageLevel;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "updageLevel=" + updageLevel +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", description='" + description + '\'' +
                ", apkUrl='" + apkUrl + '\'' +
                '}';
    }
}
