/*
 * Answers whether a package is installed by looking up its package info and treating a not-found
 * error as absent.
 */
package com.jx.market.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    /**
     * True when a package of this name is installed.
     */
    public static boolean checkAppInstalled(Context context, String pkg) {
        // A null or empty name returns false without asking the package manager.
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            // Flags 0 asks for no extra details, because only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
