package com.sollevel.data;

/** 
 * Purpose of this class is to provide support for grade entry 
 * present in the grades table. Basically one row of the grades 
 * table is represented by this class. 
 */ 
public class Grade implements Comparable<Grade> 
{ 
	private float mMinThreshold; 
	private int mScore; 
	private ConnectionsProfilerXml.QosUnit mUnit; 
	 
	Grade(float minthresh, int minscore, ConnectionsProfilerXml.QosUnit unit) 
	{ 
		mMinThreshold = minthresh; 
		mScore = minscore; 
		mUnit = unit; 
	} 
	 
	public float getMinThreshold() 
	{ 
		return mMinThreshold; 
	} 
 
	public int getMinScore() 
	{ 
		return mScore; 
	} 
	 
	public ConnectionsProfilerXml.QosUnit getUnit() 
	{ 
		return mUnit; 
	} 

	@Override
	public int compareTo(Grade o) { 
		// Grades are ordered by score only. Two grades with the same score compare as 0 even when
		// their thresholds or units differ.
		if (this.equals(o)) { 
			return 0; 
		} else if (mScore < o.mScore) { 
			return -1; 
		} else if (mScore > o.mScore) { 
			return 1; 
		} 
		 
		return 0; 
	} 
}
