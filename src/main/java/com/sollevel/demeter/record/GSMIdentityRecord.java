/*
 * Holds four cell identity integers, reads them from JSON in fromJson and writes them back in
 * getJSONObject. Integer.MAX_VALUE marks an unavailable field: getJSONObject leaves such fields
 * out. When all four are unavailable, it returns null rather than an empty object.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSMIdentityRecord extends Record
{
	private final static String TAG = "OM.GSMIdentityRecord";
	private int mCellId;
	private int mAreaCode;
	private int mCountryCode;
	private int mNetworkCode;
	
	public GSMIdentityRecord(Builder builder) 
    {
	    super(builder);
	    this.mCellId = builder.mCellId;
	    this.mAreaCode = builder.mAreaCode;
	    this.mCountryCode = builder.mCountryCode;
	    this.mNetworkCode = builder.mNetworkCode;
    }

	/**
	 * Returns null for null input. Missing keys read as Integer.MAX_VALUE, so an
	 * unavailable value that was dropped on output comes back as unavailable.
	 */
	public static GSMIdentityRecord fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			// The cast needs RecordFactory to return this Builder for argument 15, otherwise
			// ClassCastException is thrown.
			Builder builder = (Builder)RecordFactory.createBuilder(15);
			builder.addCellId(jsonObject.optInt("ci", Integer.MAX_VALUE));
			builder.addAreaCode(jsonObject.optInt("lac", Integer.MAX_VALUE));
			builder.addCountryCode(jsonObject.optInt("mc", Integer.MAX_VALUE));
			builder.addNetworkCode(jsonObject.optInt("mn", Integer.MAX_VALUE));
			return builder.build();
		}
		return null;
	}

    @Override
	public JSONObject getJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
		    // Integer.MAX_VALUE marks an unavailable value
		    if(mCellId != Integer.MAX_VALUE)
		        jsonObject.put("ci", mCellId);
		    if(mAreaCode != Integer.MAX_VALUE)
		        jsonObject.put("lac", mAreaCode);
		    if(mCountryCode != Integer.MAX_VALUE)
		        jsonObject.put("mc",mCountryCode);
		    if(mNetworkCode != Integer.MAX_VALUE)
		        jsonObject.put("mn",mNetworkCode);
		    
        }
		catch (JSONException e)
		{
			Log.e(TAG,"JSONException:", e.getMessage());
	    }
		
		// When this returns null, a caller that puts the result into another JSONObject gets no
		// key at all, because org.json's put removes the mapping for a null value. GSMRecord does
		// this under "it".
		return jsonObject.length() > 0 ? jsonObject : null;
	}
	
	public static class Builder extends Record.Builder
	{
		/**
		 * These default to 0, not Integer.MAX_VALUE. A builder with no setter called gives a
		 * record whose four fields are all written as 0.
		 */
		private int mCellId;
		private int mAreaCode;
		private int mCountryCode;
		private int mNetworkCode;
		
		public Builder addCellId(int cellId)
		{
			this.mCellId = cellId;
			return this;
		}
		
		public Builder addAreaCode(int areaCode)
		{
			this.mAreaCode = areaCode;
			return this;
		}
		
		public Builder addCountryCode(int countryCode)
		{
			this.mCountryCode = countryCode;
			return this;
		}
		
		public Builder addNetworkCode(int networkCode)
		{
			this.mNetworkCode = networkCode;
			return this;
		}
		
		@Override
		public GSMIdentityRecord build()
		{
			return new GSMIdentityRecord(this);
		}
	}
}
