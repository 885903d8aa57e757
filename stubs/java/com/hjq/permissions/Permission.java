// Stand-in for the XXPermissions library's Permission constants (com.hjq.permissions.Permission).
package com.hjq.permissions;

public final class Permission {

    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private Permission() {
    }
}
