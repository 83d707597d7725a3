// Stands in for Play services' FusedLocationProviderApi (play-services-location), the fused location
// of a GoogleApiClient: it answers through the FusedLocationProviderClient stand-in, that is from the
// platform's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, LocationCallback> callbacks = new HashMap<>();
    private FusedLocationProviderClient locations;

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        // The client's connection is not checked here: the fix comes from the platform even before
        // connect() has finished, whereas Play services throw IllegalStateException for a client
        // that is not connected.
        return locations(client).getLastLocation().getResult();
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLastLocation());
            }
        };
        callbacks.put(listener, callback);
        locations(client).requestLocationUpdates(request, callback, null);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationCallback callback = callbacks.remove(listener);
        if (callback != null) {
            locations(client).removeLocationUpdates(callback);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private FusedLocationProviderClient locations(GoogleApiClient client) {
        if (locations == null) {
            locations = new FusedLocationProviderClient(client.getContext().getApplicationContext());
        }
        return locations;
    }
}
