package com.sollevel.permissions;

/**
 * Set by the host app (SolleVel.setPermissionCallback): receives each runtime permission that the
 * SDK needs, and answers through the response callback it is handed.
 */
public interface ISMCPermissionRequestCallback {
    void onPermissionRequest(RuntimePermissionData runtimePermissionData, ISMCPermissionResponseCallback responseCallback);
}
