/*
 * Holds the identity of one CDMA base station, made up of system, network and station ids and its
 * position, and converts it to and from JSON. fromJson fills every missing key with
 * Integer.MAX_VALUE, and getJSONObject writes only values other than that marker, so a key absent
 * on input stays absent on output. When no value is present the whole result is null rather than
 * an empty object, which lets the enclosing cell record drop its identity entry.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * sid: <int> >> system id
 * nid: <int> >> network id
 * bid: <int> >> base station id
 * lt:  <int> >> base station latitude
 * lg:  <int> >> base station longitude
 *
 */
public class CdmaIdentityRecord extends Record {

    private static final String TAG = "OM.CdmaIdentityRecord";

    private int mSystemId;
    private int mNetworkId;
    private int mBaseStationId;
    private int mLatitude;
    private int mLongitude;

    public CdmaIdentityRecord(Builder builder) {
        super(builder);
        mSystemId = builder.mSystemId;
        mNetworkId = builder.mNetworkId;
        mBaseStationId = builder.mBaseStationId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
    }

    public static CdmaIdentityRecord fromJson(JSONObject obj) {
        if (obj != null) {
            // The cast assumes the factory returns a CdmaIdentityRecord.Builder for this code.
            // Otherwise it throws ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(17);
            builder.addSystemId(obj.optInt(KeyConstants.CDMAIdentityRecordKeys.SYSTEM_ID, Integer.MAX_VALUE))
                    .addNetworkId(obj.optInt(KeyConstants.CDMAIdentityRecordKeys.NETWORK_ID, Integer.MAX_VALUE))
                    .addBaseStationId(obj.optInt(KeyConstants.CDMAIdentityRecordKeys.BASE_STATION_ID, Integer.MAX_VALUE))
                    .addLatitude(obj.optInt(KeyConstants.GeoRecordKeys.LATITUDE, Integer.MAX_VALUE))
                    .addLongitude(obj.optInt(KeyConstants.GeoRecordKeys.LONGITUDE, Integer.MAX_VALUE));
            return builder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Integer.MAX_VALUE marks an unavailable value
            if (mSystemId != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.CDMAIdentityRecordKeys.SYSTEM_ID, mSystemId);
            if (mNetworkId != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.CDMAIdentityRecordKeys.NETWORK_ID, mNetworkId);
            if (mBaseStationId != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.CDMAIdentityRecordKeys.BASE_STATION_ID, mBaseStationId);
            if (mLatitude != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GeoRecordKeys.LATITUDE, mLatitude);
            if (mLongitude != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GeoRecordKeys.LONGITUDE, mLongitude);
        } catch (JSONException e) {
            // On failure the failure is logged and the keys put so far still decide between an
            // object and null.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        // For example, input with only the system and network ids gives a two-key object. Input
        // with none of the five keys gives null, so callers must check for null.
        return jsonObject.length() > 0 ? jsonObject : null;
    }

    public static class Builder extends Record.Builder {

        /**
         * The builder's fields start at 0, not at Integer.MAX_VALUE, so a record built directly
         * without setting a value writes 0 for it. Only fromJson supplies the unavailable marker.
         */
        private int mSystemId;
        private int mNetworkId;
        private int mBaseStationId;
        private int mLatitude;
        private int mLongitude;

        public Builder addSystemId(int systemId) {
            mSystemId = systemId;
            return this;
        }

        public Builder addNetworkId(int networkId) {
            mNetworkId = networkId;
            return this;
        }

        public Builder addBaseStationId(int baseStationId) {
            mBaseStationId = baseStationId;
            return this;
        }

        public Builder addLatitude(int latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder addLongitude(int longitude) {
            mLongitude = longitude;
            return this;
        }

        @Override
        public CdmaIdentityRecord build() {
            return new CdmaIdentityRecord(this);
        }
    }
}
