/*
 * Holds one login attempt, built through its Builder and serialised by getJSONObject for
 * reporting. The auth type is always written, as an empty string when null. The redirect count,
 * result and SQM status code are always written, as 0 when never set. The session id and DS login
 * sequence are left out when null or empty. Forms and pages are left out when no entry was added,
 * and curation records are left out when the list is null or empty. Forms and pages build up one
 * call at a time, while curation records arrive as a whole list.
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
 * One login attempt: the auth type, session id, DS login sequence, redirect count, result and SQM
 * status code, with the forms and pages seen (zipped and Base64 encoded) and curation records.
 */
public class AuthAttemptRecord extends Record {

    private static final String TAG = "OM.AuthAttemptRecord";

    private String mAuth;
    private String mSessionId;
    private String mDSLoginSequence;
    private int mNumberRedirect;
    private int mResult;
    private int mSqmStatusCode;
    private List<String> mForms;
    private List<String> mPages;
    private List<CurationRecord> mCurationRecords;

    public AuthAttemptRecord(Builder builder) {
        super(builder);
        mAuth = builder.mAuth;
        mSessionId = builder.mSessionId;
        mDSLoginSequence = builder.mDSLoginSequence;
        mNumberRedirect = builder.mNumberRedirect;
        mResult = builder.mResult;
        mSqmStatusCode = builder.mSqmStatusCode;
        // The record keeps the builder's own list objects, not copies, so anything added through
        // the same builder after build also shows up in this record.
        mForms = builder.mForms;
        mPages = builder.mPages;
        mCurationRecords = builder.mCurationRecords;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The start time is written under START_TIMESTAMP, and the end time is written last,
            // under END_TIMESTAMP.
            jsonObject.put(KeyConstants.START_TIMESTAMP, mStartTimeStamp);
            jsonObject.put(KeyConstants.AuthRecordKeys.AUTH, StringUtil.null2Empty(mAuth));
            if (!StringUtil.isNullOrEmpty(mSessionId))
                jsonObject.put(KeyConstants.AuthRecordKeys.UNIQUESESSIONID, mSessionId);
            if (!StringUtil.isNullOrEmpty(mDSLoginSequence))
                jsonObject.put(KeyConstants.AuthRecordKeys.DS_LOGIN_SEQUENCE, mDSLoginSequence);
            jsonObject.put(KeyConstants.AuthRecordKeys.NUM_REDIRECT, mNumberRedirect);
            jsonObject.put(KeyConstants.AuthRecordKeys.RESULT_CODE, mResult);
            jsonObject.put(KeyConstants.AuthRecordKeys.SQM_STATUS_CODE, mSqmStatusCode);
            // mForms and mPages start as empty lists in the builder, so only size is checked.
            // mCurationRecords can be null through addCurationRecords, so it also gets a null
            // check.
            if (mForms.size() > 0)
                jsonObject.put(KeyConstants.AuthRecordKeys.FORM, new JSONArray(mForms));
            if (mPages.size() > 0)
                jsonObject.put(KeyConstants.AuthRecordKeys.PAGE_SOURCE, new JSONArray(mPages));
            if (mCurationRecords != null && mCurationRecords.size() > 0) {
                // Each curation record goes in as its own JSON object, in list order.
                JSONArray jsonArray = new JSONArray();
                for (CurationRecord record : mCurationRecords) {
                    jsonArray.put(record.getJSONObject());
                }
                jsonObject.put(KeyConstants.AuthRecordKeys.CURATION_RECORD, jsonArray);
            }
            jsonObject.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
        } catch (JSONException e) {
            // On a JSON error, the keys already put stay in the returned object and the rest are
            // missing.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private String mAuth;
        private String mSessionId;
        private String mDSLoginSequence;
        private int mNumberRedirect;
        private int mResult;
        private int mSqmStatusCode;
        private List<String> mForms = new ArrayList<String>();
        private List<String> mPages = new ArrayList<String>();
        /**
         * Stays null unless addCurationRecords is called; the call replaces the whole list rather
         * than appending to it.
         */
        private List<CurationRecord> mCurationRecords;

        public Builder addAuth(String auth) {
            mAuth = auth;
            return this;
        }

        public Builder addSessionId(String sessionId) {
            mSessionId = sessionId;
            return this;
        }

        public Builder addDSLoginSequence(String dsLoginSequence) {
            mDSLoginSequence = dsLoginSequence;
            return this;
        }

        public Builder addNumberRedirect(int numberRedirect) {
            mNumberRedirect = numberRedirect;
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

        public Builder addForm(String form) {
            mForms.add(form);
            return this;
        }

        public Builder addPage(String page) {
            mPages.add(page);
            return this;
        }

        /**
         * Takes the caller's list object as it is; passing null leaves the key out of the JSON.
         */
        public Builder addCurationRecords(List<CurationRecord> curationRecords) {
            mCurationRecords = curationRecords;
            return this;
        }

        @Override
        public AuthAttemptRecord build() {
            return new AuthAttemptRecord(this);
        }
    }
}
