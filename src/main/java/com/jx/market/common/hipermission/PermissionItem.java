package com.jx.market.common.hipermission;

import java.io.Serializable;

/**
 * One permission to ask for, with the name and icon shown for it in the permission dialog.
 */
public class PermissionItem implements Serializable {
    final String permission;
    final String name;
    final int iconRes;

    public PermissionItem(String permission, String name, int iconRes) {
        this.permission = permission;
        this.name = name;
        this.iconRes = iconRes;
    }
}
