/*
 * Logs a user in on a phone that granted both location permissions, opens the main screen and taps
 * the my-location button, then checks that the map's camera target is the same after the tap as
 * before. The test supplies no position anywhere. The map object belongs to MapViewFragment and is
 * read by reflection both times.
 */
package de.pelrenor.hotspotflat.feature.main;

import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.logIn;
import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weldezo.flow.mapbox.MapViewFragment;

import app.resource.ViewIds;
import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The main screen on a phone that allowed location but has no position yet. (One test a class, as
 * in MainScreenBackEndTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class RecenterBeforeFixTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void theRecentreButtonLeavesTheMapWhereItIsUntilThePhoneKnowsItsPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.startContentProviders(app);
        // Both permissions are granted so the case under test is a phone that allowed location,
        // not one that refused it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        logIn(app, "anna.weber@example.com", "anna-pass-1");
        MainActivity main = openMainScreen(app);
        MapViewFragment map = (MapViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.activityMain_content_frame);
        // getDeclaredField with setAccessible reads mapboxMap whatever its access modifier, and
        // the same Field object is read again after the tap.
        java.lang.reflect.Field field = MapViewFragment.class.getDeclaredField("mapboxMap");
        field.setAccessible(true);
        CameraPosition before = ((MapboxMap) field.get(map)).getCameraPosition();

        main.findViewById(ViewIds.myLocationIv).performClick();
        // Runs the work the click posted to the main looper, so any camera move happens before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the target is compared, so a zoom or tilt change alone would not fail the test.
        assertEquals(before.target, ((MapboxMap) field.get(map)).getCameraPosition().target);
    }
}
