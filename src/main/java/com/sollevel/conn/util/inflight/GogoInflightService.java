/*
 * Runs a two-stage in-flight connectivity check against endpoints supplied by an AuthService, and
 * separately fetches flight details. checkInflightStatus sends an asynchronous service-status
 * request. A positive reply triggers an architecture request, whose result is reported as NEW or
 * OLD; replies containing "Error 503" are retried after a four-second pause. Every request goes
 * through an OMHttpClientHelper, which tags it with a request ID, binds it to the transport
 * network's socket factory when one exists, and routes the reply back by that ID. Outcomes go to
 * the registered IInflightServiceStatus callback, while flight details are broadcast as a
 * FlightInfoAvailableEvent through EventCenter.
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
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;

class GogoInflightService extends InflightServiceCheck {

    private static final String TAG = "SMC.GogoInflightService";

    /**
     * Caps the architecture retries. doArchCheck proceeds while the count is at most 2, so counts
     * 0, 1 and 2 each send a request (the first try plus two retries), and a fourth call reports
     * OLD.
     */
    private static final int MAX_503_RETRY = 2;
    /**
     * Request IDs travel with each async request and come back on the HttpResponse, where
     * onSuccess and onError switch on them to pick the handler.
     */
    private static final int SERVICE_CHECK_REQUEST_ID = 10;
    private static final int ARCHITECTURE_CHECK_REQUEST_ID = 11;
    private static final int FLIGHT_INFO_REQUEST_ID = 12;

    /**
     * Default retry delay in seconds, used when the service-status API gives no positive
     * retryInterval; it is passed as the seconds argument of onServiceStatus.
     */
    private static final int DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL = 300;

    private final Context mContext;
    /**
     * Counts architecture requests sent by this instance. It is only ever incremented, so the
     * retry cap spans every architecture check the instance makes.
     */
    private int m503RetryCount = 0;

    /**
     * Auth method name copied from the AuthService and stamped into every GogoFlightInfo this
     * service broadcasts.
     */
    private final String mAuthMethod;

    /**
     * Endpoint entries looked up once by category. Any of them may be null, and each use checks
     * for that before sending.
     */
    private final AuthService.Api mServiceCheckApi;
    private final AuthService.Api mFlightInfoApi;
    private final AuthService.Api mArchCheckApi;

    /**
     * Class for parsing 'Response' of status_tray api reply
     */
    private static class StatusTrayResponseParent implements NonObfuscateable {
        @SerializedName("Response")
        private FlightInfoParent mFlightInfoParent;
    }
    /**
     * Class for parsing 'Response' of status reply
     */
    private static class ResponseParent implements NonObfuscateable {
        @SerializedName("Response")
        private GogoResponse mGogoResponse;
    }

    /**
     * Shape of the status_tray reply body under Response: flight details plus optional service
     * info. Either may be absent, and then it stays null after parsing.
     */
    private static class FlightInfoParent implements NonObfuscateable {
        @SerializedName("flightInfo")
        private FlightInfo mFlightInfo;

        @SerializedName("serviceInfo")
        private ServiceInfo mServiceInfo;
    }

    private static class ServiceInfo implements NonObfuscateable {
        @SerializedName("service")
        private String mService;
    }

    private static class FlightInfo implements NonObfuscateable {
        @SerializedName("abpVersion")
        private String mAbpVersion;

        @SerializedName("airlineName")
        private String mAirlineName;

        @SerializedName("airlineCode")
        private String mAirlineCode;

        @SerializedName("airlineCodeIata")
        private String mAirlineCodeIata;

        @SerializedName("tailNumber")
        private String mTailNumber;

        @SerializedName("flightNumberInfo")
        private String mFlightNumberInfo;
    }

    /**
     * GogoResponse and related classes are used for parsing the status api reply
     */

    private static class GogoResponse implements NonObfuscateable {
        /**
         * Gson leaves this 0 when the key is missing, which processGogoResponse treats like any
         * other non-200 code.
         */
        @SerializedName("statusCode") //Use code 200 and serviceStatus to determine service status
        private int mStatusCode;

        @SerializedName("serviceStatus")
        private ServiceStatus mServiceStatus;
    }

    /**
     * The status reply nests the flag one level deeper: serviceStatus is an object holding its own
     * boolean serviceStatus, which defaults to false when absent.
     */
    private static class ServiceStatus implements NonObfuscateable {
        @SerializedName("serviceStatus")
        private boolean mServiceStatus;
    }

    /**
     * Architecture reply, read at top level with no Response wrapper. Only a statusMsg of success
     * (in any case) together with statusCode 200 counts as NEW.
     */
    private static class GogoArchitecture implements NonObfuscateable {
        @SerializedName("statusCode")
        private int mResponseCode;

        @SerializedName("statusMsg")
        private String mStatus;
    }

    /**
     * Looks up the three endpoints once. The callback is not set here and must be registered
     * through setServiceStatusCallback, since every report method drops results while it is null.
     */
    GogoInflightService(AuthService authService, Context context){
        mAuthMethod = authService.authMethod;
        mServiceCheckApi = authService.getApi(EnumServiceCategory.ServiceStatus);
        mFlightInfoApi = authService.getApi(EnumServiceCategory.FlightInformation);
        mArchCheckApi = authService.getApi(EnumServiceCategory.ArchCheckURL);
        mContext = context;
    }

    @Override
    public void checkInflightStatus() {
        // Fails fast with FAILURE when there is no status endpoint or its URL is empty or
        // unparseable. Otherwise the result arrives later through processServiceCheckResponse or
        // the helper's failure path.
        if ((mServiceCheckApi == null) || !performHttpRequest(mServiceCheckApi.url, mServiceCheckApi.userAgent, SERVICE_CHECK_REQUEST_ID)) {
            reportServiceStatus(InflightCheckResult.FAILURE);
        }
    }

    @Override
    public void getFlightInformation() {
        if (mFlightInfoApi != null) {
            // Unlike the status request, this sends the URL unvalidated with the shared
            // Constants.USER_AGENT. A missing endpoint sends nothing and reports nothing.
            OMHttpClientHelper httpHelper = new OMHttpClientHelper(this);
            httpHelper.sendInflightRequest(mFlightInfoApi.url, Constants.USER_AGENT, FLIGHT_INFO_REQUEST_ID);
        }
    }

    @Override
    int getRetryInterval() {
        // If we receive a periodic service check interval back from the API, use it,
        // otherwise create a default behavior.
        int interval = (mServiceCheckApi != null) ? mServiceCheckApi.retryInterval : 0;	
        // Example: a retryInterval of 0 or -5 gives 300, and a retryInterval of 120 gives 120.
        return (interval > 0) ? interval : DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL;	
    }

    private void doArchCheck() {
        // Called first after a positive status reply and again after each 503 reply. Trace: a
        // count of 0 sends and becomes 1, and two 503 retries raise it to 3. The next 503 falls to
        // the else branch and reports OLD.
        if ((mArchCheckApi != null) && (m503RetryCount <= MAX_503_RETRY)) {
            m503RetryCount++;
            OMHttpClientHelper httpHelper = new OMHttpClientHelper(this);
            httpHelper.sendInflightRequest(mArchCheckApi.url, mArchCheckApi.userAgent, ARCHITECTURE_CHECK_REQUEST_ID);
        } else if (mArchCheckApi == null) {
            reportServiceStatus(InflightCheckResult.SUCCESS);
        } else {
            Log.e(TAG, "Max 503 retry attempts exceeded");
            reportArchitectureStatus(InflightArchitecture.OLD);
        }
    }

    private boolean performHttpRequest(String url, String userAgent, int requestID) {
        if (StringUtil.isNullOrEmpty(url)) {
            return false;
        }

        // okhttp's HttpUrl.parse returns null for anything that is not a well-formed http or https
        // URL, which is treated like an empty URL.
        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            Log.e(TAG, String.format("Malformed URL! URL = %s", url));
            return false;
        }

        OMHttpClientHelper httpHelper = new OMHttpClientHelper(this);

        httpHelper.sendInflightRequest(url, userAgent, requestID);
        // True means only that the request was handed off; the reply is handled asynchronously.
        return true;
    }

    /**
     * Reached with the body of an HTTP 200 status reply. An empty body reports SUCCESS, and an
     * unparseable body reports a parse exception and then SUCCESS, so only an explicit negative
     * reply yields FAILURE.
     */
    void processServiceCheckResponse(String content) {
        if (!StringUtil.isNullOrEmpty(content)) {
            ResponseParent parent = null;
            try {
                parent = new Gson().fromJson(content, ResponseParent.class);
            } catch (JsonSyntaxException je) {
                Log.e(TAG, je.getMessage());
            }

            if (parent != null) {
                // The first parse expects the body wrapped in a Response object. If that key is
                // missing, the field is null and the same body is parsed again as a bare
                // GogoResponse.
                GogoResponse response = parent.mGogoResponse;
                if (response == null) {
                    try {
                        response = new Gson().fromJson(content, GogoResponse.class);
                    } catch (JsonSyntaxException je) {
                        Log.e(TAG, je.getMessage());
                    }
                }
                if (response != null) {
                    processGogoResponse(response);
                    return;
                }
            }
            reportParserException();
        }
        reportServiceStatus(InflightCheckResult.SUCCESS);
    }

    private void processGogoResponse(GogoResponse response) {
        InflightCheckResult status;
        // Cases: 200 with serviceStatus true goes on to the architecture check and reports nothing
        // yet. 200 with false reports FAILURE. 200 with no serviceStatus object reports a parse
        // exception, then SUCCESS. Any other code, including a missing one read as 0, reports
        // SUCCESS.
        if (response.mStatusCode == 200 && response.mServiceStatus != null) {
            if (response.mServiceStatus.mServiceStatus) {
                // The service is available!
                Log.i(TAG, "Service check successful! Checking Arch");
                doArchCheck();
                return;
            } else {
                Log.i(TAG, String.format("Service check failed because statusCode = %d and " +
                        "serviceStatus = %s", response.mStatusCode, false));
                status = InflightCheckResult.FAILURE;
            }
        } else if (response.mStatusCode == 200) {
            reportParserException();
            status = InflightCheckResult.SUCCESS;
        } else {
            status = InflightCheckResult.SUCCESS;
        }
        reportServiceStatus(status);
    }

    private void processArchitectureCheckResponse(String content) {
        GogoArchitecture architecture = null;
        // A null or empty body, as passed by the helper on HTTP errors and non-200 replies, skips
        // straight to OLD.
        if (!StringUtil.isNullOrEmpty(content)) {
            try {
                architecture = new Gson().fromJson(content, GogoArchitecture.class);
            } catch (JsonSyntaxException je) {
                Log.e(TAG, je.getMessage());
            }
            // A parse failure or missing statusMsg reports a parse exception but still falls
            // through to the 503 test. A parsed reply that is not a success skips the parse report
            // and also falls through.
            if (architecture != null && architecture.mStatus != null) {
                if (architecture.mStatus.equalsIgnoreCase("success") && architecture.mResponseCode == 200) {
                    reportArchitectureStatus(InflightArchitecture.NEW);
                    return;
                }
            } else {
                reportParserException();
            }
            // Case-insensitive search of the raw body, so any reply mentioning error 503 triggers
            // a retry after a four-second pause. doArchCheck decides whether the retry budget
            // allows it.
            if (content.toLowerCase().contains("Error 503".toLowerCase())) {
                Log.e(TAG, "Error 503 found");
                // Blocks the thread delivering this reply for the whole pause.
                sleep(4);
                doArchCheck();
                return;
            }
        }
        reportArchitectureStatus(InflightArchitecture.OLD);
    }

    private void sleep(int seconds) {
        try {
            // Zero or negative durations return at once; an interrupt is logged and ends the pause
            // early.
            if (seconds > 0) {
                Log.i(TAG, "Sleeping for ", seconds, "s");
                Thread.sleep(seconds * 1000);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void reportServiceStatus(InflightCheckResult status) {
        if (mInflightStatusCallback != null) {
            // Every status, including FAILURE, carries code -1 and the current interval from
            // getRetryInterval.
            mInflightStatusCallback.onServiceStatus(status, -1, getRetryInterval());
        }
    }

    private void reportArchitectureStatus(InflightArchitecture architecture) {
        if (mInflightStatusCallback != null) {
            mInflightStatusCallback.onArchitectureStatus(architecture);
        }

    }

    private void reportParserException() {
        if (mInflightStatusCallback != null) {
            mInflightStatusCallback.onParseException();
        }
    }

    /**
     * Network.getSocketFactory needs API 21. A null result means no transport network was found,
     * and that null is passed on to the client builder.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getSocketFactory() {
        Network network = NetworkTransportHelper.getInstance(mContext).getTransportNetwork();
        if (network != null)
            return network.getSocketFactory();
        return null;
    }

    /**
     * Per-request helper: one is created for each request and passed as its own callback. Replies
     * reach the service only through the weak reference and are dropped if the service has been
     * collected.
     */
    private class OMHttpClientHelper implements AsyncHttpCallback {

        private final WeakReference<GogoInflightService> mServiceWeakReference;

        OMHttpClientHelper(GogoInflightService service) {
            mServiceWeakReference = new WeakReference<>(service);
        }

        private void sendInflightRequest(String url, String userAgent, int requestID) {
            // Timeouts come from InflightServiceCheck (60 each) and redirects are followed. The
            // requestID is passed with the request so the reply can be routed.
            HttpFactory.getIpassHttpClientBuilder()
                    .setConnectionTimeout(CONNECT_TIMEOUT)
                    .setReadTimeout(READ_TIMEOUT)
                    .setFollowRedirects(true)
                    .setSocketFactory(getSocketFactory())
                    .createIpassHttpClient()
                    .getAsync(requestID, url, userAgent, null, this);
        }

        private void onError(HttpResponse response) {
            if (response.getThrowable() != null) {
                Log.e(TAG, response.getThrowable().getMessage());
            }

            // Failures map to the same outcomes as negative replies. A service check reports
            // FAILURE, an architecture check is processed with a null body and so reports OLD, and
            // a flight info failure is only logged.
            switch (response.getRequestId()) {
                case SERVICE_CHECK_REQUEST_ID:
                    Log.e(TAG, "InflightTest test failed");
                    reportServiceCheckFailed();
                    break;
                case ARCHITECTURE_CHECK_REQUEST_ID:
                    Log.e(TAG, "InflightTest test failed");
                    reportArchitectureCheck(null);
                    break;
                case FLIGHT_INFO_REQUEST_ID:
                    Log.e(TAG, "Flight info request failed");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onResponse(HttpResponse response) {
            if (response.isSuccess()) {
                onSuccess(response);
            } else {
                onError(response);
            }
        }

        private void onSuccess(HttpResponse response) {
            String content;

            switch (response.getRequestId()) {
                case SERVICE_CHECK_REQUEST_ID:
                    // Only HTTP 200 is accepted as a reply to parse; any other success code, such
                    // as 204, is treated like a failure of that check.
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reportServiceCheckSuccess(response.getResponseBody());
                    } else {
                        reportServiceCheckFailed();
                    }
                    break;
                case ARCHITECTURE_CHECK_REQUEST_ID:
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reportArchitectureCheck(response.getResponseBody());
                    } else {
                        reportArchitectureCheck(null);
                    }
                    break;
                case FLIGHT_INFO_REQUEST_ID:
                    Log.i(TAG, "Flight info received!");
                    // No response-code check here: the body is parsed whatever the code, and
                    // nothing is broadcast unless it yields a flightInfo object.
                    content = response.getResponseBody();
                    StatusTrayResponseParent flightparent = null;
                    ServiceInfo serviceInfo = null;
                    String serviceStr = null;
                    try {
                        flightparent = new Gson().fromJson(content, StatusTrayResponseParent.class);
                    } catch (JsonSyntaxException je) {
                        Log.e(TAG, je.getMessage());
                    }

                    if (flightparent != null && flightparent.mFlightInfoParent != null && flightparent.mFlightInfoParent.mFlightInfo != null) {
                        String abp = flightparent.mFlightInfoParent.mFlightInfo.mAbpVersion;
                        String airlineName = flightparent.mFlightInfoParent.mFlightInfo.mAirlineName;
                        String airlineCode = flightparent.mFlightInfoParent.mFlightInfo.mAirlineCode;
                        String airlineCodeIata = flightparent.mFlightInfoParent.mFlightInfo.mAirlineCodeIata;
                        String tailNumber = flightparent.mFlightInfoParent.mFlightInfo.mTailNumber;
                        String flightNumber = flightparent.mFlightInfoParent.mFlightInfo.mFlightNumberInfo;
                        Log.i(1, TAG, "abpVersion:", abp, "airlineName:", airlineName,
                                "airlineCode:", airlineCode, "airlineCodeIata:", airlineCodeIata,
                                "tailNumber:", tailNumber, "flightNumberInfo:", flightNumber);

                        // Service info is optional; without it the event carries a null service
                        // string.
                        if (flightparent.mFlightInfoParent.mServiceInfo != null) {
                            serviceInfo = flightparent.mFlightInfoParent.mServiceInfo;
                            serviceStr = serviceInfo.mService;
                            Log.i(TAG, "service:", serviceStr);
                        }

                        GogoFlightInfo flightInfo = new GogoFlightInfo(
                                mAuthMethod,           //AuthType
                                airlineName,        //AirlineName
                                airlineCode,        //AirlineCode
                                airlineCodeIata,    //AirlineCodeIata
                                tailNumber,
                                abp,                //AbpVersion
                                flightNumber,
                                serviceStr          //Service
                        );
                        // Broadcast directly rather than through the status callback, so it goes
                        // out even when no callback is registered or the weak reference is
                        // cleared.
                        EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfo));
                    }
                   break;
                default:
                    break;
            }
        }

        private void reportArchitectureCheck(String response) {
            // Each report method reads the weak reference at call time, so a service collected
            // while the request was in flight gets no result.
            GogoInflightService service = mServiceWeakReference.get();
            if (service != null) {
                service.processArchitectureCheckResponse(response);
            }
        }

        private void reportServiceCheckFailed() {
            GogoInflightService service = mServiceWeakReference.get();
            if (service != null) {
                service.reportServiceStatus(InflightCheckResult.FAILURE);
            }
        }

        private void reportServiceCheckSuccess(String content) {
            GogoInflightService service = mServiceWeakReference.get();
            if (service != null) {
                service.processServiceCheckResponse(content);
            }
        }
    }
}
