package com.sollevel.usage;

import java.io.Serializable;

/**
 * Data usage of one network type ("WiFi" or "MDS") on a date.
 */
public class ByNetworkType extends DataUsage implements Serializable {
	private String mNetworkType;

	public ByNetworkType(String date, String networkType, long bytesTx, long bytesRx) {
		super(date, bytesTx, bytesRx);
		mNetworkType = networkType;
	}

	public String getNetworkType() {
		return mNetworkType;
	}

	@Override
	public String toString() {
		return String.format("%s:%s tx=%d rx=%d", getDate(), mNetworkType, getBytesTx(), getBytesRx());
	}
}
