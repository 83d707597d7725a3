/*
 * Wraps optional flight-information sub-records under a provider id and serialises them in
 * getJSONObject; no reader is shown. The provider id goes under "pid". The Gogo record's JSON is
 * placed under a key chosen by that id, and the United record's JSON goes under "flt1" whenever it
 * is present.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightInfoRecord extends Record 
{
	private final GogoFlightInfoRecord mGogoFlightInfoRecord;
	private final UnitedInflightInfoRecord mUnitedInflightInfoRecord;
	private final String mProviderId;
	
	private static final String TAG = "SMC.FlightInfoRecord";
	 
	FlightInfoRecord(Builder builder) 
	{
		super(builder);
		this.mProviderId = builder.mProviderId;
		this.mGogoFlightInfoRecord = builder.mGogoFlightInfoRecord;
		this.mUnitedInflightInfoRecord = builder.mUnitedInflightInfoRecord;
	}

	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			// A null provider id removes "pid" rather than storing null.
			jsonObject.put("pid", mProviderId);
			// The Gogo record is written only for provider id "GC.1" (key "gc1") or "FLT.2" (key
			// "flt2"); any other id leaves it out. The id must be non-null here because equals is
			// called on it.
			if (mGogoFlightInfoRecord != null) {
				if (mProviderId.equals("GC.1")){
				    jsonObject.put("gc1", mGogoFlightInfoRecord.getJSONObject());
				} else if (mProviderId.equals("FLT.2")){
				    jsonObject.put("flt2", mGogoFlightInfoRecord.getJSONObject());
                }
			}
			if (mUnitedInflightInfoRecord != null) {
				jsonObject.put("flt1", mUnitedInflightInfoRecord.getJSONObject());
			}
			
		} catch (JSONException e) {
			Log.e(TAG,"JSONException:", e.getMessage());
		}
		return jsonObject;
	}
	
	public static class Builder extends Record.Builder 
	{
		private String mProviderId;
		private GogoFlightInfoRecord mGogoFlightInfoRecord;
		private UnitedInflightInfoRecord mUnitedInflightInfoRecord;
		
		public Builder addGogoFlightInfoRecord(GogoFlightInfoRecord gogoFlightInfoRecord)
		{
			this.mGogoFlightInfoRecord = gogoFlightInfoRecord;
			return this;
		}
		
		public Builder addProviderId(String providerId)
		{
			this.mProviderId = providerId;
			return this;
		}
		
		public Builder addUnitedFlightInfoRecord(UnitedInflightInfoRecord unitedFlightInfoRecord)
		{
			this.mUnitedInflightInfoRecord = unitedFlightInfoRecord;
			return this;
		}
		
		@Override
		public FlightInfoRecord build() 
		{
			return new FlightInfoRecord(this);
		}
	}
}
