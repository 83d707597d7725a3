/*
 * Turns each ACA state change event into a single analytics event on the client tracker.
 * handleEvent accepts only OMAcaStateChangeEvent and ignores every other event.
 * sendACAMigrationAnalytics does the mapping. It picks an action name from the ACA state. It
 * encodes the request and response fields of the event payload into a label string. It encodes the
 * activation status and credential type into a custom dimension value. All three go out in one
 * sendCustomDimensionWithEvent call.
 */
package com.sollevel.analytics.util;

import com.sollevel.aca.AcaMigrationDiagPayload;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.events.OMEvent;
import com.sollevel.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AcaAnalyticsHelper implements IAnalyticsHelper
{
	private static AcaAnalyticsHelper mInstance = null;
	private static final String TAG = "OM." + AcaAnalyticsHelper.class.getSimpleName();
	private static final String category = ClientTrackerConstants.Category.ACA.toString().toLowerCase();
	private static final long value = 1;
	private ClientTracker mClientTracker;
	private static final String ACA = "aca";
	private static final String ACA_SUCCESS = "success";
	private static final String ACA_MIGRATED = "aca_migrated";
	private static final String ACA_REISSUE_SUCCESS = "aca_reissue_success";
	private static final String ACA_DEACTIVATED = "deactivated";
	private static final String ACA_USER_SUSPENDED_DEATIVATED = "aca_user_suspended_deativated";
	private static final String REVERTED_NON_ACA = "nonaca";
	private static final String AUTO_ASSIGNED = "auto_assigned";
	private static final String MANUAL_ASSIGNED = "manual_assigned";

	private AcaAnalyticsHelper(ClientTracker clientTracker)
	{
		mClientTracker = clientTracker;
	}

	/**
	 * The first call creates the singleton and keeps its tracker; any tracker passed on later
	 * calls is ignored.
	 */
	public static AcaAnalyticsHelper getInstance(ClientTracker clientTracker)
	{
		if (mInstance == null)
		{
			mInstance = new AcaAnalyticsHelper(clientTracker);
		}
		return mInstance;
	}

	/**
	 * Sends ACA Migration action analytics
	 */
	private void sendACAMigrationAnalytics(OMAcaStateChangeEvent event)
	{
		try
		{
			// Both parameter sets come from the same payload and are read before any value is
			// used; a null payload throws here and reaches the catch below.
			AcaMigrationDiagPayload.RequestParams requestParams = event.getPayload().mRequestParams;
			AcaMigrationDiagPayload.ResponseParams responseParams = event.getPayload().mResponseParams;
			String action = "";
			boolean isActivation = false;
			OMAcaStateChangeEvent.AcaStateType acastate = event.getAcaState();
			// States not listed keep action "" and isActivation false, so they are reported like a
			// deactivation with an empty action. reverted_to_manual_assigned counts as an
			// activation, while both deactivated states count as non-activation.
			switch(acastate)
			{
				case aca_success:
					action = ACA_SUCCESS;
					isActivation = true;
					break;
				case aca_deactivated:
					action = ACA_DEACTIVATED;
					isActivation = false;
					break;
				case aca_user_suspended_deactivated:
					action = ACA_USER_SUSPENDED_DEATIVATED;
					isActivation = false;
					break;
				case reverted_to_manual_assigned:
					action = REVERTED_NON_ACA;
					isActivation = true;
					break;
				case aca_reissue_success:
					action = ACA_REISSUE_SUCCESS;
					isActivation = true;
					break;
			}

			Log.i(TAG, "sendACAMigrationAnalytics action:", action);
			
			Map<String, String> map = new HashMap<String, String>();
			// Every value is lowercased, so a null from any getter throws NullPointerException.
			// The catch then only logs it and no event is sent.
			map.put("acareq", requestParams.getRequestType().toString().toLowerCase());
			map.put("acaresp", responseParams.getAcaMigarationResponseCode().toLowerCase());
			map.put("guid", requestParams.getGuid().toLowerCase());
			map.put("emailid", requestParams.getEmailaddress().toLowerCase());
			map.put("compid", requestParams.getCustomerid().toLowerCase());
			map.put("dialerid", requestParams.getDialerId().toLowerCase());
			map.put("profileId", requestParams.getProfileid().toLowerCase());
			map.put("httperror", responseParams.getError().toLowerCase());
			map.put("httprespcode",responseParams.getHttpResponseCode().toLowerCase());
			
			// The encoded request and response string becomes the event label passed to the
			// tracker below.
			String ActivationParams = AnalyticUtil.getCustomParam(map);
			
			String label = "";
			// The request fields are already encoded, so the map is emptied and reused for the
			// status parameters; without the clear they would leak into the dimension value.
			map.clear();
			if(isActivation)
			{
				map.put("act", "1");
				// A credential type other than the three checked leaves label empty, so credtype
				// is sent as "".
				EnumCredentialType type = event.getCredType();
				if(type == EnumCredentialType.AUTO_ASSIGNED)
				{
					label = AUTO_ASSIGNED;
				}
				else if(type == EnumCredentialType.ACA_MIGRATED)
				{
					label = ACA_MIGRATED;
				}
				else if(type == EnumCredentialType.MANUAL_ASSIGNED)
				{
					label = MANUAL_ASSIGNED;
				}
				map.put("credtype", label);
			}
			else
			{
				// For non-activation, credtype is never looked at; the source is always the fixed
				// "aca" marker.
				map.put("act", "0");
				map.put("src", ACA);
			}
			String ActivationStatusParams = AnalyticUtil.getCustomParam(map);
			// The status string goes into the Activation_Params dimension, the action becomes the
			// event action, the request and response string becomes the label, and the value is
			// always 1.
			mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Activation_Params.index(), ActivationStatusParams, category.toLowerCase(), action, ActivationParams, value);
		}
		catch (Exception e)
		{
			// Any failure while collecting the parameters is only logged
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void handleEvent(OMEvent event)
	{
		if (event instanceof OMAcaStateChangeEvent)
		{
			sendACAMigrationAnalytics((OMAcaStateChangeEvent) event);
		}
	}
}
