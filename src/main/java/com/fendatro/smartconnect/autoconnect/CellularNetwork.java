/*
 * Holds a snapshot of cellular connection details, read from an MdsNetwork once at construction
 * and filed under the fixed type name "mobile" passed to ActiveNetwork. No method here changes the
 * fields after construction. clone copies each field into a fresh instance built with the
 * no-argument constructor.
 */
package com.fendatro.smartconnect.autoconnect;

import com.sollevel.conn.mds.MdsNetwork;

public class CellularNetwork extends ActiveNetwork
{
	private String networkTypeStr;
	private String cellId;
	private String countryIso;
	private String deviceId;
	private String subscriberId;
	private String simOperator;
	private String simOperatorName;
	/**
	 * Numeric MDS type, which EnvironmentMonitor uses as the key of its cellular QoE cache.
	 */
	private int mdsNetworkType;
	private boolean roaming;
	
	/**
	 * Leaves every field at its default (null, 0 or false); clone fills them in afterwards.
	 */
	CellularNetwork ()
	{
		super("mobile");
	}
	
	CellularNetwork (MdsNetwork mds)
	{
		super("mobile");
		networkTypeStr = mds.getMdsNetworkTypeStr(); 
		cellId = mds.getCellId();
		countryIso = mds.getNetworkCountryIso();
		deviceId = mds.getDeviceId();
		subscriberId = mds.getSubscriberId();
		simOperator = mds.getSimOperator();
		simOperatorName = mds.getSimOperatorName();
		mdsNetworkType = mds.getMdsNetworkType();
		roaming = mds.isRoaming();
	}
	
	
	/**
	 * Copies through the getters; sharing the String references is enough because String is
	 * immutable.
	 */
	@Override
	public synchronized CellularNetwork clone()
	{
		// Make an independent copy.
		CellularNetwork clone = new CellularNetwork();
		clone.networkTypeStr = getNetworkTypeStr(); 
		clone.cellId = getCellId();
		clone.countryIso = getCountryIso();
		clone.deviceId = getDeviceId();
		clone.subscriberId = getSubscriberId();
		clone.simOperator = getSimOperator();
		clone.simOperatorName = getSimOperatorName();
		clone.mdsNetworkType = getMdsNetworkType();
		clone.roaming = isRoaming();
		return clone;
	}
	
	public String getCellId()
	{
		return cellId;
	}
	
	public String getCountryIso()
	{
		return countryIso;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public int getMdsNetworkType()
	{
		return mdsNetworkType;
	}
	
	public String getNetworkTypeStr()
	{
		return networkTypeStr;
	}
	
	public String getSimOperator()
	{
		return simOperator;
	}
	
	public String getSimOperatorName()
	{
		return simOperatorName;
	}
	
	public String getSubscriberId()
	{
		return subscriberId;
	}
	
	public boolean isRoaming()
	{
		return roaming;
	}
	
	/**
	 * Returns only the type string, which is null for an instance built with the no-argument
	 * constructor and never filled in.
	 */
	@Override
	public String toString()
	{
		return networkTypeStr;
	}
}
