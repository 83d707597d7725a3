/*
 * Combines an optional identity record and an optional signal record with an age value. It
 * converts them to and from a nested JSONObject whose children sit under "it" and "sig". fromJson
 * hands each child to that child's own fromJson, and getJSONObject asks each child for its own
 * JSON.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSMRecord extends BaseCellInfoRecord
{
	private final static String TAG = "OM.GSMRecord";
	private GSMSignalRecord mSignalRecord;
	private GSMIdentityRecord mIdentityRecord;
	
	public GSMRecord(Builder builder) 
	{
		super(builder);
		this.mSignalRecord = builder.mSignalRecord;
		this.mIdentityRecord = builder.mIdentityRecord;
		// The age is copied from this Builder's own field, which addAgeInNano sets.
		this.mAgeInNano = builder.mAgeInNano;
	}

	public static GSMRecord fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			Builder builder = (Builder)RecordFactory.createBuilder(23);
			builder.addAgeInNano(jsonObject.optLong("ag"));
			builder.addSignalRecord(GSMSignalRecord.fromJson(jsonObject.optJSONObject("sig")));
			// A missing or non-object "it" or "sig" makes optJSONObject return null. The child's
			// fromJson then returns null, and the child is left out on output. A missing "ag"
			// reads as 0.
			builder.addIdentityRecord(GSMIdentityRecord.fromJson(jsonObject.optJSONObject("it")));
			return builder.build();
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("ag", mAgeInNano);
			
			if (mIdentityRecord != null)
			    jsonObject.put("it", mIdentityRecord.getJSONObject());
			if (mSignalRecord != null)
			    jsonObject.put("sig", mSignalRecord.getJSONObject());
	    } catch (JSONException e) {
		    Log.e(TAG,"Exception:", e.getMessage());
	    }
		
		return jsonObject;
	}
	
	public static class Builder extends BaseCellInfoRecord.Builder
	{
		private long mAgeInNano;
		private GSMIdentityRecord mIdentityRecord;
		private GSMSignalRecord mSignalRecord;
		
		public Builder addAgeInNano(long age)
		{
			this.mAgeInNano = age;
			return this;
		}
		
		public GSMRecord.Builder addIdentityRecord(GSMIdentityRecord identityRecord)
		{
			this.mIdentityRecord = identityRecord;
			return this;
		}
		
		public GSMRecord.Builder addSignalRecord(GSMSignalRecord signalRecord)
		{
			this.mSignalRecord = signalRecord;
			return this;
		}
		
		@Override
		public GSMRecord build()
		{
			return new GSMRecord(this);
		}
	}
}
