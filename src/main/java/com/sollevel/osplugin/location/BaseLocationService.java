/*
 * Shared state and helpers for location providers: request settings (intervals, displacement,
 * priority, update type) and the fields of the last reading. The get* helpers return nothing; they
 * copy values from a Location into the protected fields, which subclasses then publish. Subclasses
 * supply registration, last-location lookup and the settings dialog, while connect, disconnect and
 * isConnected here are empty defaults returning nothing or false.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

abstract class BaseLocationService {

	/**
	 * NONE until setUpdateType or a subclass sets it; MONO means stop after one location, ALWAYS
	 * keeps updates flowing.
	 */
	protected enum EnumUpdateType {
		NONE,
		MONO,
		ALWAYS,
	};
	
	// preset attributes
	private final int DEFAULT_FASTEST_INTERVAL = 1 * 60 * 1000;
	/**
	 * Thirty minutes in milliseconds; the displacement default is in metres.
	 */
	private final int DEFAULT_INTERVAL = 30 * 60 * 1000;
	private final int DEFAULT_DISPLACEMENT_IN_METRES = 100;

	protected double mAltitude;
	protected float mBearing;
	protected long mElapsedRealTime;

	protected String mLatitude;
	protected String mLongitude;
	protected String mProvider;
	protected float mSpeed;

	protected LocationManager mLocationManager;
	protected long mFastestInterval = DEFAULT_FASTEST_INTERVAL;
	protected long mInterval = DEFAULT_INTERVAL;
	/**
	 * Starts at zero, so no displacement filter applies until setSmallDisplacement, which never
	 * stores zero or a negative value.
	 */
	protected float mSmallDisplacement = 0.0f;
	protected int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	/**
	 * Wall-clock milliseconds of the last received location; 0 means none yet.
	 */
	protected long mLastLocationRetrievalms = 0;
	/**
	 * -1 until a non-null location supplies an accuracy.
	 */
	protected float mAccuracy = -1f;
	protected EnumUpdateType mUpdateType = EnumUpdateType.NONE;

	public BaseLocationService(Context context) {
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private boolean isGPSProviderEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	private boolean isNetworkProviderEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	abstract void requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback);
	
	protected void connect() {
		
	}

	protected void disconnect() {
		
	}
	
	protected boolean isConnected() {
		return false;
	}

	protected void getAltitude(Location currentLocation) {

		if (currentLocation == null)
			return;

		// A reading without altitude leaves the previous value, so these fields can mix data from
		// different readings; bearing and speed behave the same.
		if (currentLocation.hasAltitude() == true) {
			mAltitude = currentLocation.getAltitude();
		}
	}

	protected void getBearing(Location currentLocation) {
		if (currentLocation == null)
			return;

		if (currentLocation.hasBearing() == true) {
			mBearing = currentLocation.getBearing();
		}
	}

	protected void getElapsedRealTimeNanos(Location currentLocation) {
		if (currentLocation == null)
			return;
		// Above API 17 this stores nanoseconds since boot, otherwise wall-clock milliseconds, so
		// the unit depends on the device.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
			mElapsedRealTime = currentLocation.getElapsedRealtimeNanos();
		else
			mElapsedRealTime = currentLocation.getTime();
	}

	public abstract Location getLastLocation();

	protected void getLat(Location currentLocation) {
		// rounded to five decimal places
		if (currentLocation != null)
			mLatitude = String.valueOf(Math.round((currentLocation.getLatitude() * 100000.0)) / 100000.0);
		else
			mLatitude = String.valueOf(0);
	}

	public long getLocationRetrievalTime() {
		return mLastLocationRetrievalms;
	}

	protected void getLong(Location currentLocation) {
		if (currentLocation != null)
			mLongitude = String.valueOf(Math.round((currentLocation.getLongitude() * 100000.0)) / 100000.0);
		else
			mLongitude = String.valueOf(0);
	}

	protected void getProvider(Location currentLocation) {
		if (currentLocation != null)
			mProvider = currentLocation.getProvider();
		else
			mProvider = "unknown";
	}

	protected void getSpeed(Location currentLocation) {
		if (currentLocation == null)
			return;

		if (currentLocation.hasSpeed() == true) {
			mSpeed = currentLocation.getSpeed();
		}
	}

	public boolean isAnyProviderEnabled() {
		return isGPSProviderEnabled()||isNetworkProviderEnabled();
	}

	public abstract void registerUpdates(boolean mono);

	protected void setAccuracy(Location currentLocation) {
		if (currentLocation != null) {
			mAccuracy = currentLocation.getAccuracy();
		}
	}

	public void setFastestInterval(long interval) {
		// Zero or negative falls back to the default; setInterval does the same.
		mFastestInterval = interval > 0 ? interval : DEFAULT_FASTEST_INTERVAL;
	}

	public void setInterval(long interval) {
		mInterval = interval > 0 ? interval : DEFAULT_INTERVAL;
	}

	public void setPriority(int priority) {
		this.mPriority = priority;
	}

	public void setSmallDisplacement(float displacement) {
		// Zero or negative becomes 100 metres, so once set, a positive filter always applies.
		mSmallDisplacement = displacement <= 0 ? DEFAULT_DISPLACEMENT_IN_METRES : displacement;
	}

	public void setUpdateType(boolean mono) {
		mUpdateType = mono ? EnumUpdateType.MONO : EnumUpdateType.ALWAYS;
	}

	public abstract void unregisterUpdates();

}
