/*
 * Connects Android runtime permission handling to the SolleVel SDK. init stores the activity and
 * registers a callback with the SDK; it must run before the other methods, which all use the
 * stored activity. onRequestPermissionsResult first forwards the results to the SDK and then
 * checks each one. It starts a network scan when coarse location is granted for the network
 * request. When location or storage is denied without a rationale to show, it shows a red snackbar
 * whose OK action opens this app's system settings.
 */
package app.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import app.wifi.strings.Localization;
import app.wifi.strings.WifiStrings;

import com.google.android.material.snackbar.Snackbar;
import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.permissions.ISMCPermissionRequestCallback;
import com.sollevel.permissions.ISMCPermissionResponseCallback;
import com.sollevel.permissions.RuntimePermissionData;
import com.sollevel.permissions.RuntimePermissionHelper;

public class AppPermissionsManager {
    private Activity activity;
    private static final String logTag = RuntimePermissionHelper.class.getSimpleName();
    private static final WifiStrings strings = Localization.getInstance();
    /**
     * Starts true and is cleared after the first location snackbar, so that snackbar appears at
     * most once per manager instance; the storage snackbar has no such limit.
     */
    private boolean locationPromptShown = true;
    private boolean permissionRequested = false;
    private ISMCPermissionRequestCallback permissionCallback = new ISMCPermissionRequestCallback() {
        @Override
        public void onPermissionRequest(RuntimePermissionData runtimePermissionData, ISMCPermissionResponseCallback responseCallback) {
        }
    };

    private void openAppSettings(Snackbar snackbar, View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens the app details settings screen with request code 168, then dismisses the snackbar
        // whose action launched it.
        this.activity.startActivityForResult(intent, 168);
        snackbar.dismiss();
    }

    private void showSnackbar(String title, String message, ViewGroup container) {
        String infoText = title + " : " + message;
        Snackbar snackbar = Snackbar.make(container, infoText, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.RED);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setAction("OK", view -> openAppSettings(snackbar, view));
        snackbar.show();
    }

    public void checkPermissions() {
        // The first call only sets the flag; from the second call on, the helper checks the
        // network permissions using the network request code.
        if (permissionRequested) {
            RuntimePermissionHelper.getInstance(this.activity).checkPermissions(RuntimePermissionHelper.NETWORK, RuntimePermissionHelper.REQUEST_CODE_NETWORK);
        }
        permissionRequested = true;
    }

    public void init(Activity activity) {
        this.activity = activity;
        try {
            SolleVel.setPermissionCallback(this.permissionCallback);
        } catch (SMCException e) {
            HyperLog.e(logTag, SMCException.class.getSimpleName(), new Throwable(e.getMessage()));
        }
    }

    /**
     * permissions and grantResults are read at the same index, so they must be parallel arrays,
     * with permissions at least as long as grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, ViewGroup container) {
        try {
            SolleVel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (SMCException e) {
            HyperLog.e(logTag, e.getMessage());
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Coarse location is acted on only for the network request code; results under
                // other codes are ignored here.
                if (requestCode == RuntimePermissionHelper.REQUEST_CODE_NETWORK) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            SolleVel.getConnectionManager().startScanForNetworks();
                        } catch (SMCException e) {
                            e.printStackTrace();
                        }
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) && locationPromptShown) {
                        this.showSnackbar(AppPermissionsManager.strings.location(), AppPermissionsManager.strings.askEnablePermissionsMessage(), container);
                        locationPromptShown = false;
                    }
                }
            } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Storage results are handled for any request code, and the snackbar may appear on
                // every denial.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    HyperLog.i(logTag, "Permission Granted");

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permissions[i])) {
                    this.showSnackbar(AppPermissionsManager.strings.storage(), AppPermissionsManager.strings.askEnablePermissionsMessage(), container);
                }
            }
        }
    }
}
