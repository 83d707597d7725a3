/*
 * Holds seven airline and flight strings and turns them into one flat JSON object. Callers chain
 * the add methods on a Builder and call build, and the constructor copies each builder field once.
 * The record has no setters, so a built instance keeps those values even if the builder is changed
 * afterwards. getJSONObject writes each field under its GogoProviderRecordKey key through
 * JsonUtils.setValue, passing the returned object from one call to the next.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.JsonUtils;

import org.json.JSONObject;

public class GogoFlightInfoRecord extends Record {

    private static final String TAG = "SMC.GogoFlightInfoRecord";


    private String mAirlineName;
    private String mAirlineCode;
    private String mAirlineCodeIata;
    private String mTailNumber;
    private String mAbpVersion;
    private String mFlightNumberInfo;
    private String mServiceInfo;


    /**
     * Public, so a record can also be made from any GogoFlightInfoRecord.Builder directly;
     * super(builder) runs first, and only then are the seven fields here copied from the same
     * builder.
     */
    public GogoFlightInfoRecord(Builder builder) {
        super(builder);
        mAirlineName = builder.mAirlineName;
        mAirlineCode = builder.mAirlineCode;
        mAirlineCodeIata = builder.mAirlineCodeIata;
        mTailNumber = builder.mTailNumber;
        mAbpVersion = builder.mAbpVersion;
        mFlightNumberInfo = builder.mFlightNumberInfo;
        mServiceInfo = builder.mServiceInfo;
    }

    @Override
    public JSONObject getJSONObject(){
        JSONObject jsonObject = new JSONObject();
        // Each setValue result is assigned back to jsonObject, so the object returned is whatever
        // the last call hands back; the keys come out in the order an, ac, al, tn, av, fn, si.
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.AIRLINE_NAME, mAirlineName);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.AIRLINE_CODE, mAirlineCode);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.AIRLINE_CODE_IATA, mAirlineCodeIata);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.TAIL_NUMBER, mTailNumber);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.ABP_VERSION, mAbpVersion);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.FLIGHT_NUMBER_INFO, mFlightNumberInfo);
        jsonObject = JsonUtils.setValue(jsonObject,KeyConstants.GogoProviderRecordKey.SERVICE_INFO, mServiceInfo);
        return jsonObject;
    }

    public static class Builder extends Record.Builder {
        private String mAirlineName;
        private String mAirlineCode;
        private String mAirlineCodeIata;
        private String mTailNumber;
        private String mAbpVersion;
        private String mFlightNumberInfo;
        private String mServiceInfo;

        public Builder addAirlineName(String airlineName){
            this.mAirlineName = airlineName;
            return this;
        }

        public Builder addAirlineCode(String airlinecode){
            this.mAirlineCode = airlinecode;
            return this;
        }

        public Builder addAirlineCodeIata(String airlineCodeIata){
            this.mAirlineCodeIata = airlineCodeIata;
            return this;
        }

        public Builder addTailNumber(String tailNumber){
            this.mTailNumber = tailNumber;
            return this;
        }

        public Builder addAbpVersion(String abpVer){
            this.mAbpVersion = abpVer;
            return this;
        }

        public Builder addFlightNumberInfo(String flightnumber){
            this.mFlightNumberInfo = flightnumber;
            return this;
        }

        /**
         * Fills the field that getJSONObject writes under SERVICE_INFO ("si"); the setter's name
         * and the field's name refer to the same value.
         */
        public Builder addServiceStatus(String serviceInfo){
            this.mServiceInfo = serviceInfo;
            return this;
        }

        @Override
        public GogoFlightInfoRecord build(){
            return new GogoFlightInfoRecord(this);
        }
    }
	
}
