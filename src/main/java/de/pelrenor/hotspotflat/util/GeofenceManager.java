/*
 * Reads geofence definitions from a string-array resource, turns each into a geofence through
 * GeofenceFactory, and registers them all with the location service in one request, logging
 * whether that worked. Registration happens only from the constructor, and only when fine location
 * is already granted. This class neither asks for the permission nor tries again later.
 */
package de.pelrenor.hotspotflat.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's geofences on creation. Each entry of R.array.geofence_locations is
 * "id;latitude;longitude;radius in metres". Without the location permission nothing is
 * registered.
 */
public class GeofenceManager {

    private final GeofencingClient geofencingClient;
    private final GeofenceFactory factory = new GeofenceFactory();

    public GeofenceManager(Context context, Activity activity) {
        // The success and failure listeners below are tied to this activity, so they are dropped
        // once it stops.
        geofencingClient = LocationServices.getGeofencingClient(activity);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            addGeofences(context, activity);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void addGeofences(Context context, Activity activity) {
        List<Geofence> geofences = new ArrayList<>();
        for (String entry : context.getResources().getStringArray(R.array.geofence_locations)) {
            // Each entry needs at least four ';'-separated parts with parseable numbers, or the
            // constructor throws. For example "x;52.5;13.4;150" gives a 150 m circle around 52.5,
            // 13.4.
            String[] parts = entry.split(";");
            geofences.add(factory.createGeofence(parts[0], Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Float.parseFloat(parts[3])));
        }
        // The request builder does not accept an empty list, so an empty array skips the call.
        if (geofences.isEmpty()) {
            return;
        }
        geofencingClient.addGeofences(factory.getGeofencingRequest(geofences), factory.getGeofencePendingIntent(context))
                .addOnSuccessListener(activity, data -> HyperLog.d("Geofence", "added"))
                .addOnFailureListener(activity, error -> HyperLog.e("Geofence", "failed to add"));
    }
}
