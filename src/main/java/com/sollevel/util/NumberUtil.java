/*
 * Parses text into float, int or long after trimming whitespace, returning 0 instead of throwing
 * for null or malformed input.
 */
package com.sollevel.util;

public class NumberUtil {
    private static String TAG = "OM.NumberUtil";

    /**
     * Float.parseFloat throws NullPointerException for null, hence the extra catch. Text like
     * "1e3" parses to 1000.
     */
    public static float getFloat(String value) {
        float result = 0.0f;
        try {
            result = Float.parseFloat(value != null ? value.trim() : value);
        } catch (NumberFormatException | NullPointerException ignore) { }

        return result;
    }

    /**
     * Out-of-range text such as "3000000000" also gives 0, since parseInt rejects it.
     */
    public static int getInteger(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value != null ? value.trim() : value);
        } catch (NumberFormatException ignore) { }

        return result;
    }

    public static long getLong(String value) {
        long result = 0;
        try {
            result = Long.parseLong(value != null ? value.trim() : value);
        } catch (NumberFormatException ignore) { }

        return result;
    }

}
