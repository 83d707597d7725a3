/*
 * Records cellular data use over a time span: carrier, radio technology, byte and packet counters,
 * and start and end timestamps. Three fromJson overloads chain together: text is parsed into an
 * object, an array is split into objects, and each object is read into a builder that builds the
 * record. getJSONObject writes the same keys back and leaves out the carrier and radio technology
 * when they are empty. A read-then-write round trip therefore keeps the same string keys, while
 * missing counters and timestamps come back as 0.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 * car: <String> >> carrier name
 * rt:  <String> >> radio technology
 * rxb: <long>   >> bytes received
 * txb: <long>   >> bytes transmitted
 * rxc: <long>   >> receive counter
 * txc: <long>   >> transmit counter
 * st:  <long>   >> start time stamp
 * et:  <long>   >> end time stamp
 */
public class CellUsageRecord extends Record {

    private static final String TAG = "OM.CellUsageRecord";

    private String mCarrier;
    private String mRadioTech;
    private long mReceivedBytes;
    private long mTransferredBytes;
    private long mRxCounter;
    private long mTxCounter;

    public CellUsageRecord(Builder builder) {
        super(builder);
        mCarrier = builder.mCarrier;
        mRadioTech = builder.mRadioTech;
        mReceivedBytes = builder.mReceivedBytes;
        mTransferredBytes = builder.mTransferredBytes;
        mRxCounter = builder.mRxCounter;
        mTxCounter = builder.mTxCounter;
    }

    /**
     * Returns the inherited start time, which fromJson fills from the start timestamp key.
     */
    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    /**
     * Text that is not valid JSON is logged and gives null.
     */
    public static CellUsageRecord fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static CellUsageRecord fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        Builder builder = (Builder) RecordFactory.createBuilder(32);
        // optString gives an empty string for a missing key, so the null-or-empty check leaves the
        // carrier null instead of storing an empty string.
        String carrier = obj.optString(KeyConstants.CellUsageRecord.CARRIER);
        if (!StringUtil.isNullOrEmpty(carrier))
            builder.setCarrier(carrier);
        String radioTech = obj.optString(KeyConstants.CellUsageRecord.RADIO_TECHNOLOGY);
        if (!StringUtil.isNullOrEmpty(radioTech))
            builder.setRadioTech(radioTech);
        // Missing counters and timestamps read as 0 through optLong.
        builder.setReceivedBytes(obj.optLong(KeyConstants.CellUsageRecord.RECEIVED_BYTES))
                .setTransferredBytes(obj.optLong(KeyConstants.CellUsageRecord.TRANSFERRED_BYTES))
                .setRxCounter(obj.optLong(KeyConstants.CellUsageRecord.RX_COUNTER))
                .setTxCounter(obj.optLong(KeyConstants.CellUsageRecord.TX_COUNTER))
                .addStartTimeStamp(obj.optLong(KeyConstants.START_TIMESTAMP))
                .addEndTimeStamp(obj.optLong(KeyConstants.END_TIMESTAMP));
        return builder.build();
    }

    /**
     * A null array gives null; otherwise one record per object entry, in array order.
     */
    public static List<CellUsageRecord> fromJson(JSONArray records) {
        if (records == null)
            return null;
        List<CellUsageRecord> list = new ArrayList<CellUsageRecord>();
        // Entries that are not JSON objects give null from optJSONObject and are skipped, so the
        // list can be shorter than the array. An empty array gives an empty list, not null.
        for (int i = 0; i < records.length(); i++) {
            CellUsageRecord record = fromJson(records.optJSONObject(i));
            if (record != null)
                list.add(record);
        }
        return list;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Empty strings are treated like null here, as in fromJson, so neither method stores
            // or writes an empty carrier or technology value.
            if (!StringUtil.isNullOrEmpty(mCarrier))
                jsonObject.put(KeyConstants.CellUsageRecord.CARRIER, mCarrier);
            if (!StringUtil.isNullOrEmpty(mRadioTech))
                jsonObject.put(KeyConstants.CellUsageRecord.RADIO_TECHNOLOGY, mRadioTech);
            // The four counters and both timestamps are always written, even when 0.
            jsonObject.put(KeyConstants.CellUsageRecord.RECEIVED_BYTES, mReceivedBytes);
            jsonObject.put(KeyConstants.CellUsageRecord.TRANSFERRED_BYTES, mTransferredBytes);
            jsonObject.put(KeyConstants.CellUsageRecord.RX_COUNTER, mRxCounter);
            jsonObject.put(KeyConstants.CellUsageRecord.TX_COUNTER, mTxCounter);
            jsonObject.put(KeyConstants.START_TIMESTAMP, mStartTimeStamp);
            jsonObject.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
        } catch (JSONException e) {
            // On failure only the message is logged, and the returned object holds only the keys
            // put before the failure.
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each setter stores one value and returns the builder for chaining. Unset counters stay 0 and
     * unset strings stay null, which getJSONObject leaves out.
     */
    public static class Builder extends Record.Builder {

        private String mCarrier;
        private String mRadioTech;
        private long mReceivedBytes;
        private long mTransferredBytes;
        private long mRxCounter;
        private long mTxCounter;

        public Builder setCarrier(String carrier) {
            mCarrier = carrier;
            return this;
        }

        public Builder setRadioTech(String radioTech) {
            mRadioTech = radioTech;
            return this;
        }

        public Builder setReceivedBytes(long bytes) {
            mReceivedBytes = bytes;
            return this;
        }

        public Builder setTransferredBytes(long bytes) {
            mTransferredBytes = bytes;
            return this;
        }

        public Builder setRxCounter(long counter) {
            mRxCounter = counter;
            return this;
        }

        public Builder setTxCounter(long counter) {
            mTxCounter = counter;
            return this;
        }

        @Override
        public CellUsageRecord build() {
            return new CellUsageRecord(this);
        }
    }
}
