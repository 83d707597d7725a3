/*
 * Keeps general command-channel state in a private SharedPreferences file separate from the job
 * file: a token, back-off timing, a retry count, network pack value and next hello poll data. One
 * shared instance comes from getInstance. Getters return "" for the token and 0 for numbers when
 * unset, and setters write with commit so values persist before returning. The two next-poll
 * setters skip non-positive values.
 */
package com.sollevel.cnc.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class CncPref 
{
	// General CNC related preference
	private SharedPreferences mPref;
	private static CncPref mInstance;
	
	private static final String CNC_TOKEN = "cnc_token";
	private static final String CNC_PREF = "cnc_pref";
	private static final String CNC__LAST_BACK_OFF_TIME_MS = "cnc_last_backoff_time";
	private static final String CNC_LAST_EXPONENTIAL_BACKOFF_IN_MINUTES = "cnc_last_exponential_backoff_min";
	private static final String CNC_EXPONENTIAL_RETRY_COUNT = "cnc_exponential_retry_count";
	private static final String NEXT_CNC_HELLO_POLL_IN_MILLIS = "next_cnc_hello_poll";
	private static final String CURRENT_NETWORK_PACK_VALUE = "current_network_pack_value";
	private static final String CNC_HELLO_POLL_VALUE = "next_cnc_poll_value";

	private CncPref(Context context)
	{
		mPref = context.getSharedPreferences(CNC_PREF, Context.MODE_PRIVATE);		
	}

	/**
	 * Same lazy, synchronized singleton as CncJobPref; only the first context passed is used to
	 * open the file.
	 */
	public synchronized static CncPref getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new CncPref(context);
		}
		
		return mInstance;
	}

	/**
	 * Clears all keys, including the two next-poll values, which cannot be reset to zero through
	 * their setters.
	 */
	public void clearPref()
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Returned as long because the setter stores its int argument with putLong; reading this key
	 * with getInt would throw ClassCastException.
	 */
	public long getCncExponentialRetryCount()
	{
		return mPref.getLong(CNC_EXPONENTIAL_RETRY_COUNT, 0);
	}

	public String getCncToken()
	{
		return mPref.getString(CNC_TOKEN, "");
	}

	public long getCurrentNetworkPackValue()
	{
		return mPref.getLong(CURRENT_NETWORK_PACK_VALUE, 0);
	}

	public long getLastCncBackOffTime()
	{
		return mPref.getLong(CNC__LAST_BACK_OFF_TIME_MS, 0);
	}

	public long getLastExponentialBackOffMin()
	{
		return mPref.getLong(CNC_LAST_EXPONENTIAL_BACKOFF_IN_MINUTES, 0);
	}

	public long getNextCncHelloPollTimeInMs()
	{
		return mPref.getLong(NEXT_CNC_HELLO_POLL_IN_MILLIS, 0);
	}

	public long getNextCncHelloPollValue()
	{
		return mPref.getLong(CNC_HELLO_POLL_VALUE, 0);
	}

	public void setCncBackOffTimeInMs(long lastBackOffTime)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(CNC__LAST_BACK_OFF_TIME_MS, lastBackOffTime);
		editor.commit();
	}

	public void setCncExponentialBackoffMin(long cncLasBackOffMin)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(CNC_LAST_EXPONENTIAL_BACKOFF_IN_MINUTES, cncLasBackOffMin);
		editor.commit();
	}

	/**
	 * The int widens to long before storing, so a count of 3 is saved and read back as 3L.
	 */
	public void setCncExponentialRetryCount(int cncExponentialRetryCount)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(CNC_EXPONENTIAL_RETRY_COUNT, cncExponentialRetryCount);
		editor.commit();
	}

	public void setCncToken(String cncToken)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(CNC_TOKEN, cncToken);
		editor.commit();
	}

	public void setCurrentNetworkPackValue(long currentNetworkPackValue)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(CURRENT_NETWORK_PACK_VALUE, currentNetworkPackValue);		
		editor.commit();
	}

	/**
	 * Values of zero or below are ignored and the stored time is kept; for example, after setting
	 * 5000, a later call with 0 leaves 5000 in place. The editor is created either way but
	 * committed only for positive input.
	 */
	public void setNextCncHelloPollTimeInMs(long timeInMs)
	{
		SharedPreferences.Editor editor = mPref.edit();
		if(timeInMs > 0)
		{
			editor.putLong(NEXT_CNC_HELLO_POLL_IN_MILLIS, timeInMs);
			editor.commit();
		}
	}

	/**
	 * Same positive-only rule as setNextCncHelloPollTimeInMs, under a separate key.
	 */
	public void setNextCncHelloPollValue(long nextCncPollValue)
	{
		SharedPreferences.Editor editor = mPref.edit();
		if(nextCncPollValue > 0)
		{
			editor.putLong(CNC_HELLO_POLL_VALUE, nextCncPollValue);
			editor.commit();
		}
	}

}
