/*
 * Builds the authentication part of an active record and turns it into one JSON object. A caller
 * fills AuthRecord.Builder with the association, Am-I-On and flight info sub-records, the attempt
 * list and three integer codes, then calls build; the constructor copies each builder field once.
 * getJSONObject nests the JSON of each non-null sub-record, writes the attempts as an array, and
 * always writes the three codes and both timestamps. Three fields are public, so their values may
 * change between build and serialization, and each getJSONObject call reads them as they are at
 * that moment.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authentication part of an active record: its association, Am-I-On probe and flight info
 * records, the login attempts, the result and the SQM status code.
 */
public class AuthRecord extends Record {

    private static final String TAG = "OM.AuthRecord";

    /**
     * Public so that a probe's record can be completed after it was built.
     */
    public AssociationRecord mAssociationRecord;
    /**
     * This field is public like the association record. A null value, whether set at build or
     * later, only leaves out its key.
     */
    public AmIOnRecord mAmIOnRecord;
    /**
     * Filled from the builder's SQM status code and written under the SQM status key.
     */
    public int mConnectionStatusCode;
    private FlightInfoRecord mFlightInfoRecord;
    private List<AuthAttemptRecord> mAuthAttemptsRecord;
    private int mResult;
    private int mInheritSource;

    public AuthRecord(Builder builder) {
        super(builder);
        mAssociationRecord = builder.mAssociationRecord;
        mAmIOnRecord = builder.mAmIOnRecord;
        mFlightInfoRecord = builder.mFlightInfoRecord;
        // The list reference is kept, not copied, so attempts added to the caller's list after
        // build still appear in later JSON output.
        mAuthAttemptsRecord = builder.mAuthAttemptsRecord;
        // Integer fields never set on the builder stay 0 and are still written, so in the output a
        // 0 cannot be told apart from an unset value.
        mResult = builder.mResult;
        mConnectionStatusCode = builder.mSqmStatusCode;
        mInheritSource = builder.mInheritSource;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.START_TIMESTAMP, mStartTimeStamp);
            if (mAssociationRecord != null)
                jsonObject.put(KeyConstants.ActiveRecord.ASSOCIATION_REC, mAssociationRecord.getJSONObject());
            if (mAmIOnRecord != null)
                jsonObject.put(KeyConstants.ActiveRecord.AMION_REC, mAmIOnRecord.getJSONObject());
            if (mFlightInfoRecord != null)
                jsonObject.put(KeyConstants.ActiveRecord.FLIGHTINFO_REC, mFlightInfoRecord.getJSONObject());
            // An empty attempt list writes no "atms" key.
            if (mAuthAttemptsRecord != null && mAuthAttemptsRecord.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (AuthAttemptRecord record : mAuthAttemptsRecord) {
                    // Each attempt contributes its own nested object, in list order.
                    jsonArray.put(record.getJSONObject());
                }
                jsonObject.put(KeyConstants.AuthRecordKeys.AUTH_ATTEMPTS, jsonArray);
            }
            jsonObject.put(KeyConstants.AuthRecordKeys.RESULT_CODE, mResult);
            jsonObject.put(KeyConstants.AuthRecordKeys.SQM_STATUS_CODE, mConnectionStatusCode);
            jsonObject.put(KeyConstants.AuthRecordKeys.INHERIT_SOURCE_FLAG, mInheritSource);
            jsonObject.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
        } catch (JSONException e) {
            // If a put fails, the failure is logged and the partly filled object is still
            // returned, holding only the keys put before the failure.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each add method sets one field and returns the builder for chaining. Calling one twice keeps
     * the last value.
     */
    public static class Builder extends Record.Builder {

        private AssociationRecord mAssociationRecord;
        private AmIOnRecord mAmIOnRecord;
        private FlightInfoRecord mFlightInfoRecord;
        private List<AuthAttemptRecord> mAuthAttemptsRecord;
        private int mResult;
        private int mSqmStatusCode;
        private int mInheritSource;

        public Builder addAssociationRecord(AssociationRecord associationRecord) {
            mAssociationRecord = associationRecord;
            return this;
        }

        public Builder addAmIOnRecord(AmIOnRecord amIOnRecord) {
            mAmIOnRecord = amIOnRecord;
            return this;
        }

        public Builder addFlightInfoRecord(FlightInfoRecord flightInfoRecord) {
            mFlightInfoRecord = flightInfoRecord;
            return this;
        }

        public Builder addAuthAttemptsRecord(List<AuthAttemptRecord> authAttemptsRecord) {
            mAuthAttemptsRecord = authAttemptsRecord;
            return this;
        }

        public Builder addResult(int result) {
            mResult = result;
            return this;
        }

        public Builder addSQMStatusCode(int sqmStatusCode) {
            mSqmStatusCode = sqmStatusCode;
            return this;
        }

        public Builder addInheritSource(int inheritSource) {
            mInheritSource = inheritSource;
            return this;
        }

        @Override
        public AuthRecord build() {
            return new AuthRecord(this);
        }
    }
}
