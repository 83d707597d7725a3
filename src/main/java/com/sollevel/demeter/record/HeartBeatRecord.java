/*
 * Builds a periodic status snapshot and serializes it into one JSON object: a timestamp, optional
 * device, location and mobile sub-records, the battery level, the plug-in state and a list of cell
 * usage entries. The Builder gathers the parts, build hands them to the constructor, and
 * getJSONObject asks each sub-record for its own JSON and nests it under a KeyConstants key. A
 * JSONException stops serialization and is logged, and the partly filled object is still returned.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatRecord extends Record {

    private static String TAG = "HeartBeatRecord";
    private DeviceRecord mDeviceRecord;
    private GeoRecord mGeoRecord;
    private MobileRecord mMobileRecord;
    private int mBatteryLevel;
    private int mPlugIn;
    private List<CellUsageRecord> mCellUsageRecord;

    public HeartBeatRecord(Builder builder) {
        super(builder);
        mDeviceRecord = builder.deviceRecord;
        mMobileRecord = builder.mobileRecord;
        mGeoRecord = builder.geoRecord;
        mBatteryLevel = builder.batteryLevel;
        mPlugIn = builder.plugIn;
        // The list is taken by reference, not copied, so a later addCellUsageRecord on the same
        // builder also adds to this record's list.
        mCellUsageRecord = builder.cellUsageRecord;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject heartbeatJson = new JSONObject();
        try {
            heartbeatJson.put(KeyConstants.TIMESTAMP, mTimeStamp);

            if (mDeviceRecord != null)
                heartbeatJson.put(KeyConstants.DEVICE_REC, mDeviceRecord.getJSONObject());
            if (mGeoRecord != null)
                heartbeatJson.put(KeyConstants.GEOPOINT_REC, mGeoRecord.getJSONObject());
            if (mMobileRecord != null)
                heartbeatJson.put(KeyConstants.MOBILE_REC, mMobileRecord.getJSONObject());
            // Battery and plug-in are always written; if they were never set, both default to 0.
            heartbeatJson.put(KeyConstants.HeartBeatRecordKey.BATTERY_LEVEL, mBatteryLevel);
            heartbeatJson.put(KeyConstants.HeartBeatRecordKey.PLUG_IN, mPlugIn);
            if (mCellUsageRecord != null) {
                JSONArray cellUsageArray = new JSONArray();
                for (CellUsageRecord cellUsageRecord : mCellUsageRecord) {
                    JSONObject jsonObject = cellUsageRecord.getJSONObject();
                    if (jsonObject != null) {
                        cellUsageArray.put(jsonObject);
                    }
                }
                // Entries whose JSON is null are dropped, and if none remain the cellusg key is
                // left out entirely.
                if (cellUsageArray.length() > 0)
                    heartbeatJson.put(KeyConstants.CELL_USAGE_RECORD, cellUsageArray);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return heartbeatJson;
    }

    public static class Builder extends Record.Builder {
        private DeviceRecord deviceRecord;
        private GeoRecord geoRecord;
        private MobileRecord mobileRecord;
        /**
         * Starts as an empty list, so a builder with no cell usage added still gives the record an
         * empty, non-null list, and the key is then omitted.
         */
        private List<CellUsageRecord> cellUsageRecord = new ArrayList<>();
        private int batteryLevel;
        private int plugIn;

        public Builder addDeviceRecord(DeviceRecord deviceRecord) {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public Builder addGeoRecord(GeoRecord geoRecord) {
            this.geoRecord = geoRecord;
            return this;
        }

        public Builder addMobileRecord(MobileRecord mobileRecord) {
            this.mobileRecord = mobileRecord;
            return this;
        }

        public Builder addBatteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        /**
         * Stores the flag as 1 or 0, so addPlugIn(true) serializes as "pi": 1.
         */
        public Builder addPlugIn(boolean plugin) {
            this.plugIn = plugin ? 1 : 0;
            return this;
        }

        /**
         * Appends rather than replaces, so two calls with lists of 2 and 3 entries give 5; a null
         * list throws NullPointerException from ArrayList.addAll.
         */
        public Builder addCellUsageRecord(List<CellUsageRecord> cellUsageRecord) {
            this.cellUsageRecord.addAll(cellUsageRecord);
            return this;
        }

        @Override
        public HeartBeatRecord build() {
            return new HeartBeatRecord(this);
        }
    }

}
