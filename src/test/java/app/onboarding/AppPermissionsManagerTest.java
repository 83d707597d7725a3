/*
 * Builds a bare AppCompatActivity with a FrameLayout as its content and hands it to a fresh
 * AppPermissionsManager. It then feeds the manager a denied coarse-location result under the
 * network request code, drains the main looper, and looks up the Material snackbar's text view.
 */
package app.onboarding;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.permissions.RuntimePermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The in-range screen's permission results: a location permission the user refuses for good
 * brings up the snackbar that leads to the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPermissionsManagerTest {

    @Test
    public void aRefusedLocationPermissionShowsTheSnackbarToTheSettings() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container becomes the activity's content view, so a snackbar attached from it is
        // part of the hierarchy that activity.findViewById searches.
        activity.setContentView(container);
        AppPermissionsManager manager = new AppPermissionsManager();
        manager.init(activity);

        manager.onRequestPermissionsResult(RuntimePermissionHelper.REQUEST_CODE_NETWORK,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED}, container);
        // Runs any tasks posted to the main looper while handling the result, so the snackbar
        // exists before the lookup.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }
}
