/*
 * Gives callers the preference profile that is currently active through a single getter.
 */
package com.fendatro.smartconnect;

public interface PreferenceProfileManager {
	public ISMCPreferenceProfile getActive();
}
