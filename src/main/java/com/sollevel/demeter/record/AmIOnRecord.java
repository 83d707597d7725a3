/*
 * Summarizes a series of attempts: a result code, a connection type and a list of
 * AmIOnAttemptsRecord entries. Each entry is serialized through its own getJSONObject into the
 * "atms" array, between the inherited start and end timestamps. The Builder starts with an empty
 * attempts list, which getJSONObject treats the same as null by leaving "atms" out.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmIOnRecord extends Record {

    private static String TAG = "OM.AmIOnRecord";

    private int mResult;
    private String mConnectionType;
    private List<AmIOnAttemptsRecord> mAmIOnAttemptsList;

    public AmIOnRecord(Builder builder) {
        super(builder);
        mAmIOnAttemptsList = builder.mAmIOnAttemptsList;
        mResult = builder.mResult;
        mConnectionType = builder.mConnectionType;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("st", mStartTimeStamp);
            // The null check covers a null list passed to addAmIOnAttempts; with zero attempts the
            // key is left out instead of being written as an empty array.
            if (mAmIOnAttemptsList != null && mAmIOnAttemptsList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mAmIOnAttemptsList.size(); i++) {
                    jsonArray.put(mAmIOnAttemptsList.get(i).getJSONObject());
                }
                jsonObject.put("atms", jsonArray);
            }
            // mResult is an int, so 0 is written when addResult was never called.
            jsonObject.put("r", mResult);
            jsonObject.put("ct",
                    StringUtil.null2Empty(mConnectionType));
            // et is put last, so a put failure earlier leaves it out of the returned object.
            jsonObject.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private int mResult;
        private String mConnectionType;
        private List<AmIOnAttemptsRecord> mAmIOnAttemptsList = new ArrayList<AmIOnAttemptsRecord>();

        public Builder addResult(int result) {
            mResult = result;
            return this;
        }

        public Builder addConnectionType(String connectionType) {
            mConnectionType = connectionType;
            return this;
        }

        public Builder addAmIOnAttempts(List<AmIOnAttemptsRecord> amIOnAttemptsList) {
            mAmIOnAttemptsList = amIOnAttemptsList;
            return this;
        }

        @Override
        public AmIOnRecord build() {
            return new AmIOnRecord(this);
        }
    }
}
