/*
 * Holds a curation entry set through its Builder and turns it into a JSONObject in getJSONObject;
 * no JSON reader is shown. The output always tries "blbId". It adds the action record's JSON as a
 * one-element array under "blb" only when an action record was given. It adds "sc" only when a
 * status other than the Builder's -1 default was set.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationRecord extends Record
{
    private final static String TAG = "SMC.CurationRecord";
    private double mBlobId;
    private ActionRecord mActionRecord;
    private int mStatus;

    private CurationRecord(Builder builder)
    {
        super(builder);
        this.mBlobId = builder.mBlobId;
        this.mActionRecord = builder.mActionRecord;
        this.mStatus = builder.mStatus;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // One catch covers every put, so a failing put leaves the later keys out and the partly
        // filled object is still returned. For example, a NaN or infinite blob id is refused by
        // org.json, so the object holds at most "blb".
        try {
            if (this.mActionRecord != null) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(this.mActionRecord.getJSONObject());
                jsonObject.put("blb", jsonArray);
            }
            jsonObject.put("blbId", this.mBlobId);
            // -1 means no status was set
            if (this.mStatus != -1)
                jsonObject.put("sc", this.mStatus);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder
    {
        private double mBlobId;
        /**
         * This -1 is the marker getJSONObject tests to decide whether to write "sc". Setting a
         * real status of -1 also leaves the key out.
         */
        private int mStatus = -1;
        private ActionRecord mActionRecord;

        public Builder setBlob(ActionRecord actionRecord)
        {
            this.mActionRecord = actionRecord;
            return this;
        }

        public Builder setBlobId(double blobId)
        {
            this.mBlobId = blobId;
            return this;
        }

        public Builder setStatus(int status)
        {
            this.mStatus = status;
            return this;
        }

        @Override
        public CurationRecord build()
        {
            return new CurationRecord(this);
        }
    }
}
