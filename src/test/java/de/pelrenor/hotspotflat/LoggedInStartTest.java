/*
 * Prepares a logged-in state through the application's own data manager and settings, grants
 * location and simulates a fix. It then starts the launcher activity and waits for the next
 * activity it starts. The case checks that this is MainActivity, builds MainActivity from that
 * very intent, and after idling inspects the header fragment, the map view and the bottom
 * navigation.
 */
package de.pelrenor.hotspotflat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.feature.header.HomeHeaderFragment;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.model.User;

/**
 * The start of a user who has logged in (the user, the login state and the finished onboarding
 * stored as a login stores them, location allowed as login asks): the splash hands on to the main
 * screen, which shows the home header, the map and the bottom navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggedInStartTest {

    @Test
    public void splashOpensTheMainScreenWithHeaderMapAndBottomNavigation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Providers are started before any activity, as the process start would start them.
        AppStartTest.startContentProviders(app);
        User user = new User();
        user.setName("Anna");
        user.setAccessToken("token-anna");
        // The user and the flags are written before the splash is built, so they are already
        // stored when it runs.
        IPassApplication.getDataManager().saveCurrentUser(user);
        AppSettings settings = IPassApplication.getSharedPref();
        settings.setLoggedIn(true);
        settings.setOnboardingCompleted(true);
        // Both fine and coarse location are granted, with a fix in place, before any screen asks
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);

        // The launcher activity is taken from the manifest's launch intent rather than named in
        // the test, then driven to resumed.
        Activity splash = Robolectric.buildActivity(
                Class.forName(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName())
                        .asSubclass(Activity.class)).setup().get();
        Intent next = null;
        // Each round idles the looper and sleeps 50 ms; the loop stops as soon as an activity
        // start is recorded, or after ten seconds.
        for (long end = System.currentTimeMillis() + 10_000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Reusing the splash's intent gives MainActivity whatever extras the splash put on it.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activityMain_headerFrame) instanceof HomeHeaderFragment);
        assertTrue(main.findViewById(R.id.mapView) instanceof MapView);
        // Visibility itself is compared, not just whether the view exists.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
    }
}
