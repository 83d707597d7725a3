/*
 * Retrofit interface to the hotspot API; each method issues a GET with the API key and its other
 * arguments as query parameters, and returns an RxJava 1 Observable of the parsed body.
 */
package com.weldezo.flow.finder;

import com.weldezo.model.Hotspot;
import com.weldezo.retrofit.ClusterResponse;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface LocationService {

    /**
     * Hotspots around a latitude and longitude, within a radius in miles, capped at limit results.
     */
    @GET("v4/getnearbyhotspots")
    Observable<List<Hotspot>> getNearbyHotspots(@Query("api_key") String key,
                                                @Query("lat") double latitude,
                                                @Query("lng") double longitude,
                                                @Query("miles") double radius,
                                                @Query("limit") int limit);

    /**
     * Clusters inside the box spanned by its north-east and south-west corners, for one site type.
     */
    @GET("getwithingeohashcluster")
    Observable<ClusterResponse> getClusters(@Query("api_key") String key,
                                            @Query("sitetype") String siteType,
                                            @Query("nelat") double nelatitude,
                                            @Query("nelng") double nelongitude,
                                            @Query("swlat") double swlatitude,
                                            @Query("swlng") double swlongitude);

}
