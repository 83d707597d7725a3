/*
 * Holds the identity of one LTE cell and converts it to and from JSON. The identity is made up of
 * the cell, area, country, network, physical cell and tracking area codes and the channel number.
 * fromJson fills any missing key with Integer.MAX_VALUE, and getJSONObject writes only the values
 * other than that marker. The result is null when no value is present, so the LteRecord that
 * embeds it drops the identity entry instead of writing an empty object.
 */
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
 * fcn: <int> >> EARFCN
 *
 */
public class LteIdentityRecord extends Record {

    private static final String TAG = "OM.LteIdentityRecord";

    private int mCellId;
    private int mAreaCode;
    private int mCountryCode;
    private int mNetworkCode;
    private int mPhysicalCellId;
    private int mTrackingAreaCode;
    private int mEarfcn;

    public LteIdentityRecord(Builder builder) {
        super(builder);
        mCellId = builder.mCellId;
        mAreaCode = builder.mAreaCode;
        mCountryCode = builder.mCountryCode;
        mNetworkCode = builder.mNetworkCode;
        mPhysicalCellId = builder.mPhysicalCellId;
        mTrackingAreaCode = builder.mTrackingAreaCode;
        mEarfcn = builder.mEarfcn;
    }

    public static LteIdentityRecord fromJson(JSONObject obj) {
        if (obj != null) {
            // The cast assumes the factory maps this code to LteIdentityRecord.Builder. Any other
            // builder type throws ClassCastException here.
            Builder builder = (Builder) RecordFactory.createBuilder(19);
            // All seven keys come from the GSM identity key set, so changing one of those
            // constants also changes what this record reads and writes.
            builder.addCellId(obj.optInt(KeyConstants.GSMIdentityRecordKeys.CELL_IDENTITY, Integer.MAX_VALUE))
                    .addAreaCode(obj.optInt(KeyConstants.GSMIdentityRecordKeys.AREA_CODE, Integer.MAX_VALUE))
                    .addCountryCode(obj.optInt(KeyConstants.GSMIdentityRecordKeys.COUNTRY_CODE, Integer.MAX_VALUE))
                    .addNetworkCode(obj.optInt(KeyConstants.GSMIdentityRecordKeys.NETWORK_CODE, Integer.MAX_VALUE))
                    .addPhysicalCellId(obj.optInt(KeyConstants.GSMIdentityRecordKeys.PHYSICAL_CODE, Integer.MAX_VALUE))
                    .addTrackingAreaCode(obj.optInt(KeyConstants.GSMIdentityRecordKeys.TRACKING_CODE, Integer.MAX_VALUE))
                    .addEarfcn(obj.optInt(KeyConstants.GSMIdentityRecordKeys.EARFCN, Integer.MAX_VALUE));
            return builder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // For example, input with only a cell id and a tracking area code gives an object with
        // those two keys. Input with none of the seven keys gives null.
        try {
            // Integer.MAX_VALUE marks an unavailable value
            if (mCellId != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.CELL_IDENTITY, mCellId);
            if (mAreaCode != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.AREA_CODE, mAreaCode);
            if (mCountryCode != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.COUNTRY_CODE, mCountryCode);
            if (mNetworkCode != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.NETWORK_CODE, mNetworkCode);
            if (mPhysicalCellId != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.PHYSICAL_CODE, mPhysicalCellId);
            if (mTrackingAreaCode != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.TRACKING_CODE, mTrackingAreaCode);
            if (mEarfcn != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMIdentityRecordKeys.EARFCN, mEarfcn);
        } catch (JSONException e) {
            // On failure the failure is logged and the keys put so far still decide between an
            // object and null.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject.length() > 0 ? jsonObject : null;
    }

    public static class Builder extends Record.Builder {

        /**
         * Builder fields start at 0, not at the marker, so a record built directly without a value
         * writes 0 for it. Only fromJson supplies the unavailable marker.
         */
        private int mCellId;
        private int mAreaCode;
        private int mCountryCode;
        private int mNetworkCode;
        private int mPhysicalCellId;
        private int mTrackingAreaCode;
        private int mEarfcn;

        /**
         * Each add method sets one field and returns the builder for chaining. A second call keeps
         * the last value.
         */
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

        public Builder addEarfcn(int earfcn) {
            mEarfcn = earfcn;
            return this;
        }

        @Override
        public LteIdentityRecord build() {
            return new LteIdentityRecord(this);
        }
    }
}
