/*
 * Holds connection timeout settings per request type, read from the GlobalCMPolicy XML config
 * file, with optional overrides for a single network SSID. initialize clears both maps and calls
 * load, which finds the file in the app profile location and passes it to the XML reader. The
 * reader reports each entry through the ITimeout callback, which files it in the default map by
 * Type or in the network map by an SSID:type key. getTimeout prefers a network entry and falls
 * back to the default. Each Timeout hands out its retry attempts through a snapshot iterator.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.TimeoutPolicyXml;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimeoutPolicy 
{
   	private String TAG = TimeoutPolicy.class.getName();
    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy","XML");
	/**
	 * Defaults keyed by Type; a later entry for the same type replaces the earlier one.
	 */
	private HashMap<Type, Timeout> mDefaultTimeoutMap = new HashMap<Type, Timeout>();
	/**
	 * Keyed by getKey(ssid, type), for example "HomeNet:AM_I_ON", so one SSID can carry a separate
	 * entry per type.
	 */
	private HashMap<String, Timeout> mNetworkTimeoutMap = new HashMap<String, Timeout>(); 
	public enum Type {NONE, AM_I_ON, AUTH_POST_CRED}
    /**
     * The reader fills the two maps through this callback while it parses, so they only hold
     * entries read since the last initialize.
     */
    TimeoutPolicyXml policyParamsXml = new TimeoutPolicyXml(new TimeoutPolicyXml.ITimeout() {
		@Override
		public void addDefaultTimeout(int timeout, Type type,  
				ArrayList<Integer> attemptList) {
			// An entry without a type cannot be keyed, so it is logged and dropped.
			if(type == null)
			{
				Log.e(TAG, "invalid type");
				return;
			}
			Timeout entry = new Timeout(timeout, type, attemptList);
			mDefaultTimeoutMap.put(type, entry);
		}
		@Override
		public void addNetworkTimeout(String ssid, int timeout, Type type,
				ArrayList<Integer> attemptList) {
			// A network entry needs both parts of its key; without either it is logged and
			// dropped.
			if(ssid == null || type == null)
			{
				Log.e(TAG, "invalid ssid/type");
				return;
			}
			Timeout entry = new Timeout(timeout, type, attemptList);
			String key = getKey(ssid, type);
			mNetworkTimeoutMap.put(key, entry);
		}
	});
    //helper method
    private void close(FileInputStream fis)
    {
    	if(fis != null)
    	{
    		try {
				fis.close();
			} catch (IOException e) {
				 Log.e(TAG, "IOException:", e.getMessage());
			}
    	}
    }
    
    // key for hashmap by combining SSID and type string
	private String getKey(String ssid, Type type)
	{
		// A null SSID gives "", which no stored key can match because every stored key contains
		// ":", so such lookups go straight to the defaults.
		return ssid!= null? ssid+ ":"+ type: "";
	}
	
	private void load(Context context)
	{
        FileInputStream fis = null;
        Config.EnumFileLocation[] fileLoc = {Config.EnumFileLocation.AppProfile};
        File file = Config.getInstance(context).findConfigFile(fileLoc, GLOBAL_CMPOLICY_XML_FILENAME);
		// When the file is absent both maps stay empty, and getTimeout returns null for every
		// query.
		if(file != null && file.exists())
		{
            try 
            {
                fis = new FileInputStream(file);
                policyParamsXml.readXML(fis);
            } 
            catch (Exception e) 
            {
                // Read or parse errors are only logged; entries added before the failure stay in
                // the maps.
                Log.e(TAG, "Exception:", e.getMessage());
            }
            finally 
            {
                // Runs on success and failure alike, so the stream is closed whenever it was
                // opened.
                close(fis);
            }
		}
	}
    /**
     * custom class to encapsulate timeout values
     */
    public static class Timeout
    {
        protected int mDefaultTimeout;
        protected ArrayList<Integer> mRetryAttemptsList = new ArrayList<Integer>();
        protected Type mType;
        public Timeout(int defaultTimeout,Type type, ArrayList<Integer> retryAttemptsList)
        {
            // Keeps the caller's list itself rather than a copy.
            mRetryAttemptsList = retryAttemptsList;
            mType = type;
            mDefaultTimeout = defaultTimeout;
        }
        public int getDefaultTimeout()
        {
            return mDefaultTimeout;
        }
        public int getRetryAttempts()
        {
            return mRetryAttemptsList.size();
        }
        public Iterator<Integer> getRetryAttemptsIterator()
        {
            // Copies the list into a new array, so the returned iterator walks a snapshot taken at
            // this call.
            Integer[] attemptsArray = new Integer[mRetryAttemptsList.size()];
            Integer[] attempts = mRetryAttemptsList.toArray(attemptsArray);
            RetryAttempts<Integer> retryAttempt = new RetryAttempts<Integer>(attempts);
            return retryAttempt.iterator();
        }
        public Type getType()
        {
            return mType; 
        }
    }

	/*
	 * network specific timeout, falling back to the default timeout
	 */
	public Timeout getTimeout(String ssid, Type type)
	{
		// Example: ("HomeNet", AM_I_ON) looks up "HomeNet:AM_I_ON" first.
		String key = getKey(ssid, type);
		Timeout timeout = mNetworkTimeoutMap.get(key);
		if(timeout == null)
		{
			// Returns null when neither map has an entry for the type.
			timeout = mDefaultTimeoutMap.get(type);
		}
		return timeout;
	}
	/*
	 * initialize
	 */
	public void initialize(Context context)
	{
		// Clearing first means a reload drops entries that were removed from the file.
		mDefaultTimeoutMap.clear();
		mNetworkTimeoutMap.clear();
		load(context);
	}
    static class RetryAttempts<T> implements Iterable<T>
    {
        RetryAttempts(T[] attemptList)
        {
            mAttemptsList = attemptList;
        }
        
        int getSize()
        {
           return mAttemptsList.length;
        }
        
        public Iterator<T> iterator() 
        {
            return new Iterator<T>()
            {
                int nCurrentIndex=0;
                public boolean hasNext()
                {
                    // Iteration stops at the array end or at the first null slot, so [3, null, 5]
                    // yields only 3.
                    if(nCurrentIndex < getSize() && mAttemptsList[nCurrentIndex] != null)
                    {
                        return true;
                    }
                    else
                        return false;
                }
                public T next()
                {
                    return mAttemptsList[nCurrentIndex++];
                }
                
                public void remove() 
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
       
        private T[] mAttemptsList ;
    }
    
}
