// Stands in for Play services' GeofencingApi (play-services-location), the geofences of a
// GoogleApiClient, which Play services watch and this host lacks: as with the GeofencingClient
// stand-in, geofences are accepted and answered with success, and none fires.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class GeofencingApi {

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
