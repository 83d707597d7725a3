/*
 * Starts MapActivity from an intent that carries an Address and a map key extra, and checks two
 * outcomes. With location granted and a simulated GPS fix, the first case taps near the middle of
 * the map view again and again until a details activity is started, then checks which hotspot it
 * carries. With location switched off, the second case checks that the map fragment has added a
 * child fragment tagged "location". Both cases grant fine location first, so only the provider's
 * state differs between them.
 */
package com.weldezo.flow.finder.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.resource.ViewIds;

import com.weldezo.flow.finder.details.HotspotDetailsActivity;
import com.weldezo.model.Hotspot;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The finder's map started with its intent, on a phone at Unter den Linden in Berlin, for an
 * address at Alexanderplatz: it shows the stand-in finder's hotspot there, whose pin opens the
 * hotspot's details; with location off it opens all the same and asks to turn location on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /**
     * Read once per test instance and used by both cases and by intentForAlexanderplatz.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheHotspotsNearTheAddressAndAPinOpensTheDetails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        // The simulated fix lies away from the address's coordinates. A pin found at the map's
        // centre therefore follows the address in the intent, not the device's position.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intentForAlexanderplatz()).setup().get();
        // The map centres on the address, where the hotspot's pin stands: the user taps it once it shows.
        View map = activity.findViewById(ViewIds.map);
        Intent details = null;
        // Each round advances the main looper by 20 ms of virtual time, taps, and then sleeps 20
        // ms of real time. The assert inside the loop ends the case after ten seconds without a
        // details start.
        for (long end = System.currentTimeMillis() + 10_000; details == null; Thread.sleep(20)) {
            assertTrue("no pin at the address", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            long now = SystemClock.uptimeMillis();
            // A DOWN and an UP with the same time and position form one tap, placed 5 pixels above
            // the centre of the view.
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
            // Stays null until a tap on the pin starts the details activity, which ends the loop.
            details = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(HotspotDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The hotspot travels as a Serializable extra under the key "hotspot".
        assertEquals("Hotel Aurum Mitte", ((Hotspot) details.getSerializableExtra("hotspot")).getSiteName());
    }

    @Test
    public void withLocationOffTheMapOpensAndAsksToTurnItOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission stays granted while the location setting is turned off, so any prompt
        // comes from the disabled setting and not from a missing permission.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intentForAlexanderplatz()).setup().get();
        // One second of virtual time lets posted work run, including the transaction that adds the
        // prompt.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // The prompt is searched for among the child fragments of the map fragment in the
        // container, not among the activity's own fragments.
        HotspotMapFragment fragment = (HotspotMapFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.container);
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("location") != null);
    }

    /**
     * Both cases start from this same intent. It carries an Address with one address line and
     * coordinates as a Parcelable under "ADDRESS_KEY", and the key string as it stands under the
     * fragment's constant.
     */
    private Intent intentForAlexanderplatz() {
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Alexanderplatz 5, Berlin");
        address.setLatitude(52.5200);
        address.setLongitude(13.4050);
        return new Intent(app, MapActivity.class)
                .putExtra(HotspotMapFragment.LOCATION_API_KEY_MAP, "06ElUJb6TPGb")
                .putExtra("ADDRESS_KEY", address);
    }
}
