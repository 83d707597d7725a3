package com.sollevel.util;

/**
 * Unit conversions.
 */
public class ConversionUtil {

    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    /**
     * Converts a Wi-Fi signal level in dBm to a percentage: -100 dBm and below give 0, -55 dBm
     * and above give 100, linear in between.
     */
    public static int convertWifiDbmToPercentage(int dbm) {
        if (dbm <= MIN_RSSI) {
            return 0;
        }
        if (dbm >= MAX_RSSI) {
            return 100;
        }
        return (dbm - MIN_RSSI) * 100 / (MAX_RSSI - MIN_RSSI);
    }
}
