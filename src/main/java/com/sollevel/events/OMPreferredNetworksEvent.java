/*
 * Carries a list of preferred network SSIDs.
 */
package com.sollevel.events;

import java.util.List;

/*
 * OMPreferredNetworksEvent carries the list of preferred network SSIDs.
 * 
 */
public class OMPreferredNetworksEvent extends OMEvent {

	private List<String> mPreferredList;
	private boolean mIsPreferred;
	private String mSSID;
	
	/**
	 * Keeps the given list itself, not a copy. A null argument stays null, and later changes to
	 * the list show through getPreferredList.
	 */
	public OMPreferredNetworksEvent(List<String> preferredList) {
		mPreferredList = preferredList;
	}
	
	public List<String> getPreferredList() {
		return mPreferredList;
	}
	

	public String getSsid() {
		return mSSID;
	}
	
	public boolean isPreferred() {
		return mIsPreferred;
	}
}
