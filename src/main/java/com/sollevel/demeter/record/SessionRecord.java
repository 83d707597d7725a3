/*
 * Models one connection session: start and end timestamps, a base session id, the network, scans,
 * speed tests, a rating, Wi-Fi and cell usage, VPNs, device, geo position, access points and a
 * disconnect reason. fromJson rebuilds a session from short-keyed JSON and takes the cell usage
 * and VPN lists from the caller when they are given. getJSONObject writes the session back and
 * groups the two usage parts into a UsageRecord under "usg". Empty lists are left out on write and
 * come back as null on read.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionRecord extends Record {

    private static final String TAG = "SessionRecord";

    /**
     * -1 marks "no rating". fromJson keeps this value when "ra" is absent, and getJSONObject then
     * omits "ra".
     */
    private int mRating = -1;
    private NetworkRecord mNetworkRecord;
    private String mBaseSessionId;
    private List<ScanRecord> mListScanRecord;
    private List<SpeedRecord> mListSpeedRecord;
    private List<CellUsageRecord> mCellUsageRecords;
    private WiFiUsageRecord mWiFiUsageRecord;
    /**
     * This is set only through addWiFiDisconnectReason. fromJson never reads "dr", so a parsed
     * record holds 0 here, while getJSONObject always writes "dr".
     */
    private int mDisconnectReason;
    private List<VpnRecord> mVpnRecordList;
    private DeviceRecord mDeviceRecord;
    private GeoRecord mGeoRecord;
    private List<AccessPointRecord> mAccessPointRecordList;

    /**
     * The constructor is private, so instances come only from Builder.build. The lists are taken
     * by reference from the builder.
     */
    private SessionRecord(Builder builder) {
        super(builder);
        mNetworkRecord = builder.networkRecord;
        mBaseSessionId = builder.baseSessionId;
        mListScanRecord = builder.listScanRecords;
        mListSpeedRecord = builder.listSpeedRecords;
        mRating = builder.rating;
        mCellUsageRecords = builder.cellUsageRecord;
        mWiFiUsageRecord = builder.wiFiUsageRecord;
        mDisconnectReason = builder.disconnectReason;
        mVpnRecordList = builder.vpnRecordList;
        mDeviceRecord = builder.deviceRecord;
        mGeoRecord = builder.geoRecord;
        mAccessPointRecordList = builder.listAPRecords;
    }

    /**
     * A missing "st" or "et" gives 0 through optLong, and a missing "bsid" gives "" through
     * optString.
     */
    public static SessionRecord fromJson(JSONObject jsonObject, List<CellUsageRecord> cellUsageRecords,
            List<VpnRecord> vpnRecords) throws JSONException {
        Builder sessionRecordBuilder = (Builder) RecordFactory.createBuilder(30);
        sessionRecordBuilder.addStartTimeStamp(jsonObject.optLong("st"));
        sessionRecordBuilder.addEndTimeStamp(jsonObject.optLong("et"));
        sessionRecordBuilder.addBaseSessionId(jsonObject.optString("bsid"));
        // getInt throws when "ra" is missing or cannot be read as an int. The empty catch then
        // leaves the builder's rating at -1.
        try {
            int rating = jsonObject.getInt("ra");
            sessionRecordBuilder.addRating(rating);
        } catch (JSONException e) {
            // rating is optional; ignore it when missing
        }
        sessionRecordBuilder.addNetworkRecord(NetworkRecord.fromJson(jsonObject.optJSONObject("net")));
        sessionRecordBuilder.addScanRecords(getScanRecords(jsonObject.optJSONArray("scans")));
        sessionRecordBuilder.addSpeedRecords(getSpeedRecords(jsonObject.optJSONArray("spds")));
        sessionRecordBuilder.addAPRecords(getAPRecords(jsonObject.optJSONArray("aps")));
        // When "usg" is absent, neither usage part is set and any cellUsageRecords list from the
        // caller is ignored. When "usg" is present, a non-null list from the caller takes
        // precedence over the "cellusg" array, even if that list is empty.
        JSONObject usageJsonObj = jsonObject.optJSONObject("usg");
        if (usageJsonObj != null) {
            sessionRecordBuilder.addWiFiUsageRecord(WiFiUsageRecord.fromJson(usageJsonObj.optJSONObject("wifiusg")));
            if (cellUsageRecords == null) {
                cellUsageRecords = CellUsageRecord.fromJson(usageJsonObj.optJSONArray("cellusg"));
            }
            sessionRecordBuilder.addCellUsageRecord(cellUsageRecords);
        }
        // VPNs follow a different rule from cell usage: the caller's list wins only when it is
        // non-empty. Otherwise "vpns" is parsed, skipping entries that are not objects. If neither
        // source has entries, the builder's list stays null. With 2 VPNs passed in and a "vpns"
        // array of 5, the 2 passed in are used.
        if ((vpnRecords == null) || (vpnRecords.size() == 0)) {
            JSONArray jsonArray = jsonObject.optJSONArray("vpns");
            if (jsonArray != null && jsonArray.length() > 0) {
                vpnRecords = new ArrayList<VpnRecord>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        vpnRecords.add(VpnRecord.fromJson(jsonObj));
                    }
                }
                sessionRecordBuilder.addVpnRecord(vpnRecords);
            }
        } else {
            sessionRecordBuilder.addVpnRecord(vpnRecords);
        }
        sessionRecordBuilder.addDeviceRecord(DeviceRecord.fromJson(jsonObject.optJSONObject("dv")));
        sessionRecordBuilder.addGeoRecord(GeoRecord.fromJson(jsonObject.optJSONObject("gp")));
        return sessionRecordBuilder.build();

    }

    /**
     * The three helpers share one shape. A null or empty array gives null; otherwise each element
     * is read with optJSONObject and passed, in order, to that record type's fromJson.
     */
    private static List<AccessPointRecord> getAPRecords(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<AccessPointRecord> APRecords = new ArrayList<AccessPointRecord>();
            for (int i = 0; i < jsonArray.length(); i++) {
                APRecords.add(AccessPointRecord.fromJson(jsonArray.optJSONObject(i)));
            }
            return APRecords;
        }
        return null;
    }

    private static List<ScanRecord> getScanRecords(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<ScanRecord> listScanRecords = new ArrayList<ScanRecord>();
            for (int i = 0; i < jsonArray.length(); i++) {
                listScanRecords.add(ScanRecord.fromJson(jsonArray.optJSONObject(i)));
            }
            return listScanRecords;
        }
        return null;
    }

    private static List<SpeedRecord> getSpeedRecords(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<SpeedRecord> listSpeedRecords = new ArrayList<SpeedRecord>();
            for (int i = 0; i < jsonArray.length(); i++) {
                listSpeedRecords.add(SpeedRecord.fromJson(jsonArray.optJSONObject(i)));
            }
            return listSpeedRecords;
        }
        return null;
    }

    /**
     * Keys are put in a fixed sequence from "st" to "et". Each optional part is skipped when null,
     * and the scan and speed arrays are also skipped when they come out empty. "dr" and "et" are
     * always written. A put failure stops the remaining puts, and the partial object is returned
     * after logging.
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray;
        try {
            jsonObject.put("st", mStartTimeStamp);
            if (mNetworkRecord != null)
                jsonObject.put("net", mNetworkRecord.getJSONObject());
            // "bsid" is put even when null; org.json's put with a null value removes the key
            // instead of storing it.
            jsonObject.put("bsid", mBaseSessionId);

            if (mListScanRecord != null) {
                jsonArray = new JSONArray();
                for (int i = 0; i < mListScanRecord.size(); i++) {
                    jsonArray.put(mListScanRecord.get(i).getJSONObject());
                }
                if (jsonArray.length() > 0)
                    jsonObject.put("scans", jsonArray);
            }

            if (mListSpeedRecord != null) {
                jsonArray = new JSONArray();
                for (int i = 0; i < mListSpeedRecord.size(); i++) {
                    jsonArray.put(mListSpeedRecord.get(i).getJSONObject());
                }
                if (jsonArray.length() > 0)
                    jsonObject.put("spds", jsonArray);
            }
            if (mRating != -1)
                jsonObject.put("ra", mRating);
            // A UsageRecord is built only to shape the "usg" object; with only Wi-Fi usage set,
            // the cell setter is not called. RecordFactory.createBuilder(31) must return a
            // UsageRecord.Builder, or the cast throws ClassCastException.
            if (mWiFiUsageRecord != null || mCellUsageRecords != null) {
                UsageRecord.Builder usageBuilder = (UsageRecord.Builder) RecordFactory.createBuilder(31);
                if (mWiFiUsageRecord != null)
                    usageBuilder.setWifiUsageRecord(mWiFiUsageRecord);
                if (mCellUsageRecords != null)
                    usageBuilder.setCellUsageRecord(mCellUsageRecords);
                jsonObject.put("usg", usageBuilder.build().getJSONObject());
            }
            if (mVpnRecordList != null && mVpnRecordList.size() > 0) {
                jsonArray = new JSONArray();
                for (VpnRecord vpnRecord : mVpnRecordList) {
                    jsonArray.put(vpnRecord.getJSONObject());
                }
                jsonObject.put("vpns", jsonArray);
            }
            if (mDeviceRecord != null)
                jsonObject.put("dv", mDeviceRecord.getJSONObject());
            if (mGeoRecord != null)
                jsonObject.put("gp", mGeoRecord.getJSONObject());
            if (mAccessPointRecordList != null && mAccessPointRecordList.size() > 0) {
                jsonArray = new JSONArray();
                for (AccessPointRecord accessPointRecord : mAccessPointRecordList) {
                    jsonArray.put(accessPointRecord.getJSONObject());
                }
                jsonObject.put("aps",jsonArray);
            }
            jsonObject.put("dr", mDisconnectReason);
            jsonObject.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {
        private NetworkRecord networkRecord;
        private String baseSessionId;
        private List<ScanRecord> listScanRecords;
        private List<SpeedRecord> listSpeedRecords;
        /**
         * This starts at -1 to match mRating's "unset" value, so calling build without addRating
         * keeps "ra" out of the JSON.
         */
        private int rating = -1;
        private List<CellUsageRecord> cellUsageRecord;
        private List<AccessPointRecord> listAPRecords;
        private WiFiUsageRecord wiFiUsageRecord;
        private int disconnectReason;
        private List<VpnRecord> vpnRecordList;
        private DeviceRecord deviceRecord;
        private GeoRecord geoRecord;

        public Builder() {
            super();
        }

        @Override
        public SessionRecord build() {
            return new SessionRecord(this);
        }

        public Builder addNetworkRecord(NetworkRecord networkRecord) {
            this.networkRecord = networkRecord;
            return this;
        }

        public Builder addBaseSessionId(String baseSessionId) {
            this.baseSessionId = baseSessionId;
            return this;
        }

        public Builder addScanRecords(List<ScanRecord> listScanRecord) {
            listScanRecords = listScanRecord;
            return this;
        }

        public Builder addSpeedRecords(List<SpeedRecord> listSpeedRecord) {
            this.listSpeedRecords = listSpeedRecord;
            return this;
        }

        public Builder addRating(int rating) {
            this.rating = rating;
            return this;
        }

        public Builder addCellUsageRecord(List<CellUsageRecord> cellUsageRecord) {
            this.cellUsageRecord = cellUsageRecord;
            return this;
        }

        public Builder addAPRecords(List<AccessPointRecord> listAPRecord) {
            this.listAPRecords = listAPRecord;
            return this;
        }

        public Builder addWiFiUsageRecord(WiFiUsageRecord wiFiUsageRecord) {
            this.wiFiUsageRecord = wiFiUsageRecord;
            return this;
        }

        public Builder addVpnRecord(List<VpnRecord> vpnRecordList) {
            this.vpnRecordList = vpnRecordList;
            return this;
        }

        public Builder addWiFiDisconnectReason(int disconnectReason) {
            this.disconnectReason = disconnectReason;
            return this;
        }

        public Builder addDeviceRecord(DeviceRecord deviceRecord) {
            this.deviceRecord = deviceRecord;
            return this;
        }

        public Builder addGeoRecord(GeoRecord geoRecord) {
            this.geoRecord = geoRecord;
            return this;
        }
    }

}
