/*
 * Keeps Google Play Services geofences around stored Wi-Fi points of interest and links newly
 * reported Wi-Fi networks to the fences the device is inside. initGeofencing connects the
 * GoogleApiClient, and onConnected then subscribes three inner receivers to the EventCenter and
 * asks for a location. Location events re-register the fences near the device after enough
 * movement, and turn a pending Wi-Fi item into a new fence at the reported position. Geofence
 * enter and exit events maintain the set of enclosed fence ids, which lets a new network be
 * attached to existing fences at once. A timer discards a pending item if no location arrives in
 * time.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeoFenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status>
{
    private final static String TAG = "OM.GeoFenceHelper";

    /**
     * Radius in meters, used both for fences around stored POIs and for newly created fences.
     */
    private final static int DEFAULT_GEOFENCE_RADIUS = 50;
    /**
     * Loitering delay in milliseconds; zero lets a dwell transition be reported without waiting
     * after entry.
     */
    private final static int LOITERING_DELAY = 0;

    /**
     * Timeout in seconds for a pending Wi-Fi item; startTimer multiplies it by 1000, giving 30000
     * ms.
     */
    private final static int LOCATION_TIMEOUT = 30;

    private final Context mContext;
    /**
     * Guards cancelling and replacing mLocationTimer, which happens both from location events and
     * from createGeofence.
     */
    private final Object mTimerLock = new Object();

    private GoogleApiClient mGoogleApiClient;
    /**
     * Fences registered at the last re-registration plus any created since; the whole list is
     * unregistered on the next re-registration.
     */
    private List<GeofencePoiItem> mLastRegisteredPoi;
    /**
     * Ids of fences the device is inside, grown by ENTRY events and shrunk by EXIT events and POI
     * removals.
     */
    private HashSet<String> mCurrentlyEnclosedFences = new HashSet<>();

    private GeoFenceHelper.PoiUpdateReceiver mPoiUpdateReceiver;
    private GeoFenceHelper.LocationReceiver mLocationReceiver;
    private GeoFenceHelper.GeofenceEventReceiver mGeofenceEventReceiver;

    /**
     * Wi-Fi item waiting for a location; it is consumed by the next location event or cleared by
     * the timeout task.
     */
    private WiFiPoiItem mWiFiPoiItem;
    private GeofenceDBHelper mDBHelper;
    private Timer mLocationTimer;
    /**
     * Position of the last re-registration; null makes the first location event register fences.
     */
    private Location mLastGeoLocation;
    /**
     * Set only after a connect is started, so repeated calls do not connect again.
     */
    private boolean mIsInitialized = false;

    public GeoFenceHelper(Context context)
    {
        mContext = context;
        mDBHelper = new GeofenceDBHelper(context);
        mLastRegisteredPoi = new ArrayList<>();
        mLocationTimer = new Timer();
        // Registering this object as connection callback makes onConnected run once connect()
        // succeeds.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this).addApi(LocationServices.API).build();
    }

    public void initGeofencing()
    {
        // Without location permission nothing happens and the flag stays false, so a later call
        // can still connect.
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() && !mIsInitialized)
        {
            mGoogleApiClient.connect();
            mIsInitialized = true;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Receivers are subscribed before the location request is broadcast, so a reply can be
        // handled; each register call first drops an earlier subscription, so a reconnect does not
        // subscribe twice.
        registerGeofenceReceiver();
        registerPoiUpdateReceiver();
        registerLocationReceiver();
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.i(TAG, "Connection suspended. Error Code : ", cause);
    }

    @Override
    public void onResult(Status status)
    {
        // Receives the outcome of addGeofences and only logs it.
        try
        {
            Log.i(TAG, "Status : ", status.isSuccess(), " ,StatusCode : ", status.getStatusCode());
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Looks up the Wi-Fi POIs linked to the given fence ids and collapses duplicates through a
     * HashSet, so a network linked to two of the fences is reported once; nothing is broadcast
     * when the lookup yields no item.
     */
    private void broadcastGeofenceTransition(String[] fences, GeofenceTransitionType transitionType)
    {
        if (mDBHelper != null)
        {
            List<WiFiPoiItem> itemList = mDBHelper.getWifiPois(fences);
            if (itemList != null)
            {
                HashSet<WiFiPoiItem> wiFiPoiItems = new HashSet<>();
                wiFiPoiItems.addAll(itemList);
                if (wiFiPoiItems.size() > 0)
                {
                    OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transitionType, new ArrayList<>(wiFiPoiItems));
                    EventCenter.getInstance().broadcast(event);
                }
            }
        }
    }

    /**
     * Each fence never expires and reports enter, exit and dwell transitions.
     */
    private Geofence createGeofence(String requestId, double lat, double lng, float radius)
    {
        return new Geofence.Builder().setRequestId(requestId).setCircularRegion(lat, lng, radius).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(LOITERING_DELAY).build();
    }

    /**
     * Builds a Wi-Fi item weighted by whether the network uses a pre-shared key. If the device is
     * inside any fence, the item is stored against all of them and an ENTRY broadcast goes out at
     * once; otherwise it stays pending, the timeout starts and a location is requested.
     */
    private void createGeofence(WiFiNetwork network)
    {
        if (mGoogleApiClient.isConnected() && network != null && RuntimePermissionHelper.getInstance(mContext).hasLocationPermission())
        {
            mWiFiPoiItem = new WiFiPoiItem();
            mWiFiPoiItem.setSsid(network.getSSID());
            mWiFiPoiItem.setSecure(network.requiresPsk());
            mWiFiPoiItem.incrementWeight(PoiUtils.getWeight(network.requiresPsk()));
            if (mCurrentlyEnclosedFences.size() > 0)
            {
                String[] geofences = mCurrentlyEnclosedFences.toArray(new String[mCurrentlyEnclosedFences.size()]);
                if (mDBHelper != null)
                {
                    mDBHelper.insertPoiItem(mWiFiPoiItem , geofences);
                    broadcastGeofenceTransition(geofences, GeofenceTransitionType.ENTRY);
                    mWiFiPoiItem = null;
                }
            }
            else
            {
                startTimer();
                requestLocationUpdate();
            }
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER makes Play Services report an ENTER right away if the device is
     * already inside when the fence is added.
     */
    private GeofencingRequest createGeofenceRequest(Geofence geofence)
    {
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
    }

    private GeofencingRequest createGeofenceRequest(List<Geofence> geofences)
    {
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call, so
     * every fence delivers its transitions to the same GeofenceReceiver service.
     */
    private PendingIntent createPendingIntent()
    {
        Intent geofenceIntent = new Intent(mContext, GeofenceReceiver.class);
        return PendingIntent.getService(mContext, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A null or empty list registers nothing.
     */
    private void createPoiGeofenceRequest(List<GeofencePoiItem> poiItems)
    {
        if (poiItems != null)
        {
            List<Geofence> geofences = new ArrayList<>();
            for (GeofencePoiItem poiItem : poiItems)
            {
                geofences.add(createGeofence(poiItem.getId(), poiItem.getLatitude(), poiItem.getLongitude(), DEFAULT_GEOFENCE_RADIUS));
            }
            if (geofences.size() > 0)
            {
                registerGeofenceRequest(createGeofenceRequest(geofences));
            }
        }
    }

    private void registerGeofenceReceiver()
    {
        unregisterGeofenceEventReceiver();
        mGeofenceEventReceiver = new GeoFenceHelper.GeofenceEventReceiver();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, mGeofenceEventReceiver);
    }

    /**
     * Skipped quietly without permission or connection; otherwise the result arrives in onResult.
     */
    private void registerGeofenceRequest(GeofencingRequest geofence)
    {
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() && mGoogleApiClient.isConnected())
        {
            try
            {
                PendingResult<Status> geofenceStatus = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofence, createPendingIntent());
                geofenceStatus.setResultCallback(this);
            }
            catch (SecurityException ex)
            {
                Log.e(TAG, "Security Exception!");
                Log.e(TAG, ex.getMessage());
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void registerLocationReceiver()
    {
        unregisterLocationReceiver();
        mLocationReceiver = new GeoFenceHelper.LocationReceiver();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationReceiver);
    }

    private void registerPoiUpdateReceiver()
    {
        unregisterPoiUpdateReceiver();
        mPoiUpdateReceiver = new GeoFenceHelper.PoiUpdateReceiver();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, mPoiUpdateReceiver);
    }

    /**
     * Removes fences by request id; no result callback is attached.
     */
    private void removeGeofences(List<String> geofences)
    {
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() && mGoogleApiClient.isConnected())
        {
            try
            {
                LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, geofences);
            }
            catch (SecurityException ex)
            {
                Log.e(TAG, "Security Exception!");
                Log.e(TAG, ex.getMessage());
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The list must not be null; the loop would throw on it.
     */
    private void removeOldGeofences(List<GeofencePoiItem> poiItem)
    {
        List<String> geofences = new ArrayList<>();
        for (GeofencePoiItem item : poiItem)
        {
            geofences.add(item.getId());
        }
        if (geofences.size() > 0)
        {
            removeGeofences(geofences);
        }
    }

    /**
     * Broadcast with force update set; location events arriving afterwards are handled by
     * LocationReceiver.
     */
    private void requestLocationUpdate()
    {
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.setForceUpdate(true);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled and startTimer creates a
     * new one.
     */
    private void resetTimer()
    {
        synchronized (mTimerLock)
        {
            if (mLocationTimer != null)
            {
                mLocationTimer.cancel();
                mLocationTimer.purge();
                mLocationTimer = null;
            }
        }
    }

    /**
     * Any location event before the 30000 ms delay calls resetTimer and cancels the task, so the
     * pending item survives only until a location arrives or time runs out.
     */
    private void startTimer()
    {
        resetTimer();
        synchronized (mTimerLock)
        {
            mLocationTimer = new Timer();
            mLocationTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mWiFiPoiItem = null;
                }
            }, LOCATION_TIMEOUT * 1000);
        }
    }

    private void unregisterGeofenceEventReceiver()
    {
        if (mGeofenceEventReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mGeofenceEventReceiver);
        }
        // Cleared in every case, so a later unregister is harmless.
        mGeofenceEventReceiver = null;
    }

    private void unregisterLocationReceiver()
    {
        if (mLocationReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mLocationReceiver);
        }
        mLocationReceiver = null;
    }

    private void unregisterPoiUpdateReceiver()
    {
        if (mPoiUpdateReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mPoiUpdateReceiver);
        }
        mPoiUpdateReceiver = null;
    }

    private class LocationReceiver extends OMEventReceiver<OMLocationEvent>
    {
        /**
         * Old fences are removed before the nearby ones are loaded and registered, and
         * mLastRegisteredPoi is replaced by the new set so the next move can remove them.
         */
        private void checkGeoLocationUpdate(double lat, double lng)
        {
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            // Re-register nearby geofences only after moving more than 5 km
            if (mLastGeoLocation == null || (mLastGeoLocation.distanceTo(location) > PoiUtils.FENCES_REREGISTER_BOUND))
            {
                mLastGeoLocation = location;
                logGeofences(mLastRegisteredPoi, false);
                removeOldGeofences(mLastRegisteredPoi);
                if (mDBHelper != null)
                {
                    // Only POIs within FENCE_REGISTRATION_MAX_BOUND of the current position get
                    // fences, which keeps the registered set local.
                    List<GeofencePoiItem> currentPoi = mDBHelper.getNearbyPois(lat, lng, PoiUtils.FENCE_REGISTRATION_MAX_BOUND);
                    logGeofences(currentPoi, true);
                    createPoiGeofenceRequest(currentPoi);
                    mLastRegisteredPoi = currentPoi;
                }
            }
        }

        private void logGeofences(List<GeofencePoiItem> currentPoi, boolean create)
        {
            // An empty list logs nothing.
            if (currentPoi.size() > 0)
            {
                StringBuilder builder = new StringBuilder();
                for (GeofencePoiItem item : currentPoi)
                {
                    builder.append(item.getId());
                    builder.append(" ");
                }
                Log.i(TAG, String.format("%s geofences : %s", create ? "Creating" : "Removing", builder.toString()));
            }
        }

        @Override
        public void onEvent(OMLocationEvent event)
        {
            // A coordinate that fails to parse is logged and the event is dropped.
            try
            {
                // A location has arrived, so the pending item no longer needs its timeout.
                resetTimer();
                double lat = Double.parseDouble(event.getLat());
                double lng = Double.parseDouble(event.getLong());
                // Re-registration runs before the new fence is appended to mLastRegisteredPoi, so
                // the fresh fence is not removed by the same event.
                checkGeoLocationUpdate(lat, lng);
                if (mWiFiPoiItem != null)
                {
                    // The fence id is the current time in milliseconds written as a decimal
                    // string.
                    String requestId = Long.toString(System.currentTimeMillis());
                    Geofence geofence = createGeofence(requestId, lat, lng, DEFAULT_GEOFENCE_RADIUS);
                    Log.i(TAG, "Creating a geofence for ", mWiFiPoiItem.getSsid(), " with id : ", requestId);
                    GeofencingRequest geofencingRequest = createGeofenceRequest(geofence);
                    registerGeofenceRequest(geofencingRequest);
                    // The POI is stored under the same id as the fence, so later transitions for
                    // that id can be mapped back to this Wi-Fi item.
                    GeofencePoiItem poiItem = new GeofencePoiItem(requestId, lat, lng);
                    poiItem.addWifiPoiItem(mWiFiPoiItem);
                    if (mDBHelper != null)
                    {
                        mDBHelper.createGeofence(poiItem);
                        mLastRegisteredPoi.add(poiItem);
                        mWiFiPoiItem = null;
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Only ENTRY and EXIT transitions change state; other types and events without ids are
     * ignored.
     */
    private class GeofenceEventReceiver extends OMEventReceiver<OMGeofenceEvent>
    {
        @Override
        public void onEvent(OMGeofenceEvent event)
        {
            String[] geofenceIds = event.getGeofenceIds();
            GeofenceTransitionType transitionType = event.getTransitionType();

            if (geofenceIds != null)
            {
                if (transitionType == GeofenceTransitionType.ENTRY)
                {
                    Log.i(TAG, "Entered geofences : ", Arrays.toString(geofenceIds));
                    // The set ignores ids already present, so repeated ENTRY events for one fence
                    // keep a single entry.
                    mCurrentlyEnclosedFences.addAll(Arrays.asList(geofenceIds));
                    Log.i(TAG, "Current geofences : ", mCurrentlyEnclosedFences);
                    broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.ENTRY);
                }
                else if (transitionType == GeofenceTransitionType.EXIT)
                {
                    Log.i(TAG, "Exited geofences : ", Arrays.toString(geofenceIds));
                    mCurrentlyEnclosedFences.removeAll(Arrays.asList(geofenceIds));
                    Log.i(TAG, "Current geofences : ", mCurrentlyEnclosedFences);
                    broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.EXIT);
                }
            }
        }
    }

    /**
     * An update event creates or attaches a Wi-Fi item; any other event removes the POI from the
     * database, and the fence ids returned are dropped from the enclosed set and unregistered.
     */
    private class PoiUpdateReceiver extends OMEventReceiver<OMPoiUpdateEvent>
    {
        @Override
        public void onEvent(OMPoiUpdateEvent event)
        {
            if (event.isUpdate())
            {
                createGeofence(event.getWiFiNetwork());
            }
            else
            {
                List<String> geofences = mDBHelper.removePoi(event.getWifiPoiItem());
                mCurrentlyEnclosedFences.removeAll(geofences);
                removeGeofences(geofences);
            }
        }
    }
}
