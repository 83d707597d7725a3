/*
 * Reports events from the Themis network lookup and probe flow to analytics through a
 * ClientTracker, under the lowercased THEMIS category. handleEvent routes three event types to
 * overloads of sendEvent. False-positive and probe events each send one event whose label joins
 * the network's SSID and stripped BSSID. Find-AP responses are filtered: only non-cache entries
 * whose network, looked up in the NetworkService collection, is flagged as a false positive are
 * packed into a parameter map, and nothing is sent when none qualify.
 */
package com.sollevel.analytics.util;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.analytics.ClientTrackerConstants.Dimension;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMThemisProbeEvent.ProbeCompletionType;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisAPResponse.Source;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemisAnalyticsHelper implements IAnalyticsHelper{
	private static final String TAG = "OM.ThemisAnalyticsHelper";
	private static ThemisAnalyticsHelper mInstance = null;
	private Context mContext = null;
	private ClientTracker mClientTracker = null;	
	private String mCategory = ClientTrackerConstants.Category.THEMIS.toString().toLowerCase();
	/**
	 * Value sent with the category events; the probe overload passes 1L directly instead.
	 */
	private long mValue = 1;
	
	private ThemisAnalyticsHelper(Context context, ClientTracker tracker) {
		mContext = context;
		mClientTracker = tracker;
	}
	
	/**
	 * Keys the response JSON by SSID and source, for example an SSID of Cafe gives Cafe&src=
	 * followed by the source name. The same SSID and source twice keeps only the later JSON.
	 */
	private void appendThemisEvalData(String ssid, String jsonStr, Source source, Map<String, String> mapParams) {
		String label = String.format("%s&src=%s", ssid, source.toString());
		mapParams.put(label, jsonStr);
	}
	
	public static ThemisAnalyticsHelper getInstance(Context context, ClientTracker tracker) {
		if (mInstance == null) {
			mInstance = new ThemisAnalyticsHelper(context, tracker);
		}
		return mInstance;
	}
	
	/**
	 * Uses the first BSSID found in the network collection and stops there. It returns true only
	 * if that network's Themis status is known and it is a false positive. An empty list or no
	 * match gives false.
	 */
	private boolean isThemisStatusKnown(List<String> bssidList ) {
		WiFiNetwork wifiNw = null; 
		for(String bssid: bssidList) {
			wifiNw = NetworkService.getInstance(mContext).getNetworkCollection().findNetwork(bssid);
			if(wifiNw != null) 
				break;
		}
		return wifiNw != null && wifiNw.isThemisStatusKnown() ? wifiNw.isThemisFalsePositiveNetwork() : false;
	}
	
	private void sendEvent(OMThemisFalsePositiveResponseEvent event) {
		WiFiNetwork wifiNetwork = event.getNetwork();		
		// For example, SSID Cafe with stripped BSSID 0a1b gives Cafe-0a1b.
		String secondlabel = String.format("%s-%s", wifiNetwork.getSSID(), wifiNetwork.mStrippedBssid);
		mClientTracker.sendEvent(mCategory, "false_positives", secondlabel, mValue);
	}
	
	private void sendEvent(OMThemisFindAPResponseEvent event) {
		Map<String,String> mapParams = new LinkedHashMap<String,String>();	//insertion order is preserved
		// The request summary is inserted first, so it leads the combined parameter string.
		mapParams.put("req", ThemisAPRequest.getLogString(event.getNetworkRequestList()));
		
		boolean isSuccess = false;
		String secondLabel = "fail";
		// Only HTTP 200 responses are examined. Any other code leaves isSuccess false and returns
		// early, so this event only goes out with the label success.
		if(event.getResponseCode() == 200) {
			List<ThemisAPResponse> themisAPResponseList =  event.getScanListResponse();
			for(ThemisAPResponse themisAPResponse: themisAPResponseList) {
				if (themisAPResponse.getSource() == Source.CACHE) {
					continue; //we want to log only online responses
				}else if (isThemisStatusKnown( themisAPResponse.mBSSIDList) ) {
					String responseData = ThemisNetworksResponse.getResponseJsonString(
							themisAPResponse.getThemisNetworksResponse());
					appendThemisEvalData(themisAPResponse.mSSID,responseData, 
							themisAPResponse.getSource(), mapParams);
					isSuccess = true;
				}
				
			}
			secondLabel = "success";
		}
		
		// Also returns on a 200 response when every entry came from cache or none was a flagged
		// network.
		if(!isSuccess){
			return;
		}
		
		mapParams.put("typ", "themis");
		// Timings are added after the per-network entries, following typ.
		mapParams.put("dnsquerytime", String.format("%d", event.DnsQueryTime));
		mapParams.put("httpquerytime", String.format("%d", event.HttpQueryTime));
		String strCustomDim = AnalyticUtil.getCustomParam(mapParams);
		Log.v(TAG,"ThemisAnalyticsData : ", strCustomDim);
		mClientTracker.sendCustomDimensionWithEvent(Dimension.Extra_Params.index(),
				strCustomDim,
				mCategory,
				"query_results",
				secondLabel,
				mValue);
	}
	
	private void sendEvent(OMThemisProbeEvent event) {
		ProbeCompletionType eCompletionType = event.getCompletionType();
		String action = "probe_completion";
		switch (eCompletionType) {
			case SUCCESSFUL:
			case ABORTED:
			case FAILED:
				WiFiNetwork wifiNetwork = event.getProbingNetwork();
				String sLabel = eCompletionType.toString().toLowerCase();
				String secondlabel = String.format("%s-%s-%s", wifiNetwork.getSSID(), wifiNetwork.mStrippedBssid, sLabel);
				mClientTracker.sendEvent(mCategory, action, secondlabel, 1L);
		}
	}

	/**
	 * Other event types are ignored.
	 */
	@Override
	public void handleEvent(OMEvent event) {
		if (event instanceof OMThemisFindAPResponseEvent) {
			sendEvent((OMThemisFindAPResponseEvent)event);
		
		} else if (event instanceof OMThemisFalsePositiveResponseEvent) {
			sendEvent((OMThemisFalsePositiveResponseEvent)event);
		
		} else if (event instanceof OMThemisProbeEvent) {
			sendEvent((OMThemisProbeEvent)event);
		}
		
	}
	
	
}
