// Stands in for the Google Places SDK (com.google.android.libraries.places), which is not served: place
// look-ups are answered by the platform's android.location.Geocoder. A prediction's place id carries
// the coordinates of the address it names, so fetchPlace gives them back without a server.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient.GeocoderPlacesClient(context.getApplicationContext());
    }
}
