/*
 * Requests location updates either by time intervals or by smallest displacement, with an
 * isMonoUpdate flag.
 */
package com.sollevel.events;

public class OMLocationRequestEvent extends OMEvent {

	private int mFastestInterval;
	private int mInterval;
	private boolean mIsMonoUpdate;
	/**
	 * Stays false unless setForceUpdate is called. It is the only field that can change after
	 * construction.
	 */
	private boolean mForceUpdate = false;
	private float mSmallestDisplacementMeters;
	
	/**
	 * Interval form: the displacement stays 0.
	 */
	public OMLocationRequestEvent(int fastestInterval, int interval, boolean isMonoUpdate) {
		mFastestInterval = fastestInterval;
		mInterval = interval;
		mIsMonoUpdate = isMonoUpdate;
	}

	/**
	 * Displacement form: both intervals stay 0.
	 */
	public OMLocationRequestEvent(float smallestDisplacementMeters, boolean isMonoUpdate) {
		mSmallestDisplacementMeters = smallestDisplacementMeters;
		mIsMonoUpdate = isMonoUpdate;
	}

	public float getDisplacement() {
		return mSmallestDisplacementMeters;
	}
	
	public int getFastestInterval() {
		return mFastestInterval;
	}
	
	public int getInterval() {
		return mInterval;
	}
	
	public boolean isForceUpdate() {
		return mForceUpdate;
	}

	public boolean isMonoUpate() {
		return mIsMonoUpdate;
	}

	public void setForceUpdate(boolean forceOneTime) {
		mForceUpdate = forceOneTime;
	}

}
