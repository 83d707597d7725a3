/*
 * Sends connection-related analytics to the client tracker. handleEvent dispatches each supported
 * event type to a dedicated overload, and all other events are ignored. Each overload pulls fields
 * from its event and either sends a plain event (category, action, label, value) or encodes
 * key/value pairs with AnalyticUtil.getCustomParam into a custom dimension sent with the event.
 * The FHIS path walks nested OMAccumulator trees. The helpers that read config and preferences use
 * the Context captured by the singleton on its first creation.
 */
package com.sollevel.analytics.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper implements IAnalyticsHelper
{
	/**
	 * Default category for most events here; the manual and favourite network senders use their
	 * own categories instead.
	 */
	private String category = ClientTrackerConstants.Category.CONNECTION.toString().toLowerCase();
	private ClientTracker mClientTracker;
	private long value = 1;
	private static ConnectionAnalyticsHelper mInstance = null;
	private static final String TAG = "OM."+ConnectionAnalyticsHelper.class.getSimpleName();
	private Context mContext;
	private boolean mCacheHotspots = false;
	private List<String> mCachedHotspotList;
	private static final String COMMA = ",";
	private static final String EQUAL = "=";
	
	private ConnectionAnalyticsHelper(Context context, ClientTracker clientTracker)
	{
		mContext = context;
		mClientTracker = clientTracker;
	}
	
	/**
	 * Only the first call creates the singleton, so the context and tracker passed then are used
	 * for its whole life.
	 */
	public static ConnectionAnalyticsHelper getInstance(Context context, ClientTracker clientTracker)
	{
		if (mInstance == null)
		{
			mInstance = new ConnectionAnalyticsHelper(context, clientTracker);
		}
		return mInstance;
	}
	
	public void sendVisibleNetworks(OMVisibleWifiNetworksEvent visibleNetworksEvent)
	{
		List<WiFiNetwork> networks = visibleNetworksEvent.getListOfNetworks();
		// Only networks the network object flags as identified are counted; the total count is
		// only logged.
		long numOfIpass = 0;
		for (WiFiNetwork network : networks)
		{
			if (network.isIpassIdentifiedNetwork())
			{
				numOfIpass++;
			}
		}
		
		Log.v(TAG, "Sending Visible networks analytics");
		Log.v(TAG, "Num of networks = ", networks.size(), " Num of iPass Networks = " , numOfIpass);
		
		// The count becomes the label, for example three flagged networks among ten visible ones
		// gives "3".
		String visibleNetworks = String.valueOf(numOfIpass);
		
		// send the iPass visible networks
		mClientTracker.sendEvent(category, "visibleiPassNetworks", visibleNetworks, value);
	}
	
	private void sendConnectionAnalytics(OMFalsePositiveActionEvent falsePositiveEvent)
	{
		OMFalsePositiveActionEvent.FalsePositiveAction falseAct = falsePositiveEvent.getAction();
		String ssid = falsePositiveEvent.getSsid();
		String mac = falsePositiveEvent.getMacAddress();
		String profileId = falsePositiveEvent.getProfileId();
		String latitude = falsePositiveEvent.getmLat();
		String longitude = falsePositiveEvent.getmLon();
		
		String action = "";
		// Any other action leaves the action empty, and the event is still sent.
		if (falseAct == OMFalsePositiveActionEvent.FalsePositiveAction.ADD)
			action = "false+ve";
		else if (falseAct == OMFalsePositiveActionEvent.FalsePositiveAction.REMOVE)
			action = "false+veRemoved";
		
		long value = 1;
		
		Log.v(TAG, "Sending False positive analytics event");
		Log.v(TAG, "False Positive action = ", falseAct, " ssid = ", ssid, " profileId = ", profileId);
		
		// A LinkedHashMap keeps the insertion order ssid, mac, profileId, Lat, Lon in the encoded
		// string.
		Map<String,String> paramMap = new LinkedHashMap<String,String>();
		paramMap.put("ssid", ssid);
		paramMap.put("mac", mac);
		paramMap.put("profileId", profileId);
		paramMap.put("Lat", latitude);
		paramMap.put("Lon", longitude);
		
		String param = AnalyticUtil.getCustomParam(paramMap);
		
		Log.v(TAG, param);
		// send custom data
		mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(), 
				param, this.category,action, ssid, value);
	}
	
	private void sendConnectionAnalytics(OMManualNetworkChangeEvent omManual)
	{
		List<String> newManualList = omManual.getManualNetworks();
		String category = ClientTrackerConstants.Category.MANUAL_NETWORK.toString().toLowerCase();
		// The label is the list's toString form, for example "[netA, netB]"; a null list throws
		// here.
		mClientTracker.sendEvent(category, "Manual_Network_Change", newManualList.toString(), value);
	}
	
	private void sendConnectionAnalytics(OMPreferredNetworksEvent omFavorite)
	{
		List<String> newList = omFavorite.getPreferredList();
		Log.d(TAG, "Sending favorite networks list : ", newList);
		String category = ClientTrackerConstants.Category.FAVORITE_NETWORKS.toString().toLowerCase();
		// As with manual networks, the whole preferred list is sent as one label under its own
		// category.
		mClientTracker.sendEvent(category, "favorite_networks_change", newList.toString(), value);
	}
	
	private void sendConnectionAnalytics(OMMonthlyOnNetEvent monthlyEvent)
	{
		String month = monthlyEvent.getCurrentCal();
		
		Log.v(TAG, "Sending  analytics ", "monthlyOnNet");
		mClientTracker.sendEvent(category, "monthlyOnNet", month, value);
	}

	/**
	 * USER_CONN, OS_CONN and AUTO_CONN map to "man", "os" and "auto"; any other mode yields "".
	 */
	private String getConnMode(EnumConnectionMode connMode)
	{
		String eventActionConnMode = "";
		switch(connMode)
		{
		case USER_CONN:
			eventActionConnMode = "man";
			break;
		case OS_CONN:
			eventActionConnMode = "os";
			break;
		case AUTO_CONN:
			eventActionConnMode = "auto";
			break;
		}
		return eventActionConnMode;
	}
	
	private boolean isAppActivated()
	{
		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(mContext);
		// Activation is judged only by whether the stored state equals 2.
		return  appPrefs.getAppActivatedState() == 2;
	}
	
	/**
	 * Uses the sessionId of the last entry in the Authentication accumulator. It falls back to
	 * baseSessionId when there is no such accumulator, its list is empty or the last entry is not
	 * an OMAccumulator.
	 */
	private String getSessionId(OMAccumulator omAccumulator)
	{
		String sid = null;
		String baseSessionID = omAccumulator.getValue("baseSessionId");
		OMAccumulator omAuthAccumulator = omAccumulator.getAccumulator("Authentication");
		if ( omAuthAccumulator != null)
		{
			List<AbstractAccumulator> authList = omAuthAccumulator.getList();
			AbstractAccumulator aAcc = (authList != null && !authList.isEmpty()) ? authList.get(authList.size()-1) : null;
			if ( aAcc != null && aAcc instanceof OMAccumulator)
			{
				OMAccumulator authAcc = (OMAccumulator) aAcc;
				sid = authAcc.getValue("sessionId");
			}
			else
			{
				Log.e(TAG, "Invalid data iside AuthAccumulator");
				sid = baseSessionID;
			}
		}
		else
		{
			sid = baseSessionID;
		}
		return sid;
	}
	
	private void sendCustomData(Map<String, String> map, OMAccumulator omAccumulator, boolean isSuccess, String connectedNetwork) 
	{
		// The base session id is only used when there is no Authentication accumulator.
		String baseSessionID = omAccumulator.getValue("baseSessionId");
		
		OMAccumulator omAuthAccumulator = omAccumulator.getAccumulator("Authentication");
		if ( omAuthAccumulator != null)
		{
			List<AbstractAccumulator> abslist = omAuthAccumulator.getList();
			// With an Authentication accumulator, one event is sent per OMAccumulator entry. Each
			// event carries that entry's sessionId, authMethod and connectionStatusCode, and
			// entries of any other type are skipped.
			for (AbstractAccumulator aAcc : abslist)
			{
				if ( aAcc != null && aAcc instanceof OMAccumulator)
				{
					OMAccumulator authAcc = (OMAccumulator) aAcc;
					String sid = authAcc.getValue("sessionId");
					Map<String, String> params = new LinkedHashMap<String, String>();
					// sid goes in first so it leads the encoded string. If the caller's map also
					// has a "sid" key, putAll replaces its value but keeps the first position.
					params.put("sid", sid);
					params.putAll(map);
					params.put("auth", authAcc.getValue("authMethod"));
					params.put("csc", authAcc.getValue("connectionStatusCode"));
					params.put("ssid", connectedNetwork);
					
					String customParam = AnalyticUtil.getCustomParam(params);
					Log.v(TAG, "ConnectionAnalytics data : ", customParam);
					String status = (isSuccess ? "success" : "fail");
					mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(), 
							customParam, category, "connection_result", status, value);
				}
			}
		}
		else
		{
			
			Map<String, String> params = new LinkedHashMap<String, String>();
			// Without auth entries, sid is added only if the base session id is non-empty and the
			// app counts as activated; otherwise the parameters start with the caller's map.
			if ( !StringUtil.isNullOrEmpty(baseSessionID) && isAppActivated())
				params.put("sid", baseSessionID);
			params.putAll(map);
			// Here the status code comes from the top-level accumulator rather than from an auth
			// entry.
			params.put("csc", omAccumulator.getValue("connectionStatusCode"));
			params.put("ssid", connectedNetwork);
			
			String customParam = AnalyticUtil.getCustomParam(params);
			Log.v(TAG, "ConnectionAnalytics data : ", customParam);
			String status = (isSuccess ? "success" : "fail");
			mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(), 
					customParam, category, "connection_result", status, value);
		}
	}
	
	private void sendConnectionAnalytics(OMConnectionAnalyticsEvent omAnalytics) 
	{
		// Only the FHIS analytic type is handled; other types send nothing.
		if ( omAnalytics.getType() == OMConnectionAnalyticsEvent.AnalyticType.FHIS)
		{
			OMAccumulator omAccumulator = omAnalytics.getAccumulator();
			sendFhisAnalytics(omAccumulator);
		}
	}
	
	private void sendFhisAnalytics(OMAccumulator omAccumulator)
	{
		String profileID = Config.getInstance(mContext).getProfileID();
		if ( omAccumulator != null)
		{
			// errCode starts as "" rather than null, so the event below is still sent when the
			// nested FHIS login info is absent. Only a null from getValue suppresses it.
			String errCode = "";
			String ssid = "";
			
			OMAccumulator networkInfo = omAccumulator.getAccumulator("NetworkInfo");
			
			if ( networkInfo != null)
				ssid = networkInfo.getValue("ssid");
			
			// The AmIOnTrace accumulator is only a gate; the Authentication, FHIS and
			// FhisLoginInfo chain is then read from the root accumulator, not from the trace.
			OMAccumulator trace = omAccumulator.getAccumulator("AmIOnTrace");
			if ( trace != null)
			{
				OMAccumulator auth = omAccumulator.getAccumulator("Authentication");
				if ( auth != null)
				{
					OMAccumulator fhis = auth.getAccumulator("FHIS");
					if ( fhis != null)
					{
						OMAccumulator fhisInfo = fhis.getAccumulator("FhisLoginInfo");
						if ( fhisInfo != null)
						{
							errCode = fhisInfo.getValue("sqmFhisErrorCode");
						}
					}
				}
			}
			
			if ( errCode != null)
			{
				Log.d(TAG, "Sending  analytics ", "monthlyOnNet");
				// ssid and profile ID are only logged; neither is part of the event sent.
				Log.d(TAG, "ssid = ",ssid,"profile ID = ", profileID);
				// The error code is converted with NumberUtil.getInteger and judged by
				// FHISAuthNotification, giving the label "success" or "failed" with value 1.
				if ( FHISAuthNotification.isLoginSucceeded( NumberUtil.getInteger(errCode)) )
				{
					mClientTracker.sendEvent(ClientTrackerConstants.Category.CONNECTION.toString()
							.toLowerCase(), "FHIS", "success", 1L);
				}
				else
				{
					mClientTracker.sendEvent(ClientTrackerConstants.Category.CONNECTION.toString()
							.toLowerCase(), "FHIS", "failed", 1L);
				}
			}
		}
	}
	
	private void sendConnectionAnalytics(OMOnNetEvent omOnNetEvent)
	{
		boolean isSuccess = omOnNetEvent.isSuccess();
		String ssid = omOnNetEvent.getSsid();
		String latitude = omOnNetEvent.getLatitude();
		String longitude = omOnNetEvent.getLongitude();
		String profileID = omOnNetEvent.getProfileId();
		
		String eventAction = "";
		// Success and failure only choose the action name; the event label is null and the
		// location pair goes into the LocationInfo_Params dimension.
		if ( isSuccess)
			eventAction = "first5OnNetSuccess";
		else
			eventAction = "first5OnNetFailure";
		
		Log.v(TAG, "Sending Monthly OnNet analtics");
		
		Map<String,String> paramMap = new LinkedHashMap<String,String>();
		paramMap.put("Lat", latitude);
		paramMap.put("Lon", longitude);
		
		String param = AnalyticUtil.getCustomParam(paramMap);
		Log.d(TAG, param);
		// send custom data
		mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.LocationInfo_Params.index(), 
				param, this.category,eventAction, null, value);
	}
	
	private void sendConnectionAnalytics(OMConnectionCaptchaEvent omConnectionCaptcha)
	{
		String action = omConnectionCaptcha.getCaptchaType();
		String ssid = omConnectionCaptcha.getSsid();
		long time = omConnectionCaptcha.getTimeElapsed();
		// Integer division by 1000 truncates, so 4500 gives "4".
		String timeElapsed = Long.toString((time/1000));
		// With captcha type "web", ssid "Cafe" and 4500 elapsed, the label is "web_Cafe_4".
		String label =  action + "_" + ssid + "_" + timeElapsed;
		
		Log.v(TAG, "Sending Captcha analytics");
		Log.v(TAG, "action = ", action, " ssid = ",ssid," time elapsed = ",time);
		mClientTracker.sendEvent(category, "captchaNetwork", label, value);
	}
	
	@Override
	public void handleEvent(OMEvent event)
	{
		// Only the first matching instanceof branch runs, and events of any other type are
		// dropped.
		if (event instanceof OMVisibleWifiNetworksEvent)
		{
			sendVisibleNetworks((OMVisibleWifiNetworksEvent)event);
		}
		else if ( event instanceof OMFalsePositiveActionEvent)
		{
			// false positive 
			sendConnectionAnalytics((OMFalsePositiveActionEvent)event);
		}
		else if ( event instanceof OMConnectionCaptchaEvent)
		{
			// captcha analytics
			sendConnectionAnalytics((OMConnectionCaptchaEvent)event);
		}
		else if ( event instanceof OMManualNetworkChangeEvent)
		{
			sendConnectionAnalytics((OMManualNetworkChangeEvent)event);
		}
		else if ( event instanceof OMPreferredNetworksEvent)
		{
			sendConnectionAnalytics((OMPreferredNetworksEvent)event);
		}
		else if ( event instanceof OMOnNetEvent)
		{
			sendConnectionAnalytics((OMOnNetEvent)event);
		}
		else if ( event instanceof OMMonthlyOnNetEvent)
		{
			sendConnectionAnalytics((OMMonthlyOnNetEvent)event);
		}
		else if ( event instanceof OMConnectionAnalyticsEvent)
		{
			sendConnectionAnalytics((OMConnectionAnalyticsEvent)event);
		}
	}
}
