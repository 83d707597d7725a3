/*
 * Records one attempt against a URL: the URL, the HTTP status code and an optional page source
 * record, plus start and end timestamps inherited from Record. The Builder collects the values and
 * build() passes it to the constructor, then getJSONObject writes st, et, ur, pgsrc and sc.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AmIOnAttemptsRecord extends Record {

    private static final String TAG = "OM.AmIOnAttemptsRecord";

    private String mUrl;
    private int mResult;
    private int mHttpStatusCode;
    private PageSourceRecord mPageSourceRecord;

    public AmIOnAttemptsRecord(Builder builder) {
        super(builder);
        mUrl = builder.mUrl;
        mPageSourceRecord = builder.mPageSourceRecord;
        mHttpStatusCode = builder.mHttpStatusCode;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("st", mStartTimeStamp);
            jsonObject.put("et", mEndTimeStamp);
            // A null URL becomes an empty string, so "ur" is still written.
            jsonObject.put("ur",
                    StringUtil.null2Empty(mUrl));
            // pgsrc holds either a nested JSON object or, when there is no page source, an empty
            // string, so readers must accept both types.
            jsonObject.put("pgsrc",
                    mPageSourceRecord != null ? mPageSourceRecord.getJSONObject() : "");
            // The status code defaults to 0 when addHttpStatusCode is never called, and that 0 is
            // written as it is.
            jsonObject.put("sc", mHttpStatusCode);
        

        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private String mUrl;
        private int mHttpStatusCode;
        private PageSourceRecord mPageSourceRecord;

        public Builder addUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder addResult(int result) {
            return this;
        }

        public Builder addHttpStatusCode(int httpStatusCode) {
            mHttpStatusCode = httpStatusCode;
            return this;
        }

        public Builder addPageSourceRecord(PageSourceRecord pageSourceRecord) {
            mPageSourceRecord = pageSourceRecord;
            return this;
        }

        @Override
        public AmIOnAttemptsRecord build() {
            return new AmIOnAttemptsRecord(this);
        }
    }
}
