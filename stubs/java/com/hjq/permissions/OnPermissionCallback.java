// Stand-in for the XXPermissions library's OnPermissionCallback (com.hjq.permissions.OnPermissionCallback).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param permissions the permissions that are granted
     * @param all         whether every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions   the permissions that are denied
     * @param doNotAskAgain whether one of them can no longer be asked for
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
