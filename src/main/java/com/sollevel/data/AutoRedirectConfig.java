/*
 * Holds an auto redirect policy type and whether it is enabled; both are set by the constructor
 * and read through two getters.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.AutoRedirectPolicy;

/**
 * Class for storing the auto redirect policy configuration
 * 
 */
public class AutoRedirectConfig {
	AutoRedirectPolicy.Type mType;
	boolean isEnabled;
	public AutoRedirectConfig(AutoRedirectPolicy.Type type, boolean isEnable){
		this.mType    = type;
		this.isEnabled = isEnable;
	}
	public boolean getIsEnabled(){ return isEnabled; }
	public AutoRedirectPolicy.Type getType(){ return mType; }
}
