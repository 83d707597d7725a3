/*
 * Carries one event of an EnumDemeterEventType together with the Wi-Fi networks involved, a
 * frequency value, the current and base session ids and an int no-connect reason. Each of these is
 * set once in the constructor.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.demeter.EnumDemeterEventType;

import java.util.List;

public class OMDemeterPerceptronEvent extends OMEvent {

	private EnumDemeterEventType mEventType;
	private List<WiFiNetwork> mWifiNetworkList;
	private double mFrequency;
	private String mCurrentSessionId, mBaseSessionId;
	private int mNoConnectReason;

	/**
	 * The constructor's parameter order (type, list, frequency, current id, base id, reason) is
	 * what callers must follow.
	 */
	public OMDemeterPerceptronEvent(
			EnumDemeterEventType type,List<WiFiNetwork> wifiNetworkList,double frequency,
			String currentSessionId, String baseSessionId,int noConnectReason) {
		mEventType = type;
		mFrequency = frequency;
		mWifiNetworkList = wifiNetworkList;
		mCurrentSessionId = currentSessionId;
		mBaseSessionId = baseSessionId;
		mNoConnectReason = noConnectReason;
	}
	
	public String getBaseSessionId() {
		return mBaseSessionId;
	}

	public String getCurrentSessionId() {
		return mCurrentSessionId;
	}

	public EnumDemeterEventType getEventType() {
		return mEventType;
	}

	public double getFrequency() {
		return mFrequency;
	}

	public int getNoConnectReason() {
		return mNoConnectReason;
	}

	/**
	 * Returns the caller's list itself, so later changes to that list show through this event.
	 */
	public List<WiFiNetwork> getWifiNetworkList() {
		return mWifiNetworkList;
	}
	
}
