/*
 * Base of the record types: it keeps three timestamps filled from an abstract Builder and leaves
 * the JSON shape to each subclass's getJSONObject. It offers two ways to wrap that object under a
 * key chosen by the caller. toJson yields the wrapped JSON text, while toEncoded passes the same
 * text to ZipUtil.compress and Base64-encodes the result.
 */
package com.sollevel.demeter.record;

import android.util.Base64;

import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Record {
    private static String TAG = "OM.Record";
    protected long mTimeStamp;
    protected long mStartTimeStamp;
    protected long mEndTimeStamp;

    public abstract JSONObject getJSONObject();

    public Record(Record.Builder builder) {
        mTimeStamp = builder.mTimeStamp;
        mStartTimeStamp = builder.mStartTimeStamp;
        mEndTimeStamp = builder.mEndTimeStamp;
    }

    /**
     * Subclass builders extend this one so the timestamp setters are shared. Those setters return
     * Record.Builder, so chaining a subclass-specific setter after them needs a cast back to the
     * subclass builder.
     */
    public static abstract class Builder {

        private long mTimeStamp;
        private long mStartTimeStamp;
        private long mEndTimeStamp;

        public Builder() {
            mTimeStamp = 0;
            mStartTimeStamp = 0;
            mEndTimeStamp = 0;
        }

        public abstract Record build();

        public Builder addTimeStamp(long timeStamp) {
            mTimeStamp = timeStamp;
            return this;
        }

        public Builder addStartTimeStamp(long startTimeStamp) {
            mStartTimeStamp = startTimeStamp;
            return this;
        }

        public Builder addEndTimeStamp(long endTimeStamp) {
            mEndTimeStamp = endTimeStamp;
            return this;
        }

    }

    /**
     * Returns "" when key is null or getJSONObject gives null. With key "s" and a record object
     * {"t":5}, the text {"s":{"t":5}} is compressed and encoded with NO_WRAP, so the result has no
     * line breaks.
     */
    public String toEncoded(String key) {
        if (key != null) {
            JSONObject wrappedObject = new JSONObject();
            JSONObject recordJSONObject = getJSONObject();
            if (recordJSONObject != null) {
                try {
                    wrappedObject.put(key, recordJSONObject);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:", e.getMessage());
                }
                Log.v(TAG, wrappedObject);
                return Base64.encodeToString(ZipUtil.compress(wrappedObject.toString()), Base64.NO_WRAP);
            }
        }
        return "";
    }

    public String toJson(String key) {
        if (key != null) {
            JSONObject wrappedObject = new JSONObject();
            JSONObject recordJSONObject = getJSONObject();
            if (recordJSONObject != null) {
                try {
                    wrappedObject.put(key, recordJSONObject);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:", e.getMessage());
                }
                return wrappedObject.toString();
            }
        }
        return "";
    }
}
