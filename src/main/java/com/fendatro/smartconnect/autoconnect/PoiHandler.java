package com.fendatro.smartconnect.autoconnect;

import android.content.Context;

import com.fendatro.smartconnect.SMCException;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PoiHandler tracks Points of Interest (POIs) reported by geofence events. When the device enters a POI
 * geofence, its POI items are added. If a POI exists in the wifi scan, then we attempt to connect to the
 * highest ranking one. When the device leaves a POI area, its POI items are removed.
 *
 * The PoiGeofenceReceiver receives the POI geofence events.
 */
public class PoiHandler
{
    /**
     * Static, so every PoiHandler instance shares this one lock. Most reads and writes of poiItems
     * go through it.
     */
    private static final Object LOCK = new Object();
    /**
     * Per-instance lock around creating and cancelling timer and pendingTask.
     */
    private final Object timerLock = new Object();
    /**
     * Keyed by SSID, so a later item with the same SSID replaces the earlier one.
     */
    private HashMap<String, WiFiPoiItem> poiItems = new HashMap<String, WiFiPoiItem>();
    private Timer timer;
    private DelayedConnectTask pendingTask;

    private PoiGeofenceReceiver poiReceiver;
    private final Context context;
    private SmcConnectionManager connectionManager;
    private AutoConnectProcessor policy;


