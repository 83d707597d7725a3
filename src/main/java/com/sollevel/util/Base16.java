/*
 * Converts between bytes and uppercase hexadecimal text, two characters per byte, high nibble
 * first.
 */
package com.sollevel.util;

/**
 * Base16 Codec
 */
public class Base16
{
    private static final String ENCODING = "0123456789ABCDEF";

    public static byte[] decode(String pData)
    {
        int data_len = pData.length();
        if (data_len % 2 != 0)
        {
            // Odd-length input cannot form whole bytes, so it yields null rather than an array.
            return null;
        }
        byte[] out = new byte[data_len / 2];
        for (int i = 0; i < data_len; i += 2)
        {
            int upper = ENCODING.indexOf(pData.charAt(i)) << 4;
            int lower = ENCODING.indexOf(pData.charAt(i + 1));
            // For "3C", upper is 3 shifted left by 4, which is 48, and lower is 12, so the byte is
            // 48 | 12 = 60; encode turns 60 back into "3C".
            out[i / 2] = (byte) (upper | lower);
        }
        return out;
    }

    public static String encode(byte[] pData)
    {
        StringBuffer sb = new StringBuffer(pData.length * 2);
        for (byte b : pData)
        {
            sb.append(ENCODING.charAt((b & 0xf0) >> 4));
            sb.append(ENCODING.charAt(b & 0x0f));
        }
        return sb.toString();
    }
}
