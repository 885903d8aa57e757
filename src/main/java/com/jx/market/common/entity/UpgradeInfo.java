package com.jx.market.common.entity;

import android.content.ContentValues;

/**
 * One upgradable app from the upgrade check, as stored in MarketProvider's update table.
 * update is the ignore flag: 1 when the user ignores this version, else 0.
 */
public class UpgradeInfo {
    public String pid;
    public String pkgName;
    public String versionName;
    public int versionCode;
    public String download_url;
    public String icon_url;
    public int size;
    public String name;
    public int update;

    public UpgradeInfo() {
    }

    /**
     * The row for MarketProvider.UPDATE_CONTENT_URI.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("p_id", pid);
        cv.put("p_package_name", pkgName);
        cv.put("p_new_version_name", versionName);
        cv.put("p_new_version_code", versionCode);
        cv.put("p_update_ingore", update);
        cv.put("p_download_url", download_url);
        cv.put("p_icon_url", icon_url);
        cv.put("p_name", name);
        cv.put("p_size", size);
        return cv;
    }
}
