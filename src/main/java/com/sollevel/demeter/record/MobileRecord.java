/*
 * Bundles a device's mobile network state and maps it to and from JSON with the keys listed below:
 * a roaming flag, the radio technology, the carrier number and four lists of cell records, one per
 * technology. fromJson gets the builder of type 27 from RecordFactory and copies the scalar
 * values. It then turns each JSON array into a list through the matching record class's fromJson.
 * getJSONObject goes the other way, passing each list through toJSONArray. Empty strings and empty
 * lists are left out of the output. On reading, an absent string stays unset and an absent array
 * becomes an empty list, never null.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * rm:    <int>    >> roaming (1 or 0)
 * rt:    <String> >> radio technology
 * mcn:   <String> >> mobile carrier number (MCCMNC)
 * gsm:   <array>  >> GSM cell records
 * lte:   <array>  >> LTE cell records
 * wcdma: <array>  >> WCDMA cell records
 * cdma:  <array>  >> CDMA cell records
 *
 */
public class MobileRecord extends Record {

    private static final String TAG = "OM.MobileRecord";

    private int mRoamingValue;
    private String mRadioTechnology;
    private String mMobileCarrierNumber;
    private List<GSMRecord> mGsmRecords;
    private List<LteRecord> mLteRecords;
    private List<WcdmaRecord> mWcdmaRecords;
    private List<CDMARecord> mCdmaRecords;

    /**
     * The lists are kept as the builder holds them, not copied, so later changes to a list given
     * to the builder show up in this record. A list never set stays null, which toJSONArray
     * accepts.
     */
    public MobileRecord(Builder builder) {
        super(builder);
        mRoamingValue = builder.mRoamingValue;
        mRadioTechnology = builder.mRadioTechnology;
        mMobileCarrierNumber = builder.mMobileCarrierNumber;
        mGsmRecords = builder.mGsmRecords;
        mLteRecords = builder.mLteRecords;
        mWcdmaRecords = builder.mWcdmaRecords;
        mCdmaRecords = builder.mCdmaRecords;
    }

    public static MobileRecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // 27 must stay mapped to MobileRecord.Builder in RecordFactory, or this cast fails.
            Builder builder = (Builder) RecordFactory.createBuilder(27);
            // A missing roaming key reads as 0.
            builder.addRoamingValue(jsonObject.optInt(KeyConstants.MobileRecordKey.ROAMING_STATUS_RECORD));
            // optString gives an empty string for a missing key, so the check leaves the field
            // null instead of storing "".
            String radioTechnology = jsonObject.optString(KeyConstants.MobileRecordKey.RADIO_TECHNOLOGY);
            if (!StringUtil.isNullOrEmpty(radioTechnology))
                builder.addRadioTechnology(radioTechnology);
            String carrierNumber = jsonObject.optString(KeyConstants.MobileRecordKey.MOBILE_CARRIER_NUMBER);
            if (!StringUtil.isNullOrEmpty(carrierNumber))
                builder.addMobileCarrierNumber(carrierNumber);

            List<GSMRecord> gsmRecords = new ArrayList<>();
            JSONArray array = jsonObject.optJSONArray(KeyConstants.MobileRecordKey.GSM_RECORD);
            // The null test in the loop condition turns a missing or non-array key into an empty
            // list. An element that is not an object reaches GSMRecord.fromJson as null, and
            // whatever that returns is added; toJSONArray later skips null entries.
            for (int i = 0; array != null && i < array.length(); i++)
                gsmRecords.add(GSMRecord.fromJson(array.optJSONObject(i)));
            List<LteRecord> lteRecords = new ArrayList<>();
            array = jsonObject.optJSONArray(KeyConstants.MobileRecordKey.LTE_RECORD);
            for (int i = 0; array != null && i < array.length(); i++)
                lteRecords.add(LteRecord.fromJson(array.optJSONObject(i)));
            List<WcdmaRecord> wcdmaRecords = new ArrayList<>();
            array = jsonObject.optJSONArray(KeyConstants.MobileRecordKey.WCDMA_RECORD);
            for (int i = 0; array != null && i < array.length(); i++)
                wcdmaRecords.add(WcdmaRecord.fromJson(array.optJSONObject(i)));
            List<CDMARecord> cdmaRecords = new ArrayList<>();
            array = jsonObject.optJSONArray(KeyConstants.MobileRecordKey.CDMA_RECORD);
            for (int i = 0; array != null && i < array.length(); i++)
                cdmaRecords.add(CDMARecord.fromJson(array.optJSONObject(i)));

