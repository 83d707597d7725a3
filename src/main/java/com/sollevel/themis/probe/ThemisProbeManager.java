/*
 * Queues Wi-Fi networks that a lookup response marks for probing and hands them to the connection
 * manager in small batches, on this handler thread. Three receivers turn lookup responses,
 * idle/busy changes and probe progress into private events, so every queue change runs through
 * onEvent on one thread. mProbeQueue holds one entry per SSID with a retry budget, and
 * mProbeDoneNetworks holds SSID/BSSID ids already probed, reloaded from CacheManager at most once
 * a day. A probe is never sent directly: checkAndSendThemisProbe posts one delayed SendProbeEvent,
 * and checkAndSendProbe then filters, sorts and posts up to two networks.
 */
package com.sollevel.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends iPassHandlerThread
{
    private static final String TAG = "SMC.ThemisProbeManager";

    private static final int HMSG_THEMIS_PROBE_CHECK = 100;
    private static final int MAX_PROBE_RETRIES = 3;
    private static final long ONE_DAY_IN_MILI = 86400000L;

    private Context mContext;

    // holds probe waiting for best AP to become visible
    ConcurrentHashMap<String, ProbeQueueObject> mProbeQueue;
    private ThemisFindAPsResponseReceiver mThemisFindAPsResponseReceiver;
    private OMConMgrIdleReceiver mConMgrIdleReceiver;
    private ThemisProbeReceiver mThemisProbeReceiver;
    private CacheManager mCacheManager;
    /**
     * Ids built by CacheManager.createId from an SSID and a BSSID; a response with any id in this
     * set is not queued again.
     */
    ConcurrentSkipListSet<String> mProbeDoneNetworks;
    /**
     * False until the first cache load, so the first lookup response always reads the persistent
     * cache.
     */
    private boolean mIsCacheLoaded = false;

    /**
     * Subscribes the three receivers and then starts the thread, so no separate start call is
     * needed; uninitialize undoes both.
     */
    public ThemisProbeManager(Context context, CacheManager cacheManager)
    {
        super(TAG);
        mContext = context;
        mProbeQueue = new ConcurrentHashMap<>();
        mCacheManager = cacheManager;
        mProbeDoneNetworks = new ConcurrentSkipListSet<>();
        mThemisFindAPsResponseReceiver = new ThemisFindAPsResponseReceiver();
        mConMgrIdleReceiver = new OMConMgrIdleReceiver();
        mThemisProbeReceiver = new ThemisProbeReceiver();

        // register events
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMThemisFindAPResponseEvent.class, mThemisFindAPsResponseReceiver);
        eventCenter.subscribe(OMProbeEligibleEvent.class, mConMgrIdleReceiver);
        eventCenter.subscribe(OMThemisProbeEvent.class, mThemisProbeReceiver);

        super.setEventLoggingEnabled(false);
        super.start();
    }

    /**
     * Runs on this handler thread for events posted by the receivers or by postDelayedEvent;
     * unknown event types are ignored.
     */
    @Override
    protected void onEvent(AbstractEvent event)
    {
        if (event instanceof SendProbeEvent)
        {
            onSendProbeEvent((SendProbeEvent) event);
        }
        else if (event instanceof FindApResponseEvent)
        {
            onFindApResponse((FindApResponseEvent) event);
        }
        else if (event instanceof ConnectionManagerIdleEvent)
        {
            onConnectionManagerIdle((ConnectionManagerIdleEvent) event);
        }
        else if (event instanceof ThemisProbeEvent)
        {
            onProbeEvent((ThemisProbeEvent) event);
        }
    }

    /**
     * Target of the delayed event set by checkAndSendThemisProbe; exceptions are logged so one
     * failed attempt does not end the handler.
     */
    private void onSendProbeEvent(SendProbeEvent event)
    {
        try
        {
            checkAndSendProbe();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Null or empty lists change nothing; otherwise the done set is refreshed first so isProbeDone
     * sees current cache contents.
     */
    private void onFindApResponse(FindApResponseEvent event)
    {
        List<ThemisAPResponse> apResponseList = event.mThemisAPResponses;

        if (apResponseList != null && apResponseList.size() > 0)
        {
            loadNetworksFromCache();

            for (ThemisAPResponse currResponse : apResponseList)
            {
                // A response is queued only if it is usable, lists at least one network entry and
                // none of its SSID/BSSID pairs were probed before.
                if (currResponse != null && currResponse.canUse())
                {
                    if (currResponse.mThemisNetworksResponse.size() > 0)
                    {
                        if (!isProbeDone(currResponse))
                        {
                            int currNumOfAuthResponses = currResponse.mThemisNetworksResponse.size();

                            // add to probe queue
                            for (int i = 0; i < currNumOfAuthResponses; i++)
                            {
                                // Only the first entry with mProbe == 1 matters; the break stops
                                // the scan once that response has been queued or merged.
                                if (currResponse.mThemisNetworksResponse.get(i).mProbe == 1)
                                {
                                    // check if queue already contains the same scanResultSsid
                                    if (mProbeQueue.containsKey(currResponse.mSSID))
                                    {
                                        ProbeQueueObject probeObj = mProbeQueue.get(currResponse.mSSID);

                                        // replace only if the probe BSSID's do not overlap
                                        if (!ThemisProbeUtil.hasOverlappingBssids(probeObj.mBssidList,
                                                currResponse.mBSSIDList))
                                        {
                                            probeObj.mThemisAPResponse = currResponse;
                                            // take over the BSSIDs of the new response
                                            probeObj.mBssidList = new HashSet<>(currResponse.mBSSIDList);
                                            probeObj.mRetriesLeft = MAX_PROBE_RETRIES;
                                        }
                                        else
                                        {
                                            // probe is the same, add any BSSID's that we haven't probed yet
                                            probeObj.mBssidList.addAll(currResponse.mBSSIDList);
                                        }
                                    }
                                    else
                                    {
                                        ProbeQueueObject probeQueueObject = new ProbeQueueObject(currResponse);
                                        mProbeQueue.put(currResponse.mSSID, probeQueueObject);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } // end if

                // Checked after every response, but scheduling adds at most one pending
                // SendProbeEvent because checkAndSendThemisProbe returns when one is already
                // waiting.
                if (canSendThemisProbe() && !mProbeQueue.isEmpty())
                {
                    checkAndSendThemisProbe();
                }
            } // end for
        }
    }

    /**
     * Idle schedules a probe; busy cancels any pending SendProbeEvent and resets the scheduler, so
     * a probe never fires while the connection manager is working.
     */
    private void onConnectionManagerIdle(ConnectionManagerIdleEvent event)
    {
        if (event.mIsIdle)
        {
            checkAndSendThemisProbe();
        }
        else
        {
            // conn mgr has transitioned to busy, remove probe message
            removeProbeMessageInQueue();
        }
    }

    /**
     * Each STARTED uses one retry: a fresh entry goes 3, 2, 1, 0 over four STARTED events and is
     * removed on the fifth. Entries at 0 are also removed and cached by cleanProbeQueue on the
     * next send.
     */
    private void onProbeEvent(ThemisProbeEvent event)
    {
        if (event.mCompletionType == OMThemisProbeEvent.ProbeCompletionType.STARTED)
        {
            ProbeQueueObject probeObject = mProbeQueue.get(event.mThemisAPResponse.mSSID);
            if (probeObject != null)
            {
                if (probeObject.mRetriesLeft > 0)
                {
                    Log.i(TAG, String.format("Decrementing retries for %s", event.mThemisAPResponse.mSSID));
                    probeObject.mRetriesLeft--;
                }
                else
                {
                    mProbeQueue.remove(event.mThemisAPResponse.mSSID);
                }
            }
        }
        else if (event.mCompletionType == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED)
        {
            Log.i(TAG, String.format("Removing %s from probeQueue because association is complete", event.mThemisAPResponse.mSSID));
            mProbeQueue.remove(event.mThemisAPResponse.mSSID);
            putNetworkIntoCache(event.mThemisAPResponse);
        }
    }

    /**
     * True when the connection manager is idle, or on SDK level LOLIPOP_SDK_21 or above when it
     * reports isMdsConnected.
     */
    private boolean canSendThemisProbe()
    {
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);

        return cm.isIdle() || (ThemisUtil.getAndroidSdkVersion() >= ThemisUtil.LOLIPOP_SDK_21 && cm.isMdsConnected());
    }

    private void checkAndClearThemisProbeCache()
    {
        if (!mProbeDoneNetworks.isEmpty())
        {
            long nowTime = System.currentTimeMillis();
            ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(mContext);
            long probeCacheTimestamp = applicationPrefs.getThemisProbeCacheTs();
            boolean copyAndClear = false;

            if (probeCacheTimestamp == 0)
            {
                // set timestamp
                copyAndClear = true;
            }
            else if (nowTime - probeCacheTimestamp >= ONE_DAY_IN_MILI)
            {
                // one day passed since the cache timestamp...clear probe cache
                copyAndClear = true;
            }

            if (copyAndClear)
            {
                mProbeDoneNetworks.clear();
                applicationPrefs.setThemisProbeCacheTs(System.currentTimeMillis());
                Log.i(TAG, "Cleared themis probe cache");
            }
        }
    }

    /**
     * Runs when the delayed SendProbeEvent fires. It drops exhausted entries, orders the rest with
     * recovery probes first, keeps only networks still visible with a matching BSSID, and posts
     * one StartThemisProbeEvent with up to two of them.
     */
    private synchronized void checkAndSendProbe()
    {
        if (canSendThemisProbe())
        {
            if (!mProbeQueue.isEmpty())
            {
                cleanProbeQueue(mProbeQueue);
                LinkedHashSet<ThemisAPResponse> apListToProbe = getSortedApResponses(mProbeQueue);
                LinkedHashSet<ThemisProbeObject> networksList = new LinkedHashSet<>();

                // how many APs should we probe at once?, can connection manager handle multiple APs?
                for (ThemisAPResponse response : apListToProbe)
                {
                    String currSsid = response.mSSID;
                    // Queued responses reach here from getSortedApResponses, which keeps every
                    // entry with a non-null response; the probe auth entry type, upper-cased,
                    // selects the authentication method.
                    String authType = response.getProbeAuthEntry().mType.toUpperCase();
                    EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(authType);

                    WiFiNetwork probeNetwork = NetworkService.getInstance(mContext)
                            .getNetwork(currSsid, "Open");

                    // remove unsighted networks before we move forward
                    if (probeNetwork != null && !StringUtil.isNullOrEmpty(probeNetwork.getBSSID()))
                    {
                        // The visible access points for this SSID must share at least one BSSID
                        // with the response; otherwise the queued entry belongs to other hardware
                        // and is removed.
                        if (ThemisProbeUtil.hasOverlappingBssids(
                                NetworkService.getInstance(mContext).getAssociatedBSSIDs(currSsid),
                                response.mBSSIDList))
                        {
                            networksList.add(new ThemisProbeObject(probeNetwork, authMethod, response));
                            Log.i(TAG, String.format("Adding network %s to be probed with %s authMethod", probeNetwork.getSSID(), authMethod));
                        }
                        else
                        {
                            Log.i(TAG, String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", currSsid));
                            mProbeQueue.remove(response.mSSID);
                        }
                    }
                    else
                    {
                        Log.i(TAG, String.format("Removing %s from probeQueue because network is not visible", currSsid));
                        mProbeQueue.remove(response.mSSID);
                    }

                    // Stops after two accepted networks; the rest stay queued for a later send.
                    if (networksList.size() >= 2)
                    {
                        break;
                    }
                }

                if (networksList.size() > 0)
                {
                    StartThemisProbeEvent probeEvent = new StartThemisProbeEvent(networksList);
                    ConnectionManagerSM.getInstance(mContext).postEvent(probeEvent);
                }
                else
                {
                    // we were unable to find networks, add probeMessage to queue
                    // to be retried later
                    checkAndSendThemisProbe();
                }
            }
        }
        else
        {
            Log.i(TAG, "probe queue is empty");
        }
    }

    /**
     * Posts at most one delayed SendProbeEvent. The delay comes from ThemisProbeScheduler and
     * depends on whether any queued response has a recovery probe. Nothing is posted when no entry
     * has either a recovery probe or a probe auth entry.
     */
    private synchronized void checkAndSendThemisProbe()
    {
        try {
            if (!hasDelayedEvent())
            {
                boolean hasProbeResponse = false;
                boolean hasAuth = false;

                // First scan: any recovery probe in the queue selects the recovery delay below.
                for (ProbeQueueObject probeQueueObject : mProbeQueue.values())
                {
                    if (probeQueueObject.mThemisAPResponse != null)
                    {
                        if (probeQueueObject.mThemisAPResponse.getRecoveryProbe() != null)
                        {
                            // response contains recovery probe
                            hasProbeResponse = true;
                            break;
                        }
                    }
                }

                // Second scan: without a probe auth entry or recovery probe there is nothing to
                // send, so no event is scheduled.
                for (ProbeQueueObject probeQueueObject : mProbeQueue.values())
                {
                    if (probeQueueObject.mThemisAPResponse != null)
                    {
                        if (probeQueueObject.mThemisAPResponse.getProbeAuthEntry() != null)
                        {
                            // response contains valid probe
                            hasAuth = true;
                            break;
                        }
                    }
                }

                if (!hasProbeResponse && !hasAuth)
                {
                    return;
                }

                // we aren't busy doing anything, send a probe
                // probe delay depends on whether a recovery probe is queued
                long delay = ThemisProbeScheduler.getProbeDelay(hasProbeResponse);
                Log.i(TAG, String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s", delay, hasProbeResponse));
                super.postDelayedEvent(new SendProbeEvent(), delay);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // validate + clean probe queue
    private void cleanProbeQueue(ConcurrentHashMap<String, ProbeQueueObject> probeQueue)
    {
        Iterator<ProbeQueueObject> iterator = probeQueue.values().iterator();

        // do cleanup
        while (iterator.hasNext())
        {
            ProbeQueueObject probeQueueObject = iterator.next();
            if (probeQueueObject != null)
            {
                if (probeQueueObject.mRetriesLeft <= 0)
                {
                    iterator.remove();
                    putNetworkIntoCache(probeQueueObject.mThemisAPResponse);
                    Log.i(TAG, "Removing ", probeQueueObject.mThemisAPResponse.mSSID, " from the probe queue because it has reached max retries");
                }
            }
        }
    }

    /**
     * Picks the entry with mProbe == 1 and the highest mPredictedSuccess, keeping the earlier one
     * on ties. Entries (probe 1, 0.4), (0, 0.9), (1, 0.7) give the third, because the second is
     * not a probe entry. Returns null when no entry has mProbe == 1; the list must not be empty,
     * as next() is called before any check.
     */
    private ThemisNetworksResponse getBestAuthForProbe(ThemisAPResponse apResponse)
    {
        ThemisNetworksResponse bestNetworksResponse = null;
        Iterator<ThemisNetworksResponse> iterator = apResponse.mThemisNetworksResponse.iterator();
        ThemisNetworksResponse nextResponse = iterator.next();

        if (nextResponse.mProbe == 1)
        {
            bestNetworksResponse = nextResponse;
        }

        while (iterator.hasNext())
        {
            ThemisNetworksResponse currentResponse = iterator.next();

            if (currentResponse.mProbe == 1)
            {
                if (bestNetworksResponse == null || currentResponse.mPredictedSuccess > bestNetworksResponse.mPredictedSuccess)
                {
                    bestNetworksResponse = currentResponse;
                }
            }
        }

        return bestNetworksResponse;
    }

    /**
     * method to sort AP list based on PS values.
     *
     * @param arrayList list of AP responses to sort in place
     * @return sorted list following descending order of their PS values
     */
    private List<ThemisAPResponse> sortListByPsValue(List<ThemisAPResponse> arrayList)
    {
        // Descending order: an AP whose best probe entry scores 0.8 comes before one scoring 0.5,
        // and equal scores compare as 0.
        Collections.sort(arrayList, new Comparator<ThemisAPResponse>() {
            @Override
            public int compare(ThemisAPResponse ap1, ThemisAPResponse ap2)
            {
                if (getBestAuthForProbe(ap1).mPredictedSuccess < getBestAuthForProbe(ap2).mPredictedSuccess)
                {
                    return 1;
                }
                else if (getBestAuthForProbe(ap1).mPredictedSuccess > getBestAuthForProbe(ap2).mPredictedSuccess)
                {
                    return -1;
                }
                return 0;
            }
        });

        return arrayList;
    }

    /**
     * Builds the send order: all responses with a recovery probe, sorted by predicted success,
     * then all others, also sorted. The LinkedHashSet keeps this order and does not add an entry
     * equal to one already added. Queue entries with no response are skipped.
     */
    private LinkedHashSet<ThemisAPResponse> getSortedApResponses(ConcurrentHashMap<String, ProbeQueueObject> probeQueue)
    {
        LinkedHashSet<ThemisAPResponse> apList = new LinkedHashSet<>();
        List<ThemisAPResponse> recoveryProbeCandidates = new ArrayList<>();
        List<ThemisAPResponse> defaultProbeCandidates = new ArrayList<>();

        Collection<ProbeQueueObject> probeObjs = probeQueue.values();
        for (ProbeQueueObject probeObj : probeObjs)
        {
            if (probeObj.mThemisAPResponse != null)
            {
                ThemisNetworksResponse recoveryProbe = probeObj.mThemisAPResponse.getRecoveryProbe();
                ThemisAPResponse origResponse = probeObj.mThemisAPResponse;

                if (recoveryProbe != null)
                {
                    recoveryProbeCandidates.add(origResponse);
                }
                else
                {
                    defaultProbeCandidates.add(origResponse);
                }
            }
        }

        apList.addAll(sortListByPsValue(recoveryProbeCandidates));
        apList.addAll(sortListByPsValue(defaultProbeCandidates));

        return apList;
    }

    /**
     * Besides cancelling the pending SendProbeEvent, resets ThemisProbeScheduler so the next delay
     * is computed from its starting state.
     */
    private synchronized void removeProbeMessageInQueue()
    {
        try {
            if (hasDelayedEvent())
            {
                Log.i(TAG, "Removing pending messages from handler..");
                removeDelayedEvent();
                ThemisProbeScheduler.resetSchedule();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Unsubscribes first so no new events are posted, then drops the pending probe and stops the
     * thread; the manager cannot be restarted afterwards.
     */
    public void uninitialize()
    {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(mThemisFindAPsResponseReceiver);
        eventCenter.unsubscribe(mConMgrIdleReceiver);
        eventCenter.unsubscribe(mThemisProbeReceiver);

        if (hasDelayedEvent())
        {
            removeDelayedEvent();
        }

        super.shutdown();
    }

    /**
     * True as soon as one of the response's BSSIDs, paired with its SSID, is in the done set; a
     * response with no BSSIDs is never treated as done.
     */
    private boolean isProbeDone(ThemisAPResponse apResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            for (String currBssid : apResponse.mBSSIDList)
            {
                String network = mCacheManager.createId(apResponse.mSSID, currBssid);

                if (mProbeDoneNetworks.contains(network))
                {
                    // probe was done previously for this network
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True on the first call, or when more than ONE_DAY_IN_MILI has passed since the stored
     * timestamp. With a stored time T, now = T + 86400001 reloads, and now = T + 86400000 does
     * not.
     */
    private boolean loadFromCache()
    {
        long now = System.currentTimeMillis();
        long nextCacheLoadTime = ApplicationPrefs.getInstance(mContext).getThemisProbeCacheTs();

        return !mIsCacheLoaded || now > (nextCacheLoadTime + ONE_DAY_IN_MILI);
    }

    /**
     * Deletes expired rows in the cache, then replaces the in-memory done set with the remaining
     * cached ids and stores the current time so the next reload waits another day.
     */
    private void loadNetworksFromCache()
    {
        if (loadFromCache())
        {
            // delete expired rows first
            mCacheManager.deleteExpiredProbeRows();
            List<String> networkList = mCacheManager.getCachedSsids();

            synchronized (mProbeDoneNetworks)
            {
                mProbeDoneNetworks.clear();

                if (networkList.size() > 0)
                {
                    for (String network : networkList)
                    {
                        mProbeDoneNetworks.add(network);
                    }
                }

                Log.i(TAG, String.format("Loaded networks from cache.. NetworkCache = %s", getPrintableNetworkCache()));
            }

            // update cache timestamp
            ApplicationPrefs.getInstance(mContext).setThemisProbeCacheTs(System.currentTimeMillis());
            mIsCacheLoaded = true;
        }
    }

    private String getPrintableNetworkCache()
    {
        synchronized (mProbeDoneNetworks)
        {
            StringBuilder builder = new StringBuilder();

            if (mProbeDoneNetworks != null)
            {
                for (String network : mProbeDoneNetworks)
                {
                    builder.append(network + " ");
                }
            }

            return builder.toString();
        }
    }

    private void addToDoneQueue(ThemisAPResponse apResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            for (String currBssid : apResponse.mBSSIDList)
            {
                String network = mCacheManager.createId(apResponse.mSSID, currBssid);
                mProbeDoneNetworks.add(network);
            }
        }
    }

    /**
     * Writes the response to the persistent cache and adds its ids to the in-memory set under the
     * same lock, so isProbeDone sees both at once. The inner lock in addToDoneQueue is reentrant
     * on the same monitor.
     */
    private synchronized void putNetworkIntoCache(ThemisAPResponse apResponse)
    {
        synchronized (mProbeDoneNetworks)
        {
            mCacheManager.addProbeResponse(apResponse);
            addToDoneQueue(apResponse);
        }
    }

    /**
     * Carries no data; its arrival on the handler thread triggers checkAndSendProbe.
     */
    private class SendProbeEvent extends AbstractEvent
    {
        public SendProbeEvent()
        {
            super("SendProveEvent");
        }
    }

    private class FindApResponseEvent extends AbstractEvent
    {
        private final List<ThemisAPResponse> mThemisAPResponses;

        private FindApResponseEvent(List<ThemisAPResponse> apList)
        {
            super("FindApResponseEvent");
            mThemisAPResponses = apList;
        }
    }

    private class ConnectionManagerIdleEvent extends AbstractEvent
    {
        private final boolean mIsIdle;

        private ConnectionManagerIdleEvent(boolean isIdle)
        {
            super("ConnectionManagerIdleEvent");
            mIsIdle = isIdle;
        }
    }

    private class ThemisProbeEvent extends AbstractEvent
    {
        private final WiFiNetwork mWiFiNetwork;
        private final ThemisAPResponse mThemisAPResponse;
        private final OMThemisProbeEvent.ProbeCompletionType mCompletionType;

        private ThemisProbeEvent(WiFiNetwork wiFiNetwork, ThemisAPResponse apResponse,
                                 OMThemisProbeEvent.ProbeCompletionType completionType)
        {
            super("ThemisProbeEvent");
            mWiFiNetwork = wiFiNetwork;
            mThemisAPResponse = apResponse;
            mCompletionType = completionType;
        }
    }

    /**
     * Per-SSID queue entry: the latest response, the BSSIDs gathered for that SSID and the retries
     * left before the entry is removed and cached.
     */
    private class ProbeQueueObject
    {
        private ThemisAPResponse mThemisAPResponse;
        private HashSet<String> mBssidList;
        private int mRetriesLeft = MAX_PROBE_RETRIES;

        private ProbeQueueObject(ThemisAPResponse themisAPResponse)
        {
            mThemisAPResponse = themisAPResponse;
            // Copies the BSSIDs into a set of its own, so later merges add to this set and leave
            // the response's list unchanged.
            mBssidList = new HashSet<>(themisAPResponse.mBSSIDList);
        }
    }

    /**
     * Called on the publisher's thread; passes the scan list to the handler thread so queue
     * changes happen in onEvent.
     */
    private class ThemisFindAPsResponseReceiver extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {

        @Override
        public void onEvent(OMThemisFindAPResponseEvent omEvent)
        {
            if (omEvent != null)
            {
                FindApResponseEvent event = new FindApResponseEvent(omEvent.getScanListResponse());
                ThemisProbeManager.super.postEvent(event);
            }
        }
    }

    private class OMConMgrIdleReceiver extends OMEventReceiver<OMProbeEligibleEvent>
    {

        @Override
        public void onEvent(OMProbeEligibleEvent omEvent)
        {
            // isEntered becomes the idle flag: true schedules a probe, false cancels a pending
            // one.
            ConnectionManagerIdleEvent event = new ConnectionManagerIdleEvent(omEvent.isEntered());
            ThemisProbeManager.super.postEvent(event);
        }
    }

    private class ThemisProbeReceiver extends OMEventReceiver<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent omEvent)
        {
            // Only STARTED and ASSOCIATED change the queue, so other completion types are dropped
            // here without posting an event.
            if (omEvent.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED
                    || omEvent.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.STARTED)
            {
                ThemisProbeEvent event = new ThemisProbeEvent(omEvent.getProbingNetwork(),
                        omEvent.getThemisAPResponse(), omEvent.getCompletionType());
                ThemisProbeManager.super.postEvent(event);
            }
        }
    }
}
