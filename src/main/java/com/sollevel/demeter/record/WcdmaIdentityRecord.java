package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * ci: <int> >> Cell id
 * lac:<int> >> location area code
 * mc: <int> >> mobile country code
 * mn: <int> >> mobile network code
 * pci: <int> >> physical cell id
 * tac: <int> >> tracking area code
 * psc: <int> >> scrambling code
 *
 */
public class WcdmaIdentityRecord extends Record {
	
	private static final String TAG = "OM.WcdmaIdentityRecord";

	private int mCellId;
	private int mAreaCode;
	private int mCountryCode;
	private int mNetworkCode;
	private int mPhysicalCellId;
    private int mTrackingAreaCode;
    private int mScramblingCode;


	public WcdmaIdentityRecord(Builder builder) {
		super(builder);
		mCellId = builder.mCellId;
		mAreaCode = builder.mAreaCode;
		mCountryCode = builder.mCountryCode;
		mNetworkCode = builder.mNetworkCode;
		mPhysicalCellId = builder.mPhysicalCellId;
		mTrackingAreaCode = builder.mTrackingAreaCode;
		mScramblingCode = builder.mScramblingCode;
	}

	/**
	 * A null object gives null. Each key is read with optInt, so a missing one becomes
	 * Integer.MAX_VALUE, the unavailable marker.
	 */
	public static WcdmaIdentityRecord fromJson(JSONObject obj) {
		if (obj != null) {
			Builder builder = (Builder)
					RecordFactory.createBuilder(21); // JSON record type
			builder.addCellId(obj.optInt("ci", Integer.MAX_VALUE));
			builder.addAreaCode(obj.optInt("lac", Integer.MAX_VALUE));
			builder.addCountryCode(obj.optInt("mc", Integer.MAX_VALUE));
			builder.addNetworkCode(obj.optInt("mn", Integer.MAX_VALUE));
			builder.addPhysicalCellId(obj.optInt("pci", Integer.MAX_VALUE));
			builder.addTrackingAreaCode(obj.optInt("tac", Integer.MAX_VALUE));
			builder.addScramblingCode(obj.optInt("psc", Integer.MAX_VALUE));
			return builder.build();
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Integer.MAX_VALUE marks a value to leave out. Builder fields never set stay 0 and
			// are written as 0. A key missing from fromJson input stays absent.
			if (mCellId != Integer.MAX_VALUE) {
				jsonObject.put("ci",mCellId);
			}
			
			if (mAreaCode != Integer.MAX_VALUE) {
                jsonObject.put("lac", mAreaCode);
			}

            if (mCountryCode != Integer.MAX_VALUE) {
                jsonObject.put("mc", mCountryCode);
			}
            if(mNetworkCode != Integer.MAX_VALUE) {
                jsonObject.put("mn", mNetworkCode);
			}

            if(mPhysicalCellId != Integer.MAX_VALUE)
                jsonObject.put("pci", mPhysicalCellId);
            if(mTrackingAreaCode != Integer.MAX_VALUE)
                jsonObject.put("tac", mTrackingAreaCode);
            if(mScramblingCode != Integer.MAX_VALUE)
                jsonObject.put("psc", mScramblingCode);


        } catch (JSONException e) {
			Log.e(TAG, "JSONException:", e.getMessage());
		}
        // Returns null, not an empty object, when every field is Integer.MAX_VALUE, so callers
        // must handle null.
        return jsonObject.length() > 0 ? jsonObject : null;
	}

	/**
	 * Fields default to 0, not Integer.MAX_VALUE. To have getJSONObject omit a key, its setter
	 * must be called with Integer.MAX_VALUE.
	 */
	public static class Builder extends Record.Builder {

		private int mCellId;
		private int mAreaCode;
		private int mCountryCode;
		private int mNetworkCode;
		private int mPhysicalCellId;
        private int mTrackingAreaCode;
        private int mScramblingCode;

		public Builder addCellId(int cellId) {
			mCellId = cellId;
			return this;
		}
		public Builder addAreaCode(int areaCode) {
			mAreaCode = areaCode;
			return this;
		}
		public Builder addCountryCode(int countryCode) {
			mCountryCode = countryCode;
			return this;
		}
		public Builder addNetworkCode(int networkCode) {
			mNetworkCode = networkCode;
			return this;
		}
		public Builder addPhysicalCellId(int physicalCellId) {
			mPhysicalCellId = physicalCellId;
			return this;
		}
        public Builder addTrackingAreaCode(int trackingAreaCode) {
            mTrackingAreaCode = trackingAreaCode;
            return this;
        }
        public Builder addScramblingCode(int scramblingCode) {
            mScramblingCode = scramblingCode;
            return this;
        }


        @Override
		public WcdmaIdentityRecord build() {
			return new WcdmaIdentityRecord(this);
		}
	}
}
