/*
 * Runs under Robolectric to check that an entering geofence transition, sent through the
 * PendingIntent from GeofenceFactory, posts exactly one notification titled "Hotspots" whose tap
 * opens OfflineMapsActivity. Fine location is granted first, and a GeofenceManager is built with
 * the application and a set-up activity. The transition intent is then sent, and the main looper
 * is drained before the notification manager's shadow is inspected.
 */
package de.pelrenor.hotspotflat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReminderTest {

    @Test
    public void enteringAGeofencePostsTheReminderThatOpensTheOfflineMaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting this before the manager is built means any check for fine location made against
        // the application passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parses every entry of geofence_locations; a malformed one throws here.
        new GeofenceManager(app, activity);

        // What the location service sends through the registered PendingIntent on entering one.
        Intent transition = new Intent().putExtra("com.google.android.location.intent.extra.transition",
                Geofence.GEOFENCE_TRANSITION_ENTER);
        // When the PendingIntent is sent, the extras of transition are filled into its own intent;
        // the 0 is only the result code handed to send.
        new GeofenceFactory().getGeofencePendingIntent(app).send(app, 0, transition);
        // The work this send triggers is queued on the main looper, so idling it runs that work
        // and posts the notification before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, so a duplicate posted for the same transition
        // fails here.
        assertEquals(1, posted.size());
        assertEquals("Hotspots", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the reminder opens the offline maps.
        ShadowPendingIntent tap = shadowOf(posted.get(0).contentIntent);
        assertTrue(tap.isActivityIntent());
        // The saved intent is the one the PendingIntent was created with; its component names the
        // activity that a tap starts.
        assertEquals(OfflineMapsActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }
}
