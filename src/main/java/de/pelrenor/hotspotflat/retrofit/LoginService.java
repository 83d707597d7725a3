package de.pelrenor.hotspotflat.retrofit;

import de.pelrenor.hotspotflat.model.User;
import de.pelrenor.hotspotflat.retrofit.body.EmptyBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Account calls of the back end. The access token of the logged-in user goes in the
 * Authorization header.
 */
public interface LoginService {

    @FormUrlEncoded
    @POST("user/login")
    Observable<ResponseBody<User>> login(@Field("email") String email,
                                         @Field("password") String password);

    /**
     * Signs in with the reference key that came with the install link.
     */
    @FormUrlEncoded
    @POST("user/autologin")
    Observable<ResponseBody<User>> autoLogin(@Field("referenceKey") String referenceKey);

    @FormUrlEncoded
    @POST("user/resetpassword")
    Observable<ResponseBody<String>> resetPassword(@Field("email") String email,
                                                   @Field("resetPasswordUrl") String resetPasswordUrl);

    @POST("user/logout")
    Observable<ResponseBody<EmptyBody>> logOut(@Header("Authorization") String accessToken);

    @GET("user/profile")
    Observable<ResponseBody<User>> refreshProfile(@Header("Authorization") String accessToken);
}
