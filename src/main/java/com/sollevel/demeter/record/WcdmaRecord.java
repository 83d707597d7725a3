/*
 * Holds one WCDMA cell sample: an age in nanoseconds plus optional signal and identity
 * sub-records, made through its Builder and converted to and from JSON. fromJson reads the keys
 * "ag", "sig" and "it" into a builder obtained from RecordFactory, and getJSONObject writes the
 * same keys back, so a record keeps these key names through a round trip.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaRecord extends BaseCellInfoRecord {

	private static final String TAG = "OM.WcdmaRecord";
    /**
     * Either sub-record may be null, for example when the JSON lacked it; getJSONObject then
     * leaves its key out.
     */
    private WcdmaSignalRecord mSignalRecord;
    private WcdmaIdentityRecord mIdentityRecord;

    /**
	 * Constructor for the builder
	 */
	public WcdmaRecord(WcdmaRecord.Builder builder) {
        super(builder);
        mSignalRecord = builder.mSignalRecord;
        mIdentityRecord = builder.mIdentityRecord;
        // Copies into mAgeInNano, which is not declared here and so comes from BaseCellInfoRecord.
        mAgeInNano = builder.mAgeInNano;
	}
	
	  //Builder class for the record class
	  public static class Builder extends BaseCellInfoRecord.Builder {
		  private WcdmaSignalRecord mSignalRecord;
		  private WcdmaIdentityRecord mIdentityRecord;
		  private long mAgeInNano;
		  
		  public WcdmaRecord.Builder addAgeInNano(long ageInNano) {
			  mAgeInNano = ageInNano;
			  return this;
		  }
		  
		  public WcdmaRecord.Builder addIdentityRecord(WcdmaIdentityRecord identityRecord) {
			  mIdentityRecord = identityRecord;
			  return this;
		  }
		  
		  public WcdmaRecord.Builder addSignalRecord(WcdmaSignalRecord signalRecord) {
			  mSignalRecord = signalRecord;
			  return this;
		  }
		  
		  public WcdmaRecord build() {
			  return new WcdmaRecord(this);
		  }		  
	  }
	
	  /**
	   * Builds a WcdmaRecord instance from a JSONObject
	   * @param jsonObject the JSONObject to decode.
	   * @return a WcdmaRecord instance if decode is successful, otherwise null.
	   */
	  public static WcdmaRecord fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			// The cast needs RecordFactory to return a WcdmaRecord.Builder for code 25.
			WcdmaRecord.Builder builder = (WcdmaRecord.Builder) RecordFactory.createBuilder(25);	
			// A missing "ag" gives 0, and a missing "sig" gives null through
			// WcdmaSignalRecord.fromJson.
			builder.addAgeInNano(jsonObject.optLong("ag"))
			.addSignalRecord(WcdmaSignalRecord.fromJson(jsonObject.optJSONObject("sig")))
			.addIdentityRecord(WcdmaIdentityRecord.fromJson(jsonObject.optJSONObject("it")));
			return builder.build();
		} else {
			return null;
		}
	  }
	  
	  /**
	   * Build and return a JSONObject containing all fields defined in the class.
	   */
	  @Override
	  public JSONObject getJSONObject() {
		  JSONObject jsonObject = new JSONObject();
		  try{
			  jsonObject.put("ag", mAgeInNano);
			  if (mIdentityRecord != null)
				  jsonObject.put("it", mIdentityRecord.getJSONObject());
			  if (mSignalRecord != null)
				  jsonObject.put("sig", mSignalRecord.getJSONObject());
		  } catch(JSONException e) {
			  Log.e(TAG, "Exception:", e.getMessage()); 
		  }
		  	return jsonObject;
	  }
}
