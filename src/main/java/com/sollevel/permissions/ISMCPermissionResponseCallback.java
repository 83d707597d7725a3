package com.sollevel.permissions;

/**
 * Receives the result (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED) of a permission
 * that the SDK asked for.
 */
public interface ISMCPermissionResponseCallback {
    void onPermissionResponse(String permission, int result);
}
