/*
 * Holds five CDMA and EVDO signal readings and converts them to and from a flat JSON object.
 * fromJson copies each key through the builder into the final fields, and getJSONObject writes all
 * five back under the same keys. A record read from JSON and written again keeps each value that
 * was present.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * ss:    <int> >> CDMA signal strength (dBm)
 * ll:    <int> >> CDMA signal level
 * evss:  <int> >> EVDO signal strength (dBm)
 * evll:  <int> >> EVDO signal level
 * eveci: <int> >> Ec/Io (dB*10)
 *
 */
public class CDMASignalRecord extends Record {

    private static final String TAG = "OM.CDMASignalRecord";

    private int mSignalStrength;
    private int mSignalLevel;
    private int mEVSignalStrength;
    private int mEVSignalLevel;
    private int mEVDbSignalLevel;

    public CDMASignalRecord(Builder builder) {
        super(builder);
        mSignalStrength = builder.mSignalStrength;
        mSignalLevel = builder.mSignalLevel;
        mEVSignalStrength = builder.mEVSignalStrength;
        mEVSignalLevel = builder.mEVSignalLevel;
        mEVDbSignalLevel = builder.mEVDbSignalLevel;
    }

    public static CDMASignalRecord fromJson(JSONObject obj) {
        if (obj != null) {
            // The cast assumes the factory maps this code to CDMASignalRecord.Builder. A different
            // builder type throws ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(18);
            // optInt gives 0 for a missing or unconvertible key. Unlike the identity record there
            // is no unavailable marker here, so an absent reading becomes 0.
            builder.addSignalStrength(obj.optInt(KeyConstants.CDMASignalRecordKey.SIGNAL_STRENGTH))
                    .addSignalLevel(obj.optInt(KeyConstants.CDMASignalRecordKey.SIGNAL_LEVEL))
                    .addEVSignalStrength(obj.optInt(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_STRENGTH))
                    .addEvSignalLevel(obj.optInt(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_LEVEL))
                    .addEvDBSignalLevel(obj.optInt(KeyConstants.CDMASignalRecordKey.EV_DB_SIGNAL_LEVEL));
            return builder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Every key is always written, so a 0 in the output may stand for a real reading or
            // for one that was never set.
            jsonObject.put(KeyConstants.CDMASignalRecordKey.SIGNAL_STRENGTH, mSignalStrength);
            jsonObject.put(KeyConstants.CDMASignalRecordKey.SIGNAL_LEVEL, mSignalLevel);
            jsonObject.put(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_STRENGTH, mEVSignalStrength);
            jsonObject.put(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_LEVEL, mEVSignalLevel);
            jsonObject.put(KeyConstants.CDMASignalRecordKey.EV_DB_SIGNAL_LEVEL, mEVDbSignalLevel);
        } catch (JSONException e) {
            // On failure the failure is logged and the object is returned with only the keys put
            // before it.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each add method stores one reading and returns the builder for chaining. Readings never set
     * stay 0.
     */
    public static class Builder extends Record.Builder {

        private int mSignalStrength;
        private int mSignalLevel;
        private int mEVSignalStrength;
        private int mEVSignalLevel;
        private int mEVDbSignalLevel;

        public Builder addSignalStrength(int signalStrength) {
            mSignalStrength = signalStrength;
            return this;
        }

        public Builder addSignalLevel(int signalLevel) {
            mSignalLevel = signalLevel;
            return this;
        }

        public Builder addEVSignalStrength(int evSignalStrength) {
            mEVSignalStrength = evSignalStrength;
            return this;
        }

        public Builder addEvSignalLevel(int evSignalLevel) {
            mEVSignalLevel = evSignalLevel;
            return this;
        }

        public Builder addEvDBSignalLevel(int evDbSignalLevel) {
            mEVDbSignalLevel = evDbSignalLevel;
            return this;
        }

        @Override
        public CDMASignalRecord build() {
            return new CDMASignalRecord(this);
        }
    }
}
