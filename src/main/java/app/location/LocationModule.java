package app.location;

import android.content.Context;

import app.resource.StringIds;

import com.weldezo.flow.finder.LocationService;

import javax.inject.Singleton;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Location related module: the hotspot finder's REST service, at the address of the
 * hotspot_finder_url string, with JSON through Gson and calls as RxJava Observables.
 */
public class LocationModule {
    /**
     * The context is kept for reading the service address on each call.
     */
    public LocationModule(Context context) {
        this.context = context;
    }

    /**
     * Every call builds a new LocationService.
     */
    @Singleton
    LocationService createLocationService() {
        return new Retrofit.Builder()
                .baseUrl(context.getString(StringIds.hotspot_finder_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(LocationService.class);
    }

    private final Context context;
}
