// Stands in for the Google Places SDK (com.google.android.libraries.places), which is not served: place
// look-ups are answered by the platform's android.location.Geocoder. A prediction's place id carries
// the coordinates of the address it names, so fetchPlace gives them back without a server.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public final class FetchPlaceResponse {

    private final Place place;

    public FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
