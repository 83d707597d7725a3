/*
 * Holds one flight's details along with an auth type, which is passed to the FlightInfo
 * constructor. The constructor is private, so instances come only from UnitedFlightInfoBuilder:
 * set any subset of fields through the chained setters, then call createUnitedFlightInfo. Fields
 * have getters only, and toString renders them all.
 */
package com.sollevel.conn.util.inflight;

public class UnitedFlightInfo extends FlightInfo {

    private String mFlightGUID;
    private String mFlightNumber;
    private String mNoseNumber;
    private String mOriginIATA;
    private String mArrivalIATA;
    private String mDepartureTime;
    /**
     * Stays false unless the builder's setSynthetic is called with true.
     */
    private boolean mSynthetic;


    /**
     * Private so that callers go through the builder. Fields the builder never set arrive as null,
     * or as false for synthetic.
     */
    private UnitedFlightInfo(String authType, String flightGUID,
            String flightNumber, String noseNumber, String originIATA,
            String arrivalIATA, String departureTime, boolean synthetic) {
        super(authType);
        mFlightGUID = flightGUID;
        mFlightNumber = flightNumber;
        mNoseNumber = noseNumber;
        mOriginIATA = originIATA;
        mArrivalIATA = arrivalIATA;
        mDepartureTime = departureTime;
        mSynthetic = synthetic;
    }

    public String getArrivalIATA() {
        return mArrivalIATA;
    }
    public String getDepartureTime() {
        return mDepartureTime;
    }
    public String getFlightGUID() {
        return mFlightGUID;
    }
    public String getFlightNumber() {
        return mFlightNumber;
    }
    public String getNoseNumber() {
        return mNoseNumber;
    }
    public String getOriginIATA() {
        return mOriginIATA;
    }
    public boolean isSynthetic() {
        return mSynthetic;
    }

    @Override
    public String toString() {
        // Unset strings print as the text null inside quotes, for example ArrivalIATA="null",
        // because they are concatenated before appending. Synthetic is printed unquoted.
        StringBuilder builder = new StringBuilder();
        builder.append("UnitedFlightInfo{");
        builder.append("ArrivalIATA=\"").append(mArrivalIATA + "\", ");
        builder.append("DepartureTime=\"").append(mDepartureTime + "\", ");
        builder.append("FlightGUID=\"").append(mFlightGUID + "\", ");
        builder.append("FlightNumber=\"").append(mFlightNumber + "\", ");
        builder.append("NoseNumber=\"").append(mNoseNumber + "\", ");
        builder.append("OriginIATA=\"").append(mOriginIATA + "\", ");
        builder.append("Synthetic=").append(mSynthetic);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Collects values for one UnitedFlightInfo. Each setter returns this so calls chain, and a
     * later call to the same setter overwrites the earlier value.
     */
    static class UnitedFlightInfoBuilder {

        private final String mAuthenticationMethod;

        private String mArrivalIATA;
        private String mDepartureTime;
        private String mFlightGUID;
        private String mFlightNumber;
        private String mNoseNumber;
        private String mOriginIATA;
        private boolean mSynthetic;

        /**
         * The auth type is fixed per builder and is the only value required up front.
         */
        UnitedFlightInfoBuilder(String authType) {
            mAuthenticationMethod = authType;
        }

        /**
         * Can be called more than once. Each call yields a new instance from the current values,
         * so later setter calls do not affect instances already built.
         */
        UnitedFlightInfo createUnitedFlightInfo() {
            return new UnitedFlightInfo(mAuthenticationMethod,
                    mFlightGUID, mFlightNumber, mNoseNumber, mOriginIATA, mArrivalIATA,
                    mDepartureTime, mSynthetic);
        }

        UnitedFlightInfoBuilder setArrivalIATA(String arrival) {
            mArrivalIATA = arrival;
            return this;
        }

        UnitedFlightInfoBuilder setDepartureTime(String departure) {
            mDepartureTime = departure;
            return this;
        }

        UnitedFlightInfoBuilder setFlightGUID(String flightid) {
            mFlightGUID = flightid;
            return this;
        }

        UnitedFlightInfoBuilder setFlightNumber(String flightNumber) {
            mFlightNumber = flightNumber;
            return this;
        }

        UnitedFlightInfoBuilder setNoseNumber(String noseNumber) {
            mNoseNumber = noseNumber;
            return this;
        }

        UnitedFlightInfoBuilder setOriginIATA(String airport) {
            mOriginIATA = airport;
            return this;
        }

        UnitedFlightInfoBuilder setSynthetic(boolean synthetic) {
            mSynthetic = synthetic;
            return this;
        }
    }
}
