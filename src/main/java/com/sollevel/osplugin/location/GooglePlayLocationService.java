/*
 * Fused-location implementation of BaseLocationService built on a GoogleApiClient. registerUpdates
 * sets the update type, requests updates or starts connecting if the client is not yet connected,
 * and starts geofencing; onConnected then retries the request. Each onLocationChanged copies the
 * reading into the base fields, replaces the "locationInfo" accumulator, broadcasts an
 * OMLocationEvent, and outside ALWAYS mode removes updates after that first reading. Requests and
 * removals go ahead only with location permission, and connection failures are broadcast as
 * OMLocationConnFailedEvent.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.geofence.GeoFenceHelper;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

class GooglePlayLocationService extends BaseLocationService implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Static, so each construction replaces the client used by every instance.
	 */
	private static GoogleApiClient mLocationClient;
	private RuntimePermissionHelper mRuntimePermissionHelper;
	private GeoFenceHelper mGeoFenceHelper;
	
	private String TAG = "OM.GooglePlayLocationService";

	GooglePlayLocationService(Context ctx) {
		super(ctx);

		mLocationClient = new GoogleApiClient.Builder(ctx).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();

		mGeoFenceHelper = new GeoFenceHelper(ctx);
		mRuntimePermissionHelper = RuntimePermissionHelper.getInstance(ctx);
	}

	private LocationRequest getLocationRequest() {
		LocationRequest locationRequest = LocationRequest.create();

		// Displacement is set only after setSmallDisplacement has made it positive; otherwise the
		// request has no distance filter.
		if (mSmallDisplacement > 0) {
			/*
			 * If distance between location readings is greater or equal to the
			 * smallest displacement, location update will be sent
			 */
			locationRequest.setSmallestDisplacement(mSmallDisplacement);
		}
		locationRequest.setInterval(mInterval); // milliseconds, default
												// corresponds to 30 minutes.

		locationRequest.setFastestInterval(mFastestInterval); // milliseconds,
																// default
																// corresponds
																// to 1 minute.

		locationRequest.setPriority(mPriority);

		return locationRequest;
	}

	private void populateAccumulator() {
		OMAccumulator accumulator = new OMAccumulator("locationInfo");
		accumulator.addLeafAccumulator(new OMLeafAccumulator("latitude", mLatitude));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("longitude", mLongitude));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("locationSource", mProvider));

		// Replace accumulator
		DataAccumulator.getInstance().replaceAccumulator("locationInfo", accumulator);
	}

	private void registerLocationUpdate() {
		try {
			// When not connected nothing is requested now; connect is called and onConnected
			// repeats this registration once it succeeds.
			if (isConnected()) {
				// Without permission no request is made and the caller is not told, only a log
				// line is written.
				if ((mRuntimePermissionHelper != null) && (mRuntimePermissionHelper.hasLocationPermission())) {
					Log.i(TAG, "registerUpdates.");
					LocationRequest locationRequest = getLocationRequest();
					LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locationRequest, this);
					
				} else {
					Log.i(TAG, "Location permission is not available");
				}
			} else {
				Log.e(TAG, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
				connect();
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void connect() {
		try {
			mLocationClient.connect();
			Log.i(TAG, "connect");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());	
		}
	}

	@Override
	public void disconnect() {
		try {
			mLocationClient.disconnect();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public Location getLastLocation() {
		
		// Returns null when not connected, without permission or on error; a disconnected call
		// also starts connecting, so a later call can succeed.
		try {
			if (isConnected()) {				
				if ((mRuntimePermissionHelper != null) && (mRuntimePermissionHelper.hasLocationPermission())) {
					return LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
				} else {
					Log.i(TAG, "Location permission is not available");
				}				
			} else {
				Log.e(TAG, "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
				connect();
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());	
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		return null;
	}
	
	@Override
	public boolean isConnected() {
		
		try {			
			return mLocationClient.isConnected();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		return false;
	}

	/**
	 * Handles the Status of the connection. if the connection is success,
	 * location update is registered.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		Log.d(TAG, "onConnected()");

		// A connection made without registerUpdates defaults to MONO, so it yields one location
		// and then stops.
		switch (mUpdateType) {
		case ALWAYS:
		case MONO: break;
		default: mUpdateType = EnumUpdateType.MONO; break;
		}
		
		registerLocationUpdate();
	}

	/**
	 * Handles a failed connection attempt
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		EventCenter.getInstance().broadcast(new OMLocationConnFailedEvent(result));
	}

	/**
	 * Handles the suspension of the connection
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "onConnectionSuspended() " + cause);
	}

	/**
	 * Called when a new location is available.
	 */
	@Override
	public void onLocationChanged(Location currentLocation) {
		// Wall-clock time at callback, not the fix's own timestamp, which is stored separately
		// below.
		mLastLocationRetrievalms = System.currentTimeMillis();

		getLat(currentLocation);
		getLong(currentLocation);
		getProvider(currentLocation);
		setAccuracy(currentLocation);
		getElapsedRealTimeNanos(currentLocation);

		getAltitude(currentLocation);
		getBearing(currentLocation);
		getSpeed(currentLocation);

		// Runs after the field updates, so the accumulator holds this reading's rounded strings
		// and provider.
		populateAccumulator();

		// broadcast location event
		EventCenter.getInstance().broadcast(
				new OMLocationEvent(mLatitude, mLongitude, mProvider, mLastLocationRetrievalms, mAccuracy,
						mElapsedRealTime, mAltitude, mBearing, mSpeed));

		Log.i(1, TAG, "onLocationChanged, Latitude:",
				Util.addEncDelimiter(mLatitude), ", Longitude: ",
				Util.addEncDelimiter(mLongitude), ", mProvider: ", mProvider);
		
		// MONO and NONE both remove updates here, ending the single-shot request.
		if (mUpdateType != EnumUpdateType.ALWAYS) {
			unregisterUpdates();
		}
	}

	@Override
	public void registerUpdates(boolean mono) {
		// Once ALWAYS, a later mono call cannot downgrade it: registerUpdates(false) then
		// registerUpdates(true) keeps ALWAYS.
		if (mUpdateType != EnumUpdateType.ALWAYS) 
			setUpdateType(mono);
		
		registerLocationUpdate();
		
		// Geofencing starts on every call, even when the location request was deferred until
		// connection.
		mGeoFenceHelper.initGeofencing();
	}

	@Override
	void requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback) {
		try {
			// When not connected nothing happens and the callback is never invoked; the check uses
			// the same request settings as registration.
			if (mLocationClient.isConnected()) {
				LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(getLocationRequest());
				// Always show the location dialog even if location has been enabled from prior
				builder.setAlwaysShow(true);
				PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mLocationClient, builder.build());
				result.setResultCallback(callback); 
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
		
	
	@Override
	public void unregisterUpdates() {
		
		try {
			// When disconnected there are no registered updates to remove, so nothing is done.
			if (isConnected()) {
				if ((mRuntimePermissionHelper != null) && mRuntimePermissionHelper.hasLocationPermission()) {
					Log.i(TAG, "removeUpdates.");
					LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
				} else {
					Log.i(TAG, "Location permission is not available");
				}
			} else {
				Log.e(TAG, "LocationClient is NOT connected, removeUpdates skipped.");
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
