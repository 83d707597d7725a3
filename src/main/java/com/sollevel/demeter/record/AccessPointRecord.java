/*
 * Holds one Wi-Fi access point's SSID, BSSID, link speed, frequency and signal strength, and
 * converts between those values and a compact JSON object with short keys. A Builder collects the
 * values, and build() passes itself to the constructor, which copies each field. getJSONObject
 * writes the keys s, b, ls, fc and ss, and fromJson reads the same keys back through a
 * factory-made Builder. The two stay symmetric only while their key strings match.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessPointRecord extends Record {

    private static final String TAG = "AccessPointRecord";

    private String mSSID;
    private String mBSSID;
    private String mLinkSpeed;
    private String mFrequency;
    /**
     * Stored as a long, so both getJSONObject and fromJson use long accessors; a missing "ss"
     * reads back as 0 through optLong.
     */
    private long mSignalStrength;

    public AccessPointRecord(Builder builder) {
        super(builder);
        mSSID = builder.mSSID;
        mBSSID = builder.mBSSID;
        mLinkSpeed = builder.mLinkSpeed;
        mFrequency = builder.mFrequency;
        mSignalStrength = builder.mSignalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("s", mSSID);
            jsonObject.put("b", mBSSID);
            jsonObject.put("ls", mLinkSpeed);
            jsonObject.put("fc", mFrequency);
            jsonObject.put("ss", mSignalStrength);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
        return jsonObject;
    }

    public static AccessPointRecord fromJson(JSONObject jsonObject) {
        AccessPointRecord apRec = null;
        // Null input returns null rather than an empty record.
        if (jsonObject != null) {
            // The Builder comes from RecordFactory and is cast, so the factory must return this
            // class's Builder for that argument or the cast throws ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(7);
            builder.addSSID(jsonObject.optString("s"))
                    .addBSSID(jsonObject.optString("b"))
                    .addFrequency(jsonObject.optString("fc"))
                    .addSignalStrength(jsonObject.optLong("ss"));
            // Unlike the other string keys, an absent or empty "ls" leaves the builder's link
            // speed null instead of setting an empty string.
            String linkSpeed = jsonObject.optString("ls");
            if (!StringUtil.isNullOrEmpty(linkSpeed)) {
                builder.addLinkSpeed(linkSpeed);
            }
            apRec = builder.build();
        }
        return apRec;
    }

    public static class Builder extends Record.Builder {
        private String mSSID;
        private String mBSSID;
        private String mLinkSpeed;
        private String mFrequency;
        private long mSignalStrength;

        public Builder addSSID(String ssid) {
            mSSID = ssid;
            return this;
        }

        public Builder addBSSID(String bssid) {
            mBSSID = bssid;
            return this;
        }

        public Builder addLinkSpeed(String linkSpeed) {
            mLinkSpeed = linkSpeed;
            return this;
        }

        public Builder addFrequency(String frequency) {
            mFrequency = frequency;
            return this;
        }

        public Builder addSignalStrength(long signalStrength) {
            mSignalStrength = signalStrength;
            return this;
        }

        @Override
        public AccessPointRecord build() {
            return new AccessPointRecord(this);
        }
    }
}
