/*
 * Carries two byte counters, received and transferred, as longs, built through its Builder and
 * mapped to and from JSON under the keys "rxb" and "txb".
 */
package com.sollevel.demeter.record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a WiFi usage record
 */
public class WiFiUsageRecord extends Record {
	
	private static final String TAG = "OM.WiFiUsageRecord";
	
	private long mReceivedBytes;
	private long mTransferredBytes;
	
	/**
	 * Constructor for the builder
	 */
	
	public WiFiUsageRecord(WiFiUsageRecord.Builder builder) {
		super(builder);
		mReceivedBytes = builder.mReceivedBytes;
		mTransferredBytes = builder.mTransferredBytes;
	}
	
    //Builder class for the record class
	public static class Builder extends Record.Builder {
		
		private long mReceivedBytes;	// Received bytes
		private long mTransferredBytes;	// Transferred bytes
		
		public Builder() {
		}
		
		public Builder setReceivedBytes(long bytes) {
			this.mReceivedBytes = bytes;
			return this;
		}
		
		public Builder setTransferredBytes(long bytes) {
			this.mTransferredBytes = bytes;
			return this;
		}
		
		public WiFiUsageRecord build() {
			return new WiFiUsageRecord(this);
		}
	}

	/**
	 * Returns null for null input; otherwise takes a builder from RecordFactory with code 33,
	 * which must be a WiFiUsageRecord.Builder for the cast to work, and any absent key gives 0.
	 */
	public static WiFiUsageRecord fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			 WiFiUsageRecord.Builder builder =
					 (WiFiUsageRecord.Builder)RecordFactory.createBuilder(33);
			 builder.setReceivedBytes(jsonObject.optLong("rxb"))
			        .setTransferredBytes(jsonObject.optLong("txb"));
			 return builder.build();
		} else {
			return null;
		}
	}
	
	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		// Both counters are always written, so a record with no traffic serialises as
		// {"rxb":0,"txb":0}.
		try {
			jsonObject.put("rxb", mReceivedBytes);
			jsonObject.put("txb", mTransferredBytes);
		} catch (JSONException e) {
			e.getMessage();
		}
		return jsonObject;
	}
}
