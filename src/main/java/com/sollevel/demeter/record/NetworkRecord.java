/*
 * Extends AccessPointRecord with four Wi-Fi details and reads and writes them alongside the
 * parent's keys. fromJson fills a single NetworkRecord.Builder, obtained from RecordFactory as
 * type 7, with both the parent's values and its own. getJSONObject starts from the parent's JSON
 * and adds its own keys. The builder overrides the parent's setters only to return
 * NetworkRecord.Builder, so one chain can mix parent and own setters without casts.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Wi-Fi network as an access point record ("s", "b", "ls", "fc", "ss") plus whether its SSID is
 * hidden ("h"), its security ("st"), its best auth type ("at") and why it was not connected to
 * ("ncr").
 */
public class NetworkRecord extends AccessPointRecord {

    private static final String TAG = "OM.NetworkRecord";

    private boolean mHidden;
    private String mSecurity;
    private String mAuthType;
    private int mNoConnectReason;

    public NetworkRecord(Builder builder) {
        super(builder);
        mHidden = builder.mHidden;
        mSecurity = builder.mSecurity;
        mAuthType = builder.mAuthType;
        mNoConnectReason = builder.mNoConnectReason;
    }

    /**
     * Returns null when given null.
     */
    public static NetworkRecord fromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        // The cast relies on RecordFactory mapping 7 to NetworkRecord.Builder.
        Builder builder = (Builder) RecordFactory.createBuilder(7);
        // Missing string keys become empty strings here, not null, so a record read from JSON
        // writes security and auth type back as "". Signal strength is read with
        // KeyConstants.SIGNAL_STRENGTH rather than a NetworkRecordKeys key. Hidden is true only
        // for exactly 1; a 2 and a missing key both give false.
        builder.addSSID(jsonObject.optString(KeyConstants.NetworkRecordKeys.SSID))
                .addBSSID(jsonObject.optString(KeyConstants.NetworkRecordKeys.BSSID))
                .addFrequency(jsonObject.optString(KeyConstants.NetworkRecordKeys.FREQUENCY))
                .addSignalStrength(jsonObject.optLong(KeyConstants.SIGNAL_STRENGTH))
                .addHidden(jsonObject.optInt(KeyConstants.NetworkRecordKeys.HIDDEN_SSID) == 1)
                .addSecurity(jsonObject.optString(KeyConstants.NetworkRecordKeys.SECURITY_TYPE))
                .addAuthType(jsonObject.optString(KeyConstants.NetworkRecordKeys.BEST_AUTH_TYPE))
                .addNoConnectReason(jsonObject.optInt(KeyConstants.NetworkRecordKeys.NO_CONNECT_REASON));
        // Link speed is passed on only when non-empty; otherwise the parent builder keeps its own
        // value.
        String linkSpeed = jsonObject.optString(KeyConstants.NetworkRecordKeys.LINK_SPEED);
        if (!StringUtil.isNullOrEmpty(linkSpeed)) {
            builder.addLinkSpeed(linkSpeed);
        }
        return builder.build();
    }

    @Override
    public JSONObject getJSONObject() {
        // Starts from the parent's object, so the access point keys are already present and the
        // keys below are added to them.
        JSONObject jsonObject = super.getJSONObject();
        try {
            // Sent as 1 only for a hidden SSID, not as a JSON boolean.
            if (mHidden)
                jsonObject.put(KeyConstants.NetworkRecordKeys.HIDDEN_SSID, 1);
            // These are put even when the field is null, and org.json's put with a null value
            // removes the key, so a null field leaves no key.
            jsonObject.put(KeyConstants.NetworkRecordKeys.SECURITY_TYPE, mSecurity);
            jsonObject.put(KeyConstants.NetworkRecordKeys.BEST_AUTH_TYPE, mAuthType);
            // 0 means there was no reason to report
            if (mNoConnectReason != 0)
                jsonObject.put(KeyConstants.NetworkRecordKeys.NO_CONNECT_REASON, mNoConnectReason);
        } catch (JSONException e) {
            // A failed put is logged, and the object is returned with the keys it already has.
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends AccessPointRecord.Builder {

        private boolean mHidden;
        private String mSecurity;
        private String mAuthType;
        private int mNoConnectReason;

        /**
         * Calls the parent setter and returns this typed as NetworkRecord.Builder, which lets
         * fromJson's chain go on to addHidden.
         */
        @Override
        public Builder addSSID(String ssid) {
            super.addSSID(ssid);
            return this;
        }

        @Override
        public Builder addBSSID(String bssid) {
            super.addBSSID(bssid);
            return this;
        }

        @Override
        public Builder addLinkSpeed(String linkSpeed) {
            super.addLinkSpeed(linkSpeed);
            return this;
        }

        @Override
        public Builder addFrequency(String frequency) {
            super.addFrequency(frequency);
            return this;
        }

        @Override
        public Builder addSignalStrength(long signalStrength) {
            super.addSignalStrength(signalStrength);
            return this;
        }

        public Builder addHidden(boolean hidden) {
            mHidden = hidden;
            return this;
        }

        public Builder addSecurity(String security) {
            mSecurity = security;
            return this;
        }

        public Builder addAuthType(String authType) {
            mAuthType = authType;
            return this;
        }

        public Builder addNoConnectReason(int noConnectReason) {
            mNoConnectReason = noConnectReason;
            return this;
        }

        @Override
        public NetworkRecord build() {
            return new NetworkRecord(this);
        }
    }
}
