// Stands in for Geocoder2 of the reactive location library geo.location.reactive, which is not
// served: the platform's android.location.Geocoder behind RxJava 1 observables, each of which looks
// up once per subscription and emits the list of addresses found.
package geo.location.reactive.provider;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Emitter;
import rx.Observable;

public class Geocoder2 {

    private final Context context;

    public Geocoder2(Context context) {
        this.context = context;
    }

    public Observable<List<Address>> getReverseGeocodeObservable(double latitude, double longitude, int maxResults) {
        return Observable.fromCallable(() -> orEmpty(geocoder().getFromLocation(latitude, longitude, maxResults)));
    }

    public Observable<List<Address>> getGeocodeObservable(String locationName, int maxResults) {
        // The listener form, as in the Places stand-in: on SDK 33 and later the platform's
        // geocoding service answers through a listener.
        return Observable.create(emitter -> geocoder().getFromLocationName(locationName, maxResults, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                emitter.onNext(orEmpty(addresses));
                emitter.onCompleted();
            }

            @Override
            public void onError(String message) {
                emitter.onError(new IOException(message));
            }
        }), Emitter.BackpressureMode.BUFFER);
    }

    private Geocoder geocoder() {
        return new Geocoder(context, Locale.getDefault());
    }

    private static List<Address> orEmpty(List<Address> addresses) {
        return addresses != null ? addresses : new ArrayList<>();
    }
}
