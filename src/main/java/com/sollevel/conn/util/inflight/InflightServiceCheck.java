package com.sollevel.conn.util.inflight;

/**
 * Base for an in-flight portal check. Results arrive through mInflightStatusCallback, and
 * subclasses check it for null before each call. Set it before starting a check, or results are
 * dropped.
 */
public abstract class InflightServiceCheck {

    public enum Status {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    public static final int HEALTH_CHECK_ERROR = 128;
    public static final int INTERNET_CHECK_ERROR = 129;

    /**
     * Passed unchanged to the HTTP client builder for both timeouts.
     */
    static final int CONNECT_TIMEOUT = 60;
    static final int READ_TIMEOUT = 60;

    IInflightServiceStatus mInflightStatusCallback;

    public abstract void checkInflightStatus();

    public abstract void getFlightInformation();

    abstract int getRetryInterval();

    public void setServiceStatusCallback(IInflightServiceStatus callback) {
        mInflightStatusCallback = callback;
    }

    public interface IInflightServiceStatus {
        /**
         * Report if service check test succeeded or not.
         *
         * @param status:  success or failed test
         * @param code:    error code for the failure, otherwise -1
         *
         * @param seconds: number of seconds to wait before retrying service check.
         */
        void onServiceStatus(InflightCheckResult status, int code, int seconds);

        /**
         * Report if architecture check test succeeded or not.
         *
         * @param result: arch success or failed
         */
        void onArchitectureStatus(InflightArchitecture result);

        /**
         * Report if a parse exception occured; indicating an undetermined result
         */
        void onParseException();
    }
}
