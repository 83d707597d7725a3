/*
 * Holds one round of look-up responses as a single text value with start and end timestamps, and
 * writes them as one JSON object. The response is put as a string, not parsed into nested JSON.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One round of Themis (Kronos) look-ups made before a connection: the time span and the
 * responses as JSON text.
 */
public class KronosResponseRecord extends Record {

    private static final String TAG = "OM.KronosResponseRecord";

    private String mResponse;

    public KronosResponseRecord(Builder builder) {
        super(builder);
        mResponse = builder.mResponse;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.START_TIMESTAMP, mStartTimeStamp);
            jsonObject.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
            // A null response puts null, which removes the key, so the output then holds only the
            // two timestamps.
            jsonObject.put(KeyConstants.KronosResponseRecordKey.RESPONSE_DATA, mResponse);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private String mResponse;

        public Builder addResponse(String response) {
            mResponse = response;
            return this;
        }

        @Override
        public KronosResponseRecord build() {
            return new KronosResponseRecord(this);
        }
    }
}
