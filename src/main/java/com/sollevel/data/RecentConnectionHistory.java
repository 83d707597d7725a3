/*
 * Keeps an in-memory, append-only list of connection records, shared through a lazily created
 * single instance.
 */
package com.sollevel.data;

import java.util.ArrayList;

public class RecentConnectionHistory 
{
	public  ArrayList<RecentConnectionRecord> mRecentConnInfoList;
	
    private RecentConnectionRecord mConnRecord;
    
    private static RecentConnectionHistory mInstance = null;
	
	public RecentConnectionHistory()
{
	mRecentConnInfoList = new ArrayList<RecentConnectionRecord>();
}
	/**
	 * Creates the shared instance on the first call; the public constructor still allows separate,
	 * unshared histories.
	 */
	public static RecentConnectionHistory getInstance()
    {
        if (mInstance == null) {
            mInstance = new RecentConnectionHistory();
        }
        return mInstance;
    }
	
	public void clearHistory()
	{
		mRecentConnInfoList.clear();
	}
	
	/**
	 * Returns the live list, so callers' changes alter the history itself.
	 */
	public ArrayList<RecentConnectionRecord> getRecentConnInfo()
	{		
		return mRecentConnInfoList;
	}
	
	/**
	 * Appends the given record itself, not a copy; null and repeated records are added as given.
	 */
	public void setRecentConnInfo(RecentConnectionRecord record)
	{
		mConnRecord = new RecentConnectionRecord();
		
		mConnRecord = record;
		
		mRecentConnInfoList.add(mConnRecord);					
	}
}
