// Stands in for the Google Places SDK (com.google.android.libraries.places), which is not served: place
// look-ups are answered by the platform's android.location.Geocoder. A prediction's place id carries
// the coordinates of the address it names, so fetchPlace gives them back without a server.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        LAT_LNG
    }

    private final String id;

    private final LatLng latLng;

    public Place(String id, LatLng latLng) {
        this.id = id;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
