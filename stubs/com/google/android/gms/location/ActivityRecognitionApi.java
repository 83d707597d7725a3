// Stands in for Play services' ActivityRecognitionApi (play-services-location), whose activity
// detection runs in Play services, which this host lacks: requests are accepted and answered with
// success, and no activity is ever detected.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {

    ActivityRecognitionApi() {
    }

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
