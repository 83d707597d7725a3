/*
 * Delivers one location fix: latitude and longitude as strings, the provider, accuracy, altitude,
 * bearing, speed and two timestamps. Values are stored exactly as given, with no validation.
 */
package com.sollevel.events;

/*
 * OMLocationEvent is fired when location is received.
 */
public class OMLocationEvent extends OMEvent {

	private String mLat;
	private String mLong;
	private String mProvider;
	private long mLocRetrievalTimems;
	private float mAccuracy;
	private long mElapsedRealTime;
	private double mAltitude;
	private float mBearing;
	private float mSpeed;

	/**
	 * timeGetLoc is read back through getLastLocationTime, and elapRealtime through
	 * getElapsedRealTime.
	 */
	public OMLocationEvent(String lat, String lon, String provider,
			long timeGetLoc, float acc, long elapRealtime, double altitude, float bearing, float speed) {

		mLat = lat;
		mLong = lon;
		mProvider = provider;
		mLocRetrievalTimems = timeGetLoc;
		mAccuracy = acc;
		mElapsedRealTime = elapRealtime;
		mAltitude = altitude;
		mBearing = bearing;
		mSpeed = speed;
	}

	public float getAccuracy() {
		return mAccuracy;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public float getBearing() {
		return mBearing;
	}

	public long getElapsedRealTime() {
		return mElapsedRealTime;
	}

	public long getLastLocationTime() {
		return mLocRetrievalTimems;
	}

	public String getLat() {
		return mLat;
	}

	public String getLong() {
		return mLong;
	}

	public String getProvider() {
		return mProvider;
	}

	public float getSpeed() {
		return mSpeed;
	}

}
