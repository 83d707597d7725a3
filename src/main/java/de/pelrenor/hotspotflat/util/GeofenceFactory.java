/*
 * Creates circular geofences that never expire and fire on entering and on dwelling. It wraps a
 * list of them in a request that also fires at once for a device already inside. It also supplies
 * the broadcast PendingIntent that carries their transitions, which is mutable so the location
 * service can add the transition data to it.
 */
package de.pelrenor.hotspotflat.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import de.pelrenor.hotspotflat.receivers.GeofenceBroadcastReceiver;

import java.util.List;

/**
 * Builds the geofences and the one PendingIntent through which their transitions reach
 * GeofenceBroadcastReceiver. The same request code and intent give the same PendingIntent, so
 * it also serves to remove them.
 */
public class GeofenceFactory {

    private static final int GEOFENCE_REQUEST_CODE = 2001;
    /**
     * A device must stay inside for one minute (60000 ms) before a dwell transition fires.
     */
    private static final int LOITERING_DELAY_MS = 60000;

    public Geofence createGeofence(String id, double latitude, double longitude, float radius) {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .build();
    }

    public GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }

    public PendingIntent getGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and receiver,
        // replacing its extras instead of making a second one.
        return PendingIntent.getBroadcast(context, GEOFENCE_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
