package de.pelrenor.hotspotflat.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;

/**
 * Entering a geofence reminds the user to save maps before travelling; tapping the reminder opens
 * the offline maps.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {

    @Test
    public void theReminderOpensTheOfflineMaps() {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);

        new GeofenceBroadcastReceiver().onReceive(context, event);

        Notification reminder = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        ShadowPendingIntent tap = shadowOf(reminder.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(OfflineMapsActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }
}
