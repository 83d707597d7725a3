/*
 * Queries a REST service for Wi-Fi access point and cellular network data, turns the JSON reply
 * into response objects and broadcasts the outcome through EventCenter. A caller hands a
 * ThemisNetworksPayload to processNewNetworks, which builds one JSON body and sends it over either
 * the default network or a requested cellular transport. OMHttpClientHelper posts the body and
 * routes the reply either to the success parser or to the failure path, which first falls back to
 * cached responses held by the ThemisHandler and may start a back-off. Payloads waiting for a
 * cellular network sit in a list guarded by mPayloadLock, and a timer fails them if the network
 * never arrives. Successful AP results are posted to this handler thread as a
 * ThemisScanListResponseEvent and rebroadcast from onEvent with code 200.
 */
package com.sollevel.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import com.sollevel.backOff.Backoff;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.IpassHttpClient;
import com.sollevel.net.transport.INetworkTransportCallback;
import com.sollevel.net.transport.NetworkTransport;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : This class gets the AP Info Response from the Themis Server over RESTful API through HTTP.
 * <p/>
 */
public class ThemisRestHelper extends iPassHandlerThread {
    public static final String TAG = "OM.ThemisRestHelper";
    private static final String PLATFORM_ANDROID = "android";
    /**
     * Timer and task exist only while a cellular network request is pending; startTimer creates
     * them and resetTimer cancels and drops them under mTimerLock.
     */
    private Timer mNetworkRequestTimer;
    private NetworkRequestTimerTask mNetworkRequestTimerTask;

    private static ThemisRestHelper mThemisRestHelper = null;
    /**
     * Static, so each constructor call overwrites it; every Config, ApplicationPrefs and
     * NetworkService lookup in this class goes through it.
     */
    private static Context sContext;
    private ThemisHandler mThemisHandler;
    /**
     * processNewNetworks stamps the last call time here, checkAndSetIfBackoffRequired starts a
     * back-off from failure codes, and a 200 reply resets it; callers read it through
     * isBackOffActive.
     */
    private Backoff mThemisRestBackoff;

    /**
     * Copies of payloads queued while a cellular network is REQUESTED; read and cleared under
     * mPayloadLock by either the network callback or the timeout task, whichever runs first.
     */
    private List<ThemisNetworksPayload> mNetworkPayloadList;

    private final Object mTimerLock = new Object();
    /**
     * Static, so it serializes access to the payload lists of every instance, not just this one.
     */
    private static final Object mPayloadLock = new Object();

    private static final long NETWORK_REQUEST_TIMEOUT = 10000; // 10 seconds

    /**
     * Carries the merged AP requests and responses plus timing from the HTTP parsing and
     * cache-fallback paths to onEvent, where it becomes an OMThemisFindAPResponseEvent.
     */
    class ThemisScanListResponseEvent extends AbstractEvent {
        public final long DnsQueryTime;
        public final long HttpQueryTime;
        public final long StartTime;
        public final long EndTime;

        protected ArrayList<ThemisAPResponse> mAPResponseList;
        ArrayList<ThemisAPRequest> mNetworkRequestList = new ArrayList<ThemisAPRequest>();

        /**
         * Both lists are stored by reference rather than copied, so later changes to them show up
         * in the event.
         */
        public ThemisScanListResponseEvent(ArrayList<ThemisAPRequest> rlist,
                ArrayList<ThemisAPResponse> list,
                long dns, long qtime, long startTime, long endTime) {
            super("ThemisScanListResponseEvent");
            mAPResponseList = list;

            mNetworkRequestList = rlist;

            DnsQueryTime = dns;
            HttpQueryTime = qtime;
            StartTime = startTime;
            EndTime = endTime;

        }

        public ArrayList<ThemisAPResponse> getAPResponseList() {
            return mAPResponseList;
        }

        public ArrayList<ThemisAPRequest> getNetworkRequestList() {
            return mNetworkRequestList;
        }
    }

    /**
     * The handler thread is started through super.start() before the context, handler, payload
     * list and back-off are assigned.
     */
    public ThemisRestHelper(Context context, ThemisHandler h) {
        super(TAG);
        super.start();
        sContext = context;
        mThemisHandler = h;
        mNetworkPayloadList = new ArrayList<ThemisNetworksPayload>();
        mThemisRestBackoff = new Backoff();
    }

    /**
     * Handles only events whose class is exactly ThemisScanListResponseEvent (equals, not
     * instanceof); any exception is logged and swallowed so the thread keeps running.
     */
    @Override
    protected void onEvent(AbstractEvent event) {
        try {
            if (event == null)
                return;
            if (event.getClass().equals(ThemisScanListResponseEvent.class))
                onHandleThemisResponseEvent((ThemisScanListResponseEvent) event);
        } catch (Exception e) {
            Log.e(TAG, "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:", e.getMessage());
        }
    }

