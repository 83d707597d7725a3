/*
 * Holds one detected motion activity and its confidence as two ints, and converts them to and from
 * JSON under the ActivityRecordKey keys. Unlike the other records here, fromJson creates its
 * builder directly instead of going through RecordFactory, and getJSONObject always writes both
 * values.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One detected activity with its confidence rank.
 */
public class MotionActivityRecord extends Record {

    private static final String TAG = "OM.MotionActivityRecord";

    private int mDetectedActivity;
    private int mConfidence;

    public MotionActivityRecord(Builder builder) {
        super(builder);
        mDetectedActivity = builder.mDetectedActivity;
        mConfidence = builder.mConfidence;
    }

    public static MotionActivityRecord fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        // A missing key reads as 0, and getJSONObject writes 0 back, so an absent value returns as
        // a present 0.
        return new Builder().addDetectedActivity(obj.optInt(KeyConstants.ActivityRecordKey.DETECTED_ACTIVITY))
                .addConfidence(obj.optInt(KeyConstants.ActivityRecordKey.CONFIDENCE)).build();
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.ActivityRecordKey.DETECTED_ACTIVITY, mDetectedActivity);
            jsonObject.put(KeyConstants.ActivityRecordKey.CONFIDENCE, mConfidence);
        } catch (JSONException e) {
            // A failed put is only logged, so the returned object may lack the confidence key.
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private int mDetectedActivity;
        private int mConfidence;

        public Builder addDetectedActivity(int detectedActivity) {
            mDetectedActivity = detectedActivity;
            return this;
        }

        public Builder addConfidence(int confidence) {
            mConfidence = confidence;
            return this;
        }

        @Override
        public MotionActivityRecord build() {
            return new MotionActivityRecord(this);
        }
    }
}
