/*
 * Wraps content resolver calls on the provider's search, purchase and update tables so callers
 * never handle cursors directly. The update table is the shared state: the list form of
 * addUpdateProduct replaces it wholesale while carrying over per-package ignore flags,
 * ignoreUpdate sets that flag, and queryUpdateProduct reads back only unignored rows. Both the
 * list form of addUpdateProduct and queryUpdateProduct also push results into Session, so the
 * session's update state follows the table after those calls. Every method is static and takes the
 * caller's Context only to reach its ContentResolver.
 */
package com.jx.market.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.provider.MarketProvider;
import com.jx.market.common.session.Session;

import java.util.ArrayList;
import java.util.HashMap;

public class DBUtils {

    /**
     * Deletes every row in the search table, since both selection and selection arguments are
     * null.
     */
    public static void clearSearchHistory(Context context) {
        context.getContentResolver().delete(MarketProvider.SEARCH_CONTENT_URI,
                null, null);
    }

    /**
     * Stores one keyword as a new row and returns the provider's Uri for it.
     */
    public static Uri addSearchItem(Context context, String keyword) {
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        return context.getContentResolver().insert(
                MarketProvider.SEARCH_CONTENT_URI, values);
    }

    public static ArrayList<String> querySearchHistory(Context context) {
        ArrayList<String> history = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(
                MarketProvider.SEARCH_CONTENT_URI, null, null, null, "_id DESC");
        // A null cursor yields an empty list rather than null.
        if (cursor != null) {
            int keywordIndex = cursor
                    .getColumnIndex("keyword");
            // at most 20 entries, newest first
            for (int i = 0; cursor.moveToNext() && i <= 20 - 1; i++) {
                String keyword = cursor.getString(keywordIndex);
                history.add(keyword);
            }
            cursor.close();
        }
        return history;
    }

