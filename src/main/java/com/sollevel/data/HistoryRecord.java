package com.sollevel.data;

import java.io.Serializable;

/**
 * HistoryList to keep history record for SSID
 * and RecentWifiLocation
 */
public class HistoryRecord implements Serializable{
	/** serialVersionUID */
	private static final long serialVersionUID = 3114916800158169202L;
	private String mSSID ="";
	private String mConnResult ="";
	private long mConnectedtime = -1;
	private long mConnDuration = -1;
	
	/**
	 * @param ssid The SSID name
	 * @param connResult The connection result
	 * @param connTime The connection time
	 * @param connDuration The connection duration
	 */
	public HistoryRecord(String ssid, String connResult, long connTime, long connDuration){
		mSSID = ssid;
		mConnResult = connResult;
		mConnectedtime = connTime;
		mConnDuration = connDuration;
	}
	/**
	 * @return the time when the SSID was saved in history list
	 */
	public long getConnectTime() {
		return mConnectedtime;
	}
	/**
	 * @return the connection duration
	 */
	public long getConnectionDuration() {
		return mConnDuration;
	}
	/**
	 * @return the connection result
	 */
	public String getMsg() {
		return mConnResult;
	}
	
	/**
	 * @return  the ssid name
	 */
	public String getSSIDName() {
		return mSSID;
	}

	/**
	 * Create for Setting connection duration for ssid
	 */
	public void setConnectionDuration(long value) {
		mConnDuration = value;
	}

	/**
	 * Create for Setting ssid value to the list
	 */
	public void setSSIDName(String value) {
		mSSID = value;
	}
	
	/**
	 * Create for Setting the connection time of ssid
	 */
	public void setSaveTime(long value) {
		// Sets the value returned by getConnectTime.
		mConnectedtime = value;
	}
	
	@Override
	public String toString() {
		// Fields are joined with fixed spaces for display or logging. A record with ssid "Cafe",
		// result "OK", time 100 and duration 5 gives "Cafe   OK  100 5".
		return mSSID + "   " + mConnResult + "  " + String.valueOf(mConnectedtime) + " " + String.valueOf(mConnDuration);
	}
}
