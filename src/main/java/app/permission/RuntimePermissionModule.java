/*
 * Builds a new AppPermissionsManager with no arguments on each call.
 */
package app.permission;

import app.onboarding.AppPermissionsManager;

public class RuntimePermissionModule {
    AppPermissionsManager createRuntimePermissionHelper() {
        return new AppPermissionsManager();
    }
}