    /**
     * True when the buy table holds at least one row whose p_id equals itemId; a null cursor
     * counts as not bought.
     */
    public static boolean isBought(Context context, String itemId) {
        Cursor c = context.getContentResolver().query(
                MarketProvider.BUY_CONTENT_URI,
                new String[] { "p_id",
                        "p_package_name" },
                "p_id = ?",
                new String[] { itemId }, null);
        boolean flag = false;
        if (c != null) {
            try {
                flag = c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return flag;
    }

    /**
     * Inserts a single update row from the id, package name and new version name and code; columns
     * not put here, such as p_update_ingore, are not set by this call.
     */
    public static Uri addUpdateProduct(Context context,
                                       UpgradeInfo upgradeInfo) {
        ContentValues cv = new ContentValues();
        cv.put("p_id", upgradeInfo.pid);
        cv.put("p_package_name", upgradeInfo.pkgName);
        cv.put("p_new_version_name",
                upgradeInfo.versionName);
        cv.put("p_new_version_code",
                upgradeInfo.versionCode);
        return context.getContentResolver().insert(
                MarketProvider.UPDATE_CONTENT_URI, cv);
    }

    /**
     * Replaces the whole update table with the given list and returns how many rows the bulk
     * insert reports.
     */
    public static int addUpdateProduct(Context context,
                                       ArrayList<UpgradeInfo> upgradeInfos) {
        // The old rows must be read before the delete below, or their ignore flags would be lost.
        Cursor cursor = context.getContentResolver().query(
                MarketProvider.UPDATE_CONTENT_URI, null, null, null, null);
        HashMap<String, UpgradeInfo> map = null;
        if (null != cursor) {
            map = new HashMap<String, UpgradeInfo>();
            // An empty cursor skips the loop and leaves the map empty, so no flags carry over.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                    .moveToNext()) {
                UpgradeInfo upgradeInfo = new UpgradeInfo();
                String pkgName = cursor.getString(cursor
                        .getColumnIndex("p_package_name"));
                upgradeInfo.pkgName = pkgName;
                upgradeInfo.versionCode = cursor
                        .getInt(cursor
                                .getColumnIndex("p_new_version_code"));
                upgradeInfo.update = cursor
                        .getInt(cursor
                                .getColumnIndex("p_update_ingore"));
                // Keyed by package name, so a later row for the same package overwrites an earlier
                // one.
                map.put(pkgName, upgradeInfo);
            }
        }

        // keep the ignore flag for entries whose version has not grown
        if (null != map) {
            for (UpgradeInfo upgradeInfo : upgradeInfos) {
                if (map.containsKey(upgradeInfo.pkgName)) {
                    UpgradeInfo cache = map.get(upgradeInfo.pkgName);
                    // Example: a cached row with version code 5 and update 1 makes a new entry
                    // with code 5 or lower keep update 1, while code 6 leaves the new entry's own
                    // value untouched.
                    if (upgradeInfo.versionCode <= cache.versionCode
                            && cache.update == 1) {
                        upgradeInfo.update = 1;
                    }
                }
            }
        }

        int size = upgradeInfos.size();
        ContentValues[] cvs = new ContentValues[size];
        for (int i = 0; i < size; i++) {
            cvs[i] = upgradeInfos.get(i).getContentValues();
        }
        // Clears the table so the insert below leaves only the given list, not a merge with old
        // rows.
        context.getContentResolver().delete(MarketProvider.UPDATE_CONTENT_URI,
                null, null);
        int result = context.getContentResolver().bulkInsert(
                MarketProvider.UPDATE_CONTENT_URI, cvs);
        // Session is told about the new list only when at least one row went in.
        if (result > 0) {
            Session.get(context).setUpdateList();
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Removes the update row for one package, for example once it no longer needs upgrading.
     */
    public static void removeUpgradable(Context context, String packageName) {
        context.getContentResolver().delete(
                MarketProvider.UPDATE_CONTENT_URI,
                "p_package_name = ? ",
                new String[] { packageName });
    }

    /**
     * Sets the ignore flag on the package's rows, which drops them from queryUpdateProduct;
     * returns the number of rows changed.
     */
    public static int ignoreUpdate(Context context, String packageName) {
        ContentValues cv = new ContentValues();
        cv.put("p_update_ingore", 1);
        return context.getContentResolver().update(
                MarketProvider.UPDATE_CONTENT_URI,
                cv,
                "p_package_name = ? ",
                new String[] { packageName });
    }

    /**
     * Returns unignored update rows keyed by package name, and stores their count in Session even
     * when it is zero.
     */
    public static HashMap<String, UpgradeInfo> queryUpdateProduct(Context context) {
        HashMap<String, UpgradeInfo> upgrades = new HashMap<String, UpgradeInfo>();
        Cursor cursor = context.getContentResolver().query(
                MarketProvider.UPDATE_CONTENT_URI,
                null,
                "p_update_ingore = ? ",
                new String[] { "0" }, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                UpgradeInfo upgrade = new UpgradeInfo();
                upgrade.pid = cursor.getString(cursor
                        .getColumnIndex("p_id"));
                upgrade.pkgName = cursor
                        .getString(cursor
                                .getColumnIndex("p_package_name"));
                upgrade.versionName = cursor
                        .getString(cursor
                                .getColumnIndex("p_new_version_name"));
                upgrade.versionCode = cursor
                        .getInt(cursor
                                .getColumnIndex("p_new_version_code"));
                upgrade.download_url = cursor
                        .getString(cursor
                                .getColumnIndex("p_download_url"));
                upgrade.icon_url = cursor
                        .getString(cursor
                                .getColumnIndex("p_icon_url"));
                upgrade.name = cursor.getString(cursor
                        .getColumnIndex("p_name"));
                upgrade.size = cursor.getInt(cursor
                        .getColumnIndex("p_size"));

                // A package that appears in several rows keeps only the last one read.
                upgrades.put(upgrade.pkgName, upgrade);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        Session.get(context).setUpgradeNumber(upgrades.size());
        return upgrades;
    }

    /**
     * Deletes all update rows and returns how many were removed.
     */
    public static int clearUpdateProduct(Context context) {
        int result = context.getContentResolver().delete(
                MarketProvider.UPDATE_CONTENT_URI, null, null);
        return result;
    }

}
