package com.jx.market.common.hipermission;

/**
 * Result of {@link HiPermission#checkMutiPermission(PermissionCallback)}.
 */
public interface PermissionCallback {
    /** The user closed the dialog, or did not grant every permission. */
    void onClose();

    /** Every permission is granted. */
    void onFinish();

    /** permission was denied; position is its index in the request. */
    void onDeny(String permission, int position);

    /** permission was granted; position is its index in the request. */
    void onGuarantee(String permission, int position);
}
