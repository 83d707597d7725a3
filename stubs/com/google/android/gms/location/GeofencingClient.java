// Stands in for Play services' GeofencingClient (play-services-location), whose geofences are watched
// by Play services, which this host lacks: geofences are accepted and answered with success, and none
// fires.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {

    public GeofencingClient(Context context) {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        return Tasks.forResult(null);
    }
}