    /**
     * The receiver is subscribed here and stays subscribed until onSuspendState().
     */
    PoiHandler(Context context, SmcConnectionManager connectionManager, AutoConnectProcessor policy)
    {
        this.context = context;
        this.connectionManager = connectionManager;
        this.policy = policy;

        poiReceiver = new PoiGeofenceReceiver();
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, poiReceiver);
    }

    /**
     * connect if priority network found
     * @param network - network found
     * @return boolean - result of the connection attempt, false if none was made
     * see #selectBestNetwork
     */
    private boolean connectIfPriority(WiFiNetwork network)
    {
        boolean networkConnected = false;
        ActiveNetwork activeNetwork = connectionManager.getActiveNetwork();
        // With no saved configuration the SSID can never be joined. The POI item is broadcast
        // (null if it is not in the map) and dropped so later scans stop selecting it.
        if (!connectionManager.hasSavedWifiConfigurations(network.getSSID(), network.getSecurity()))
        {
            // If there is no local configuration for this SSID, there is no sense to continue with the processing.
            broadcastPoiUpdate(getPoiItem(network.getSSID()));
            removePoiItem(network.getSSID());
            return networkConnected;
        }
        // All conditions must hold. A connection is needed. The active network must be Wi-Fi.
        // Policy must allow the attempt. A user-started connection is never overridden. If the
        // current Wi-Fi SSID is already a POI, the switch happens only for a PSK network with a
        // saved configuration.
        if (connectionManager.isConnecting()
          && network != null
          && activeNetwork != null
          && (activeNetwork instanceof WifiNetworkInfo)
          && policy.canAutoConnect(network)
          && connectionManager.getConnectionMode() != EnumConnectionMode.USER_CONN
          && (!containsSsid(((WifiNetworkInfo) activeNetwork).getSsid())
               || (network.requiresPsk() && connectionManager.hasSavedWifiConfigurations(network.getSSID(), network.getSecurity()))))
        {
            networkConnected = true;
        }
        if (networkConnected)
        {
            Log.i("SMCPOIHandler", "Priority network : ", network.toString());
            // Returns the result of the attempt itself, so the caller sees false when the
            // connection could not be initiated.
            return connectionManager.initiateConnectionInternal(EnumConnectionMode.AUTO_CONN, network);
        }
        return networkConnected;
    }

    /**
     * Create and broadcast an OMPoiUpdateEvent
     * @param poiItem - POI item
     */
    private void broadcastPoiUpdate(WiFiPoiItem poiItem)
    {
        OMPoiUpdateEvent poiUpdate = new OMPoiUpdateEvent(poiItem);
        EventCenter.getInstance().broadcast(poiUpdate);
    }

    /**
     * If the currently active auto-connected WiFi network is not a POI, then disconnect from it
     */
    private void disconnectIfNotPriority()
    {
        // Runs after a geofence entry. It drops only an auto-connected Wi-Fi whose SSID is not a
        // POI key. User-started connections are left alone.
        ActiveNetwork  activeNetwork = connectionManager.getActiveNetwork();
        if (activeNetwork instanceof WifiNetworkInfo
                && connectionManager.isConnecting()
                && !containsSsid(((WifiNetworkInfo) activeNetwork).getSsid())
                && connectionManager.getConnectionMode() == EnumConnectionMode.AUTO_CONN)
        {
            try
            {
                connectionManager.disconnect(true, new Integer(20));
            }
            catch (SMCException e)
            {
                // The failure is logged and not rethrown, so geofence event handling carries on.
                Log.e("SMCPOIHandler", "Exception ", e.toString());
            }
        }
    }

    /**
     * find the first matching network
     * @param networkList - list of networks
     * @param poiItem - POI item
     * @return WiFiNetwork object
     */
    private WiFiNetwork findMatchingNetwork(List<WiFiNetwork> networkList, WiFiPoiItem poiItem)
    {
        // Returns the first scan entry whose SSID matches, in list order, not the strongest one.
        // Returns null for a null list or no match.
        WiFiNetwork bestNetwork = null;
        if (networkList != null)
        {
            for(WiFiNetwork network : networkList)
            {
                if (network.isSsidSame(poiItem.getSsid()))
                {
                    bestNetwork = network;
                    break;
                }
            }
        }
        return bestNetwork;
    }

    /**
     * Get a POI entry by SSID
     * @param ssid SSID to look for POI entries
     * @return POI object that can be found by the SSID, or null if no POI object for the SSID
     */
    private WiFiPoiItem getPoiItem(String ssid) {

        // Returns null when the SSID is not a POI key.
        synchronized (LOCK) {
            return poiItems.get(ssid);
        }
    }

    /**
     * select best network from networkList
     * @param networkList - list of networks
     * @return WiFiNetwork object
     * see #connectIfPriority
     */
    private WiFiNetwork selectBestNetwork(List<WiFiNetwork> networkList)
    {
        // LOCK is held across the whole iteration of poiItems.values(), because the geofence
        // receiver changes the map under the same lock.
        synchronized(LOCK)
        {
            WiFiNetwork bestNetwork = null;
            List<PrioritizedNetwork> foundNetworks = new ArrayList<PrioritizedNetwork>();
            if (poiItems != null && poiItems.size() > 0)
            {
                for(WiFiPoiItem item : poiItems.values())
                {
                    WiFiNetwork network = findMatchingNetwork(networkList, item);
                    if (network != null)
                    {
                        foundNetworks.add(new PrioritizedNetwork(network, item));
                    }
                }

                // Sorting ascending and then reversing gives descending order: highest weight
                // first, and at equal weight the larger getSignalLevel() first. Example: (weight
                // 5, level 20), (5, 10), (2, 30) end up in exactly that order.
                Collections.sort(foundNetworks, new PriorityComparator());
                Collections.reverse(foundNetworks);
                if (foundNetworks.size() > 0)
                {
                    // The best network is the POI with the highest weight followed by signal level.
                    // If we did not find a priority match, then set the first best network in the list
                    // to be scheduled.
                    PrioritizedNetwork foundNetwork = foundNetworks.get(0);
                    if (foundNetwork == null || foundNetwork.network == null)
                    {
                        foundNetwork = null;
                        // If we don't have a priority network then schedule the first best network found.

                        // Some times the first network maybe null. In those cases try the next network that is not
                        // null.
                        for (int i = 1; i < foundNetworks.size(); i++)
                        {
                            if (foundNetworks.get(i) != null)
                            {
                                foundNetwork = foundNetworks.get(i);
                                break;
                            }
                        }

                        if (foundNetwork != null && policy.canAutoConnect(foundNetwork.network))
                        {
                            scheduleConnect(foundNetwork.network);
                        }
                    }
                    else
                    {
                        // Only a visible POI with the top weight and signal is returned.
                        bestNetwork = foundNetwork.network;
                    }
                }
            }
            // Null when there are no POI items or none of them is in the scan.
            return bestNetwork;
        }
    }

    /**
     * check if we have POI items
     * @return boolean - POI items exist
     * see #evaluateScan
     */
    private boolean hasPoiItems()
    {
        return poiItems != null && poiItems.size() > 0;
    }

    /**
     * Does the POI list contain an SSID
     * @param ssid - name to find
     * @return boolean - SSID found
     */
    private boolean containsSsid(String ssid)
    {
        synchronized (LOCK)
        {
            // Exact string key lookup, unlike the isSsidSame() matching used against scan results.
            return poiItems.containsKey(ssid);
        }
    }

    /**
     * remove POI item based on SSID
     * @param ssid - name of network
     */
    private void removePoiItem(String ssid)
    {
        synchronized (LOCK) {
            // Does nothing when the SSID is absent.
            if (poiItems.containsKey(ssid))
            {
                poiItems.remove(ssid);
            }
        }
    }

    /**
     * Schedule a delayed connection task unless an active one is already pending for the same SSID
     * @param network - network found
     */
    private void scheduleConnect(WiFiNetwork network)
    {
        // An active pending task for the same SSID keeps its original deadline. Any other network
        // replaces it.
        if (pendingTask != null && pendingTask.isActive() && pendingTask.getNetwork().isSsidSame(network.getSSID()))
            return; // no need to reset timer
        cancelTimer();
        synchronized (timerLock)
        {
            // after the delay, try again
            timer = new Timer();
            pendingTask = new DelayedConnectTask(network);
            Log.i("SMCPOIHandler", "Starting timer for ", network.getSSID());
            // 300000 ms is 5 minutes. The task runs once. Each schedule gets a fresh Timer, which
            // cancelTimer() later discards.
            timer.schedule(pendingTask, 300000L);
        }
    }

    /**
     * Evaluate the list of available networks.
     * If a valid POI network is found, evaluate whether to connect to it.
     * @param networkList List of currently visible networks
     * @return -1 if a connection was started, 2 if POI items exist but no usable POI network was found,
     * otherwise 0
     */
    int evaluateScan(List<WiFiNetwork> networkList)
    {
        // Serializes scan evaluation on this handler.
        synchronized (this)
        {
            // Return codes: -1 means a connection was initiated. 2 means POI items exist but none
            // is visible. 0 covers everything else, including a best network whose connection was
            // not started.
            WiFiNetwork bestNetwork = selectBestNetwork(networkList);
            if (bestNetwork != null)
            {
                if (connectIfPriority(bestNetwork))
                {
                    return -1;
                }
            }
            else if (hasPoiItems())
            {
                return 2;
            }

            return 0;
        }
    }

    /**
     * Suspend the POI handler
     */
    public void onSuspendState()
    {
        // Only stops geofence updates. poiItems and any pending timer stay as they are.
        EventCenter.getInstance().unsubscribe(poiReceiver);
    }

    void cancelTimer()
    {
        synchronized (timerLock)
        {
            if (timer != null)
            {
                Log.i("SMCPOIHandler", "Resetting timer");
                // Cleared first, so scheduleConnect() cannot treat the cancelled task as still
                // pending.
                pendingTask = null;
                timer.cancel();
                // cancel() stops future runs. purge() drops the cancelled task from the timer
                // queue. Nothing happens when no timer exists.
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Record that a connection attempt was made to this network
     * @param ni Network that was attempted
     */
    void recordAttempt(BaseNetwork ni)
    {
        synchronized (LOCK)
        {
            // Only Wi-Fi networks whose SSID is a POI key are counted. Anything else is ignored.
            if (ni instanceof WiFiNetwork)
            {
                WiFiNetwork network = (WiFiNetwork) ni;
                if (poiItems.containsKey(network.getSSID()))
                {
                    poiItems.get(network.getSSID()).incrementAttempts();
                }
            }
        }
    }
    
    /**
     * DelayedConnectTask is a task to try and make a connection to a given network
     */
    private class DelayedConnectTask extends TimerTask {
        private boolean active = true;
        private final WiFiNetwork network;
        
        DelayedConnectTask(WiFiNetwork network) {
            this.network = network;
        }

        WiFiNetwork getNetwork() {
            return this.network;
        }

        boolean isActive() {
            return active;
        }
        
        @Override
        public void run()
        {
            if(network != null){
                Log.i("AutoConnectMgr.DelayTimerTask", "Timed out! Attempting connection to ", network.getSSID());
                // The network is looked up again by SSID and security, because the scan result
                // that scheduled this task is 5 minutes old. If the lookup returns null, no
                // attempt is made.
                WiFiNetwork nwInfo = NetworkService.getInstance(context).fetchNetwork(network.getSSID(), network.getSecurity());
                if (nwInfo != null)
                    connectIfPriority(nwInfo);
            }
            // Set only after run() finishes, so a same-SSID schedule during the wait keeps this
            // task.
            active = false;
        }
    }

    /**
     * PrioritizedNetwork pairs a scanned WiFiNetwork with its POI item
     */
    private class PrioritizedNetwork {
        private final WiFiNetwork network;
        private final WiFiPoiItem poiItem;

        private PrioritizedNetwork(WiFiNetwork network, WiFiPoiItem poiItem)
        {
            this.network = network;
            this.poiItem = poiItem;
        }
    }

    /**
     * PriorityComparator class compares PrioritizedNetwork objects with one priority being higher
     */
    private class PriorityComparator implements Comparator<PrioritizedNetwork>
    {
        /**
         * Ascending order: by POI weight, then by signal level. At equal weight, an entry with a
         * null network sorts below one with a network.
         */
        @Override
        public int compare(PrioritizedNetwork prioritizedNetworkFirst, PrioritizedNetwork prioritizedNetworkSecond)
        {
            // We sort POI networks by POI weight first followed by signal strength.
            if (prioritizedNetworkFirst.poiItem.getWeight() < prioritizedNetworkSecond.poiItem.getWeight())
            {
                return -1;
            }
            else if (prioritizedNetworkFirst.poiItem.getWeight() > prioritizedNetworkSecond.poiItem.getWeight())
            {
                return 1;
            }
            else
            {
                if (prioritizedNetworkFirst.network != null && prioritizedNetworkSecond.network != null)
                {
                    if (prioritizedNetworkFirst.network.getSignalLevel() < prioritizedNetworkSecond.network.getSignalLevel())
                    {
                        return -1;
                    }
                    else if (prioritizedNetworkFirst.network.getSignalLevel() > prioritizedNetworkSecond.network.getSignalLevel())
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }
                }
                else if (prioritizedNetworkFirst.network != null)
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }

    }

    /**
     * PoiGeofenceReceiver class listens for POI events and either adds a POI geofence item or removes an exited item
     */
    private class PoiGeofenceReceiver extends OMEventReceiver<OMPoiGeofenceEvent>
    {

        /**
         * add POI items
         * @param poiItemList list of POI items
         * see #onEvent
         */
        private void addPoiItems(List<WiFiPoiItem> poiItemList)
        {
            synchronized (LOCK)
            {
                for (WiFiPoiItem item : poiItemList)
                {
                    // The new item object replaces any earlier one, so attempt counts recorded on
                    // the old item are lost.
                    if (poiItems.containsKey(item.getSsid()))
                        poiItems.remove(item.getSsid());
                    poiItems.put(item.getSsid(), item);
                }
            }
        }

        /**
         * remove POI items
         * @param poiItemList list of POI items
         * see #onEvent
         */
        private  void removePoiItems(List<WiFiPoiItem> poiItemList)
        {
            synchronized (LOCK)
            {
                for (WiFiPoiItem item : poiItemList)
                {
                    if (poiItems.containsKey(item.getSsid()))
                        poiItems.remove(item.getSsid());
                }
            }
        }

        @Override
        public void onEvent(OMPoiGeofenceEvent event)
        {
            // On ENTRY the items must be added before disconnectIfNotPriority() checks
            // containsSsid(). Otherwise a current network that just became a POI would be dropped.
            // Other transition types change nothing and are only logged.
            if (event.getTransitionType() == GeofenceTransitionType.ENTRY)
            {
                addPoiItems(event.getPoiItems());
                disconnectIfNotPriority();
            } else if (event.getTransitionType() == GeofenceTransitionType.EXIT) {
                removePoiItems(event.getPoiItems());
            }
            synchronized (LOCK)
            {
                Log.i("SMCPOIHandler", "Priority List ", poiItems.values().toString());
            }
        }
    }
}