            // All four lists are set, even when empty, so the built record's lists are never null.
            return builder.addGsmRecords(gsmRecords).addLteRecords(lteRecords)
                    .addWcdmaRecords(wcdmaRecords).addCdmaRecords(cdmaRecords).build();
        }
        return null;
    }

    /**
     * Skips a null list and null entries, so the array holds only JSON from real records and may
     * be empty. For example, the list [r1, null, r2] gives a two-element array.
     */
    private static JSONArray toJSONArray(List<? extends Record> records) {
        JSONArray array = new JSONArray();
        if (records != null) {
            for (Record record : records) {
                if (record != null)
                    array.put(record.getJSONObject());
            }
        }
        return array;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Roaming is always written, 0 included, while the two strings are written only when
            // non-empty.
            jsonObject.put(KeyConstants.MobileRecordKey.ROAMING_STATUS_RECORD, mRoamingValue);
            if (!StringUtil.isNullOrEmpty(mRadioTechnology))
                jsonObject.put(KeyConstants.MobileRecordKey.RADIO_TECHNOLOGY, mRadioTechnology);
            if (!StringUtil.isNullOrEmpty(mMobileCarrierNumber))
                jsonObject.put(KeyConstants.MobileRecordKey.MOBILE_CARRIER_NUMBER, mMobileCarrierNumber);
            // Empty cell lists are left out.
            JSONArray array = toJSONArray(mGsmRecords);
            if (array.length() > 0)
                jsonObject.put(KeyConstants.MobileRecordKey.GSM_RECORD, array);
            array = toJSONArray(mLteRecords);
            if (array.length() > 0)
                jsonObject.put(KeyConstants.MobileRecordKey.LTE_RECORD, array);
            array = toJSONArray(mWcdmaRecords);
            if (array.length() > 0)
                jsonObject.put(KeyConstants.MobileRecordKey.WCDMA_RECORD, array);
            array = toJSONArray(mCdmaRecords);
            if (array.length() > 0)
                jsonObject.put(KeyConstants.MobileRecordKey.CDMA_RECORD, array);
        } catch (JSONException e) {
            // The keys put before the failure stay in the returned object.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each setter stores its argument as given and returns this for chaining; build passes the
     * builder to the record's constructor.
     */
    public static class Builder extends Record.Builder {

        private int mRoamingValue;
        private String mRadioTechnology;
        private String mMobileCarrierNumber;
        private List<GSMRecord> mGsmRecords;
        private List<LteRecord> mLteRecords;
        private List<WcdmaRecord> mWcdmaRecords;
        private List<CDMARecord> mCdmaRecords;

        public Builder addRoamingValue(int roamingValue) {
            mRoamingValue = roamingValue;
            return this;
        }

        public Builder addRadioTechnology(String radioTechnology) {
            mRadioTechnology = radioTechnology;
            return this;
        }

        public Builder addMobileCarrierNumber(String mobileCarrierNumber) {
            mMobileCarrierNumber = mobileCarrierNumber;
            return this;
        }

        public Builder addGsmRecords(List<GSMRecord> gsmRecords) {
            mGsmRecords = gsmRecords;
            return this;
        }

        public Builder addLteRecords(List<LteRecord> lteRecords) {
            mLteRecords = lteRecords;
            return this;
        }

        public Builder addWcdmaRecords(List<WcdmaRecord> wcdmaRecords) {
            mWcdmaRecords = wcdmaRecords;
            return this;
        }

        public Builder addCdmaRecords(List<CDMARecord> cdmaRecords) {
            mCdmaRecords = cdmaRecords;
            return this;
        }

        @Override
        public MobileRecord build() {
            return new MobileRecord(this);
        }
    }
}
