/*
 * Groups one scan: a timestamp, the scanned network list, and optional geo, mobile and
 * activity-recognition records. fromJson reads each part from its short key and getJSONObject
 * writes it back under the same key, so "t", "sl", "gp", "mb" and "actr" must stay matched in both
 * methods. Only the plain timestamp is serialized; the start and end timestamps are not.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanRecord extends Record {

    private static final String TAG = "OM.ScanRecord";

    private ScanListRecord mScanListRecord;
    private GeoRecord mGeoRecord;
    private MobileRecord mMobileRecord;
    private ActivityRecognitionRecord mActivityRecognitonRecord;


    public ScanRecord(Builder builder) {
        super(builder);
        mScanListRecord = builder.scanListRecord;
        mGeoRecord = builder.geoRecord;
        mMobileRecord = builder.mobileRecord;
        mActivityRecognitonRecord = builder.activityRecognitionRecord;
    }

    /**
     * The setters are not chained because addTimeStamp returns Record.Builder, which lacks the
     * scan-specific setters. A missing "t" gives 0 through optLong. A missing or empty "sl" leaves
     * the list null, because ScanListRecord.fromJson returns null for it.
     */
    public static ScanRecord fromJson(JSONObject jsonObject) {
        Builder scanRecordBuilder = (Builder) RecordFactory.createBuilder(12);
        scanRecordBuilder.addTimeStamp(jsonObject.optLong("t"));
        scanRecordBuilder.addGeoRecord(GeoRecord.fromJson(jsonObject.optJSONObject("gp")));
        scanRecordBuilder.addMobileRecord(MobileRecord.fromJson(jsonObject.optJSONObject("mb")));
        scanRecordBuilder.addActivityRecognitionRecord(ActivityRecognitionRecord.fromJson(jsonObject.optJSONObject("actr")));
        scanRecordBuilder.addScanListRecord(ScanListRecord.fromJson(jsonObject.optJSONArray("sl")));
        return scanRecordBuilder.build();
    }

    /**
     * Each nested part is written only when non-null, so a scan with only a timestamp of 7 yields
     * {"t":7}. The scan list goes in as a JSONArray rather than an object. If a put fails, the
     * failure is logged and the partial object is returned.
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", mTimeStamp);
            if (mScanListRecord != null)
                jsonObject.put("sl", mScanListRecord.getJSONArray());
            if (mGeoRecord != null)
                jsonObject.put("gp", mGeoRecord.getJSONObject());
            if (mMobileRecord != null)
                jsonObject.put("mb", mMobileRecord.getJSONObject());
            if (mActivityRecognitonRecord != null)
                jsonObject.put("actr", mActivityRecognitonRecord.getJSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {
        private ScanListRecord scanListRecord;
        private GeoRecord geoRecord;
        private MobileRecord mobileRecord;
        private ActivityRecognitionRecord activityRecognitionRecord;

        public Builder() {
            super();
        }

        @Override
        public ScanRecord build() {
            return new ScanRecord(this);
        }

        public Builder addScanListRecord(ScanListRecord scanListRecord) {
            this.scanListRecord = scanListRecord;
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

        public Builder addActivityRecognitionRecord(ActivityRecognitionRecord activityRecognitionRecord) {
            this.activityRecognitionRecord = activityRecognitionRecord;
            return this;
        }
    }

}
