/*
 * Looks up rankings for nearby Wi-Fi networks and the current cellular networks on its own handler
 * thread, answering from a local cache where it can and otherwise asking a server over DNS or
 * REST. Scan results arrive through postProcessNetworks and reach processOMNetworks via onEvent,
 * which builds AP requests and posts them again as a NewNetworksFoundEvent. processNewNetworks
 * then picks a path from the current links: REST over connected Wi-Fi, otherwise DNS first with
 * REST over non-roaming mobile data as the fallback. Results and unanswered requests go out as
 * OMThemisFindAPResponseEvent and OMThemisFindCNResponseEvent broadcasts, while TTML deadlines and
 * last-call times are shared through ApplicationPrefs. The constructor starts the thread and
 * subscribes four EventCenter receivers, and uninitialize undoes both.
 */
package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.CellularNetworkInfoProvider;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.themis.dns.ThemisAPQueryResponseProcessor;
import com.sollevel.themis.dns.ThemisDnsHandler;
import com.sollevel.themis.probe.ThemisProbeManager;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;
import com.sollevel.util.iPassThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ThemisHandler extends iPassHandlerThread {

    private static String TAG = "OM.ThemisHandler";
    private static ThemisHandler mInstance;
    /**
     * Static, so one settings object applies to every handler, including those already built;
     * while it is null, isDnsDisabled, isRestDisabled and isCacheDisabled all return false and
     * every path stays enabled.
     */
    private static IThemisDebugSettings mThemisSettings; // used for debugging
    private Context mContext;
    /**
     * Starts as use and is replaced in setKronosState with the state carried by a fully answered
     * DNS payload or by a successful single-network lookup.
     */
    private EnumKronosState mKronosState = EnumKronosState.use;
    /**
     * Callback for the shared DNS helper only; single-network lookups in
     * FindThemisStatusEventHandler build their own DNS handler with a different callback.
     */
    private DnsResponseReceiver mDnsResponseReceiver;
    private ThemisDnsHandler mThemisDnsHelper = null;
    private ThemisRestHelper mThemisRestHelper;
    private ApplicationPrefs mAppPrefs;
    private ConnectivityEventListener mConnectivityEventListener;
    private FindThemisStatusEventHandler mFindThemisStatusEventHandler;
    private ProvisionReceiver mProvisionReceiver;
    private PolicyLoadReceiver mPolicyLoadReceiver;
    private CellularNetworkInfoProvider mCellularNetworkInfoProvider;
    private CacheManager mCacheManager;
    private ThemisProbeManager mThemisProbeManager;

    /**
     * Baseline for the moving-network check: the request list from the first of several
     * consecutive scans during which connectivity changed while the list was being built.
     * checkNetworkMatchInNotProcessedNetworkList compares later lists against it.
     */
    private ArrayList<ThemisAPRequest> mNotProcessedNetworkList;
    /**
     * Number of consecutive scans in that state; set back to 0 whenever a list is posted, reported
     * as unprocessed, or the count reaches MAX_SCAN_LIST_WAIT.
     */
    private int mCounterRequestNotProcessed;
    /**
     * On the third consecutive such scan, only the requests that match the baseline are posted;
     * the first two scans of a run post nothing.
     */
    private static final int MAX_SCAN_LIST_WAIT = 3;
    /**
     * Minimum integer percentage of a new request's BSSIDs that must also be in the baseline
     * request, e.g. 3 of 5 gives 60 and matches, while 2 of 4 gives 50 and does not.
     */
    private static final int MAX_PERCENT_MATCH = 60;

    /**
     * Debug switches; each method returning true turns off one path (DNS queries, REST queries or
     * cache lookups) for every handler.
     */
    public interface IThemisDebugSettings {

        boolean isDNSDisabled();

        boolean isRESTDisabled();

        boolean cacheUsageDisabled();
    }

    /**
     * Initializes {@link IThemisDebugSettings} so that we have a directive for the way we should behave
     *
     * @param themisSettings user provided themis debug settings
     */
    public static void initializeThemisDebugSettings(IThemisDebugSettings themisSettings) {
        mThemisSettings = themisSettings;
    }

    /**
     * Starts the handler thread first, then builds the REST helper, cache, shared DNS helper and
     * receivers, and subscribes four EventCenter receivers that uninitialize later unsubscribes.
     * The probe manager is not built here; PolicyLoadReceiver creates it when a policy loads.
     */
    public ThemisHandler(Context context) {
        super(TAG);
        super.start();
        this.mContext = context;

        mThemisRestHelper = new ThemisRestHelper(context, this);
        mCacheManager = new CacheManager(context, this);

        // create DnsResponseReceiver, that is used to broadcast DNS results
        mDnsResponseReceiver = new DnsResponseReceiver();
        // now create the DNS Helper, that does the processing.
        mThemisDnsHelper = new ThemisDnsHandler(context, this, mDnsResponseReceiver);
        mAppPrefs = ApplicationPrefs.getInstance(mContext);

        mConnectivityEventListener = new ConnectivityEventListener();
        mFindThemisStatusEventHandler = new FindThemisStatusEventHandler();
        EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, mFindThemisStatusEventHandler);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
        mProvisionReceiver = new ProvisionReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionReceiver);
        mCellularNetworkInfoProvider = new CellularNetworkInfoProvider(context);
        mPolicyLoadReceiver = new PolicyLoadReceiver();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, mPolicyLoadReceiver);
    }

    /**
     * Checks whether the app is activated and associated or online
     *
     * @return whether network connectivity is available or not
     */
    private boolean isConnectivityAvailable() {
        // if app is not activated, we should just return
        if (mAppPrefs.getAppActivatedState() == 2) {
            // Only activated state 2 proceeds. Connectivity then counts as available when Wi-Fi is
            // associated or the connection manager reports online; the result is false only when
            // both are false.
            ConnectionManagerSM connectionMgr = ConnectionManagerSM.getInstance(mContext);
            return !connectionMgr.isAssociated() && !connectionMgr.isOnline() ? false : true;
        } else {
            Log.i(TAG, "App is not activated, cant process, current state is = "
                    + ApplicationPrefs.getAppActivatedStateString(mAppPrefs.getAppActivatedState()));
            return false;
        }
    }

    /**
     * Returns whether DNS requests should be sent for debugging purposes
     *
     * @return whether DNS request should be sent
     */
    private boolean isDnsDisabled() {
        // A null settings object yields false, so DNS stays enabled unless a debug object
        // explicitly disables it.
        return mThemisSettings != null && mThemisSettings.isDNSDisabled();
    }

    /**
     * Returns whether REST requests should be sent for debugging purposes
     *
     * @return whether REST request should be sent
     */
    private boolean isRestDisabled() {
        return mThemisSettings != null && mThemisSettings.isRESTDisabled();
    }

    /**
     * Returns whether cache usage is disabled
     *
     * @return whether cache should be used
     */
    private boolean isCacheDisabled() {
        // Checked before every cache read in this class and in getCellularNetworksRequestList,
        // where it also decides whether any cellular requests are built at all.
        return mThemisSettings != null && mThemisSettings.cacheUsageDisabled();
    }

    /**
     * Used to tag each payload built in onHandleNewNetworksFoundEvent and in the single-network
     * lookup with the location LocationHelper last held.
     */
    private Location getLocation() {
        LocationHelper locationHelper = LocationHelper.getInstance(mContext);
        return locationHelper.getLastLocation();
    }

    /**
     * Carries the AP and CN request lists from the posting thread to the handler thread. onEvent
     * matches exact classes, so only the subclass NewNetworksFoundEvent reaches a handler; this
     * base type just holds the two lists.
     */
    class NetworksFoundEvent extends AbstractEvent {

        protected ArrayList<ThemisAPRequest> mThemisAPRequestList;
        protected ArrayList<ThemisCNRequest> mThemisCNRequestList;

        /**
         * Leaves both lists null so a subclass can set its own message and then fill them in.
         */
        protected NetworksFoundEvent(String msg) {
            super(msg);
        }

        public NetworksFoundEvent(ArrayList<ThemisAPRequest> themisAPRequestList,
                ArrayList<ThemisCNRequest> themisCNRequestList) {
            super("NetworksFoundEvent");
            mThemisAPRequestList = themisAPRequestList;
            mThemisCNRequestList = themisCNRequestList;
        }

        public ArrayList<ThemisCNRequest> getCNsList() {
            return mThemisCNRequestList;
        }

        public ArrayList<ThemisAPRequest> getNetworkList() {
            return mThemisAPRequestList;
        }
    }

    /**
     * Uses the message-only base constructor so the event carries its own name, and therefore
     * assigns both inherited lists itself.
     */
    class NewNetworksFoundEvent extends NetworksFoundEvent {

        public NewNetworksFoundEvent(ArrayList<ThemisAPRequest> themisRequestList,
                ArrayList<ThemisCNRequest> themisCNRequestList) {
            super("NewNetworksFoundEvent");
            mThemisAPRequestList = themisRequestList;
            mThemisCNRequestList = themisCNRequestList;
        }
    }

    /**
     * Posted by postProcessNetworks and handled by onHandleOMNetworksEvent, which passes the list
     * to processOMNetworks.
     */
    class OMNetworksEvent extends AbstractEvent {

        protected ArrayList<OMNetwork> mOMNetworksList;

        protected OMNetworksEvent(String msg) {
            super(msg);
        }

        public OMNetworksEvent(ArrayList<OMNetwork> networksList) {
            super("OMNetworksEvent");
            mOMNetworksList = networksList;
        }

        public ArrayList<OMNetwork> getNetworkList() {
            return mOMNetworksList;
        }
    }

    /**
     * Posted from DnsResponseReceiver when a DNS round leaves requests pending, so the REST
     * fallback in onHandleDnsRequestFailedEvent runs on the handler thread rather than in the DNS
     * callback.
     */
    class OnDnsRequestFailedEvent extends AbstractEvent {

        private final ThemisNetworksPayload mNetworksPayload;

        public OnDnsRequestFailedEvent(ThemisNetworksPayload networksPayload) {
            super("OnDnsRequestFailedEvent");
            mNetworksPayload = networksPayload;
        }

        ThemisNetworksPayload getNetworksPayload() {
            return mNetworksPayload;
        }
    }

    /**
     * Delegates directly to the cache manager; nothing here checks whether cache use is disabled.
     */
    public void performCacheMaintenance() {
        mCacheManager.doCacheMaintenance();
    }

    /**
     * Like performCacheMaintenance, this asks the cache even when the debug settings disable cache
     * use.
     */
    public boolean isSsidInCache(String SSID) {
        return mCacheManager.isSsidPresentInCache(SSID);
    }

    /**
     * Sends the payload over REST when WiFi is connected, otherwise tries DNS and then REST over the mobile data
     * connection
     *
     * @param networksPayload a networks payload
     */
    private void processNewNetworks(ThemisNetworksPayload networksPayload) {
        // A null payload is dropped without any broadcast. When Wi-Fi is neither connected nor
        // associated and mobile data is down, nothing is sent and nothing is broadcast either.
        if (networksPayload != null) {
            ConnectionManagerSM connectionMgr = ConnectionManagerSM.getInstance(mContext);

            //If WIFI iS CONNECTED FORWARD to Themis via REST SERVICE
            //If both MDS and WIFI are connected we will send the requests via the WIFI interface
            if (connectionMgr.isWifiConnected()) {
                processNewNetworksOverREST(networksPayload, false, false);
            } else if (connectionMgr.isAssociated() || connectionMgr.isMdsConnected()) {
                //WIFI is not connected, so try DNS first.
                if (!processNewNetworksOverDNS(mThemisDnsHelper, networksPayload, mThemisDnsHelper.mResponseProcessor)) {
                    //We can not use DNS. Use REST only over a non-roaming MDS connection.
                    if (!connectionMgr.isMdsRoaming() && connectionMgr.isMdsConnected()) {
                        // Tunnelled over mobile data; whether Wi-Fi is associated is passed along
                        // with the tunnel flag.
                        processNewNetworksOverREST(networksPayload, true, connectionMgr.isAssociated());
                    } else {
                        // No usable path: the pending APs are reported back with status -1, no
                        // responses and the payload's DNS query time, so listeners still receive
                        // the requests.
                        OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                                networksPayload.getPendingAPRequestList(), null, -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
                        EventCenter.getInstance().broadcast(apResponseEvent);
                    }
                }
            }
        }
    }

    private boolean processNewNetworksOverDNS(ThemisDnsHandler themisDnsHandler, ThemisNetworksPayload networksPayload,
            ThemisAPQueryResponseProcessor responseProcessor) {
        // DNS is attempted only when canInitiateAPICall allows a call for the current time against
        // the stored AP-query and key-exchange TTML deadlines, DNS is not disabled and a response
        // processor exists.
        long now = System.currentTimeMillis();
        long apQueryTtml = mAppPrefs.getThemisTtml("ThemisDnsAPQueryTtml");
        long kexTtml = mAppPrefs.getThemisTtml("ThemisDnsKeyExchangeTtml");
        boolean dnsKexOrApQueryMade = false;

        // Check whether we have expired DNS Key-exchange or AP Query
        if (responseProcessor != null && ThemisUtil.canInitiateAPICall(now, apQueryTtml, kexTtml) && !isDnsDisabled()) {
            Log.d(TAG, "processNewNetworks via dns called for networks= ", networksPayload.getPendingAPRequestListString());
            // The call time is stored before sending because DnsResponseReceiver later adds the
            // server's TTML seconds to this value to form the next DNS deadline.
            mAppPrefs.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", now);
            dnsKexOrApQueryMade = themisDnsHandler.processNewNetworks(networksPayload, responseProcessor);
        }

        // False tells the caller to fall back, either because the gate stayed closed or because
        // the DNS handler reported that no query was made.
        return dnsKexOrApQueryMade;
    }

    private void processNewNetworksOverREST(ThemisNetworksPayload networksPayload, boolean usingMdsTunnel,
            boolean isWifiAssociated) {
        long now = System.currentTimeMillis();
        long apQueryTtml = mAppPrefs.getThemisTtml("ThemisRestAPQueryTtml");
        long kexTtml = mAppPrefs.getThemisTtml("ThemisRestKeyExchangeTtml");
        // Check whether we have expired REST ap query
        boolean backingOff = mThemisRestHelper.isBackOffActive();

        if (ThemisUtil.canInitiateAPICall(now, apQueryTtml, kexTtml) && !isRestDisabled() && !backingOff) {
            // Only the last-call time is stored here; nothing in this method writes the REST TTML
            // deadline.
            mAppPrefs.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());
            mThemisRestHelper.processNewNetworks(networksPayload, usingMdsTunnel, isWifiAssociated);
        } else {
            // A blocked REST call reports the pending APs with status -1 and no responses instead
            // of dropping them.
            OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                    networksPayload.getPendingAPRequestList(), null, -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
            EventCenter.getInstance().broadcast(apResponseEvent);
        }
    }

    /**
     * Process the network request for Wifi list by REST Service/DNS
     *
     * @param omNetworksList
     */
    private void processOMNetworks(ArrayList<OMNetwork> omNetworksList) {
        // Builds at most one AP request per OMNetwork that still needs ranking, taking cached
        // responses first. Any exception only logs its message and abandons the current list,
        // including the broadcast of cached answers at the end.
        try {
            ArrayList<ThemisAPRequest> themisRequestList = new ArrayList<ThemisAPRequest>();
            ArrayList<ThemisAPResponse> themisResponseList = new ArrayList<ThemisAPResponse>();
            // Connectivity is sampled once up front; without it the cache lookup also accepts
            // expired entries, because the second argument is its negation.
            boolean isConnectivityAvailable = isConnectivityAvailable();

            if (omNetworksList != null && omNetworksList.size() > 0) {
                for (OMNetwork network : omNetworksList) {
                    // iterate over the list to create the AP request list
                    if (!isThemisStatusKnownOrInProgress(network)) {
                        ThemisAPResponse response;

                        // With the cache enabled, a hit answers the network locally and no request
                        // is built for it.
                        if (!isCacheDisabled() && (response = mCacheManager.getResponse(network, !isConnectivityAvailable)) != null) {
                            themisResponseList.add(response);
                        } else {
                            List<WiFiNetwork> wifiList = network.getWifiNetworks();

                            if (wifiList.size() > 0) {
                                // mSsid ends up as the SSID of the last non-null entry, and each
                                // non-empty stripped BSSID is added to the request's BSSID set.
                                ThemisAPRequest request = new ThemisAPRequest();
                                request.mIsOpen = false;

                                for (WiFiNetwork wifi : wifiList) {
                                    if (wifi != null) {
                                        request.mSsid = wifi.mSsid;
                                        if (!StringUtil.isNullOrEmpty(wifi.mStrippedBssid)) {
                                            // the stripped BSSID is sent
                                            request.mBSSIDList.add(wifi.mStrippedBssid);
                                        }
                                        // mIsOpen latches: once any BSSID lacks security the
                                        // request stays open, e.g. secured, open, secured gives
                                        // true.
                                        if (request.mIsOpen != true) {
                                            request.mIsOpen = !wifi.hasSecurity();
                                        }
                                    }
                                }
                                if (request.mBSSIDList.size() > 0) {
                                    // only requests with at least one BSSID are sent
                                    themisRequestList.add(request);
                                }
                            }
                        }
                    }
                }
            }

            if (themisRequestList.size() > 0) {
                // With connectivity at the start, the list is posted and the wait counter resets.
                if (isConnectivityAvailable) {
                    mCounterRequestNotProcessed = 0;
                    postThemisRequest(themisRequestList);
                } else if (!isConnectivityAvailable()) {
                    mCounterRequestNotProcessed = 0;
                    OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                            themisRequestList, null, 0, 0, 0, 0, 0);
                    EventCenter.getInstance().broadcast(apResponseEvent);
                } else {
                    // connectivity became available while the list was being built
                    mCounterRequestNotProcessed++;
                    // Only the first list of a run is kept as the baseline, so each later scan in
                    // the run is compared against the oldest list.
                    if (mCounterRequestNotProcessed == 1)  //only the first is saved
                    {
                        mNotProcessedNetworkList = themisRequestList;
                    }

                    // E.g. scans one and two are held, scan three posts only the requests that
                    // match the baseline, then the count starts over.
                    if (mCounterRequestNotProcessed == MAX_SCAN_LIST_WAIT) {
                        Log.d(TAG, "Counter for RequestNotProcessed reached maximum");

                        // checking if there are networks that are moving
                        ArrayList<ThemisAPRequest> movingNetworkList = new ArrayList<ThemisAPRequest>();
                        for (ThemisAPRequest request : themisRequestList) {
                            if (checkNetworkMatchInNotProcessedNetworkList(request)) {
                                movingNetworkList.add(request);
                            }
                        }
                        if (movingNetworkList.size() > 0) {
                            Log.i(TAG, "Request to Process moving networks");
                            postThemisRequest(movingNetworkList);
                        }
                        
                        // Reset after the third scan whether or not anything matched; the next
                        // run's first scan replaces the baseline.
                        mCounterRequestNotProcessed = 0;
                    }
                }
            } else {
                Log.d(TAG, "no networks found to assess using Themis Server");
            }

            // Cached answers go out in one event with status 200, whatever happened to the request
            // list.
            if (themisResponseList.size() > 0) {
                OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(null,
                        themisResponseList,
                        200, 0, 0, 0, 0);
                EventCenter.getInstance().broadcast(apResponseEvent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Returns false as soon as any BSSID has status -1 or 100, so a single such entry makes the
     * whole network eligible. An empty Wi-Fi list returns true and the network is skipped.
     */
    private boolean isThemisStatusKnownOrInProgress(OMNetwork network) {
        List<WiFiNetwork> wifiList = network.getWifiNetworks();

        for (WiFiNetwork wifi : wifiList) {
            int themisStatus = wifi.getThemisRankingStatus();
            if (themisStatus == -1 || themisStatus == 100) {
                return false;
            }
        }

        return true;
    }

    private void postThemisRequest(ArrayList<ThemisAPRequest> themisRequestList) {
        // mark the requested networks so they are not requested again while waiting for the result
        for (ThemisAPRequest request : themisRequestList) {
            // Status 1 is neither -1 nor 100, so once a network's entries carry it,
            // isThemisStatusKnownOrInProgress makes later scans skip it until its status changes.
            NetworkService.getInstance(mContext).setThemisRankingStatus(request.mSsid, 1);
        }
        
        // We need to get the CellularNetworkInfos for processing and thus
        // create the Themis CNRequest
        ArrayList<ThemisCNRequest> cellularRequests = getCellularNetworksRequestList();

        Log.i(TAG, "New networks for processing " + ThemisAPRequest.getLogString(themisRequestList));
        // The requests are posted again as a NewNetworksFoundEvent rather than sent inline, so the
        // send happens in a later pass of the handler's event loop.
        postNewNetworksFound(themisRequestList, cellularRequests);
    }

    // it could be that the new scan list contains part of the old scan list with some new access point
    // added. This function verifies if a new request is indeed a moving vehicle network or
    // just a list with some new APs.
    private boolean checkNetworkMatchInNotProcessedNetworkList(ThemisAPRequest apNewRequest) {
        // Returns true for the first baseline entry with the same SSID whose BSSIDs pass
        // checkBssidMatch; a different SSID never matches.
        if (mNotProcessedNetworkList.isEmpty()) {
            return false;
        }

        for (ThemisAPRequest apOldRequest : mNotProcessedNetworkList) {
            // we compare network with the same SSID
            if (apNewRequest.mSsid.equals(apOldRequest.mSsid)) {
                Set<String> bssidOldSet = apOldRequest.mBSSIDList;
                Set<String> bssidNewSet = apNewRequest.mBSSIDList;
                if (checkBssidMatch(bssidOldSet, bssidNewSet)) {
                    return true;
                }
            }

        }
        
        return false;
    }

    private boolean checkBssidMatch(Set<String> bssidOldSet, Set<String> bssidNewSet) {
        // Counts new BSSIDs that also appear in the old set and takes the integer percentage of
        // the new set's size, so BSSIDs only in the old set do not count against a match. E.g. new
        // {a,b,c} and old {a,b,x,y} give found 2 and 200/3 = 66, which is at least 60, so the
        // result is true.
        int found = 0;
        int bssidNewSize = bssidNewSet.size();

        for (String bssidNew : bssidNewSet) {
            for (String bssidOld : bssidOldSet) {
                if (bssidNew.equals(bssidOld)) {
                    found++;
                    break;
                }
            }
        }
        
        // the new request should maintain the MAX_PERCENT_MATCH with the old scan list to be processed
        // in order to assume that the access point is the same network.
        if (100 * found / bssidNewSize >= MAX_PERCENT_MATCH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cellular requests are built only while the cache is enabled, for networks without a cached response.
     *
     * @return
     */
    private ArrayList<ThemisCNRequest> getCellularNetworksRequestList() {
        // When the cache is disabled the condition is false for every cell, so the returned list
        // is empty; a null info list also yields an empty list. Only cells with no cached response
        // become requests.
        ArrayList<ThemisCNRequest> cnRequestList = new ArrayList<ThemisCNRequest>();
        ArrayList<CellularNetworkInfo> cnInfoList = mCellularNetworkInfoProvider.getCellularNetworkInfo();

        if (cnInfoList != null) {
            // Check cache for cellular network requests
            for (CellularNetworkInfo cnInfo : cnInfoList) {
                if (!isCacheDisabled() && mCacheManager.getResponse(cnInfo) == null) {
                    cnRequestList.add(new ThemisCNRequest(cnInfo));
                }
            }
        }

        return cnRequestList;
    }

    /**
     * Handle the network request for Themis status
     *
     * @param newNetworksFoundEvent
     */
    private void onHandleNewNetworksFoundEvent(NewNetworksFoundEvent newNetworksFoundEvent) {
        if (newNetworksFoundEvent != null) {
            ArrayList<ThemisAPRequest> networksList = newNetworksFoundEvent.getNetworkList();

            if (!isEmptyList(networksList)) {
                // The payload carries the pending AP list, the location and the pending CN list,
                // and it flows through processNewNetworks to DNS or REST.
                ThemisNetworksPayload networksPayload = new ThemisNetworksPayload();
                networksPayload.setPendingAPRequestList(networksList);
                networksPayload.setLocation(getLocation());
                networksPayload.setPendingCNRequestList(newNetworksFoundEvent.getCNsList());
                processNewNetworks(networksPayload);
            } else {
                // A null event does nothing, while a null or empty AP list only logs, even when
                // cellular requests are present.
                Log.i(TAG, "no networks to process");
            }
        }
    }

    /**
     * Handle the network request for wifi details
     *
     * @param omNetworksEvent
     */
    private void onHandleOMNetworksEvent(OMNetworksEvent omNetworksEvent) {
        // Same guard as above: a null list or an empty list only logs and never reaches
        // processOMNetworks.
        if (omNetworksEvent != null) {
            ArrayList<OMNetwork> omNetworksList = omNetworksEvent.getNetworkList();

            if (omNetworksList != null && omNetworksList.size() > 0) {
                processOMNetworks(omNetworksList);
            } else {
                Log.i(TAG, "no networks to process");
            }
        }
    }

    /**
     * Upon receipt of DNS response, broadcast the results using the {@link EventCenter} or hand pending requests
     * over to REST, then store the DNS AP query TTML
     */
    private class DnsResponseReceiver implements ThemisAPQueryResponseProcessor.ResponseProcessingCompleted {

        @Override
        public void onResponseProcessingCompleted(ThemisNetworksPayload networksPayload, int ttmlSeconds) {
            // If we fail to send the DNS request, bypass the DNS integration and try over REST.
            if (networksPayload.isAnyPending()) {
                postEvent(new OnDnsRequestFailedEvent(networksPayload));
            } else {
                // The Kronos state is taken only from fully answered payloads.
                setKronosState(networksPayload.getKronosState());

                OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                        networksPayload.getSucceededAPRequestList(),
                        networksPayload.getSucceededAPResponseList(), 200,
                        networksPayload.getDnsQueryTime(), 0, networksPayload.getQueryStartTime(),
                        networksPayload.getQueryEndTime());

                EventCenter.getInstance().broadcast(apResponseEvent);

                // The cellular event is sent only when at least one CN request succeeded; the AP
                // event above is always sent on this branch.
                if (networksPayload.hasSuccessfulCNResponses()) {
                    OMThemisFindCNResponseEvent cnResponseEvent = new OMThemisFindCNResponseEvent(
                            networksPayload.getSucceededCNRequestList(),
                            networksPayload.getSucceededCNResponseList(), 200);
                    EventCenter.getInstance().broadcast(cnResponseEvent);
                }
            }

            if (ttmlSeconds > 0) {
                Log.i(TAG, "DnsResponseReceiver: Received ttmlSeconds of : ", ttmlSeconds, " seconds");
            }

            // TTML 0 clears the DNS deadline, while a positive value sets it to the stored
            // last-call time plus the seconds in milliseconds, e.g. 1,000,000 ms plus 30 s gives
            // 1,030,000. Negative values leave the deadline as is, and the long multiplier keeps
            // large second counts from overflowing int.
            if (ttmlSeconds == 0) {
                mAppPrefs.setThemisTtml("ThemisDnsAPQueryTtml", 0);
            } else if (ttmlSeconds > 0) {
                long lastCallTime = mAppPrefs.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
                mAppPrefs.setThemisTtml("ThemisDnsAPQueryTtml", lastCallTime + ttmlSeconds * 1000L);
            }
        }
    }

    /**
     * Stores the Kronos state
     *
     * @param state the new Kronos state
     */
    public void setKronosState(EnumKronosState state) {
        Log.i(TAG, "Kronos state = ", state);
        // Only the write takes the lock; getKronosState reads the field directly.
        synchronized (this) {
            mKronosState = state;
        }
    }

    public EnumKronosState getKronosState() {
        return mKronosState;
    }

    /**
     * Entry point for other threads: the list is queued to this handler thread and processed later
     * by processOMNetworks; posting errors are only logged.
     */
    public void postProcessNetworks(ArrayList<OMNetwork> omNetworkList) {
        try {
            postEvent(new OMNetworksEvent(omNetworkList));
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Called from postThemisRequest on the handler thread itself, so the new event is handled
     * after the current one.
     */
    public void postNewNetworksFound(ArrayList<ThemisAPRequest> networksList, ArrayList<ThemisCNRequest> cnsList) {
        try {
            postEvent(new NewNetworksFoundEvent(networksList, cnsList));
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
    }

    @Override
    protected void onEvent(AbstractEvent ev) {
        if (ev != null) {
            try {
                // Dispatch uses exact class equality, so subclasses of these events are not
                // handled. An exception in any handler is logged and not rethrown.
                Class evClass = ev.getClass();
                if (evClass.equals(NewNetworksFoundEvent.class)) {
                    onHandleNewNetworksFoundEvent((NewNetworksFoundEvent) ev);
                }
                if (evClass.equals(OMNetworksEvent.class)) {
                    onHandleOMNetworksEvent((OMNetworksEvent) ev);
                }
                if (evClass.equals(OnDnsRequestFailedEvent.class)) {
                    onHandleDnsRequestFailedEvent((OnDnsRequestFailedEvent) ev);
                }

            } catch (Exception e) {
                Log.e(TAG, "Network AssessHandler raised exception while processing event:", e.getMessage());
            }
        }
    }

    void onHandleDnsRequestFailedEvent(OnDnsRequestFailedEvent onDnsReqFailedEvent) {
        ConnectionManagerSM connectionMgr = ConnectionManagerSM.getInstance(mContext);
        ThemisNetworksPayload networksPayload = onDnsReqFailedEvent.getNetworksPayload();

        // REST is tried only over connected, non-roaming mobile data, tunnelled through it;
        // otherwise the pending APs go back with status -1.
        if (!connectionMgr.isMdsConnected() || connectionMgr.isMdsRoaming()) {
            Log.i(TAG, String.format("Dns request failed, not forwarding to REST, MB connected = %s, MB Roaming = %s",
                            connectionMgr.isMdsConnected(), connectionMgr.isMdsRoaming()));
            // Without a non-roaming mobile data connection the requested networks are sent back as not processed
            OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                    networksPayload.getPendingAPRequestList(), null, -1, networksPayload.getDnsQueryTime(), 0, 0, 0);
            EventCenter.getInstance().broadcast(apResponseEvent);
        } else {
            // only forward DNS request to REST if MB client is connected.
            processNewNetworksOverREST(networksPayload, true, connectionMgr.isAssociated());
        }
    }

    /**
     * Unsubscribes all four receivers first so no more events arrive, then tears down the probe
     * manager if one was loaded, the REST helper and the cache, and finally stops the handler
     * thread.
     */
    public void uninitialize() {
        EventCenter.getInstance().unsubscribe(mFindThemisStatusEventHandler);
        EventCenter.getInstance().unsubscribe(mConnectivityEventListener);
        EventCenter.getInstance().unsubscribe(mProvisionReceiver);
        EventCenter.getInstance().unsubscribe(mPolicyLoadReceiver);

        if (mThemisProbeManager != null) {
            mThemisProbeManager.uninitialize();
        }

        mThemisRestHelper.uninitialize();

        mCacheManager.uninitialize(mContext);

        super.shutdown();
    }

    /**
     * Returns null while the cache is disabled; the caller chooses whether expired entries count.
     */
    public ThemisAPResponse getCachedResponse(OMNetwork network, boolean useExpiredEntries) {
        if (!isCacheDisabled()) {
            return mCacheManager.getResponse(network, useExpiredEntries);
        }

        return null;
    }

    public void updateCache(WiFiNetwork network, ThemisAPResponse result) {
        // Responses that came from the cache, or that canUse rejects, are not written back, which
        // keeps cache hits from being re-added as new entries.
        if (result.getSource() != ThemisAPResponse.Source.CACHE) {
            if (result.canUse()) {
                mCacheManager.add(network, result);
            }
        }
    }

    public void updateThemisResponseFromCache(WiFiNetwork network) {
        // Falls back to a one-BSSID OMNetwork built from this Wi-Fi entry when NetworkService has
        // none for the SSID.
        OMNetwork omNetwork = NetworkService.getInstance(mContext).getOMNetwork(network.mSsid);
        if (omNetwork == null) {
            Log.i(TAG, "Couldn't find OMNetwork for ", network.getSSID(),
                    ". Loading single BSSID OMNetwork");
            omNetwork = new OMNetwork(network);
        }

        if (!isCacheDisabled()) {
            // Expired entries are accepted here, unlike the lookup in
            // FindThemisStatusEventHandler.
            ThemisAPResponse response = mCacheManager.getResponse(omNetwork, true);
            if (response != null) {
                Log.i(TAG, "Response for this network pair is updated", network.getSSID());
                // The status is set to 2 before the response is attached and to 50 after it, on
                // both the Wi-Fi entry and NetworkService.
                network.setThemisRankingStatus(2);
                NetworkService.getInstance(mContext).setThemisRankingStatus(network.mSsid, 2);
                network.setThemisNetworksResponse(mContext, response);
                network.setThemisRankingStatus(50);
                NetworkService.getInstance(mContext).setThemisRankingStatus(network.mSsid, 50);
            } else {
                Log.i(TAG, "Themis response for this network is not present");
            }
        }
    }

    private class FindThemisStatusEventHandler extends OMEventReceiver<OMFindThemisStatusEvent> {

        @Override
        public void onEvent(final OMFindThemisStatusEvent event) {
            final WiFiNetwork network = event.getNetwork();
            Log.i(TAG, "Finding themis status for ", network.getSSID());

            // A hit that is still valid (expired entries are not accepted) answers at once with a
            // true status result and a 200 AP response event, and no network request is made.
            OMNetwork omNetwork = NetworkService.getInstance(mContext).getOMNetwork(network.mSsid);
            if (omNetwork != null && !isCacheDisabled()) {
                ThemisAPResponse response = mCacheManager.getResponse(omNetwork, false);
                if (response != null) {
                    network.setThemisNetworksResponse(mContext, response);
                    EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));

                    ArrayList<ThemisAPResponse> result = new ArrayList<ThemisAPResponse>();
                    result.add(response);
                    OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                            null, result, 200, 0, 0, 0, 0);
                    EventCenter.getInstance().broadcast(apResponseEvent);
                    return;
                }
            }

            // On a cache miss without connectivity, the lookup reports false.
            if (!isConnectivityAvailable()) {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                return;
            }

            final ThemisAPRequest request = new ThemisAPRequest();
            request.mSsid = network.mSsid;
            // BSSIDs come from NetworkService's associated list for the SSID and are stripped the
            // same way as in processOMNetworks; empty results are dropped, and if none remain the
            // lookup reports false.
            List<String> bssids = NetworkService.getInstance(mContext).getAssociatedBSSIDs(network.mSsid);
            for (String bssid : bssids) {
                bssid = network.stripBssid(bssid);
                if (!StringUtil.isNullOrEmpty(bssid)) {
                    request.mBSSIDList.add(bssid);
                }
            }
            request.mIsOpen = !network.hasSecurity();

            if (request.mBSSIDList.size() == 0) {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                return;
            }

            final ArrayList<ThemisAPRequest> requestList = new ArrayList<ThemisAPRequest>();
            requestList.add(request);

            final ThemisNetworksPayload networksPayload = new ThemisNetworksPayload();
            networksPayload.setPendingAPRequestList(requestList);
            networksPayload.setLocation(getLocation());

            // the DNS result for this single network is reported through handleFindThemisStatusResult
            ThemisDnsHandler themisDnsHandler = new ThemisDnsHandler(mContext, ThemisHandler.this,
                    new ThemisAPQueryResponseProcessor.ResponseProcessingCompleted() {
                // A dedicated DNS handler per lookup sends its result to
                // handleFindThemisStatusResult for this network alone. The TTML seconds are
                // ignored here, so this path never updates the shared DNS deadline.
                @Override
                public void onResponseProcessingCompleted(ThemisNetworksPayload networksPayload, int ttmlSeconds) {
                    handleFindThemisStatusResult(network, networksPayload);
                }
            });
            sendAsyncRequestForNetwork(network, networksPayload, themisDnsHandler);
        }

        private void handleFindThemisStatusResult(WiFiNetwork network, ThemisNetworksPayload networksPayload) {
            // Only the first succeeded response is applied to the network and written to the
            // cache; the full succeeded lists go out in the AP response event.
            if (networksPayload.hasSuccessfulResponses()) {
                ArrayList<ThemisAPResponse> apResponseList = networksPayload.getSucceededAPResponseList();
                // Status 2 is set on the Wi-Fi entry only, not in NetworkService.
                network.setThemisRankingStatus(2);
                ThemisAPResponse response = apResponseList.get(0);
                network.setThemisNetworksResponse(mContext, response);
                updateCache(network, apResponseList.get(0));

                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));

                OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(
                        networksPayload.getSucceededAPRequestList(), networksPayload.getSucceededAPResponseList(),
                        200, networksPayload.getDnsQueryTime(), 0, networksPayload.getQueryStartTime(),
                        networksPayload.getQueryEndTime());

                EventCenter.getInstance().broadcast(apResponseEvent);
                setKronosState(networksPayload.getKronosState());
            } else {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
            }
        }
    }

    private void sendAsyncRequestForNetwork(final WiFiNetwork network, final ThemisNetworksPayload networksPayload,
            final ThemisDnsHandler themisDnsHandler) {
        // Runs on a new thread, not the handler thread, so the result callbacks for this lookup
        // may also arrive off the handler thread.
        new iPassThread(new Runnable() {
            @Override
            public void run() {
                ConnectionManagerSM connectionMgr = ConnectionManagerSM.getInstance(mContext);
                boolean dnsRequestSent = false;

                // DNS is tried only when mobile data is down or roaming; with non-roaming mobile
                // data the lookup goes straight to REST tunnelled over it.
                if (!connectionMgr.isMdsConnected() || connectionMgr.isMdsRoaming()) {
                    dnsRequestSent = processNewNetworksOverDNS(themisDnsHandler, networksPayload, themisDnsHandler.mResponseProcessor);
                }
                if (!dnsRequestSent) {
                    // If no DNS query was sent and there is no usable mobile data, the lookup
                    // reports false. A REST call that is blocked broadcasts the pending APs with
                    // status -1 but no OMFindThemisStatusResultEvent.
                    if (!connectionMgr.isMdsConnected() || connectionMgr.isMdsRoaming()) {
                        EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                    } else {
                        processNewNetworksOverREST(networksPayload, true, connectionMgr.isAssociated());
                    }
                }
            }
        }).start();
    }

    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent pe) {
            // Events missing a status or a network, and non-Wi-Fi networks, are ignored.
            if (pe == null || pe.getStatus() == null || pe.getNetwork() == null) {
                return;
            }

            BaseNetwork baseNetwork = pe.getNetwork();

            if (baseNetwork.getNetworkType() != EnumOMNetworkType.WIFI) {
                return;
            }

            WiFiNetwork wifiNetwork = (WiFiNetwork) baseNetwork;

            // CONNECTED upgrades the cache entry only for connections without user probe;
            // user-probe connections instead get a TTL upgrade on LOGIN_SUCCESS.
            switch (pe.getStatus()) {
                case CONNECTED:
                    // Don't update cache if it's a user-probe connection. We will just update TTL
                    if (!wifiNetwork.isUserProbeEnabled()) {
                        mCacheManager.upgradeSuccessfullyConnectedNetwork(wifiNetwork);
                    }
                    break;

                case LOGIN_SUCCESS:
                    if (wifiNetwork.isUserProbeEnabled()) {
                        Log.i(TAG, "Upgrading TTL for user-probed connection");
                        mCacheManager.upgradeSuccessfulTtl(wifiNetwork.getSSID());
                    }
                    break;

                case LOGIN_FAILED:
                    int failureCode = pe.getStatusCode();
                    // Only these three login failure codes downgrade the SSID in the cache; other
                    // failures leave it untouched.
                    if (failureCode == 17103
                            || failureCode == 17105
                            || failureCode == 18100) {
                        // downgrade the network in the cache for these login failure codes
                        mCacheManager.downgradeFailedNetwork(wifiNetwork.getSSID());
                    }
                    break;
            }
        }
    }

    private class ProvisionReceiver extends OMEventReceiver<OMProvisionEvent> {

        @Override
        public void onEvent(OMProvisionEvent provEvent) {
            ProvisionManager.ProvisionOperationState opState = provEvent.getOperationState();
            ProvisionManager.ProvisionResult result = provEvent.getResult();
            boolean bStartup = provEvent.isStartUp();

            // When the profile is updated after start up and provisioning completed successfully,
            // old records are removed from the cache.
            if (opState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                    && result == ProvisionManager.ProvisionResult.SUCCESS && !bStartup) {
                Log.i(TAG, "Profile updated. Reset cached response expiry time");
                mCacheManager.deleteRecordsOlderThan30Days();
            }
        }
    }

    private class PolicyLoadReceiver extends OMEventReceiver<OMPolicyLoadedEvent> {

        @Override
        public void onEvent(OMPolicyLoadedEvent event) {
            // Each policy load reconciles the probe manager: an existing one is kept unless the
            // policy disables probing, in which case it is torn down and cleared. A missing one is
            // created only when app prefs allow probing and the policy does not disable it.
            if (mThemisProbeManager != null) {
                if (ThemisUtil.isProbeDisabledInPolicy()) {
                    mThemisProbeManager.uninitialize();
                    mThemisProbeManager = null;
                } else {
                    return;
                }
            } else {
                if (!mAppPrefs.allowThemisProbe()) {
                    Log.e(TAG, "ThemisProbe not allowed by configuration");
                    return;
                }

                if (ThemisUtil.isProbeDisabledInPolicy()) {
                    Log.e(TAG, "ThemisProbe is disabled through policy");
                    return;
                }

                Log.i(TAG, "Loading ThemisProbe");
                mThemisProbeManager = new ThemisProbeManager(mContext, mCacheManager);
            }
        }
    }

    /**
     * Deletes one cache row per SSID and BSSID pair; a null list or a null BSSID set is skipped.
     */
    public void clearFromCache(ArrayList<ThemisAPRequest> requestList) {
        if (requestList != null) {
            for (ThemisAPRequest request : requestList) {
                Set<String> bssidList = request.mBSSIDList;
                if (bssidList != null) {
                    for (String bssid : bssidList) {
                        mCacheManager.delete(request.mSsid, bssid);
                    }
                }
            }
        }
    }

    public void deleteAllCachedData() {
        // Clears every cache row, then zeroes the TTML deadline and the last-call time for each of
        // DNS and REST, AP query and key exchange, so no stored deadline or call time survives.
        mCacheManager.deleteAll();

        mAppPrefs.setThemisTtml("ThemisDnsAPQueryTtml", 0);
        mAppPrefs.setThemisTtml("ThemisRestAPQueryTtml", 0);
        mAppPrefs.setThemisTtml("ThemisDnsKeyExchangeTtml", 0);
        mAppPrefs.setThemisTtml("ThemisRestKeyExchangeTtml", 0);

        mAppPrefs.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", 0);
        mAppPrefs.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", 0);
        mAppPrefs.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", 0);
        mAppPrefs.setThemisLastCallTime("ThemisRestKeyExchangeLastCallTime", 0);
    }
    
    private boolean isEmptyList(ArrayList<ThemisAPRequest> apList) 
    {
        // A null list counts as empty, so onHandleNewNetworksFoundEvent needs no separate null
        // check.
        if (apList == null || apList.size() <= 0) 
        {
            return true;
        }
        
        return false;
    }
}