    /**
     * Synchronized, so only one payload is prepared and sent at a time per instance, and the
     * synchronous sends block the caller until the reply is processed. The result is -1 on every
     * path, including a null payload; outcomes reach listeners only through broadcast events.
     */
    synchronized int processNewNetworks(ThemisNetworksPayload payload, boolean isAllowTransport, boolean known) {
        JSONObject postjsonObject;
        NetworkTransportHelper.NetworkTransportStatusCode transportStatusCode = null;
        if (payload == null)
            return -1;
        boolean canUseDefaultNetwork = true;

        // Stamped before any send, so the time is recorded even when the request later fails or is
        // only queued.
        mThemisRestBackoff.setLastCallTime(System.currentTimeMillis());
        Log.d(TAG, "processNewNetworks via Rest called for networks= ", payload.getPendingAPRequestListString());

        try {
            ArrayList<ThemisAPRequest> list = payload.getPendingAPRequestList();
            // The body is built once here and reused by whichever route ends up sending it.
            postjsonObject = getJSONObjectforFindNetworks(list, payload.getPendingCNRequestList(), payload);
            String jsonstring = postjsonObject.toString();
            String url = Config.getInstance(sContext).getKronosRestAPQueryApi();

            // The cellular route is tried only when the caller allows a transport, the flag known
            // is set and the platform is Lollipop or later, since the Network type and its socket
            // factory need that level; otherwise canUseDefaultNetwork stays true.
            if (isAllowTransport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && known) {
                canUseDefaultNetwork = false;
                NetworkTransport instance = NetworkTransport.getInstance(sContext);
                transportStatusCode = instance.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_CELLULAR, new NetworkTransportCallback());
                // AVAILABLE sends synchronously over the cellular network's socket factory; if no
                // Network object comes back, the flag flips back and the default route sends
                // instead.
                if (transportStatusCode == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE) {
                    Network transportNetwork = instance.getTransportNetwork();
                    if (transportNetwork != null) {
                        Log.i(TAG, "Transport Available. Sending request through mobile data");
                        OMHttpClientHelper client = new OMHttpClientHelper("iPassKronos", transportNetwork.getSocketFactory(), payload.clone());
                        client.sendHttpRequestSync(list, url, jsonstring);
                    } else {
                        canUseDefaultNetwork = true;
                    }
                } else if (transportStatusCode == NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED) {
                    Log.i(TAG, "Requesting transport through mobile data");
                    synchronized (mPayloadLock) {
                        mNetworkPayloadList.add(payload.clone());
                    }
                    startTimer();
                } else {
                    canUseDefaultNetwork = true;
                }
            }
            // A null socket factory is passed to the helper here, so the HTTP client uses its
            // builder's default connection route.
            if (canUseDefaultNetwork) {
                // Send the request through the default network
                OMHttpClientHelper mhttpclient = new OMHttpClientHelper("iPassKronos", null, payload.clone());
                mhttpclient.sendHttpRequestSync(list, url, jsonstring);
            }

        } catch (Exception e) {
            // Errors while building or sending are only logged; no failure event is broadcast from
            // this path.
            Log.e(TAG, "processNewNetworks Exception: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Registered with NetworkTransport in processNewNetworks and called once the requested
     * cellular network comes up.
     */
    private class NetworkTransportCallback implements INetworkTransportCallback {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void OnNetworkAvailable(Network network) {
            // The timer is cancelled first, then each queued payload has its body rebuilt and is
            // posted asynchronously over the new network; the list is cleared afterwards even if a
            // null network meant nothing was sent. The timer task takes the same lock, so
            // whichever runs first empties the list and the other finds no payloads left.
            synchronized (mPayloadLock) {
                resetTimer();
                for (ThemisNetworksPayload tPayload : mNetworkPayloadList) {
                    if (network != null && tPayload != null) {
                        Log.i(TAG, "Received mobile network. Sending request");
                        OMHttpClientHelper mhttpclient = new OMHttpClientHelper("iPassKronos", network.getSocketFactory(), tPayload);
                        ArrayList<ThemisAPRequest> list = tPayload.getPendingAPRequestList();
                        JSONObject postjsonObject;
                        String jsonstring;
                        postjsonObject = getJSONObjectforFindNetworks(list, tPayload.getPendingCNRequestList(), tPayload);
                        jsonstring = postjsonObject.toString();
                        String url = Config.getInstance(sContext).getKronosRestAPQueryApi();
                        mhttpclient.sendHttpRequestAsync(list, url, jsonstring);
                    }
                }
                mNetworkPayloadList.clear();
            }
        }
    }

    /**
     * No-op when no timer exists. Dropping the task reference lets the next startTimer create a
     * fresh task instead of returning early.
     */
    void resetTimer() {
        synchronized (mTimerLock) {
            if (mNetworkRequestTimer != null) {
                Log.i(TAG, "Resetting timer");
                mNetworkRequestTimerTask = null;
                mNetworkRequestTimer.cancel();
                mNetworkRequestTimer.purge();
                mNetworkRequestTimer = null;
            }
        }
    }

    /**
     * Returns early while the current task has not yet run, so two REQUESTED calls within the
     * timeout share one timer measured from the first call. Otherwise any old timer is cancelled
     * and a one-shot task is scheduled NETWORK_REQUEST_TIMEOUT milliseconds ahead.
     */
    private void startTimer() {

        if (null != mNetworkRequestTimerTask) {
            if (mNetworkRequestTimerTask.isTimerQueued()) {
                //already started just return.
                return;
            }
        }
        resetTimer();
        synchronized (mTimerLock) {
            Log.i(TAG, "Timer Started");
            mNetworkRequestTimer = new Timer();
            mNetworkRequestTimerTask = new NetworkRequestTimerTask();
            mNetworkRequestTimer.schedule(mNetworkRequestTimerTask, NETWORK_REQUEST_TIMEOUT);
        }

    }

    /**
     * Puts the SSID as hex under "s", the BSSID array under "b" and 1 or 0 under "se" for open or
     * not; a JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject getJSONObjectforNetwork(ThemisAPRequest request) {
        JSONObject obj = new JSONObject();
        try {
            String ascii = StringUtil.asciiToHex(request.mSsid);

            obj.put("s", ascii);
            obj.put("b", getJSONArrayForBSSIDList(request));
            int isOpen = (request.mIsOpen) ? 1 : 0;
            obj.put("se", isOpen);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }

        return obj;
    }

    /**
     * Order follows the set's iteration order; an empty set gives an empty array.
     */
    public JSONArray getJSONArrayForBSSIDList(ThemisAPRequest request) {
        JSONArray bssidarray = new JSONArray();
        Set<String> bssidlist = request.mBSSIDList;

        for (String bssid : bssidlist) {
            bssidarray.put(bssid);
        }
        return bssidarray;
    }

    /**
     * One object per request, in list order.
     */
    public JSONArray getJSONArrayForNetworkList(ArrayList<ThemisAPRequest> list) {
        JSONArray netarray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = getJSONObjectforNetwork(list.get(i));
            netarray.put(obj);
        }
        return netarray;
    }

    /**
     * The payload must not be null, since its location is read before the try block. Location
     * fields are added only when a location exists, and "aps" or "cns" only when their list is
     * non-null; an empty list still yields an empty array.
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<ThemisAPRequest> networkRequestList, ArrayList<ThemisCNRequest> cellularNetworkRequestList, ThemisNetworksPayload payload) {
        Location location = payload.getLocation();
        JSONObject postjsonObject = new JSONObject();
        try {
            postjsonObject.put("pl", PLATFORM_ANDROID);
            String pid = getProfileIDString();
            postjsonObject.put("pv", pid);
            String clientID = getDialerIdString();
            postjsonObject.put("did", clientID);
            Log.d(TAG, "Dialer ID for REST = ", clientID);
            // Sending current latlng with Network list request
            if (location != null) {
                postjsonObject.put("lat", location.getLatitude());
                postjsonObject.put("lng", location.getLongitude());
            }
            if (networkRequestList != null) {
                JSONArray netjsonarray = getJSONArrayForNetworkList(networkRequestList);
                postjsonObject.put("aps", netjsonarray);
            }
            if (cellularNetworkRequestList != null) {
                JSONArray cellarraylist = getJSONArrayForCellularNetworkList(cellularNetworkRequestList);
                postjsonObject.put("cns", cellarraylist);
            }
            // With org.json a null value stores nothing, so no "ks" key appears in the body.
            postjsonObject.put("ks", null);
        } catch (JSONException ex) {
            Log.e(TAG, "Exception:", ex.getMessage());
        }

        return postjsonObject;
    }

    public JSONArray getJSONArrayForCellularNetworkList(ArrayList<ThemisCNRequest> list) {
        JSONArray netarray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            // Entries whose JSON form is null are skipped, so the array can be shorter than the
            // request list.
            JSONObject obj = list.get(i).getCellularNetwork().toJsonObject();

            if (obj != null)
                netarray.put(obj);
        }
        return netarray;
    }

    private String getDialerIdString() {
        return ApplicationPrefs.getInstance(sContext).getClientID();
    }

    /**
     * Joins the profile ID and version with ".V"; for example ID "P1" and version "3" give
     * "P1.V3".
     */
    private String getProfileIDString() {
        String pid = Config.getInstance(sContext).getProfileID();
        String profileVersion = Config.getInstance(sContext).getProfileVersion();
        String vn = ".V" + profileVersion;
        pid += vn;
        return pid;
    }

    /**
     * Moves each pending request that has a cached response into the succeeded request and
     * response lists, editing the lists returned by the payload's getters. Requests whose SSID has
     * no OMNetwork, or no cached response, stay pending.
     */
    private void getResponsesFromCache(ThemisNetworksPayload payload) {
        ArrayList<ThemisAPRequest> rlist = payload.getPendingAPRequestList();
        ArrayList<ThemisAPRequest> matchingRequestList = payload.getSucceededAPRequestList();
        ArrayList<ThemisAPResponse> matchingResponseList = payload.getSucceededAPResponseList();
        ThemisAPResponse response = null;

        OMNetwork network;
        String ssid;
        int size = rlist.size();
        // Walks backwards so remove(i) never shifts an index still to be visited; with three
        // entries, removing index 2 leaves indexes 1 and 0 where they were.
        for (int i = size - 1; i >= 0; i--) {
            ThemisAPRequest request = rlist.get(i);
            ssid = request.mSsid;

            network = NetworkService.getInstance(sContext).getOMNetwork(ssid);
            if (network != null) {
                response = mThemisHandler.getCachedResponse(network, true);

                if (null != response) {
                    matchingRequestList.add(request);
                    matchingResponseList.add(response);
                    rlist.remove(i);
                }
            }

        }
    }

    public boolean isBackOffActive() {
        return mThemisRestBackoff.isBackOffActive();
    }

    /**
     * Runs for any non-200 reply. Cached hits are posted as a scan event, which is later
     * rebroadcast with 200, while whatever is still pending is broadcast directly with code -1;
     * the back-off check comes last.
     */
    private void handleFailureResponse(long queryStartTime, int responsecode, ThemisNetworksPayload payload) {
        long requestEndTime = System.currentTimeMillis();
        Log.i(TAG, "Failed to get response from Themis server..., rechecking cache ");

        getResponsesFromCache(payload);
        if (payload.hasSuccessfulResponses()) {
            postEvent(new ThemisScanListResponseEvent(payload.getSucceededAPRequestList(), payload.getSucceededAPResponseList(),
                    payload.getDnsQueryTime(), (requestEndTime - queryStartTime),  queryStartTime, requestEndTime));
        }

        if (!payload.getPendingAPRequestList().isEmpty()) {
            OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(payload.getPendingAPRequestList(), null, -1,
                    payload.getDnsQueryTime(), (requestEndTime - queryStartTime),  queryStartTime, requestEndTime);
            EventCenter.getInstance().broadcast(event);
        }
        checkAndSetIfBackoffRequired(responsecode); // Back-off only if its not an exception.
    }

    /**
     * 200 leaves the back-off alone; 500 to 508, 510 and 511 start an exponential back-off; every
     * other code marks the back-off to reset on a network switch. For example 503 starts the
     * exponential back-off, 404 starts the general one, and 509 starts none.
     */
    private void checkAndSetIfBackoffRequired(int responsecode) {
        switch (responsecode) {
            case HttpURLConnection.HTTP_OK:
                break;

            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
            case 508:
            case 510:
            case 511:
                // Server side Issues... so setting exponential BackOff
                Log.i("OM.Backoff", "Exponential back off started for rest AP querry");
                mThemisRestBackoff.resetOnNetworkSwitch(false);
                mThemisRestBackoff.startBackOff(true);
                break;

            default:
                mThemisRestBackoff.resetOnNetworkSwitch(true);
                // Code -3 starts the general back-off only once the back-off reports its exception
                // threshold reached; client errors from 400 to 451 start it at once.
                if (responsecode == -3 && mThemisRestBackoff.isThresholdReached(Backoff.HTTP_EXCEPTION_THRESHOLD)) {
                    Log.i("OM.Backoff", "General back off started for rest AP querry");
                    mThemisRestBackoff.startBackOff(false);
                } else if (responsecode >= 400 && responsecode <= 451) {
                    Log.i("OM.Backoff", "General back off started for rest AP querry");
                    mThemisRestBackoff.startBackOff(false);
                }
                break;
        }
    }

    private void handleExceptionFailure(ThemisNetworksPayload payload) {
        // Do not set any back-off, in case of exception
        OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(payload.getPendingAPRequestList(), null,
                -1, payload.getDnsQueryTime(), 0, 0, 0);
        // Unlike handleFailureResponse this path skips the cache lookup and reports all pending
        // requests with zero HTTP and timing values.
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * One helper is created per request; it owns a payload copy and the send start time, and it
     * routes the reply to processResponse whether the send was synchronous or asynchronous.
     */
    private class OMHttpClientHelper implements AsyncHttpCallback {
        IpassHttpClient mHttpClient = null;
        private String mUserAgent;

        private ArrayList<ThemisAPRequest> mNetworkRequestList = new ArrayList<ThemisAPRequest>();
        private final ThemisNetworksPayload mThemisNetworkspayload;

        private long mStartTime;

        /**
         * Passed to setConnectionTimeout; the unit is whatever the builder expects.
         */
        static final int HTTP_TIMEOUT = 60;
        private IpassHttpClient.IpassHttpClientBuilder mBuilder = null;

        public IpassHttpClient getHttpClient() {
            return mHttpClient;
        }

        /**
         * A null socket factory leaves the builder's default in place; request and response
         * logging are turned off.
         */
        public OMHttpClientHelper(String user_agent, SocketFactory socketFactory, ThemisNetworksPayload payload) {
            mUserAgent = user_agent;
            mThemisNetworkspayload = payload;
            mBuilder = new IpassHttpClient.IpassHttpClientBuilder();
            // Set time-out
            mHttpClient = mBuilder.setConnectionTimeout(HTTP_TIMEOUT).setLogRequest(false).setLogResponse(false).setSocketFactory(socketFactory).createUnsafeIpassHttpClient();
        }

        @Override
        public void onResponse(HttpResponse response) {
            processResponse(mNetworkRequestList, mStartTime, response, mThemisNetworkspayload);
        }

        /**
         * Stores the request list and start time in fields because onResponse later reads them
         * instead of taking arguments.
         */
        public void sendHttpRequestAsync(ArrayList<ThemisAPRequest> netReqList, String apiurl, String jsonrequest) {
            mStartTime = System.currentTimeMillis();
            mNetworkRequestList = netReqList;
            mHttpClient.postAsync(-1, apiurl, jsonrequest, "application/json", mUserAgent, null, this);
        }

        /**
         * Blocks the calling thread until the reply arrives, then processes it on that same
         * thread.
         */
        public void sendHttpRequestSync(ArrayList<ThemisAPRequest> netReqList, String apiurl, String jsonrequest) {
            mStartTime = System.currentTimeMillis();
            HttpResponse response = mHttpClient.postSync(-1, apiurl, jsonrequest, "application/json", mUserAgent, null);
            processResponse(netReqList, mStartTime, response, mThemisNetworkspayload);
        }

        /**
         * Synchronized on the helper, so a reply is never processed twice at once for the same
         * request.
         */
        synchronized void processResponse(ArrayList<ThemisAPRequest> netReqList,
                long queryStartTime,
                HttpResponse response,
                ThemisNetworksPayload
                        networkspayload) {

            int responsecode = response.getResponseCode();

            if (responsecode == HttpURLConnection.HTTP_OK) {

                String responseString;
                try {
                    responseString = response.getResponseBody();
                    processHttpResponse(netReqList, responseString, queryStartTime, networkspayload);
                } catch (SecurityException security) {
                    Log.e(TAG,
                            String.format("SecurityException %s", security.getMessage()));
                }
                Log.d(TAG, "Successfully processed response from Themis server");

                // A 200 reply clears a running back-off even when parsing the body failed, because
                // handleSuccessResponse handles its own errors.
                if (mThemisRestBackoff.isBackoffStarted()) {
                    mThemisRestBackoff.resetBackOff();
                }

            } else {
                handleFailureResponse(queryStartTime, responsecode, networkspayload);
            }
        }

        /**
         * Second guard: anything that escapes handleSuccessResponse, including its own failure
         * broadcast, is only logged.
         */
        private void processHttpResponse(ArrayList<ThemisAPRequest> networkRequestList,
                String response,
                long queryStartTime,
                ThemisNetworksPayload payload) {

            try {
                handleSuccessResponse(networkRequestList, response, queryStartTime, payload);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        /**
         * Parses the reply into AP and cellular responses, merges in earlier cached successes,
         * broadcasts the cellular event and then posts the AP scan event. Any JSON error aborts
         * the whole reply into handleExceptionFailure, and partial results are dropped.
         */
        private void handleSuccessResponse(ArrayList<ThemisAPRequest> networkRequestList, String response,
                long queryStartTime, ThemisNetworksPayload payload) {
            JSONArray aps;
            long ttml = 0;
            try {
                JSONObject responseObject = new JSONObject(response);

                ArrayList<ThemisAPResponse> aplist = new ArrayList<ThemisAPResponse>();

                // -181 lies outside any valid latitude or longitude and marks a value the server
                // did not send.
                double latitude = -181, longitude = -181;

                EnumKronosState eKronosState = EnumKronosState.use;

                // A missing "act" or the value "accept" keeps the state use; "ignore" switches to
                // doNotUse and drops the requested SSIDs from the handler cache; any other value
                // also keeps use.
                if (responseObject.isNull("act")) {
                    Log.e(TAG, "handleSuccessResponse : act value is null!");
                } else {
                    String act = responseObject.getString("act");
                    Log.i(TAG, String.format("handleSuccessResponse : act value = %s", act));
                    if(!act.equalsIgnoreCase("accept")){
                        if (act.equalsIgnoreCase("ignore")) {
                            eKronosState = EnumKronosState.doNotUse;
                            clearCache(networkRequestList);
                        }
                    }

                }

                if (responseObject.isNull("ttml")) {
                    Log.i(TAG, "handleSuccessResponse: ttml value is null");
                } else {
                    // ttml is given in minutes
                    long TTMLobj = responseObject.getInt("ttml");

                    Log.i(TAG, String.format("handleSuccessResponse : ttml value = %d", TTMLobj));
                    // The sign is dropped before conversion, so -5 and 5 both become 300 seconds.
                    TTMLobj = Math.abs(TTMLobj);
                    TTMLobj *= 60; // seconds
                    ttml = TTMLobj;
                }

                if (responseObject.isNull("lat")) {
                    latitude = -181;
                } else {
                    latitude = responseObject.getDouble("lat");
                }
                if (responseObject.isNull("lng")) {
                    longitude = -181;
                } else {
                    longitude = responseObject.getDouble("lng");
                }

                if ((latitude != -181) && (longitude != -181)) {
                    Log.i(TAG, "Valid latlng values available");
                }
                ApplicationPrefs instance = ApplicationPrefs.getInstance(sContext);
                // Zero stores 0; a positive value stores the saved last call time plus the span in
                // milliseconds, for example 300 seconds added as 300000.
                if (ttml == 0) {
                    instance.setThemisTtml("ThemisRestAPQueryTtml", 0);
                } else if (ttml > 0) {
                    long lastCallTime = instance.getThemisLastCallTime("ThemisRestAPQueryLastCallTime");
                    instance.setThemisTtml("ThemisRestAPQueryTtml", lastCallTime + (ttml * 1000L));
                }

                Log.i(TAG, "handleSuccessResponse: ttmlSeconds value is ", ttml);

                // Set before "aps" is read, so the handler keeps this state even if the rest of
                // the reply fails to parse.
                mThemisHandler.setKronosState(eKronosState);

                // "aps" is required; getJSONArray throws when it is absent, which sends the whole
                // reply to the failure path.
                aps = responseObject.getJSONArray("aps");

                for (int i = 0; i < aps.length(); i++) {
                    JSONObject jsonObject = aps.getJSONObject(i);

                    // Every AP response shares the reply-wide state and location read above.
                    ThemisAPResponse apresponse = new ThemisAPResponse(ThemisAPResponse.Source.REST);
                    apresponse.setKronosState(eKronosState);

                    apresponse.setLatitude(latitude);
                    apresponse.setLongitude(longitude);

                    if (jsonObject.isNull("pr")) {
                        Log.i(TAG, "handleSuccessResponse: pr value is null");
                    } else {
                        apresponse.setProfileRestricted(jsonObject.getInt("pr"));
                    }

                    if (jsonObject.isNull("s")) {
                        Log.i(TAG, "handleSuccessResponse: ssid value is null");
                    } else {
                        String ssid = jsonObject.getString("s");
                        // An SSID that decodes to an empty string is logged but still kept on the
                        // response.
                        apresponse.mSSID = StringUtil.hexToAscii(ssid);
                        if (StringUtil.isNullOrEmpty(apresponse.mSSID)) {
                            Log.e(TAG, String.format("handleSuccessResponse: Invalid ssid value in response : %s", ssid));
                        }
                    }
                    if (jsonObject.isNull("mss")) {
                        Log.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
                    } else {
                        apresponse.mMinSignalStrength = jsonObject.getInt("mss");
                    }

                    if (jsonObject.isNull("mob")) {
                        Log.i(TAG, "handleSuccessResponse: isMobile/Moving flag is null");
                    } else {
                        apresponse.setIsMobile(jsonObject.getBoolean("mob"));
                    }

                    int bssidCount = 0;
                    int networksCount = 0;

                    // "b" is required for each entry, so one entry without it aborts the whole
                    // reply.
                    JSONArray bssidListArray = jsonObject.getJSONArray("b");
                    bssidCount = bssidListArray.length();
                    for (int j = 0; j < bssidListArray.length(); j++) {
                        String bssid = bssidListArray.getString(j);
                        apresponse.mBSSIDList.add(bssid);

                    }
                    // Fields absent from an "as" entry leave the response object untouched; the -1
                    // and 0 defaults of the locals only show up in the log line.
                    if (!jsonObject.isNull("as")) {

                        JSONArray networksArray = jsonObject.getJSONArray("as");

                        networksCount = networksArray.length();
                        for (int k = 0; k < networksArray.length(); k++) {
                            String type = null;
                            int predictedSuccess = -1;
                            int probe = -1;
                            int isRecoveryProbe = 0;
                            String network = null;
                            long blob1 = 0;
                            long blob2 = 0;

                            ThemisNetworksResponse networksResponse = new ThemisNetworksResponse();
                            JSONObject jsObj = networksArray.getJSONObject(k);
                            if (jsObj.isNull("t")) {
                                Log.i(TAG, "handleSuccessResponse: type value is null");
                            } else {
                                type = jsObj.getString("t");
                                networksResponse.mType = type;
                            }

                            if (jsObj.isNull("ps")) {
                                Log.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
                            } else {
                                predictedSuccess = jsObj.getInt("ps");
                                networksResponse.setPredictedSuccess(predictedSuccess);
                            }

                            if (jsObj.isNull("pb")) {
                                Log.i(TAG, "handleSuccessResponse: probe value is null");
                            } else {
                                probe = jsObj.getInt("pb");
                                networksResponse.mProbe = probe;
                            }

                            if (jsObj.isNull("rc")) {
                            } else {
                                isRecoveryProbe = jsObj.getInt("rc");
                                networksResponse.mIsRecoveryProbe = isRecoveryProbe ;
                                Log.i(TAG, "handleSuccessResponse: rc value is ", isRecoveryProbe);
                            }

                            if (jsObj.isNull("net")) {
                                //Silent since we do not care about it.
                            } else {
                                network = jsObj.getString("net");
                                networksResponse.mNetworkKey = network;
                                Log.i(TAG, "handleSuccessResponse: net value is", network);
                            }

                            if (!jsObj.isNull("b1")) {
                                blob1 = jsObj.getLong("b1");
                                networksResponse.mBlob1= blob1;
                            }
                            if (!jsObj.isNull("b2")) {
                                blob2 = jsObj.getLong("b2");
                                networksResponse.mBlob2 = blob2;
                            }

                            apresponse.getThemisNetworksResponse().add(networksResponse);
                            // The network value logged is the one-based position k + 1, not the
                            // "net" key.
                            Log.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                                            apresponse.mSSID, StringUtil.asciiToHex(apresponse.mSSID),
                                            bssidCount, k + 1,
                                            type, predictedSuccess, probe, isRecoveryProbe)
                            );
                        }

                    }

                    // A malformed "qoe" object is logged and leaves qoe unset; it does not abort
                    // the reply.
                    setQoE(jsonObject, apresponse);

                    Log.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
                            apresponse.mSSID,
                            StringUtil.asciiToHex(apresponse.mSSID),
                            bssidCount, getBssidsLogString(apresponse.mBSSIDList),
                            networksCount, apresponse.mMinSignalStrength,
                            apresponse.canUse(), apresponse.getProfileRestricted(),
                            apresponse.isMobile())
                    );
                    QoE qoe = apresponse.qoe;
                    if (qoe != null)
                        Log.i(TAG,
                                String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                        qoe.getUploadSpeed(),
                                        apresponse.qoe.getDownloadSpeed(),
                                        apresponse.qoe.getLatency(),
                                        apresponse.qoe.getPacketLoss())
                        );
                    else
                        Log.i(TAG, "QoE is null");

                    aplist.add(apresponse);
                }

                ArrayList<ThemisCNResponse> cellularResponseList = new ArrayList<ThemisCNResponse>();
                readCellularNetworksResponse(responseObject, cellularResponseList);

                // Cached successes are appended to the caller's request list and to the new
                // responses, so one event covers server and cache results together.
                if (payload.hasSuccessfulResponses()) {
                    ArrayList<ThemisAPRequest> seAPRequestList = payload.getSucceededAPRequestList();
                    ArrayList<ThemisAPResponse> seAPResposeList = payload.getSucceededAPResponseList();

                    networkRequestList.addAll(seAPRequestList);
                    aplist.addAll(seAPResposeList);
                }
                if (payload.hasSuccessfulCNResponses())
                    cellularResponseList.addAll(payload.getSucceededCNResponseList());

                // The cellular event is broadcast before the AP event is posted.
                sendCNResponseEvent(cellularResponseList, payload);
                // use the payload's query start time if a dns query was done
                long startTime = queryStartTime;
                // When a DNS query was made the event's start time is the payload's query start,
                // while HttpQueryTime still counts from queryStartTime.
                if(payload.getDnsQueryTime()>0)
                    startTime = payload.getQueryStartTime();

                long currentTime = System.currentTimeMillis();
                ThemisScanListResponseEvent ev = new ThemisScanListResponseEvent(networkRequestList, aplist, payload.getDnsQueryTime(),
                        (currentTime - queryStartTime), startTime, currentTime);
                postEvent(ev);
            } catch (Exception ex) {
                // Reports all pending requests as failed with code -1 and zero timings; nothing
                // parsed so far is sent.
                Log.e(TAG, ex.getMessage());
                handleExceptionFailure(payload);
            }
        }

