package com.sollevel.usage;

import java.io.Serializable;

/**
 * Data usage of one application over the billing period, as shown to the user.
 */
public class AppUsage implements Serializable {
	private final String mAppName;
	private final long mTotalBytes;

	public AppUsage(String appName, long totalBytes) {
		mAppName = appName;
		mTotalBytes = totalBytes;
	}

	public String getAppName() {
		return mAppName;
	}

	public long getTotalBytes() {
		return mTotalBytes;
	}
}
