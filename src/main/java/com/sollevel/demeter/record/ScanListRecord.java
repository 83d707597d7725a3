/*
 * Holds a list of NetworkRecord entries parsed from a JSON array and writes them back as an array
 * through getJSONArray. getJSONObject returns null, so the inherited toJson and toEncoded return
 * "" for this type. ScanRecord embeds it through getJSONArray instead.
 */
package com.sollevel.demeter.record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanListRecord extends Record {
    private List<NetworkRecord> mNetworkRecordList;

    public ScanListRecord(Builder builder) {
        super(builder);
        mNetworkRecordList = builder.mNetworkRecordList;

    }

    @Override
    public JSONObject getJSONObject() {
        return null;
    }

    /**
     * Returns null for a null or empty array, so callers get no record rather than one with an
     * empty list. Each element is read with optJSONObject and passed to NetworkRecord.fromJson,
     * keeping array order.
     */
    public static ScanListRecord fromJson(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            Builder scanListRecordBuilder = (Builder) RecordFactory.createBuilder(13);
            List<NetworkRecord> networkRecords = new ArrayList<NetworkRecord>();
            for (int i = 0; i < jsonArray.length(); i++) {
                networkRecords.add(NetworkRecord.fromJson(jsonArray.optJSONObject(i)));
            }
            scanListRecordBuilder.addNetworkList(networkRecords);
            return scanListRecordBuilder.build();
        }
        return null;
    }

    /**
     * Elements keep list order, and an empty list yields [].
     */
    public JSONArray getJSONArray() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < mNetworkRecordList.size(); i++) {
            array.put(mNetworkRecordList.get(i).getJSONObject());
        }
        return array;
    }

    public static class Builder extends Record.Builder {

        private List<NetworkRecord> mNetworkRecordList;

        public Builder() {
            super();
            mNetworkRecordList = new ArrayList<NetworkRecord>();
        }

        @Override
        public ScanListRecord build() {
            return new ScanListRecord(this);
        }

        public Builder addNetworkList(List<NetworkRecord> networkList) {
            mNetworkRecordList = networkList;
            return this;
        }
    }

}
