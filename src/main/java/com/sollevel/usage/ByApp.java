/*
 * Records one app's transmitted and received byte counts for a date, with its name, package name
 * and process id; the copy constructor takes every field from the source.
 */
package com.sollevel.usage;

import java.io.Serializable;

public class ByApp extends DataUsage implements Serializable {
	private String mAppName;
	private String mPackageName;
	private int mPid;
	
	public ByApp(ByApp copy) {
		super(copy.getDate(), copy.getBytesTx(), copy.getBytesRx());
		mAppName = copy.mAppName;
		mPackageName = copy.mPackageName;
		mPid = copy.mPid;
	}
	
	public ByApp(String date, String appName, String packageName, int pid, long bytesTx, long bytesRx) {
		super(date, bytesTx, bytesRx);
		mAppName = appName;
		mPackageName = packageName;
		mPid = pid;
	}
	
	public String getAppName() {
		return mAppName;
	}
	
	public String getKey() {
		// The name and pid are joined by a colon, so name Mail with pid 1234 gives Mail:1234 and
		// two processes of one app get separate keys.
		return mAppName + ":" + Integer.toString(mPid);
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	public int getPid() {
		return mPid;
	}
	
	@Override
	public String toString() {
		return String.format("%s:%s:%d tx=%d rx=%d", mAppName, mPackageName, mPid, getBytesTx(), getBytesRx());
	}

}
