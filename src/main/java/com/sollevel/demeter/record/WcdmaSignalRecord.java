package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record class that represents a WCDMA cell corresponding Signals' fields
 */

public class WcdmaSignalRecord extends Record{
	
	private static final String TAG = "OM.ScanRecord";
	
	private int mSignalStrength;
	private int mSignalLevel;
	private int mAsuSignalLevel;
	
	/**
	 * Constructor for the builder
	 */
	public WcdmaSignalRecord(WcdmaSignalRecord.Builder builder) {
		super(builder);
		mSignalStrength = builder.mSignalStrength;
		mSignalLevel = builder.mSignalLevel;
		mAsuSignalLevel = builder.mAsuSignalLevel;
	}
	  
	 //Builder class for the record class
	  public static class Builder extends Record.Builder {
		  private int mSignalStrength;
		  private int mSignalLevel;
		  private int mAsuSignalLevel;
		  
		  public WcdmaSignalRecord.Builder addAsuSignalLevel(int asuSignalLevel) {
			  mAsuSignalLevel = asuSignalLevel;
			  return this;
		  }
		  
		  public WcdmaSignalRecord.Builder addSignalLevel(int signalLevel) {
			  mSignalLevel = signalLevel;
			  return this;
		  }
		  
		  public WcdmaSignalRecord.Builder addSignalStrength(int signalStrength) {
			  mSignalStrength = signalStrength;
			  return this;
		  }
		  
		  public WcdmaSignalRecord build() {
			  return new WcdmaSignalRecord(this);
		  }
	  }
	  
	  /**
	   * Builds a WcdmaSignalRecord instance from a JSONObject
	   * @param jsonObject the JSONObject to decode.
	   * @return a WcdmaSignalRecord instance if decode is successful, otherwise null.
	   */
	  public static WcdmaSignalRecord fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			// The cast holds only while the factory returns a WcdmaSignalRecord.Builder for this
			// key.
			WcdmaSignalRecord.Builder builder = (WcdmaSignalRecord.Builder) RecordFactory.createBuilder(22);
			// optInt gives 0 for a missing or non-numeric key, so an absent field reads the same
			// as a real 0.
			builder.addSignalLevel(jsonObject.optInt("ll"))
			.addAsuSignalLevel(jsonObject.optInt("asu"))
			.addSignalStrength(jsonObject.optInt("ss"));
			return builder.build();
		} else {
			return null;
		}
	  }

	  /**
	   * Build and return a JSONObject containing all fields defined in the class.
	   */
	  public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
		  // Keys "ss", "ll" and "asu" must match the ones read in fromJson. All three are always
		  // written, so a round trip keeps every value.
		  jsonObject.put("ss", mSignalStrength);
		  jsonObject.put("ll", mSignalLevel);
		  jsonObject.put("asu", mAsuSignalLevel);
		} catch (JSONException e) {
		   // On failure the object is still returned, holding whatever keys were put before the
		   // error.
		   Log.e(TAG, "Exception:", e.getMessage()); 
		}
	    return jsonObject; 
	  }
}
