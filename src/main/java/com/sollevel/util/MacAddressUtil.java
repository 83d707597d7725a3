package com.sollevel.util;

import java.util.Locale;

/**
 * MAC address formats.
 */
public class MacAddressUtil {

    /**
     * Converts a MAC address written with ':', '-' or '.' separators, or none, to the form
     * "00:1A:2B:3C:4D:5E". Anything that is not a MAC address (null, "", "any") is returned as
     * it is.
     */
    public static String convertToOMFormat(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.replaceAll("[:\\-. ]", "");
        if (!hex.matches("[0-9a-fA-F]{12}")) {
            return mac;
        }
        hex = hex.toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
