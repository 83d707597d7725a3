/*
 * Turns app events about activation, client ID, profile replacement and network updates into
 * analytics hits on a ClientTracker. handleEvent picks a sender by the event's runtime type and
 * ignores every other event. Activation sends an event carrying "act" and "src" parameters in the
 * Activation_Params dimension, then a batch of dimensions holding client ID (success only),
 * install ID and profile ID. Replace-profile and network-update map their state to a label and
 * send a profile-category event with value 1. getInstance shares one instance that holds the
 * context and tracker for all senders.
 */
package com.sollevel.analytics.util;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.analytics.ClientTrackerConstants.Dimension;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMReplaceProfileEvent.ReplaceProfileState;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.events.OMUpdateNetworkEvent.UpdateState;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileChangeAnalyticHelper implements IAnalyticsHelper{
	
	/**
	 * Lowercased PROFILE category name, shared by the replace-profile and network-update events.
	 */
	private static final String category = ClientTrackerConstants.Category.
			PROFILE.toString().toLowerCase();
	/**
	 * Every replace-profile and network-update event counts as one occurrence.
	 */
	private static final long value = 1;
	private static final String TAG = "OM.ProfileChangeAnalyticHelper";
	private static ProfileChangeAnalyticHelper mInstance = null;
	private Context mContext = null;
	private ClientTracker mClientTracker = null;

	public ProfileChangeAnalyticHelper(Context context, ClientTracker tracker) {
		mContext = context;
		mClientTracker = tracker;
	}
	
	/**
	 * The first call creates the instance; later calls return it and ignore their context and
	 * tracker.
	 */
	public static ProfileChangeAnalyticHelper getInstance(Context context, ClientTracker tracker){
		if ( mInstance == null)
			mInstance = new ProfileChangeAnalyticHelper(context, tracker);
		return mInstance;
	}

	private void sendActivationAnalytics(OMActivationEvent event) {
		boolean isSuccess = event.getResult();
		ActivationMode nMode = event.getType();
		sendActivationAnalytics(event.isBundle(), nMode, isSuccess);	
	}
	
	/**
	 * Reads the profile ID from both Config and UserPref, plus client ID and device ID, then sends
	 * the event hit before the dimension batch.
	 */
	private void sendActivationAnalytics(boolean isBundle, ActivationMode nMode, boolean isSuccess) {
		String strprofileConfigId = Config.getInstance(this.mContext).getProfileID();
		String strProfileUserId = UserPref.getInstance(this.mContext).getProfileID();
		String clientID = ApplicationPrefs.getInstance(this.mContext).getClientID();
		String deviceId = DeviceInfo.getSecuredDeviceId(this.mContext);

		Log.d(TAG, "Category = ", ClientTrackerConstants.Category.ACTIVATION.toString(),
				" mode = ", nMode.toString());
		String strCustomDim = "";
		String strLabel = "";
		// Insertion order is kept, so the batch goes out as client ID (success only), then install
		// ID, then profile ID.
		Map<Integer, String> mapDimension = new LinkedHashMap<Integer, String>();
		if (isSuccess) {
			strLabel = "activated";
			mapDimension.put(Dimension.Client_ID.index(), clientID);
		}
		else {
			strLabel = "failed";
		}
		// For example, a successful EMAIL activation yields act=1 and src=email.
		String strCustomParamAct = isSuccess ? "1" : "0";
		String strCustomParamSrc = "";
		switch (nMode) {
		case NONE:
			// With no explicit mode, a bundle wins; otherwise "regular" when the Config and
			// UserPref profile IDs match, and "finder" when they differ or the Config ID is null.
			if (isBundle)
				strCustomParamSrc = "bundle";
			else
				strCustomParamSrc = (strprofileConfigId != null && strprofileConfigId.equals(strProfileUserId)) ? "regular" : "finder";				
			break;
		case DEFAULT_ACTIVATE:
			strCustomParamSrc = "default";
			break;
		case EMAIL:
			strCustomParamSrc = "email";
			break;
		case URL_DRIVEN:
			strCustomParamSrc = "url";
			break;
		case WEB_WIZARD:
			strCustomParamSrc = "web";
			break;
		case PIN_PROFILEID:
			strCustomParamSrc = "pin";
			break;
		// Modes not listed leave src as an empty string.
		default:
			break;
		}
		Map<String, String> mapParams = new LinkedHashMap<String, String>();
		mapParams.put("act", strCustomParamAct);
		mapParams.put("src", strCustomParamSrc);
		// Parameters are added as act then src, and that order carries into the combined dimension
		// value.
		strCustomDim = AnalyticUtil.getCustomParam(mapParams);
		Log.d(TAG,  "sending activation analytics : label:" , strLabel, " CD:" , strCustomDim);
		// The action is activation_result with label activated or failed and value 1.
		mClientTracker.sendCustomDimensionWithEvent(Dimension.Activation_Params.index(),
				strCustomDim,
				ClientTrackerConstants.Category.ACTIVATION.toString().toLowerCase(),
				"activation_result",
				strLabel,
				1L);
		mapDimension.put(Dimension.Install_ID.index(), deviceId);
		// A null Config profile ID leaves Profile_ID out of the batch, while Install_ID is always
		// included.
		if(strprofileConfigId != null)
		{
			mapDimension.put(Dimension.Profile_ID.index(), strprofileConfigId);
		}
		mClientTracker.sendCustomDimension(mapDimension);		
	}
	
	private void sendClientIDAnalytics(OMClientIDReceivedEvent event) {
		// A null event sends nothing.
		if(event != null) {
			String clientId = event.getClientID();
			Log.d(TAG, "OMClientIDReceivedEvent Sending ClientID:", clientId);
			mClientTracker.sendCustomDimension(Dimension.Client_ID.index(), clientId);
		}		
	}
	private void sendReplaceProfileAnalytics(OMReplaceProfileEvent event) {
		String label = "";
		ReplaceProfileState eState = event.getReplaceProfileState();
		// States other than ABORTED and COMPLETE still send, with an empty label.
		switch (eState) {
		case ABORTED:
			label = "abort";
			break;
		case COMPLETE:
			label = "success";
			break;
		default:
			break;

		}
		Log.d(TAG, "sending Analytics Replace profile attempted  Result = ",label);
		mClientTracker.sendEvent(category, "replace_profile", label, value);		
	}

	private void sendUpdateNetworkAnalytics(OMUpdateNetworkEvent event) {
		String sLabel = "";
		UpdateState eState = event.getUpdateState();
		// Any unlisted state sends the network_update event with an empty label.
		switch (eState) {
		case AVAILABLE:
			sLabel = "available";
			break;
		case FAILED:
			sLabel = "failed";
			break;
		case NOT_AVAILABLE:
			sLabel = "not_available";
			break;
		case SUCCESS:
			sLabel = "success";
			break;
		default:
			break;
		}
		Log.d(TAG, "sending analytics  UpdateNetworks result = ", sLabel);
		mClientTracker.sendEvent(category, "network_update", sLabel, value);

	}

	/**
	 * Only the four event types below produce analytics; all others pass through silently.
	 */
	@Override
	public void handleEvent(OMEvent event) {
		if (event instanceof OMUpdateNetworkEvent) {
			sendUpdateNetworkAnalytics((OMUpdateNetworkEvent)event);
		} else if (event instanceof OMReplaceProfileEvent) {
			sendReplaceProfileAnalytics((OMReplaceProfileEvent)event);			
		}else if (event instanceof OMActivationEvent) {
			sendActivationAnalytics((OMActivationEvent)event);			
		}else if ( event instanceof OMClientIDReceivedEvent) {
			sendClientIDAnalytics((OMClientIDReceivedEvent)event);
		}
	}

}