        /**
         * Parse errors inside "qoe" are logged and swallowed so the AP entry is still added.
         */
        private void setQoE(JSONObject jsonObject, ThemisAPResponse apresponse) {
            if (jsonObject.isNull("qoe")) {
                Log.i(TAG, "handleSuccessResponse: qoe value is null");
            } else {
                try {
                    apresponse.qoe = (QoE.loadJsonObject(jsonObject.getJSONObject("qoe")));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

    }

    /**
     * Each BSSID is followed by a comma, so a list holding a and b prints as [a,b,]; a null list
     * gives an empty string.
     */
    private String getBssidsLogString(List<String> bssidList) {
        if (bssidList == null) return "";
        StringBuilder bssidAtStrBuilder = new StringBuilder();
        bssidAtStrBuilder.append('[');
        for (String bssid : bssidList)
            bssidAtStrBuilder.append(bssid).append(',');
        bssidAtStrBuilder.append(']');
        return bssidAtStrBuilder.toString();
    }


    /**
     * mIsTimerQueued starts true and turns false only after run completes, which is what
     * startTimer checks.
     */
    private class NetworkRequestTimerTask extends TimerTask {
        private boolean mIsTimerQueued = true;

        public boolean isTimerQueued() {
            return mIsTimerQueued;
        }

        @Override
        public void run() {
            Log.i(TAG, "Network Request Timed Out");

            // Releases the requested cellular network, then broadcasts a -1 failure for each
            // queued payload that still has pending requests; payloads with none produce no event,
            // and the list is cleared.
            synchronized (mPayloadLock) {
                NetworkTransport.getInstance(sContext).releaseNetwork();
                for (ThemisNetworksPayload payload : mNetworkPayloadList) {
                    if (!payload.getPendingAPRequestList().isEmpty()) {
                        OMThemisFindAPResponseEvent ev = new OMThemisFindAPResponseEvent(payload.getPendingAPRequestList(), null, -1,
                                payload.getDnsQueryTime(), 0, 0, 0);
                        EventCenter.getInstance().broadcast(ev);
                    }
                }
                mNetworkPayloadList.clear();
                mIsTimerQueued = false;
            }
        }
    }

    /**
     * The handler is null after uninitialize, so the cache clear is skipped then.
     */
    private void clearCache(ArrayList<ThemisAPRequest> ssidList) {
        if (mThemisHandler != null) {
            mThemisHandler.clearFromCache(ssidList);
        }
    }

    /**
     * Always reports code 200, even when the responses came only from the cache during a failed
     * request.
     */
    private void onHandleThemisResponseEvent(ThemisScanListResponseEvent event) {
        if (event != null) {
            ArrayList<ThemisAPResponse> list = event.getAPResponseList();
            OMThemisFindAPResponseEvent ev = new OMThemisFindAPResponseEvent(event.getNetworkRequestList(), list, 200,
                    event.DnsQueryTime, event.HttpQueryTime, event.StartTime, event.EndTime);
            EventCenter.getInstance().broadcast(ev);
        }
    }

    /**
     * Returns without adding anything when the list is null or "cns" is missing or empty; a
     * JSONException goes to the caller and aborts the whole reply.
     */
    private void readCellularNetworksResponse(JSONObject responseObject, ArrayList<ThemisCNResponse> list) throws JSONException {
        if (list == null)
            return;
        if (responseObject.isNull("cns"))
            return;
        JSONArray cellularNetworks = responseObject.getJSONArray("cns");
        Log.i(TAG, "Cellular networks REST response = ", cellularNetworks.toString());
        if (cellularNetworks.length() == 0)
            return;
        for (int k = 0, len = cellularNetworks.length(); k < len; k++) {
            JSONObject cellNetworkObj = cellularNetworks.getJSONObject(k);
            if (cellNetworkObj == null)
                continue;
            ThemisCNResponse cnresponse = new ThemisCNResponse(cellNetworkObj);
            list.add(cnresponse);
            Log.i(TAG, "Received response for cellular network with id = ", cnresponse.CellularNetwork.getUniqueId());

        }
    }


    /**
     * Cached successes are always included. The payload's pending cellular requests are added only
     * when the server returned at least one response; for example two cached hits plus one server
     * reply give three responses. No event is sent when there are no responses at all.
     */
    private void sendCNResponseEvent(ArrayList<ThemisCNResponse> cellularResponseList, ThemisNetworksPayload payload) {
        ArrayList<ThemisCNRequest> totalReqList = new ArrayList<ThemisCNRequest>();
        ArrayList<ThemisCNResponse> totalRespList = new ArrayList<ThemisCNResponse>();


        if (payload.hasSuccessfulCNResponses()) {
            totalReqList.addAll(payload.getSucceededCNRequestList());
            totalRespList.addAll(payload.getSucceededCNResponseList());
        }
        if (cellularResponseList.size() > 0) {
            totalReqList.addAll(payload.getPendingCNRequestList());
            totalRespList.addAll(cellularResponseList);

        }
        if (totalRespList.size() > 0) {
            OMThemisFindCNResponseEvent ev = new OMThemisFindCNResponseEvent(totalReqList, totalRespList, 200);
            EventCenter.getInstance().broadcast(ev);

        }
    }

    /**
     * Shuts down the handler thread and drops the handler and back-off, so the instance holds
     * neither afterwards and should not be used again.
     */
    public void uninitialize() {
        super.shutdown();
        mThemisHandler = null;
        mThemisRestBackoff.uninitialize();
        mThemisRestBackoff = null;
    }

}
