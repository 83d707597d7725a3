/*
 * Carries flight details (identifiers, route codes, departure time and a synthetic flag) from a
 * Builder into a record and writes them as one JSON object under the short keys listed below.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.JsonUtils;

import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * fid: <String> >> Flight GUID
 * fn: <String> >> Flight Number
 * nn: <String> >> Nose Number
 * oiata: <String> >> IATA Origin (Departure)
 * aiata: <String> >> IATA Arrival (Destination)
 * dep: <String> >> Flight Departure Time
 * syn: <boolean> >> synthetic
 *
 */

public class UnitedInflightInfoRecord extends Record {
	
	private String mFlightGUID;
	private String mFlightNumber;
	private String mNoseNumber;
	private String mOriginIATA;
    private String mArrivalIATA;
    private String mDepartureTime;
    private boolean mSynthetic;

	/**
	 * Takes every field from the builder; strings never set stay null and the flag stays false.
	 */
	private UnitedInflightInfoRecord(Builder build) {
		super(build);
		mFlightGUID = build.mFlightGUID;
		mFlightNumber = build.mFlightNumber;
		mNoseNumber = build.mNoseNumber;
		mOriginIATA = build.mOriginIATA;		
		mArrivalIATA = build.mArrivalIATA;
		mDepartureTime = build.mDepartureTime;
		mSynthetic = build.mSynthetic;
	}

	/**
	 * Delegates each write to JsonUtils.setValue, so how null strings are handled is decided
	 * there. Unlike the other records here, this method writes no start or end timestamp.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject event = new JSONObject();
		JsonUtils.setValue(event, "fid", mFlightGUID);
		JsonUtils.setValue(event, "fn", mFlightNumber);
		JsonUtils.setValue(event, "nn", mNoseNumber);
		JsonUtils.setValue(event, "oiata", mOriginIATA);
		JsonUtils.setValue(event, "aiata", mArrivalIATA);
		JsonUtils.setValue(event, "dep", mDepartureTime);
		JsonUtils.setValue(event, "syn", mSynthetic);
		return event;
	}
	
	/**
	 * Each setter overwrites its field and returns the builder for chaining; build() reads the
	 * values at the moment it is called.
	 */
	public static class Builder extends Record.Builder {
		private String mFlightGUID;
		private String mFlightNumber;
		private String mNoseNumber;
		private String mOriginIATA;
	    private String mArrivalIATA;
	    private String mDepartureTime;
	    private boolean mSynthetic;
				
		public Builder setFlightGUID(String flightGUID) {
			mFlightGUID = flightGUID;
			return this;
		}
		public Builder setFlightNumber(String flightNumber) {
			mFlightNumber = flightNumber;
			return this;
		}
		public Builder setNoseNumber(String noseNumber) {
			mNoseNumber = noseNumber;
			return this;
		}
		public Builder setOriginIATA(String originIATA) {
			mOriginIATA = originIATA;
			return this;
		}
		public Builder setArrivalIATA(String arrivalIATA) {
			mArrivalIATA = arrivalIATA;
			return this;
		}
		public Builder setDepartureTime(String departureTime) {
			mDepartureTime = departureTime;
			return this;
		}
		public Builder setSynthetic(boolean synthetic) {
			mSynthetic = synthetic;
			return this;
		}

		@Override
		public UnitedInflightInfoRecord build() {
			return new UnitedInflightInfoRecord(this);
		}
	}

}
