/*
 * Probes an in-flight portal through a chain of asynchronous HTTP GETs and reports the outcome to
 * the status callback inherited from InflightServiceCheck. checkInflightStatus starts with the
 * portal-status request. An "available" portal leads to the connection-status request, while an
 * empty, failed or unparsable reply falls back to the false-positive request. Each request goes
 * through a fresh OMHttpClientHelper, which tags it with a request id and routes the reply back to
 * the matching process or report method through a weak reference. getFlightInformation runs on its
 * own and broadcasts parsed flight details as an event.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is responsible for doing various probes for inflight service to check if
 * Portal is up/service is open etc.
 *
 */
class UnitedInflightService extends InflightServiceCheck {
    private static final String TAG = "OM.UnitedInflightService";

    private static final String X_UNITED_KEY = "X-IPASS-APPLICATION-ID";
    private static final String X_UNITED_KEY_VAL = "YOUR_APPLICATION_ID";
    /**
     * Request ids passed with each async GET and read back through HttpResponse.getRequestId(), so
     * the helper can tell which probe a reply belongs to.
     */
    private static final int HEALTH_CHECK_ID = 20;
    private static final int INTERNET_CHECK_ID = 10;
    private static final int FALSE_POSITIVE_CHECK = 40;
    private static final int FLIGHT_INFO_CHECK = 30;

    /**
     * Fallback that getRetryInterval returns when the portal and connection intervals are equal
     * and not positive.
     */
    private static final int DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL = 5000;

    /**
     * Auth method of the AuthService, passed into every flight info built from a response.
     */
    private final String mAuthMethod;

    private final AuthService.Api mPortalCheckUrl;
    private final AuthService.Api mAircraftConnCheckUrl;
    private final AuthService.Api mFlightInfoApi;
    private final AuthService.Api mFalsePositiveApi;
    private final Context mContext;
    /**
     * Last RetryAfterSeconds from a connection-status reply; it stays 0 until one is parsed, and
     * getRetryInterval uses it only when it is positive.
     */
    private int mRetryAfterSeconds;

    /**
     * Callback for a single request: each probe creates its own instance, which sends the GET and
     * dispatches the reply by request id.
     */
    private class OMHttpClientHelper implements AsyncHttpCallback {
        /**
         * Replies arrive asynchronously; if the service has been collected by then, the report
         * methods drop the reply.
         */
        private final WeakReference<UnitedInflightService> mServiceWeakReference;

        private OMHttpClientHelper(UnitedInflightService service) {
            mServiceWeakReference = new WeakReference<>(service);
        }
        
        @Override
        public void onResponse(HttpResponse response) {
            // isSuccess picks the branch; a request id matching no case falls through either
            // switch with no effect.
            if (response.isSuccess()) {
                onSuccess(response);
            } else {
                onFailure(response);
            }
        }

        private void onFailure(HttpResponse response) {
            int requestId = response.getRequestId();
            switch (requestId) {
                case HEALTH_CHECK_ID:
                    Log.i(TAG, String.format("Health check failed! - %s", response.getThrowable()));
                    // Passing null sends processHealthCheck on to the false-positive probe instead
                    // of failing at once.
                    reportPortalHealth(null);
                    break;
                case INTERNET_CHECK_ID:
                    Log.i(TAG, String.format("Internet check failed! - %s", response.getThrowable()));
                    // Passing null makes processInternetCheck report FAILURE with
                    // INTERNET_CHECK_ERROR.
                    reportInternetStatus(null);
                    break;
                // A failed flight info request is only logged; no status is reported.
                case FLIGHT_INFO_CHECK:
                    Log.i(TAG, String.format("Flight info failed! - %s", response.getThrowable()));
                    break;
                case FALSE_POSITIVE_CHECK:
                    Log.i(TAG, String.format("False positive check failed! - %s", response.getThrowable()));
                    reportFalsePositiveCheck(false);
                    break;
            }
        }

