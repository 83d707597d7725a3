/*
 * Holds three signal integers and converts them to and from a flat JSONObject with keys "ss", "ll"
 * and "asu". There is no unavailable marker as in GSMIdentityRecord: all three fields are always
 * written, and fromJson reads a missing key as 0.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSMSignalRecord extends Record 
{
	private final static String TAG = "OM.GSMSignalRecord";
	private int mSignalStrength;
	private int mSignalLevel;
	private int mAsuSignalLevel;
	
	public GSMSignalRecord(Builder builder) 
	{
		super(builder);
		this.mSignalStrength = builder.mSignalStrength;
		this.mSignalLevel = builder.mSignalLevel;
		this.mAsuSignalLevel = builder.mAsuSignalLevel;
	}

	public static GSMSignalRecord fromJson(JSONObject jsonObject) {
		// Null input gives null, which lets GSMRecord leave its "sig" child out when it is absent.
		if (jsonObject != null) {
			// The cast needs RecordFactory to return this Builder for argument 16.
			Builder builder = (Builder)RecordFactory.createBuilder(16);
			builder.addSignalLevel(jsonObject.optInt("ll"));
			builder.addAsuSignalLevel(jsonObject.optInt("asu"));
			builder.addSignalStrength(jsonObject.optInt("ss"));
			return builder.build();
		}
		return null;
	}
	
	@Override
	public JSONObject getJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("ss", mSignalStrength);
			jsonObject.put("ll", mSignalLevel);
			jsonObject.put("asu", mAsuSignalLevel);
	    }
		catch (JSONException e)
		{
			Log.e(TAG,"Exception:", e.getMessage());
		}
		
		return jsonObject;
	}
	
	public static class Builder extends Record.Builder
	{
		private int mSignalStrength;
		private int mSignalLevel;
		private int mAsuSignalLevel;
		
		public Builder addSignalStrength(int signalStrength)
		{
			this.mSignalStrength = signalStrength;
			return this;
		}
		
		public Builder addSignalLevel(int signalLevel)
		{
			this.mSignalLevel = signalLevel;
			return this;
		}
		
		public Builder addAsuSignalLevel(int asuSignalLevel)
		{
			this.mAsuSignalLevel = asuSignalLevel;
			return this;
		}
		
		@Override
		public GSMSignalRecord build()
		{
			return new GSMSignalRecord(this);
		}
	}
}
