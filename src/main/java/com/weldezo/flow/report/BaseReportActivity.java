/*
 * Base activity for problem reports that extracts a log archive and hands it to a subclass. A
 * report click either goes to the ReportHelper's custom flow or, once storage permission is held,
 * shows loading and asks SolleVel to extract logs. A FileObserver on the default external files
 * directory watches only between onResume and onPause; when it sees the archive appear, it
 * delivers Logs.zip to onLogExtracted on the UI thread. The reportInProgress flag is cleared on
 * each click and resume and set on delivery, so several file events deliver one archive only once.
 * The sendEmailWithFile overloads build the mail chooser.
 */
package com.weldezo.flow.report;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.resource.AppServices;
import app.resource.StringIds;

import com.weldezo.flow.base.BaseActivity;
import com.weldezo.flow.finder.widget.ConfirmDialogFragment;
import com.weldezo.flow.report.helper.GeneralResProvider;
import com.weldezo.flow.report.helper.ReportHelper;
import com.weldezo.model.Hotspot;
import com.weldezo.utils.StoragePermissions;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.StorageUtil;

import java.io.File;

public abstract class BaseReportActivity extends BaseActivity {


    /**
     * Filled in onCreate from resource ids; being static, they are shared by every instance and
     * the latest onCreate's values win.
     */
    private static String emailTo;
    private static String emailSubject;

    /**
     * Starts true, so while permission is missing a click does nothing here; a denial after which
     * the system shows no rationale turns it false, and clicks then open the settings dialog.
     */
    private boolean permissionRationaleShown = true;
    /**
     * Gate for onLogExtracted: false lets the next archive event deliver, true blocks delivery
     * until a click or resume clears it.
     */
    protected boolean reportInProgress;
    /**
     * Created in onCreate, started in onResume and stopped in onPause, so file events reach the
     * activity only while it is resumed.
     */
    private BaseReportActivity.LogFileObserver logObserver;


    GeneralResProvider resProvider;
    ReportHelper reportHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logObserver = new BaseReportActivity.LogFileObserver(StorageUtil.getDefaultExternalFilesDir(this), FileObserver.ALL_EVENTS);
        // The application object must implement AppServices, or this cast throws
        // ClassCastException.
        resProvider = ((AppServices) getApplication()).getGeneralResProvider();
        reportHelper = ((AppServices) getApplication()).getReportHelper();

        emailTo = getString(resProvider.getEmailTo());
        emailSubject = getString(resProvider.getEmailSubject());

    }

    protected abstract void onLogExtracted(File file);

    @Override
    protected void onPause() {
        super.onPause();
        logObserver.stopWatching();
    }

    public void onReportClicked() {
        // A helper that asks for a custom report takes over, and the built-in permission and
        // extraction steps are skipped.
        if (reportHelper != null && reportHelper.shouldCustomizeReport()) {
            reportHelper.onCustomReportProblemClick(this);
        } else {

            // Cleared so the archive this extraction produces is delivered, even if an earlier
            // report left the flag true.
            reportInProgress = false;
            try {
                if (StoragePermissions.permissionNeeded(this)) {
                    if (!permissionRationaleShown) {
                        openSettings();
                    }
                } else {
                    // Loading stays on until the observer finds the archive, the activity
                    // resumes or the extraction fails.
                    setLoading(true);
                    SolleVel.extractLogs();
                }
            } catch (SMCException e) {
                e.printStackTrace();
                setLoading(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, so nothing happens; only the
        // first result is read and requestCode is not checked.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    setLoading(true);
                    SolleVel.extractLogs();
                } catch (SMCException e) {
                    e.printStackTrace();
                    setLoading(false);
                }

            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // False means the system will no longer explain the request, so a later click
                // opens the settings dialog.
                permissionRationaleShown = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        logObserver.startWatching();
        // Returning from the mail app or settings reopens the gate and hides loading, so the next
        // archive event delivers again.
        reportInProgress = false;
        setLoading(false);
    }

    /**
     * The dialog's button opens this app's system details page through a package URI, where
     * storage permission can be granted by hand.
     */
    public void openSettings() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(StringIds.storage_permission_message, StringIds.storage_permission_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        dialog.show(getSupportFragmentManager(), "file");
    }

    protected abstract void setLoading(boolean loading);

    protected void sendEmailWithFile(File file) {
        Uri uriFromFile = null;
        // A null file sends the mail without an attachment; a file outside the provider's
        // configured paths makes getUriForFile throw IllegalArgumentException.
        if (file != null) {
            // A content URI of the manifest's FileProvider, as a file URI may not leave the app.
            uriFromFile = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        }
        // SENDTO with a bare mailto URI limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        if (uriFromFile != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uriFromFile);
            // ACTION_SENDTO's extras carry no grant, so the read grant goes with the clip.
            emailIntent.setClipData(ClipData.newRawUri(null, uriFromFile));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        startActivity(Intent.createChooser(emailIntent, getString(StringIds.send_email)));
    }




    private class LogFileObserver extends FileObserver {

        LogFileObserver(String path, int mask) {
            super(path, mask);
        }

        /**
         * The event's path argument is ignored, and the archive is looked up by its fixed name.
         */
        @Override
        public void onEvent(int event, String path) {
            if (event == FileObserver.MODIFY || event == FileObserver.CLOSE_WRITE || event == FileObserver.CREATE) {
                // Events arrive on the observer's own thread; the views and the dialog or mail
                // need the UI thread.
                runOnUiThread(() -> {
                    // Check and set both run on the UI thread, so of several events for one
                    // archive, such as CREATE then MODIFY, only the first that finds the file
                    // delivers it.
                    if (!reportInProgress) {
                        File file = new File(StorageUtil.getDefaultExternalFilesDir(BaseReportActivity.this), "Logs.zip");
                        if (file.exists()) {
                            setLoading(false);
                            reportInProgress = true;
                            onLogExtracted(file);
                        }
                    }
                });
            }

        }
    }

    protected boolean shouldShowReportDialog() {
        return reportHelper == null || reportHelper.shouldShowReportDialog();
    }

    /**
     * Works like the one-file overload, but appends speedTest to the subject after a colon and
     * uses the hotspot's report as the body. For example, subject Report with speedTest 42 Mbps
     * gives Report:42 Mbps. currentSpot must not be null.
     */
    protected void sendEmailWithFile(File file,String speedTest, Hotspot currentSpot){
        Uri uriFromFile = null;
        if (file != null) {
            // A content URI of the manifest's FileProvider, as a file URI may not leave the app.
            uriFromFile = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        if (uriFromFile != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uriFromFile);
            // ACTION_SENDTO's extras carry no grant, so the read grant goes with the clip.
            emailIntent.setClipData(ClipData.newRawUri(null, uriFromFile));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject + ":" + speedTest);
        emailIntent.putExtra(Intent.EXTRA_TEXT, currentSpot.createReport());
        startActivity(Intent.createChooser(emailIntent, getString(StringIds.send_email)));
    }
}
