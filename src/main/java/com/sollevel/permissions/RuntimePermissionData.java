/*
 * Carries one permission request: the permissions to ask for, the request code and the callback
 * for their responses. The helper's askPermission fills it in and passes it to the registered
 * request callback.
 */
package com.sollevel.permissions;

/**
 * Runtime permission data passed along with a request via ISMCPermissionRequestCallback.
 */
public class RuntimePermissionData {

    private String[] permissions;

    private int requestCode;

    private PermissionResponseCallback requestCallback;

    private String rationaleMessage;

    private String denialMessage;

    public String[] getPermissions() {
        return permissions;
    }

    public PermissionResponseCallback getRequestCallback() {
        return requestCallback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setRequestCode(int code) {
        requestCode = code;
    }

    /**
     * Sets the field returned by getRequestCallback; the helper passes the same callback it
     * wrapped for each permission.
     */
    public void setResponseCallback(PermissionResponseCallback callback) {
        requestCallback = callback;
    }
}
