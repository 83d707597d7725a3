// Stands in for Geocoder2 of the reactive location library geo.location.reactive, which is not
// served: the platform's android.location.Geocoder behind RxJava 1 observables, each of which looks
// up once per subscription and emits the list of addresses found.
package geo.location.reactive.provider;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
        return Observable.fromCallable(() -> orEmpty(geocoder().getFromLocationName(locationName, maxResults)));
    }

    private Geocoder geocoder() {
        return new Geocoder(context, Locale.getDefault());
    }

    private static List<Address> orEmpty(List<Address> addresses) {
        return addresses != null ? addresses : new ArrayList<>();
    }
}
