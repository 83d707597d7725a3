/*
 * Static setters assign each of the fragment's four @Inject fields directly, which works because
 * those fields are package-private and share this package. They must run before onCreate for the
 * permission and dialog helpers to be initialised there.
 */
package app.connecthotspot;

import app.onboarding.AppPermissionsManager;
import app.resources.BasicUiHelper;
import app.wifi.connection.ConnectionManager;
import ui.wifi.WifiKeyDialogPresenter;

public final class ConnectHotspotInjector {
  public static void injectConnectionManager(ConnectHotspotFragment targetClass,
      ConnectionManager connectionManager) {
    targetClass.connectionManager = connectionManager;
  }

  public static void injectDialogHelper(ConnectHotspotFragment targetClass,
      WifiKeyDialogPresenter dialogHelper) {
    targetClass.dialogHelper = dialogHelper;
  }

  public static void injectRuntimePermissionsWrapper(ConnectHotspotFragment targetClass,
      AppPermissionsManager runtimePermissionsWrapper) {
    targetClass.runtimePermissionsWrapper = runtimePermissionsWrapper;
  }

  public static void injectUiHelper(ConnectHotspotFragment targetClass, BasicUiHelper uiHelper) {
    targetClass.uiHelper = uiHelper;
  }
}
