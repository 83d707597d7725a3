package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Payload for the lookup request, carrying the SSID and BSSID.
 * 
 */
public class LookupPayload extends OMPayload
{
	private String mSsid;
	private String mBssid;

	/**
	 * Both values are stored as given, with no null or empty check.
	 */
	public LookupPayload (String ssid, String bssid)
	{
		mSsid = ssid;
		mBssid = bssid;
	}

	public String getBssid ()
	{
		return mBssid;
	}

	public String getSsid ()
	{
		return mSsid;
	}
}
