/*
 * Groups one Wi-Fi usage record and a list of cellular usage records and serialises them as one
 * JSON object under the "wifiusg" and "cellusg" keys. The Builder accumulates the cellular list,
 * and the built record keeps a reference to that same list instance.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageRecord extends Record {
	
	private static final String TAG = "OM.UsageRecord";

	private WiFiUsageRecord mWiFiUsageRecord;
	private List<CellUsageRecord> mCellUsageRecord;
	
	private UsageRecord(Builder build) {
		super(build);
		mWiFiUsageRecord = build.mWiFiUsageRecord;
		mCellUsageRecord = build.mCellUsageRecord;
	}
	
	/**
	 * Only non-null cellular entries go into the array, and "cellusg" is written only if at least
	 * one remains, so an empty list adds no key. A JSONException is logged and the partial object
	 * is returned.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject result = new JSONObject();
		try {
			if (mWiFiUsageRecord != null)
				result.put("wifiusg", mWiFiUsageRecord.getJSONObject());
			
			if (mCellUsageRecord != null) {
				JSONArray cellUsageArray = new JSONArray();
				JSONObject cellUsageObj = null;
				for (CellUsageRecord cellUsage:mCellUsageRecord) {
					cellUsageObj = cellUsage.getJSONObject();
					if (cellUsageObj != null) {
						cellUsageArray.put(cellUsageObj);
					}
				}
				if (cellUsageArray.length() > 0) {
					result.put("cellusg", cellUsageArray);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return result;
	}
	
	public static class Builder extends Record.Builder {

		private WiFiUsageRecord mWiFiUsageRecord;
		private List<CellUsageRecord> mCellUsageRecord = new ArrayList<CellUsageRecord>();
	
		public Builder setWifiUsageRecord(WiFiUsageRecord wifiUsageRecord) {
			mWiFiUsageRecord = wifiUsageRecord;
			return this;
		}
		/**
		 * Appends rather than replaces, so two calls with lists of 2 and 3 give 5 entries; a null
		 * list makes addAll throw NullPointerException.
		 */
		public Builder setCellUsageRecord(List<CellUsageRecord> cellUsageRecord) {
			mCellUsageRecord.addAll(cellUsageRecord);
			return this;
		}

		@Override
		public UsageRecord build() {
			return new UsageRecord(this);
		}	
	}
	
}
