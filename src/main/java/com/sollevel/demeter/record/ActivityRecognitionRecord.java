/*
 * Holds one activity detection: whether the device is moving and a list of probable activities as
 * MotionActivityRecord entries, plus the start and end timestamps from Record. It is built through
 * its Builder, either directly or by fromJson. getJSONObject writes the same keys that fromJson
 * reads, so a record survives a round trip.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest activity detection: whether the device is moving and the probable activities.
 */
public class ActivityRecognitionRecord extends Record {

    private static final String TAG = "OM.ActivityRecognitionRecord";

    private boolean mMoving;
    private List<MotionActivityRecord> mRecords;

    public ActivityRecognitionRecord(Builder builder) {
        super(builder);
        mMoving = builder.mMoving;
        mRecords = builder.mRecords;
    }

    /**
     * Returns null for a null object. Missing keys fall back to the opt defaults: moving reads as
     * false through optInt's 0, the timestamps as 0, and the activity list as empty.
     */
    public static ActivityRecognitionRecord fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        Builder builder = new Builder().addMoving(obj.optInt(KeyConstants.ActivityRecognitionRecordKey.MOVING) == 1);
        JSONArray array = obj.optJSONArray(KeyConstants.ActivityRecognitionRecordKey.ACTIVITYS);
        // The array may be absent, in which case the loop does not run. Entries that
        // MotionActivityRecord.fromJson turns into null are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            MotionActivityRecord record = MotionActivityRecord.fromJson(array.optJSONObject(i));
            if (record != null)
                builder.addRecord(record);
        }
        builder.addTimeStamp(obj.optLong(KeyConstants.TIMESTAMP));
        builder.addEndTimeStamp(obj.optLong(KeyConstants.END_TIMESTAMP));
        return builder.build();
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.TIMESTAMP, mTimeStamp);
            jsonObject.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
            // Sent as 1 or 0, not as a JSON boolean.
            jsonObject.put(KeyConstants.ActivityRecognitionRecordKey.MOVING, mMoving ? 1 : 0);
            JSONArray array = new JSONArray();
            // mRecords comes from the builder's list, which starts empty, so it is never null
            // here.
            for (MotionActivityRecord record : mRecords) {
                array.put(record.getJSONObject());
            }
            jsonObject.put(KeyConstants.ActivityRecognitionRecordKey.ACTIVITYS, array);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private boolean mMoving;
        /**
         * Starts empty, so a record built without addRecord serialises an empty array.
         */
        private List<MotionActivityRecord> mRecords = new ArrayList<MotionActivityRecord>();

        public Builder addMoving(boolean moving) {
            mMoving = moving;
            return this;
        }

        public Builder addRecord(MotionActivityRecord record) {
            mRecords.add(record);
            return this;
        }

        @Override
        public ActivityRecognitionRecord build() {
            return new ActivityRecognitionRecord(this);
        }
    }
}