        private void onSuccess(HttpResponse response) {
            int requestId = response.getRequestId();
            switch (requestId) {
                case HEALTH_CHECK_ID:
                    reportPortalHealth(response);
                    break;
                case INTERNET_CHECK_ID:
                    reportInternetStatus(response);
                    break;
                case FLIGHT_INFO_CHECK:
                    reportFlightInfo(response);
                    break;
                case FALSE_POSITIVE_CHECK:
                    // Only HTTP 200 counts here, even among replies that isSuccess accepted; a
                    // 204, for example, reports false.
                    reportFalsePositiveCheck((response.getResponseCode() == HttpURLConnection.HTTP_OK));
                    break;
            }
        }

        private void reportPortalHealth(HttpResponse response) {
            if (mServiceWeakReference.get() != null) {
                mServiceWeakReference.get().processHealthCheck(response);
            }
        }

        private void reportInternetStatus(HttpResponse response) {
            if (mServiceWeakReference.get() != null) {
                mServiceWeakReference.get().processInternetCheck(response);
            }
        }

        private void reportFalsePositiveCheck(boolean isSuccess) {
            if (mServiceWeakReference.get() != null) {
                mServiceWeakReference.get().reportFalsePositiveStatus(isSuccess);
            }
        }

        private void reportFlightInfo(HttpResponse httpResponse) {
            if (mServiceWeakReference.get() != null) {
                mServiceWeakReference.get().processFlightInfo(httpResponse);
            }
        }

        /**
         * Builds a new client per call with the inherited timeouts, redirects followed and the
         * socket factory from getSocketFactory, then issues an async GET whose reply comes back to
         * onResponse with the given id.
         */
        void sendInflightRequest(String urlString, HttpHeaders httpHeaders, int requestId) {
            HttpFactory.getIpassHttpClientBuilder()
                    .setConnectionTimeout(CONNECT_TIMEOUT)
                    .setReadTimeout(READ_TIMEOUT)
                    .setFollowRedirects(true)
                    .setSocketFactory(getSocketFactory())
                    .createIpassHttpClient()
                    .getAsync(requestId, urlString, null, httpHeaders, this);
        }
    }

    /**
     * Looks up one API per probe category. Only the false-positive API is null-checked later, so
     * the portal, service-status and flight-information APIs must be present before their probes
     * run.
     */
    UnitedInflightService(AuthService service, Context context) {
        mAuthMethod = service.authMethod;
        mPortalCheckUrl = service.getApi(EnumServiceCategory.PortalStatus);
        mAircraftConnCheckUrl = service.getApi(EnumServiceCategory.ServiceStatus);
        mFlightInfoApi = service.getApi(EnumServiceCategory.FlightInformation);
        mFalsePositiveApi = service.getApi(EnumServiceCategory.FalsePositiveStatus);
        mContext = context;
    }

    /**
     * Network.getSocketFactory needs API 21. When the transport helper has no network, null is
     * handed to the client builder.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getSocketFactory() {
        Network network = NetworkTransportHelper.getInstance(mContext).getTransportNetwork();
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * Fallback after an empty, failed or unparsable portal reply; with no false-positive API
     * configured, the check ends at once with FAILURE and HEALTH_CHECK_ERROR.
     */
    private void checkFalsePositive() {
        String url;
        if (mFalsePositiveApi != null) {
            url = mFalsePositiveApi.url;
            Log.i(TAG, "Checking false positive API");
            // Sent with no headers, unlike the other probes.
            new OMHttpClientHelper(this).sendInflightRequest(url, null, FALSE_POSITIVE_CHECK);
        } else {
            reportServiceStatus(InflightCheckResult.FAILURE, HEALTH_CHECK_ERROR);
        }
    }

    /**
     * First step of checkInflightStatus; its reply goes to processHealthCheck.
     */
    private void performHealthCheck() {

        String healthCheckUrl = mPortalCheckUrl.url;

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.addHeader(X_UNITED_KEY, X_UNITED_KEY_VAL);

        new OMHttpClientHelper(this).sendInflightRequest(healthCheckUrl, httpHeaders, HEALTH_CHECK_ID);
    }

