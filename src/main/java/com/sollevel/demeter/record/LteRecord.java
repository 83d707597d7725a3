/*
 * Holds one LTE cell observation: a signal part, an identity part and the age of the observation,
 * converted to and from JSON. fromJson reads the age and passes the nested signal and identity
 * objects to those records' own fromJson methods. getJSONObject writes the age and then each
 * present part under the shared cell record keys.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LTE cell-info record pairing a signal part and an identity part. Either part may be null.
 */
public class LteRecord extends BaseCellInfoRecord {

    private static final String TAG = "OM.LteRecord";
    private LteSignalRecord mSignalRecord;
    private LteIdentityRecord mIdentityRecord;

    public LteRecord(Builder builder) {
        super(builder);
        mSignalRecord = builder.mSignalRecord;
        mIdentityRecord = builder.mIdentityRecord;
        mAgeInNano = builder.mAgeInNano;
    }

    public static LteRecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The cast assumes the factory returns an LteRecord.Builder for this code. Otherwise
            // it throws ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(24);
            // A missing age reads as 0, and a missing nested object gives a null part that
            // getJSONObject then leaves out.
            builder.addAgeInNano(jsonObject.optLong(KeyConstants.CellRecordKey.AGE))
                    .addSignalRecord(LteSignalRecord.fromJson(jsonObject.optJSONObject(KeyConstants.CellRecordKey.SIGNAL_RECORD)))
                    .addIdentityRecord(LteIdentityRecord.fromJson(jsonObject.optJSONObject(KeyConstants.CellRecordKey.IDENTITY_RECORD)));
            return builder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.CellRecordKey.AGE, mAgeInNano);
            if (mIdentityRecord != null)
                jsonObject.put(KeyConstants.CellRecordKey.IDENTITY_RECORD, mIdentityRecord.getJSONObject());
            if (mSignalRecord != null)
                jsonObject.put(KeyConstants.CellRecordKey.SIGNAL_RECORD, mSignalRecord.getJSONObject());
        } catch (JSONException e) {
            // On failure the object is returned holding only the keys put before it.
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends BaseCellInfoRecord.Builder {
        private long mAgeInNano;
        private LteIdentityRecord mIdentityRecord;
        private LteSignalRecord mSignalRecord;

        public Builder addAgeInNano(long ageInNano) {
            mAgeInNano = ageInNano;
            return this;
        }

        public Builder addIdentityRecord(LteIdentityRecord identityRecord) {
            mIdentityRecord = identityRecord;
            return this;
        }

        public Builder addSignalRecord(LteSignalRecord signalRecord) {
            mSignalRecord = signalRecord;
            return this;
        }

        @Override
        public LteRecord build() {
            return new LteRecord(this);
        }
    }
}
