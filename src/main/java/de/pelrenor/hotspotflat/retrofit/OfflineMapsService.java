/*
 * Declares the four GET calls behind the offline-maps screen, each returning an RxJava Observable
 * and sending the access token in the Authorization header. The city call returns the bounds,
 * which the clusters and hotspots calls take back as four query values: north-east latitude and
 * longitude, then south-west latitude and longitude.
 */
package de.pelrenor.hotspotflat.retrofit;

import com.weldezo.model.Hotspot;
import com.weldezo.retrofit.ClusterResponse;

import de.pelrenor.hotspotflat.model.OfflineCityDetails;
import de.pelrenor.hotspotflat.model.OfflineCountry;

import java.util.ArrayList;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Offline-map calls of the back end: the countries and cities that can be saved, the bounds of a
 * city, and the clusters and hotspots inside those bounds.
 */
public interface OfflineMapsService {

    @GET("offlinemaps/countries")
    Observable<ArrayList<OfflineCountry>> getCountries(@Header("Authorization") String accessToken);

    /**
     * cityId is an int query value, so 42 requests offlinemaps/city?cityId=42.
     */
    @GET("offlinemaps/city")
    Observable<OfflineCityDetails> getCityDetails(@Header("Authorization") String accessToken,
                                                  @Query("cityId") int cityId);

    /**
     * Retrofit writes each double in its string form, so 52.6 is sent as nelat=52.6; the hotspots
     * call below takes the same four values in the same order.
     */
    @GET("offlinemaps/clusters")
    Observable<ClusterResponse> getClusters(@Header("Authorization") String accessToken,
                                            @Query("nelat") double nelatitude,
                                            @Query("nelng") double nelongitude,
                                            @Query("swlat") double swlatitude,
                                            @Query("swlng") double swlongitude);

    @GET("offlinemaps/hotspots")
    Observable<ArrayList<Hotspot>> getHotspots(@Header("Authorization") String accessToken,
                                               @Query("nelat") double nelatitude,
                                               @Query("nelng") double nelongitude,
                                               @Query("swlat") double swlatitude,
                                               @Query("swlng") double swlongitude);
}
