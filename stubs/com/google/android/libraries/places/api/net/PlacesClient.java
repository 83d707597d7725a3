// Stands in for the Google Places SDK (com.google.android.libraries.places), which is not served: place
// look-ups are answered by the platform's android.location.Geocoder. A prediction's place id carries
// the coordinates of the address it names, so fetchPlace gives them back without a server.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    final class GeocoderPlacesClient implements PlacesClient {

        private static final int MAX_RESULTS = 5;

        private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

        private final Context context;

        public GeocoderPlacesClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            // The listener form: on SDK 33 and later the blocking form waits on the platform's
            // geocoding service, which answers only through a listener.
            TaskCompletionSource<FindAutocompletePredictionsResponse> result = new TaskCompletionSource<>();
            // Only the query reaches the geocoder: the request's type filter and session token are
            // ignored.
            new Geocoder(context).getFromLocationName(request.getQuery(), MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    for (Address address : addresses) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            predictions.add(new AutocompletePrediction(
                                    address.getLatitude() + "," + address.getLongitude(), fullText(address)));
                        }
                    }
                    result.setResult(new FindAutocompletePredictionsResponse(predictions));
                }

                @Override
                public void onError(String message) {
                    result.setException(new IOException(message));
                }
            });
            return result.getTask();
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            // The requested place fields are ignored, so the place always carries just its id and
            // the coordinates parsed from it, and an id not of the form latitude,longitude fails
            // the task.
            return Tasks.call(EXECUTOR, () -> {
                String[] coordinates = request.getPlaceId().split(",");
                LatLng latLng = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                return new FetchPlaceResponse(new Place(request.getPlaceId(), latLng));
            });
        }

        private static String fullText(Address address) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : address.getLatitude() + ", " + address.getLongitude();
        }
    }
}
