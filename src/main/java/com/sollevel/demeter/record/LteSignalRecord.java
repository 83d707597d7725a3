/*
 * Holds one LTE signal reading as six ints and converts it to and from the short-keyed JSON listed
 * below. fromJson asks RecordFactory for the builder of type 20, fills it from the JSON and
 * builds; getJSONObject writes the fields back under the same keys, which come from
 * KeyConstants.GSMSignalRecordKey. The three LTE quality values use Integer.MAX_VALUE to mean
 * unavailable in both directions. fromJson gives a missing key that value, and getJSONObject
 * leaves such values out, so an absent quality key stays absent after a round trip.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 *
 * ss: <int> >> signal strength (dBm)
 * ll: <int> >> signal level
 * asu: <int> >> signal level in ASU
 * rsrp: <int> >> reference signal received power
 * rsrq: <int> >> reference signal received quality
 * rssnr: <int> >> reference signal signal-to-noise ratio
 *
 */
public class LteSignalRecord extends Record {

    private static final String TAG = "OM.LteSignalRecord";

    private int mSignalStrength;
    private int mSignalLevel;
    private int mAsuSignalLevel;
    private int mRsrp;
    private int mRsrq;
    private int mRssnr;

    /**
     * Copies every value from the builder. A value never set on the builder stays 0, and for the
     * three quality fields 0 counts as a real reading, not as the Integer.MAX_VALUE unavailable
     * mark.
     */
    public LteSignalRecord(Builder builder) {
        super(builder);
        mSignalStrength = builder.mSignalStrength;
        mSignalLevel = builder.mSignalLevel;
        mAsuSignalLevel = builder.mAsuSignalLevel;
        mRsrp = builder.mRsrp;
        mRsrq = builder.mRsrq;
        mRssnr = builder.mRssnr;
    }

    public static LteSignalRecord fromJson(JSONObject obj) {
        if (obj != null) {
            // The cast holds only while RecordFactory maps 20 to LteSignalRecord.Builder. A
            // different mapping fails the cast, and an unmapped number gives null, which fails on
            // the next call.
            Builder builder = (Builder) RecordFactory.createBuilder(20);
            // The first three values become 0 when their key is absent or cannot be read as an
            // int, so a real 0 looks the same as a missing value. The last three fall back to
            // Integer.MAX_VALUE, which getJSONObject treats as unavailable.
            builder.addSignalStrength(obj.optInt(KeyConstants.GSMSignalRecordKey.SIGNAL_STRENGTH))
                    .addSignalLevel(obj.optInt(KeyConstants.GSMSignalRecordKey.SIGNAL_LEVEL))
                    .addAsuSignalLevel(obj.optInt(KeyConstants.GSMSignalRecordKey.SIGNAL_STRENGTH_ASU))
                    .addRsrpLevel(obj.optInt(KeyConstants.GSMSignalRecordKey.RSRP, Integer.MAX_VALUE))
                    .addRsrqLevel(obj.optInt(KeyConstants.GSMSignalRecordKey.RSRQ, Integer.MAX_VALUE))
                    .addRssnrLevel(obj.optInt(KeyConstants.GSMSignalRecordKey.RSSNR, Integer.MAX_VALUE));
            return builder.build();
        }
        // Null input gives null, not an empty record, so callers must check the result.
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The first three values are always written, 0 included.
            jsonObject.put(KeyConstants.GSMSignalRecordKey.SIGNAL_STRENGTH, mSignalStrength);
            jsonObject.put(KeyConstants.GSMSignalRecordKey.SIGNAL_LEVEL, mSignalLevel);
            jsonObject.put(KeyConstants.GSMSignalRecordKey.SIGNAL_STRENGTH_ASU, mAsuSignalLevel);
            // Integer.MAX_VALUE marks an unavailable value
            if (mRsrp != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMSignalRecordKey.RSRP, mRsrp);
            if (mRsrq != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMSignalRecordKey.RSRQ, mRsrq);
            if (mRssnr != Integer.MAX_VALUE)
                jsonObject.put(KeyConstants.GSMSignalRecordKey.RSSNR, mRssnr);
        } catch (JSONException e) {
            // A failed put is only logged; the keys put before it stay, and the partial object is
            // still returned.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private int mSignalStrength;
        private int mSignalLevel;
        private int mAsuSignalLevel;
        private int mRsrp;
        private int mRsrq;
        private int mRssnr;

        public Builder addSignalStrength(int signalStrength) {
            mSignalStrength = signalStrength;
            return this;
        }

        public Builder addSignalLevel(int signalLevel) {
            mSignalLevel = signalLevel;
            return this;
        }

        public Builder addAsuSignalLevel(int asuSignalLevel) {
            mAsuSignalLevel = asuSignalLevel;
            return this;
        }

        public Builder addRsrpLevel(int rsrp) {
            mRsrp = rsrp;
            return this;
        }

        public Builder addRsrqLevel(int rsrq) {
            mRsrq = rsrq;
            return this;
        }

        public Builder addRssnrLevel(int rssnr) {
            mRssnr = rssnr;
            return this;
        }

        @Override
        public LteSignalRecord build() {
            return new LteSignalRecord(this);
        }
    }
}
