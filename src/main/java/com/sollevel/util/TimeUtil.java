package com.sollevel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps for records and logs. The record format is "MM/dd/yyyy HH:mm:ss", the one the
 * json log collector reads DeviceTime back with.
 */
public class TimeUtil
{
    private static final String RECORD_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * @return the current time in GMT, in the record format
     */
    public static String getCurrentTime()
    {
        return getGMTTimeStamp(RECORD_TIME_FORMAT);
    }

    /**
     * @return the current time in the device's own time zone, in the record format
     */
    public static String getCurrentDeviceTime()
    {
        return new SimpleDateFormat(RECORD_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * @return the current time in GMT in the given SimpleDateFormat pattern
     */
    public static String getGMTTimeStamp(String format)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date());
    }
}
