package com.jx.market.common.hipermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for several runtime permissions at once. Permissions already granted are skipped; when
 * none is left the callback's onFinish runs at once. Otherwise {@link PermissionActivity} shows a
 * dialog listing the missing permissions (icon and name) and requests them when the user taps
 * "下一步".
 */
public class HiPermission {
    private final Context mContext;
    private int mAnimStyleId = -1;
    private List<PermissionItem> mPermissions;

    private HiPermission(Context context) {
        mContext = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    /** Window animations of the permission dialog. */
    public HiPermission animStyle(int styleId) {
        mAnimStyleId = styleId;
        return this;
    }

    public HiPermission permissions(List<PermissionItem> permissions) {
        mPermissions = permissions;
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        ArrayList<PermissionItem> missing = new ArrayList<PermissionItem>();
        if (mPermissions != null) {
            for (PermissionItem item : mPermissions) {
                if (ContextCompat.checkSelfPermission(mContext, item.permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(item);
                }
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        // The activity cannot take the callback through its intent, so it waits in a static
        // holder that the activity clears once it has answered.
        PermissionActivity.sCallback = callback;
        Intent intent = new Intent(mContext, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing);
        intent.putExtra(PermissionActivity.EXTRA_ANIM_STYLE, mAnimStyleId);
        // The context may be the application's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
