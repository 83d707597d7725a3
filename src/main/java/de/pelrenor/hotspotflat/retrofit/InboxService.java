/*
 * Declares three Retrofit calls, each returning an RxJava Observable and sending the access token
 * as given in the Authorization header. The two POSTs are form-encoded, so their fields go in the
 * request body, and they reply with the ResponseBody wrapper; an inbox page comes back as a bare
 * list.
 */
package de.pelrenor.hotspotflat.retrofit;

import de.pelrenor.hotspotflat.model.NotificationMessage;
import de.pelrenor.hotspotflat.retrofit.body.EmptyBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Push-message calls of the back end: the device token for push, the inbox pages and the status
 * of a message.
 */
public interface InboxService {

    @FormUrlEncoded
    @POST("notifications/devicetoken")
    Observable<ResponseBody<EmptyBody>> sendDeviceToken(@Header("Authorization") String accessToken,
                                                        @Field("deviceToken") String deviceToken);

    /**
     * The page number is sent as a query value, so page 2 requests notifications?page=2 relative
     * to the base URL.
     */
    @GET("notifications")
    Observable<List<NotificationMessage>> getAllNotifications(@Header("Authorization") String accessToken,
                                                              @Query("page") int page);

    /**
     * The status is "read" or "delete".
     */
    @FormUrlEncoded
    @POST("notifications/status")
    Observable<ResponseBody<EmptyBody>> saveMessageStatus(@Header("Authorization") String accessToken,
                                                          @Field("id") String id,
                                                          @Field("status") String status);
}
