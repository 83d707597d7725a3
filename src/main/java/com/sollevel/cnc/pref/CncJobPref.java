/*
 * Keeps job-tracking state in its own private SharedPreferences file: the completed job ids as one
 * string, the last message id and the last saved token. One instance is shared process-wide
 * through getInstance. Getters return "" when nothing is stored, and each setter writes with
 * commit, so the value is on disk before the call returns.
 */
package com.sollevel.cnc.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class CncJobPref 
{
	// CNC JOB related preference
	private SharedPreferences mPref;
	private static CncJobPref mInstance;
	
	private static final String COMPLETED_CNC_JOB_LIST = "completed_cnc_job_list";
	private static final String LAST_SAVED_CNC_TOKEN = "last_saved_cnc_token";
	private static final String CNC_JOB_PREF = "cnc_job_pref";
	private static final String CNC_MESSAGE_ID = "cnc_message_id";
	
	private CncJobPref(Context context)
	{
		mPref = context.getSharedPreferences(CNC_JOB_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that concurrent first calls create one instance; only the first caller's
	 * context opens the file, later contexts are ignored, and only the SharedPreferences object is
	 * kept, not the context.
	 */
	public synchronized static CncJobPref getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new CncJobPref(context);
		}
		
		return mInstance;
	}

	/**
	 * Removes every key in this file, so all getters return "" afterwards.
	 */
	public void clearPref()
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		editor.commit();
	}

	public String getCompletedJobIdList()
	{
		return mPref.getString(COMPLETED_CNC_JOB_LIST, "");
	}
	
	public String getLastMessageId()
	{
		return mPref.getString(CNC_MESSAGE_ID, "");
	}
	
	public String getLastSavedCncToken()
	{
		return mPref.getString(LAST_SAVED_CNC_TOKEN, "");
	}
	
	public void saveCncToken(String cncToken)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(LAST_SAVED_CNC_TOKEN, cncToken);
		editor.commit();
	}

	public void setCompletedJobIdList(String completedJobIdList)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(COMPLETED_CNC_JOB_LIST, completedJobIdList);
		editor.commit();
	}
	
	public void setMessageId(String messageId)
	{
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(CNC_MESSAGE_ID, messageId);
		editor.commit();
	}
}
