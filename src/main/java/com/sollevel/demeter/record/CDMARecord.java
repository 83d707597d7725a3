/*
 * Holds one CDMA cell observation: a signal part, an identity part and the age of the observation,
 * converted to and from JSON. fromJson reads the age and passes the nested signal and identity
 * objects to those records' own fromJson methods. getJSONObject reverses this, writing the age and
 * each present part under the cell record keys.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA cell-info record pairing a signal part and an identity part. Either part may be null.
 */
public class CDMARecord extends BaseCellInfoRecord {

    private static final String TAG = "OM.CDMARecord";
    private CDMASignalRecord mSignalRecord;
    private CdmaIdentityRecord mIdentityRecord;

    public CDMARecord(Builder builder) {
        super(builder);
        mSignalRecord = builder.mSignalRecord;
        mIdentityRecord = builder.mIdentityRecord;
        mAgeInNano = builder.mAgeInNano;
    }

    public static CDMARecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The cast needs the factory to return a CDMARecord.Builder for this code. Any other
            // builder type fails here with ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(26);
            // A missing age reads as 0, and a missing nested object gives a null part, which
            // getJSONObject then leaves out.
            builder.addAgeInNano(jsonObject.optLong(KeyConstants.CellRecordKey.AGE))
                    .addSignalRecord(CDMASignalRecord.fromJson(jsonObject.optJSONObject(KeyConstants.CellRecordKey.SIGNAL_RECORD)))
                    .addIdentityRecord(CdmaIdentityRecord.fromJson(jsonObject.optJSONObject(KeyConstants.CellRecordKey.IDENTITY_RECORD)));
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
        private CdmaIdentityRecord mIdentityRecord;
        private CDMASignalRecord mSignalRecord;

        public Builder addAgeInNano(long ageInNano) {
            mAgeInNano = ageInNano;
            return this;
        }

        public Builder addIdentityRecord(CdmaIdentityRecord identityRecord) {
            mIdentityRecord = identityRecord;
            return this;
        }

        public Builder addSignalRecord(CDMASignalRecord signalRecord) {
            mSignalRecord = signalRecord;
            return this;
        }

        @Override
        public CDMARecord build() {
            return new CDMARecord(this);
        }
    }
}
