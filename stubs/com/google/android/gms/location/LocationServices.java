// Stands in for Play services' LocationServices (play-services-location), whose location APIs run in
// Play services, which this host lacks: the API that a GoogleApiClient is built with, and the
// stand-ins of the fused location, the geofencing and the settings check.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    public static GeofencingClient getGeofencingClient(Activity activity) {
        return new GeofencingClient(activity);
    }

    /** An API named to GoogleApiClient.Builder; no Play services client is ever built from it. */
    static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            @Override
            public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                    GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                throw new UnsupportedOperationException(name + ": Play services are not on this host");
            }
        }, new Api.ClientKey<>());
    }
}
