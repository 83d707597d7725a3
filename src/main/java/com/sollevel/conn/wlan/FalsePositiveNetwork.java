/*
 * Serializable value holder for a network record: SSID, MAC address, insertion and deletion times,
 * and latitude and longitude. All are kept as strings, set once in the constructor and read
 * through getters.
 */
package com.sollevel.conn.wlan;

import java.io.Serializable;

public class FalsePositiveNetwork implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mSSID;
	private String mMacAdress;
	private String mInsertionTime;
	private String mDeletionTime;
	private String mLat;
	private String mLong;

	public FalsePositiveNetwork(String SSID, String macAdress,
			String insertionTime, String deletionTime, String lat, String lng) {
		mSSID = SSID;
		mMacAdress = macAdress;
		mInsertionTime = insertionTime;
		mDeletionTime = deletionTime;
		mLat = lat;
		mLong = lng;
	}

	/**
	 * Returns the longitude passed in as lng.
	 */
	public String GetNetworkLong() {
		return this.mLong;
	}

	public String getDeletionTime() {
		return this.mDeletionTime;
	}

	public String getInsertionTime() {
		return this.mInsertionTime;
	}

	public String getNetworkLat() {
		return this.mLat;
	}

	public String getSSID() {
		return this.mSSID;
	}

	public String getmacAdress() {
		return this.mMacAdress;
	}

}
