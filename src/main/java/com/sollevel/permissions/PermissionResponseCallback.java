package com.sollevel.permissions;

/**
 * Told the result of a runtime permission request.
 */
public interface PermissionResponseCallback {

    /**
     * @param permission the permission asked for
     * @param result PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    void onPermissionResponse(String permission, int result);
}