    private void performInternetCheck() {
        String internetCheckUrl = mAircraftConnCheckUrl.url;

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.addHeader(X_UNITED_KEY, X_UNITED_KEY_VAL);
        new OMHttpClientHelper(this).sendInflightRequest(internetCheckUrl, httpHeaders, INTERNET_CHECK_ID);
    }

    /**
     * Gson leaves absent fields null, or false for IsSynthetic; a body that fails to parse is
     * logged and nothing is broadcast.
     */
    private void processFlightInfo(HttpResponse response) {
        UnitedFlightInfo flightInfo = null;
        if (response == null || response.getResponseBody() == null) {
            Log.i(TAG, "Cannot process inflight info");
        } else {
            String jsonString = response.getResponseBody();
            try {
                flightInfo = new Gson().fromJson(jsonString, UnitedFlightInfo.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, e.getMessage());
            }
            if (flightInfo != null) {
                // Copies the parsed fields into the package-level flight info type, tagged with
                // mAuthMethod, and broadcasts it to EventCenter listeners.
                com.sollevel.conn.util.inflight.UnitedFlightInfo unitedFlightInfo =
                        new com.sollevel.conn.util.inflight.UnitedFlightInfo.UnitedFlightInfoBuilder(mAuthMethod)
                                .setFlightGUID(flightInfo.flightGUID)
                                .setFlightNumber(flightInfo.flightNumber)
                                .setNoseNumber(flightInfo.noseNumber)
                                .setArrivalIATA(flightInfo.arrivalIATA)
                                .setOriginIATA(flightInfo.originIATA)
                                .setDepartureTime(flightInfo.departureTime)
                                .setSynthetic(flightInfo.synthetic)
                                .createUnitedFlightInfo();
                Log.i(1, TAG, "FlightInfo = ", unitedFlightInfo.toString());

                EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(unitedFlightInfo));
            }
        }
    }

    /**
     * A non-empty body is parsed for PortalStatus. Exactly "available" moves on to the connection
     * check, anything else reports FAILURE, and both branches return. A null response, empty body
     * or JSON error falls through to checkFalsePositive.
     */
    private void processHealthCheck(HttpResponse response) {
        if (response != null) {
            String healthCheckResponse = response.getResponseBody();
            if (!StringUtil.isNullOrEmpty(healthCheckResponse)) {
                try {
                    JSONObject json = new JSONObject(healthCheckResponse);
                    // getString throws JSONException when the key is absent, which takes the catch
                    // path.
                    String portalStatus = json.getString("PortalStatus");

                    if (portalStatus != null && portalStatus.equals("available")) {
                        Log.i(TAG, "Health check success! Performing internet check..");
                        performInternetCheck();
                    } else {
                        Log.e(TAG, "Not available");
                        reportServiceStatus(InflightCheckResult.FAILURE, HEALTH_CHECK_ERROR);
                    }
                    return;
                } catch (JSONException ex) {
                    Log.e(TAG, "JSONException : ", ex.getMessage());
                    // The parse error goes to the callback, and the method still continues to the
                    // false-positive probe.
                    reportParseException();
                }
            }
        }
        checkFalsePositive();
    }

    /**
     * A 200 from the false-positive API reports UNKNOWN rather than SUCCESS; any other outcome
     * reports FAILURE, both with HEALTH_CHECK_ERROR.
     */
    private void reportFalsePositiveStatus(boolean isSuccessful) {
        Log.i(TAG, "isFalsePositive = ", isSuccessful);
        reportServiceStatus(!isSuccessful ? InflightCheckResult.FAILURE : InflightCheckResult.UNKNOWN, HEALTH_CHECK_ERROR);
    }

    /**
     * Unlike the health check, a missing body or a JSON error ends in FAILURE with
     * INTERNET_CHECK_ERROR, after a parse-exception report in the error case.
     */
    private void processInternetCheck(HttpResponse response) {
        if (response != null) {
            String internetCheckResponse = response.getResponseBody();
            if (internetCheckResponse != null) {
                try {
                    JSONObject json = new JSONObject(internetCheckResponse);

                    String connectionStatus = json.getString("ConnectionState");
                    // Stored before the status test, so the interval sent with this very report
                    // already uses it. A missing RetryAfterSeconds key throws and is treated as a
                    // parse error even when ConnectionState was present.
                    mRetryAfterSeconds = NumberUtil.getInteger(json.getString("RetryAfterSeconds"));
                    if (connectionStatus != null && connectionStatus.equals("available")) {
                        // -1 stands for no error code on success.
                        reportServiceStatus(InflightCheckResult.SUCCESS, -1);
                    } else {
                        reportServiceStatus(InflightCheckResult.FAILURE, INTERNET_CHECK_ERROR);
                    }
                    return;
                } catch (JSONException ex) {
                    Log.e(TAG, "JSONException : ", ex.getMessage());
                    reportParseException();
                }
            }
        }
        reportServiceStatus(InflightCheckResult.FAILURE, INTERNET_CHECK_ERROR);
    }

    private void reportParseException() {
        if (mInflightStatusCallback != null) {
            mInflightStatusCallback.onParseException();
        }
    }

    /**
     * Each status report carries the current getRetryInterval value; with no callback set, the
     * result is dropped.
     */
    private void reportServiceStatus(InflightCheckResult checkResult, int errorCode) {
        if (mInflightStatusCallback != null) {
            mInflightStatusCallback.onServiceStatus(checkResult, errorCode, getRetryInterval());
        }
    }

    /**
     * Starts the chain; results arrive later on the callback, not as a return value.
     */
    @Override
    public void checkInflightStatus() {
        performHealthCheck();
    }

    @Override
    public void getFlightInformation() {
        // Reads mFlightInfoApi directly; processFlightInfo handles the reply, and failures are
        // only logged.
        String flightDetailsUrl = mFlightInfoApi.url;
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.addHeader(X_UNITED_KEY, X_UNITED_KEY_VAL);
        new OMHttpClientHelper(this).sendInflightRequest(flightDetailsUrl, httpHeaders, FLIGHT_INFO_CHECK);
    }

    /**
     * Takes the larger of the portal interval and the connection interval, where a positive
     * RetryAfterSeconds replaces the connection API's own interval. Portal 30, RetryAfterSeconds 0
     * and connection 60 give 60; portal 20 and RetryAfterSeconds 20 give 20; both 0 give
     * DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL.
     */
    @Override
    int getRetryInterval() {
        int healthRetryInSec = mPortalCheckUrl.retryInterval;
        int internetRetryInSec = mRetryAfterSeconds > 0 ? mRetryAfterSeconds : mAircraftConnCheckUrl.retryInterval;
        int retryInterval = DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL;
        if (healthRetryInSec > internetRetryInSec) {
            retryInterval = healthRetryInSec;
        } else if (healthRetryInSec < internetRetryInSec) {
            retryInterval = internetRetryInSec;
        } else if (healthRetryInSec > 0){
            retryInterval = healthRetryInSec;
        }
        return retryInterval;

    }

    /**
     * JSON shape of the flight info reply, mapped by the SerializedName keys. It only feeds
     * processFlightInfo, which copies it into the package-level type of the same name.
     */
    static class UnitedFlightInfo implements NonObfuscateable {

        @SerializedName("NoseNumber")
        private String noseNumber;
        @SerializedName("FlightGUID")
        private String flightGUID;
        @SerializedName("FlightNumber")
        private String flightNumber;
        @SerializedName("IsSynthetic")
        private boolean synthetic;
        @SerializedName("OriginIATA")
        private String originIATA;
        @SerializedName("ArrivalIATA")
        private String arrivalIATA;
        @SerializedName("ScheduledDepartureTimeLocal")
        private String departureTime;
    }
}
