package com.sollevel.util;

/**
 * Encodes the counters of session ids in base 64.
 */
public class Usid {

    private static final char[] DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();

    /**
     * Encodes the counter in base 64 with exactly the given number of digits, most significant
     * first: zeros in front, higher digits dropped.
     */
    public static String getEncodedCounter(long counter, int length) {
        char[] out = new char[length];
        long value = counter;
        for (int i = length - 1; i >= 0; i--) {
            out[i] = DIGITS[(int) (value & 63)];
            value >>>= 6;
        }
        return new String(out);
    }
}
