/*
 * Supplies device locations through the platform LocationManager when the Play-services path is
 * not used. registerUpdates subscribes this object as the listener for both the network and GPS
 * providers. Each location reaching onLocationChanged is copied into inherited fields, written to
 * the shared "locationInfo" accumulator and broadcast as an OMLocationEvent. After that, updates
 * are removed unless the update type is ALWAYS. getLastLocation asks the best enabled provider for
 * its cached location without subscribing.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

class LegacyLocationService extends BaseLocationService implements LocationListener {

    private static final String TAG = "OM.LegacyLocationService";

    public LegacyLocationService(Context context) {
        super(context);
    }

    /**
     * Builds a fresh accumulator from the inherited latitude, longitude and provider fields and
     * replaces the whole "locationInfo" entry, so the newest location overwrites any earlier one
     * instead of being merged. It must run after those fields are filled in onLocationChanged.
     */
    private void populateAccumlator() {
        OMAccumulator locationAcc = new OMAccumulator("locationInfo");
        OMLeafAccumulator latitude = new OMLeafAccumulator("latitude", mLatitude);
        locationAcc.addLeafAccumulator(latitude);
        OMLeafAccumulator longitude = new OMLeafAccumulator("longitude", mLongitude);
        locationAcc.addLeafAccumulator(longitude);
        OMLeafAccumulator locationSource = new OMLeafAccumulator("locationSource", mProvider);
        locationAcc.addLeafAccumulator(locationSource);
        DataAccumulator.getInstance().replaceAccumulator("locationInfo", locationAcc);
    }

    /**
     * With no power or accuracy requirement and enabledOnly set to true, the platform chooses only
     * among currently enabled providers, and returns null when none is enabled.
     */
    public String getBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        String provider = mLocationManager.getBestProvider(criteria, true);
        Log.i(TAG, "getBestProvider() = " + provider);
        return provider;
    }

    @Override
    public Location getLastLocation() {
        String provider = getBestProvider();
        // A null provider means no enabled source exists, so no lookup is attempted and null is
        // returned.
        if (provider != null) {
            // Any failure, such as a missing location permission, is logged and turned into a null
            // result rather than reaching the caller.
            try {
                return mLocationManager.getLastKnownLocation(provider);
            } catch (Exception ex) {
                Log.i(TAG, "getLastLocation " + ex.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {

        // The wall-clock time of this reading is stamped before anything else and is sent as the
        // event timestamp.
        mLastLocationRetrievalms = System.currentTimeMillis();

        // These calls run before populateAccumlator and the broadcast below, both of which read
        // the inherited fields.
        getLat(location);
        getLong(location);
        getProvider(location);
        setAccuracy(location);
        getElapsedRealTimeNanos(location);

        getAltitude(location);
        getBearing(location);
        getSpeed(location);

        populateAccumlator();

        EventCenter.getInstance().broadcast(new OMLocationEvent(mLatitude, mLongitude, mProvider,
                mLastLocationRetrievalms, mAccuracy, mElapsedRealTime, mAltitude, mBearing, mSpeed));

        Log.i(1, TAG, "onLocationChanged, Latitude:",
                Util.addEncDelimiter(mLatitude), ", Longitude: ",
                Util.addEncDelimiter(mLongitude), ", mProvider: ", mProvider);

        // Any update type other than ALWAYS makes this a one-shot request: the listener is removed
        // after the first location delivered.
        if (mUpdateType != EnumUpdateType.ALWAYS) {
            unregisterUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void registerUpdates(boolean requestContLocationUpdate) {
        // Once the update type is ALWAYS it is kept, so a later one-shot request cannot downgrade
        // continuous updates.
        if (mUpdateType != EnumUpdateType.ALWAYS) {
            setUpdateType(requestContLocationUpdate);
        }

        try {
            Log.i(TAG, "registerUpdates.");
            // Both providers share this listener, interval and displacement. Each request has its
            // own try, so a failure on one provider, for example when it is absent, still lets the
            // other register. No Looper is passed, so the calling thread must have one; the
            // HandlerThread in LocationHelper provides it, and callbacks arrive on that thread.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mInterval, mSmallDisplacement, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mInterval, mSmallDisplacement, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    void requestLocationEnableDialog(final ResultCallback<? super LocationSettingsResult> resultCallback) {

    }

    @Override
    public void unregisterUpdates() {
        try {
            // Removes this listener from every provider it was registered with, in one call.
            mLocationManager.removeUpdates(this);
            Log.i(TAG, "removeUpdates.");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
