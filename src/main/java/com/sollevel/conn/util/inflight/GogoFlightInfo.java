/*
 * Holds the flight details a Gogo status tray reports: airline name and codes, tail and flight
 * numbers, a version string and a service status, all kept as the strings given. The
 * authentication type goes to FlightInfo. Every field is final, so an instance never changes after
 * construction.
 */
package com.sollevel.conn.util.inflight;

/**
 * The flight information of a Gogo portal's status tray.
 */
public class GogoFlightInfo extends FlightInfo {
    private final String mAirlineName;
    private final String mAirlineCode;
    private final String mAirlineCodeIata;
    private final String mTailNumber;
    private final String mAbpVersion;
    private final String mFlightNumber;
    private final String mServiceStatus;

    /**
     * Arguments are stored without parsing or null checks; authType becomes the base class's
     * authentication method.
     */
    public GogoFlightInfo(String authType, String airlineName, String airlineCode, String airlineCodeIata,
                          String tailNumber, String abpVersion, String flightNumber, String serviceStatus) {
        super(authType);
        mAirlineName = airlineName;
        mAirlineCode = airlineCode;
        mAirlineCodeIata = airlineCodeIata;
        mTailNumber = tailNumber;
        mAbpVersion = abpVersion;
        mFlightNumber = flightNumber;
        mServiceStatus = serviceStatus;
    }

    public String getAirlineName() {
        return mAirlineName;
    }

    public String getAirlineCode() {
        return mAirlineCode;
    }

    public String getAirlineCodeIata() {
        return mAirlineCodeIata;
    }

    public String getTailNumber() {
        return mTailNumber;
    }

    public String getAbpVersion() {
        return mAbpVersion;
    }

    public String getFlightNumber() {
        return mFlightNumber;
    }

    public String getServiceStatus() {
        return mServiceStatus;
    }
}
