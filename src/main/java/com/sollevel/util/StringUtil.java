package com.sollevel.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtil
{
    private static final SecureRandom secureRandom = new SecureRandom();
    private static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    private static final String AB_CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String AB_SMALL = "abcdefghijklmnopqrstuvwxyz";
    private static final String AB = AB_CAPS + AB_SMALL;
    private static final String AB_NUMERIC = "01234567890";
    private static final String AB_PUNCTUATIONS = "!@#$%&*()_+-=[]|,./?><";
    private static final double SIMILARITY_THRESHOLD = 0.8;

    static public String XmlEscape(String urlString) {

        return urlString.replace("&", "&amp;")
                                  .replace("\"", "&quot;")
                                  .replace("'", "&apos;")
                                  .replace("<", "&lt;")
                                  .replace(">", "&gt;");
    }

    /**
     * Returns true if the SSIDs (Strings) are similar to each other
     * by Sorensen similarity algorithm, by default 80% considered similar
     * score = (2 * |word1 intersect word2|)/(|word1| + |word2|)
     *
     * @param ssid1
     * @param ssid2
     * @return if SSID's are similar
     *
     */
    public static boolean areSimilar(String ssid1, String ssid2) {

      if (StringUtil.isNullOrEmpty(ssid1) || StringUtil.isNullOrEmpty(ssid2)) {
          return false;
      }

      double score = getSimilarityPercentage(ssid1, ssid2);

      if ( score >= SIMILARITY_THRESHOLD) {
         return true;
      } else {
         return false;
      }
    }

    public static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
        {
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    public static boolean containsIgnoreCase(String src, String what) {

        if (src == null || what == null) {
            return false;
        }

        final int length = what.length();
        if (length == 0) {
            // Empty string is contained
            return true;
        }

        for (int i = src.length() - length; i >= 0; i--) {
            if (src.regionMatches(true, i, what, 0, length)) {
                return true;
            }
        }

        return false;
     }

    /**
     * Encloses the xml code with in a CDATA section
     *
     * @param xml String
     * @return a CDATA enclosed string
     */
    public static String encloseWithinCData(String xml) {
        return "<![CDATA[ " + xml + " ]]>";
    }

    public static String getCurrentTimeInUTC()
    {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(System.currentTimeMillis()));
    }


    public static String getCurrentTimeSqlInUTC()
    {
        SimpleDateFormat formatter = new SimpleDateFormat(SQL_DATE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    public static String getDateTimeString(Date dt, Context context)
    {
        SimpleDateFormat dtformat;

        if (DateFormat.is24HourFormat(context)) {
            dtformat = new SimpleDateFormat("EEE MMM dd HH:mm");
        } else {
            dtformat = new SimpleDateFormat("EEE MMM dd h:mm a");
        }

        return dtformat.format(dt);
    }

    public static String getDecimalString(double dval)
    {
        DecimalFormat dfmt = new DecimalFormat("#.#");
        return dfmt.format(dval);
    }


    public static String getRandomString()
    {
        SecureRandom random = new SecureRandom();
        final int size = 6;
        byte salt[] = new byte[size];
        random.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /**
     * Returns similarity score by pair letter comparison
     *
     * @param str1
     * @param str2
     * @return Similarity Score from 0 to 1
     *
     */
    public static double getSimilarityPercentage(String str1, String str2)
    {
        String upper1, upper2;
        ArrayList pairs1List, pairs2List;
        int intersection = 0;
        int union = 0;

        // make both strings UPPERCASE for easier comparison
        upper1 = str1.toUpperCase();
        upper2 = str2.toUpperCase();

        // extract letterPairs from both strings into ArrayList's
        pairs1List = wordLetterPairs(upper1);
        pairs2List = wordLetterPairs(upper2);

        union = pairs1List.size() +  pairs2List.size();

        if (union == 0)
        {
            return upper1.equals(upper2) ? 1.0 : 0.0;
        }

        for(int i=0; i<pairs1List.size(); i++)
        {
            Object pairs1Obj = pairs1List.get(i);
            for(int j=0; j<pairs2List.size(); j++)
            {
                Object pairs2Obj = pairs2List.get(j);
                if(pairs1Obj.equals(pairs2Obj))
                {
                    intersection++;
                    pairs2List.remove(j);
                    break;
                }
            }
        }

        return (2.0 * intersection) / union;
    }

    /**
     * Gets the millis UTC (eg of 3/24/08 15:15 is 2008-03-24 15:15:00
     *
     * @param millis
     * @return the UTC formatted time
     */
    public static String getTimeSqlInUTC(long millis)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(SQL_DATE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    public static String getTimeString(Date dt, Context context)
    {
        SimpleDateFormat dtformat;

        if (DateFormat.is24HourFormat(context)) {
            dtformat = new SimpleDateFormat("HH:mm");
        } else {
            dtformat = new SimpleDateFormat("h:mm a");
        }

        return dtformat.format(dt);
    }

    /** Converts version String of format x.xx (ex 2.10)
     *   to int so it can be compared with client and server version numbers
     *   eg. 1.01 = 1001 and 2.10 = 2010
     * @param version
     * @return int version in the format 1.00 = 1000
     */
    public static int getVersionInt(String version)
    {
        int retVal = -1;
        try
        {
            if (version != null) {
                String [] valtmp = version.split("[.]");
                if (valtmp.length == 2) {
                    retVal  = Integer.parseInt(valtmp[0]) * 1000 + Integer.parseInt(valtmp[1]);
                }
            }
        }
        catch (NumberFormatException e) {
            // ignore
        }
        return retVal;
    }

    public static String hexToAscii(String s) {
        StringBuilder sb = new StringBuilder("");
        // hex length must be even
        if (!StringUtil.isNullOrEmpty(s) && (s.length() % 2 == 0)) {
            int n = 0;
            for (int i = 0; i < s.length(); i = i + 2) {
                // grab the hex in pairs
                String output = s.substring(i, (i + 2));
                // convert hex to decimal
                n = Integer.parseInt(output, 16);
                // convert the decimal to character
                sb.append((char) n);
            }
        }
        return sb.toString();
    }


    public static String ipAddressToString(int addr)
    {
        StringBuffer sb = new StringBuffer();

        // convert to the format xxx.xxx.xxx.xxx (standard IP string format)
        sb.append(addr & 0xFF).append('.');
        sb.append((addr >>>= 8) & 0xFF).append('.');
        sb.append((addr >>>= 8) & 0xFF).append('.');
        sb.append((addr >>> 8) & 0xFF);

        return sb.toString();
    }

    public static boolean isNullOrEmpty(String s)
    {
        if ((s == null) || (s.length() == 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Splits a string into an array of its letter pairs
     * @param str
     * @return Stringlist of letters
     *
     */
    private static String[] letterPairs(String str) {
        int numPairs = str.length()-1;
        if (numPairs < 0) numPairs = 0;

        String[] pairs = new String[numPairs];
        for (int i=0; i<numPairs; i++) {
            pairs[i] = str.substring(i,i+2);
        }
        return pairs;
    }

    /**
     * @param s
     * @return masked String
     */
    public static String maskString(String s)
    {
        String newStr = "";

        if (!isNullOrEmpty(s))  // do not mask null or empty string
        {
            for (int i=0; i<s.length(); i++)
            {
                newStr = newStr.concat("*");
            }
        }
        else    // Return the original s, if isNullOrEmpty() is true
        {
            newStr = s;
        }

        return newStr;
    }

    public static String networkType2String(int networkType)
    {
        String[] networkTypeStr = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE" };

        if (networkType < 0 || networkType >= networkTypeStr.length)
        {
            // new type is greater than our defined array size then assume UNKNOWN.
            networkType = 0;
        }

        return networkTypeStr[networkType];
    }

    /**
     * return the string unchanged if not null. If string is null, return an empty string.
     */
    public static String null2Empty(String s)
    {
        // return the string unchanged if not null.
        if (s != null)
        {
            return s;
        }

        // If string is null, return an empty string.
        return "";
    }

    private String nullToEmpty(String aStr)
    {
        // return the string unchanged if not null.
        if (aStr != null)
        {
            return aStr;
        }

        // If string is null, return an empty string.
        return "";
    }

    /**
     * Generates Random Password according to Pass Policy.
     * - At least 1 lower case
     * - At least 1 upper case
     * - At least 1 number
     * - At least 1 (special)char contained within a grouping.
     *
     * @param length int length of the password
     *
     * @return
     */
    public static String randomPassword(int length) {
        //get upper case char
        String randomString = randomString(AB_CAPS, 1);

        List<String> charCategories = new LinkedList<String>();

        int minLeft = length >= 4 ? length - 3 : length;

        //add the lower case chars
        for (int i=0; i < minLeft; i++) {
            charCategories.add(randomString(AB_SMALL, 1));
        }

        //at least one numeric char
        charCategories.add(randomString(AB_NUMERIC, 1));

        //at least one specialChar
        charCategories.add(randomString(AB_PUNCTUATIONS, 1));

        Collections.shuffle(charCategories);
        StringBuilder sb = new StringBuilder();

        sb.append(randomString);

        for (String s : charCategories) {
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Gets a random string of letters of length <code>len</code>.
     *
     * @param len int
     * @return String
     */
    public static String randomString(int len)
    {
       return randomString(AB, len);
    }

    private static String randomString(String chars, int len)
    {
       StringBuilder sb = new StringBuilder(len);
       for (int i = 0; i < len; i++)
           sb.append(chars.charAt(secureRandom.nextInt(chars.length())));

       return sb.toString();
    }

    public static String removeInvalidCharsOfFile(String fileName) {
        String regx = "[:\\\\/*\"?|<>]";
        return fileName.replaceAll(regx, "_");
    }

    /**
     * Converts String (any encoding) to utf-8 and hex encodes it.
     *
     * @param s String to be converted
     * @return hex encoded string, null if can't encode to utf-8
     */
    public static String stringToUTF8Hex(String s) {
        String utfstr = null;

        try {
            utfstr = URLEncoder.encode(s, "utf-8");

            char[] chars = utfstr.toCharArray();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < chars.length; i++)
            {
                hex.append(Integer.toHexString((int) chars[i]));
            }
            return hex.toString();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String stripBssid(String bssid) {
        String strippedBssid = "";

        if (null ==  bssid) {
            return strippedBssid;
        }

        for (int i = 0; i < bssid.length(); i++) {
          if(bssid.charAt(i) != ':') {
              strippedBssid+= bssid.charAt(i);

          }
        }
        return strippedBssid;
    }

    /**
     * private utility method
     * used by similarity algorithm
     * @param str
     * @return array of string in pair format
     */
    private static ArrayList wordLetterPairs(String str)
    {
        ArrayList allPairs = new ArrayList();
        String[] words = str.split("\\s");
        for (int w=0; w < words.length; w++) {
            String[] pairsInWord = letterPairs(words[w]);
            Collections.addAll(allPairs, pairsInWord);
        }

        return allPairs;
    }
}
