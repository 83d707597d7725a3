/*
 * Packs a device record, lists of scan, speed, cell usage and VPN entries, and an optional user
 * rating into one JSON object. The constructor is private, so only the nested Builder can create a
 * record. The builder keeps each list by reference, and build passes them straight to the record.
 * getJSONObject asks every sub-record for its JSON, each section follows its own rule for null or
 * empty input, and a JSONException ends it early with the partial object returned.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InActiveRecord extends Record {

    private static final String TAG = "OM.InActiveRecord";


    private DeviceRecord mDeviceRecord;
    private List<CellUsageRecord> mCellUsageRecords;
    private List<VpnRecord> mVpnRecordList;
    private List<ScanRecord> mScanRecords;
    private List<SpeedRecord> mListSpeedRecords;
    /**
     * This -1 is always overwritten by the constructor with the builder's rating, which also
     * starts at -1.
     */
    private int mRating = -1;


    /**
     * Lists are shared, not copied, so changes a caller makes to a passed list after build show up
     * when the record is serialized.
     */
    private InActiveRecord(Builder builder) {
        super(builder);
        mScanRecords = builder.mScanRecords;
        mDeviceRecord = builder.mDeviceRecord;
        mCellUsageRecords = builder.mCellUsageRecords;
        mVpnRecordList = builder.mVpnRecordList;
        mListSpeedRecords = builder.mSpeedRecords;
        mRating = builder.rating;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();
        try {
            //add Device Record
            JSONObject json = mDeviceRecord.getJSONObject();
            record.put(KeyConstants.DEVICE_REC, json);

            // A null scan list is logged and the key omitted, but an empty list still writes an
            // empty scans array.
            if (mScanRecords != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < mScanRecords.size(); i++) {
                    array.put(mScanRecords.get(i).getJSONObject());
                }
                record.put(KeyConstants.SCANS_REC, array);
            } else {
                Log.e(TAG, "scan records null");
            }
            // Only -1 omits "ra". The builder's rating starts at -1, so a record built without
            // addRating omits it.
            if(mRating != -1)
                record.put(KeyConstants.USERRATING, mRating);
            if (mListSpeedRecords != null) {
                JSONArray speedarray = new JSONArray();
                for (int i = 0; i < mListSpeedRecords.size(); i++) {
                    speedarray.put(mListSpeedRecords.get(i).getJSONObject());
                }
                // Unlike scans, an empty speed list leaves spds out.
                if (speedarray.length() > 0)
                    record.put(KeyConstants.SPEED_RECORDS, speedarray);
            }
            if (mCellUsageRecords != null) {
                JSONArray cellUsageArray = new JSONArray();
                for (CellUsageRecord cellUsageRecord : mCellUsageRecords) {
                    JSONObject jsonObject = cellUsageRecord.getJSONObject();
                    if (jsonObject != null) {
                        cellUsageArray.put(jsonObject);
                    }
                }
                // The cell usage array goes under cellusg inside a usg object, one level deeper
                // than in HeartBeatRecord.
                if (cellUsageArray.length() > 0) {
                    JSONObject jusage = new JSONObject();
                    jusage.put(KeyConstants.CELL_USAGE_RECORD, cellUsageArray);
                    record.put(KeyConstants.USAGE_RECORD, jusage);
                }
            }
            // Both null and empty VPN lists leave vpns out.
            if ( mVpnRecordList != null && mVpnRecordList.size() > 0){
                JSONArray vpnarray =  new JSONArray();
                for (VpnRecord vpnRecord : mVpnRecordList) {
                    vpnarray.put(vpnRecord.getJSONObject());
                }
                record.put(KeyConstants.VPN_RECORD,vpnarray);
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return record;
    }

    public static class Builder extends Record.Builder {

        private DeviceRecord mDeviceRecord;
        private List<ScanRecord> mScanRecords;
        private List<CellUsageRecord> mCellUsageRecords;
        private List<VpnRecord> mVpnRecordList;
        private List<SpeedRecord> mSpeedRecords;
        private int rating = -1;


        public Builder() {
            super();
        }

        public Builder addDeviceRecord(DeviceRecord deviceRecord) {
            this.mDeviceRecord = deviceRecord;
            return this;
        }

        public Builder addScanRecords(List<ScanRecord> scanRecordList) {
            this.mScanRecords = scanRecordList;
            return this;
        }

        public Builder addUsageRecords(List<CellUsageRecord> cellUsageRecordList) {
            this.mCellUsageRecords = cellUsageRecordList;
            return this;
        }

        public Builder addVpnRecords(List<VpnRecord> vpnRecordList) {
            this.mVpnRecordList = vpnRecordList;
            return this;
        }

        public Builder addSpeedRecords(List<SpeedRecord> listSpeedRecords) {
            this.mSpeedRecords = listSpeedRecords;
            return this;
        }

        public Builder addRating(int rating) {
            this.rating = rating;
            return this;
        }

        @Override
        public InActiveRecord build() {
            return new InActiveRecord(this);
        }
    }
}
