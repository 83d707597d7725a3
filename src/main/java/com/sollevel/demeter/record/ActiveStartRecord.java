/*
 * Describes how a session began: the network, device and scan snapshots, base session id,
 * connection source, auth type, decision source, connect reason, signal strength and a list of
 * KronosResponseRecord entries. The Builder holds defaults that mark a value as unset: -1 for
 * decision source and connect reason, -130 for signal strength, and an empty list for Kronos
 * responses. getJSONObject checks for those same values to leave keys out. Nested records are
 * serialized through their own getJSONObject, while bsid and cs are written even when unset, as
 * empty strings.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveStartRecord extends Record{

    private DeviceRecord mDeviceRecord;
    private ScanRecord mScanRecord;
    private NetworkRecord mActiveNetworkRec;
    private String mBaseSessionId;
    private String mConnectionSource;
    private String mAuthType;
    private List<KronosResponseRecord> mKronosResponseList;
    /**
     * Initialized to -1 both here and in the Builder; the constructor overwrites it, so the
     * Builder's default is the one that takes effect.
     */
    private int mDecisionSource = -1;
    /**
     * This field has no initializer, unlike mDecisionSource, but it receives the Builder's value,
     * which defaults to -1.
     */
    private int mConnectReason;
    private int mSignalStrength;
    private static String TAG = "ActiveStartRecord";

    public ActiveStartRecord(Builder builder) {
        super(builder);
        mActiveNetworkRec = builder.mActiveNetworkRec;
        mDeviceRecord = builder.mDeviceRecord;
        mScanRecord = builder.mScanRecord;
        mBaseSessionId = builder.mBaseSessionId;
        mConnectionSource = builder.mConnectionSource;
        mAuthType = builder.mAuthType;
        mKronosResponseList = builder.mKronosResponseList;
        mDecisionSource = builder.mDecisionSource;
        mConnectReason = builder.mConnectReason;
        mSignalStrength = builder.mSignalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The start record is stamped with mTimeStamp from Record, not with the st/et pair
            // that the attempt records write.
            jsonObject.put("t", mTimeStamp);
            if (mActiveNetworkRec != null) {
                jsonObject.put("net",
                        mActiveNetworkRec.getJSONObject());
            }
            // null2Empty keeps the key present, with an empty string, when no base session id was
            // set.
            jsonObject.put("bsid",
                    StringUtil.null2Empty(mBaseSessionId));
            if (mScanRecord != null) {
                jsonObject.put("scan",
                        mScanRecord.getJSONObject());
            }
            if (mDeviceRecord != null) {
                jsonObject.put("dv",
                        mDeviceRecord.getJSONObject());
            }
            jsonObject.put("cs",
                    StringUtil.null2Empty(mConnectionSource));

            if (mDecisionSource != -1) {
                jsonObject.put("ds", mDecisionSource);
            }

            if (mConnectReason != -1) {
                jsonObject.put("cr", mConnectReason);
            }

            // Auth type is dropped both when it is null and when it is empty, unlike bsid and cs,
            // which are written as empty strings.
            if (!StringUtil.isNullOrEmpty(mAuthType)) {
                jsonObject.put("auth", mAuthType);
            }

            //skip signal strength -130. this is the normal value
            //when it's not connected.
            if (mSignalStrength != -130) {
                jsonObject.put("ss", mSignalStrength);
            }

            //omit 'kr' when there are no kronos attempts
            if (mKronosResponseList.size() > 0) {
                Iterator<KronosResponseRecord> it = mKronosResponseList.iterator();
                JSONArray koronsArray = new JSONArray();
                // Entries are written in iteration order, so the JSON array follows the list's
                // order.
                while (it.hasNext()) {
                    koronsArray.put(it.next().getJSONObject());
                }
                jsonObject.put("kr", koronsArray);
            }
        } catch (JSONException e) {
            // A failure stops further keys, so later fields such as ss or kr can be missing from
            // the returned object.
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private NetworkRecord mActiveNetworkRec;
        private DeviceRecord mDeviceRecord;
        private ScanRecord mScanRecord;
        private String mBaseSessionId;
        private String mConnectionSource;
        private String mAuthType;
        private List<KronosResponseRecord> mKronosResponseList = new ArrayList<KronosResponseRecord>();
        private int mDecisionSource = -1;
        private int mConnectReason = -1;
        /**
         * -130 is the not-connected value named in getJSONObject's comment, so leaving it unset
         * leaves out "ss".
         */
        private int mSignalStrength = -130;


        public Builder addActiveNetworkRecord(NetworkRecord record) {
            mActiveNetworkRec = record;
            return this;
        }

        public Builder addDeviceRecord(DeviceRecord deviceRecord) {
            mDeviceRecord = deviceRecord;
            return this;
        }

        public Builder addScanRecord(ScanRecord scanRecord) {
            mScanRecord = scanRecord;
            return this;
        }

        public Builder addBaseSessionId(String baseSessionId) {
            mBaseSessionId = baseSessionId;
            return this;
        }

        public Builder addConnectionSource(String connectionSource) {
            mConnectionSource = connectionSource;
            return this;
        }

        public Builder addAuthType(String authType) {
            mAuthType = authType;
            return this;
        }

        public Builder addKronosResponseList(List<KronosResponseRecord> krList) {
            mKronosResponseList = krList;
            return this;
        }

        public Builder addDecisionSource(int decisionSource) {
            mDecisionSource = decisionSource;
            return this;
        }

        public Builder addWiFiConnectReason(int reason) {
            this.mConnectReason = reason;
            return this;
        }

        public Builder addSignalStrength(int sstrength) {
            this.mSignalStrength = sstrength;
            return this;
        }

        @Override
        public ActiveStartRecord build() {
            return new ActiveStartRecord(this);
        }
    }
}
