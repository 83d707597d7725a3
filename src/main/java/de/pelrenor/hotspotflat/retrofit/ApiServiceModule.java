/*
 * Builds one Retrofit instance on first use and creates each service interface from it, so all
 * three services share the base URL, the Gson converter and the RxJava call adapter.
 */
package de.pelrenor.hotspotflat.retrofit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the back-end services on one Retrofit instance: JSON through Gson, calls as RxJava
 * Observables.
 */
public class ApiServiceModule {

    /**
     * Retrofit requires the base URL to end with '/'; relative paths are appended to it, so a base
     * ending in api/ plus user/login gives .../api/user/login.
     */
    private final String baseUrl;
    private Retrofit retrofit;

    public ApiServiceModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private Retrofit getRetrofit() {
        // Lazy: nothing is built until the first service is asked for.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public LoginService provideLoginService() {
        return getRetrofit().create(LoginService.class);
    }

    public InboxService provideInboxService() {
        return getRetrofit().create(InboxService.class);
    }

    public OfflineMapsService provideOfflineMapsService() {
        return getRetrofit().create(OfflineMapsService.class);
    }
}
