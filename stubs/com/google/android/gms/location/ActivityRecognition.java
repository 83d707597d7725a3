// Stands in for Play services' ActivityRecognition (play-services-location): the API that a
// GoogleApiClient is built with, and the ActivityRecognitionApi stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api<Api.ApiOptions.NoOptions> API = LocationServices.api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
