// Stands in for Play services' SettingsApi (play-services-location), which checks the location
// settings through Play services, which this host lacks: the platform's LocationManager tells whether
// location is on; when it is off, the check fails with SETTINGS_CHANGE_UNAVAILABLE, as there is no
// Play services dialog to turn it on.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        boolean on = client.getContext().getSystemService(LocationManager.class).isLocationEnabled();
        Status status = on ? Status.RESULT_SUCCESS : new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
    }
}
