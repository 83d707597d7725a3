/*
 * Gathers the sub-records of one session and nests their own JSON under short keys: start,
 * network, auth, speed tests, geo point and scans, plus a disconnect reason. The Builder collects
 * references, and build() hands it to the constructor, which copies them. getJSONObject then asks
 * each child that is present for its JSON. Absent children and empty lists are left out rather
 * than written as null or as empty arrays, and the end time inherited from Record is written last
 * as "et".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contains active session details.
 * This will add start, scan, speedtest, net, geopoint and auth records.
 *
 */
public class ActiveRecord extends Record {

    private static String TAG = "OM.ActiveRecord";
    private int mDisconnectReason;
    private List<ScanRecord> mScanRecords;
    private GeoRecord mGeoRecord;
    private List<SpeedRecord> mSpeedRecords;
    private NetworkRecord mNetworkRecord;
    private AuthRecord mAuthRecord;
    private ActiveStartRecord mStartRecord;

    public ActiveRecord(Builder builder) {
        super(builder);
        mStartRecord = builder.startRecord;
        mNetworkRecord = builder.networkRecord;
        mAuthRecord = builder.authRecord;
        mScanRecords = builder.scanRecords;
        mGeoRecord = builder.geoRecord;
        mSpeedRecords = builder.speedRecords;
        mDisconnectReason = builder.disconnectReason;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (mStartRecord != null) {
                jsonObject.put("start", mStartRecord.getJSONObject());
            }
            if (mNetworkRecord != null) {
                jsonObject.put("net", mNetworkRecord.getJSONObject());
            }

            if (mAuthRecord != null) {
                jsonObject.put("auth", mAuthRecord.getJSONObject());
            }

            if (mSpeedRecords != null) {
                JSONArray jsonArray = new JSONArray();
                for (SpeedRecord record : mSpeedRecords) {
                    jsonArray.put(record.getJSONObject());
                }
                // An empty list yields no "spds" key, so consumers must treat a missing key and
                // zero speed tests the same way.
                if (jsonArray.length() > 0) {
                    jsonObject.put("spds", jsonArray);
                }
            }            
            if (mGeoRecord != null) {
                jsonObject.put("gp", mGeoRecord.getJSONObject());
            }
            // if there is no Wi-Fi disconnect reason, don't add it to json object.
            if (mDisconnectReason != -1) {
                jsonObject.put("dr", mDisconnectReason);
            }
            if (mScanRecords != null) {
                JSONArray scanJsonArray = new JSONArray();
                // Each element must be non-null, since getJSONObject is called on every entry; the
                // same holds for the speed test loop.
                for (int i = 0; i < mScanRecords.size(); i++) {
                    scanJsonArray.put(mScanRecords.get(i).getJSONObject());
                }
                if (scanJsonArray.length() > 0) {
                    jsonObject.put("scans", scanJsonArray);
                }
            } else {
                // A null scan list is logged as an error while a null speed list is skipped
                // quietly, so only the scan case shows in logs.
                Log.e(TAG, "scan records null");
            }
            jsonObject.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            // A put failure stops the remaining keys, including "et", and the partial object is
            // returned.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private AuthRecord authRecord;
        private GeoRecord geoRecord;
        /**
         * The default of -1 matches the check in getJSONObject, so an unset reason produces no
         * "dr" key.
         */
        private int disconnectReason = -1;
        private NetworkRecord networkRecord;
        private List<ScanRecord> scanRecords;
        private List<SpeedRecord> speedRecords;
        private ActiveStartRecord startRecord;

        @Override
        public ActiveRecord build() {
            return new ActiveRecord(this);
        }

        public Builder addActiveStartRecord(ActiveStartRecord record) {
            startRecord = record;
            return this;
        }

        public Builder addAuthRecord(AuthRecord authRecord) {
            this.authRecord = authRecord;
            return this;
        }

        public Builder addGeoPointRecord(GeoRecord geoRecord) {
            this.geoRecord = geoRecord;
            return this;
        }

        public Builder addNetworkRecord(NetworkRecord networkRecord) {
            this.networkRecord = networkRecord;
            return this;
        }

        /**
         * Lists are stored by reference, so entries added to them after build() but before
         * serialization still appear in the JSON.
         */
        public Builder addScanRecords(List<ScanRecord> records) {
            this.scanRecords = records;
            return this;
        }

        public Builder addSpeedTestRecord(List<SpeedRecord> records) {
            this.speedRecords = records;
            return this;
        }

        public Builder addWiFiDisconnectReason(int reason) {
            this.disconnectReason = reason;
            return this;
        }
    }
}
