package com.sollevel.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.R;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.database.UsageByAppHelper;
import com.sollevel.database.UsageByNetworkTypeHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.UsageData;
import com.sollevel.util.iPassThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * UsageHelper is the external interface used by UI to retrieve usage data.
 */
public class UsageHelper
{
    private static final int HMSG_POLLING_TRAFFIC_STATS = 1;
    private static final int INTERVAL_ONE_MINUTE_MILLIS = 60 * 1000;
    private static final String TAG = "OM.UsageHelper";

    private static final String INT_TEN_FORMAT = "%02d%s"; // 0 - 99
    private static final String HUNDREDS_FORMAT = "%03d%s"; // 100+

    private static final String ZERO_FORMAT = "%01d%s"; // 0 (or 0.0, or 0.00)
    private static final String ONES_FORMAT = "%.2f%s"; // 0.01 - 9.99
    private static final String TENS_FORMAT = "%.1f%s"; // 10.0 - 99.9
    private static String byteUnit;
    private static String kilobyteUnit;
    private static String megabyteUnit;
    private static String gigabyteUnit;
    private static String terabyteUnit;
    private static String petabyteUnit;
    private static String exabyteUnit;
    private static String zetabyteUnit;

    public static String ACTION_USAGE_DATA_REFRESHED = "com.iPass.OpenMobile.ACTION_USAGE_DATA_REFRESHED";
    private static UsageHelper mInstance;
    private final UsageByAppHelper mUsageByApp;
    private final UsageByNetworkTypeHelper mUsageByNetworkType;
    private final RecentConnectionHelper mRecentConnectionHelper;
    private final Context mContext;
    private ScaleHelper mScaleHelper;
    private UsageCap mUsageCap;
    private final String UNDEFINED = "undefined";
    private long mRefreshDataTs; // time of last data refresh
    private UsageData mData;
    private ArrayList<ByApp> mLastAppList; // last recorded app usage list
    private String mLastRecordedDate = UNDEFINED;
    private String mLastRecordedDateHour = UNDEFINED;
    private String mLastStartBillingDate = UNDEFINED;
    private String mLastConnectedNetworkType; // last network type connected (wifi or mds)
    private iPassThread mRefreshDataThread; // thread used to refresh usage data
    private ShutDownReceiver mShutdownReceiver;
    private ConnectivityChangeReceiver mConnectivityReceiver;
    private ScreenEventReceiver mScreenEventReceiver;
    private DataUsage mCounter;
    private boolean mIsWiFiConnected = false;
    private boolean mIsMdsConnected = false;
    private String mDsProcessName;

    /**
     * Polling reschedules itself: each message handles one read and queues the next one a minute
     * later.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {
                case HMSG_POLLING_TRAFFIC_STATS:
                    Log.v(TAG, "POLLING_TRAFFIC_STATS");
                    updateTrafficStats();
                    enqueueNextTrafficStatsPoll();
                    break;
                default:
                    break;
            }
            return;
        }
    };

    /**
     * Constructs the singleton instance of UsageHelper.
     * @param context
     */
    private UsageHelper(Context context) {
        mContext = context;
        mScaleHelper = new ScaleHelper(context);
        mUsageByApp = UsageByAppHelper.getInstance(mContext);
        mUsageByNetworkType = UsageByNetworkTypeHelper.getInstance(context);
        mRecentConnectionHelper = RecentConnectionHelper.getInstance(context);
        mUsageCap = new UsageCap(context);

        // The static formatters read these unit strings. Before the first getInstance they are
        // null: getBytes then always divides by 1, and getBytesString(long) prints "null" as the
        // unit.
        byteUnit = context.getResources().getString(R.string.bite);
        kilobyteUnit = context.getResources().getString(R.string.kilobyte);
        megabyteUnit = context.getResources().getString(R.string.megabyte);
        gigabyteUnit = context.getResources().getString(R.string.gigabyte);
        terabyteUnit = context.getResources().getString(R.string.terabyte);
        petabyteUnit = context.getResources().getString(R.string.petabyte);
        exabyteUnit = context.getResources().getString(R.string.exabyte);
        zetabyteUnit = context.getResources().getString(R.string.zetabyte);

        mData = new UsageData();

        mLastConnectedNetworkType = "";

        // Wi-Fi takes precedence: if both report connected, the starting network type is Wi-Fi.
        try {
            boolean hasWifiConnection = WifiUtil.getsInstance(context).isConnected();
            boolean hasMdsConnection = MdsUtil.isMdsConnected(context);

            if (hasWifiConnection)
            {
                String networkType = "wifi";
                mLastConnectedNetworkType = networkType;
                setConnectionState(networkType, EnumConnectionState.ONLINE);
            }
            else if (hasMdsConnection)
            {
                String networkType = "mobile";
                mLastConnectedNetworkType = networkType;
                setConnectionState(networkType, EnumConnectionState.ONLINE);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        mDsProcessName = mContext.getPackageName() + ":remote";

        // get the current traffic counters from the OS
        mCounter = new DataUsage();
        // Takes a baseline from the OS counters before any event receiver or poll can call process
        // with them.
        mCounter.updateFromOs();

        // register for connectivity/screen/shutdown events
        mConnectivityReceiver = new ConnectivityChangeReceiver();
        mScreenEventReceiver = new ScreenEventReceiver();
        mShutdownReceiver = new ShutDownReceiver();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
                mConnectivityReceiver);
        EventCenter.getInstance().subscribe(OMScreenEvent.class,
                mScreenEventReceiver);
        EventCenter.getInstance().subscribe(OMShutdownEvent.class,
                mShutdownReceiver);

        // Needs mUsageByNetworkType and mUsageCap, which are assigned above.
        setMdsLimitParams(context);

        enqueueNextTrafficStatsPoll();
    }

    /**
     * Performs database maintenance by purging old records, and
     * consolidating older records into one record per network type per day.
     */
    private void checkDbMaintenance()
    {
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(mContext);
        if (prefs.isDbMaintenanceRequired())
        {
            Runnable maintenance = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "checkDbMaintenance: purging/consolidating db");
                        // Purging runs before consolidation, so only the remaining records are
                        // merged into daily ones.
                        mRecentConnectionHelper.purge(500);
                        mUsageByApp.purge(40);
                        mUsageByNetworkType.purge(200);

                        String today = DateHelper.getCurrentDateString();

                        // consolidate records into one per day
                        mUsageByApp.consolidate(today);
                        mUsageByNetworkType.consolidate(today);

                        // Set only after purging and consolidation succeed, so an SQLException
                        // leaves maintenance pending for the next check.
                        prefs.setLastDbMaintenanceTs();
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
            // don't block UI thread
            iPassThread thread = new iPassThread(maintenance, TAG + ".DbMaintenance");
            thread.start();
        }
    }

    /**
     * Stops polling traffic stats by removing the delayed handler message.
     */
    private void dequeueNextTrafficStatsPoll() {
        if (mHandler != null) {
            if (mHandler.hasMessages(HMSG_POLLING_TRAFFIC_STATS)) {
                Log.i(TAG, "stop poll - Traffic stats");
                mHandler.removeMessages(HMSG_POLLING_TRAFFIC_STATS);
            }
        }
    }

    /**
     * Queues the next polling of traffic stats.
     */
    private void enqueueNextTrafficStatsPoll() {
        Log.i(TAG, "polling - Traffic stats");
        if (mHandler != null) {
            // The hasMessages check keeps a single pending poll even when both the handler and a
            // screen-on event enqueue.
            if (!mHandler.hasMessages(HMSG_POLLING_TRAFFIC_STATS)) {
                mHandler.sendEmptyMessageDelayed(HMSG_POLLING_TRAFFIC_STATS, INTERVAL_ONE_MINUTE_MILLIS);
            }
        }
    }

    private String getAppName(String processName) {
        ApplicationInfo ai = null;

        try {
            ai = mContext.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);
            // A package with no label resource is treated as having no name.
            if (ai.labelRes == 0) {
                ai = null;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Exception: " + e.getMessage());
        }
        final String appName = ai != null ? ai.loadLabel(mContext.getPackageManager()).toString() : null;
        // With no package info or no label resource, the name is cut from the process name,
        // between the last '.' and the last ':'. Example: "a.b.c:svc" gives "c". If the ':' comes
        // before the last '.', the full process name is returned.
        if (ai == null) {
            int start = processName.lastIndexOf('.'); //.
            if (start != -1)
                start++;
            else
                start = 0;
            int stop = processName.lastIndexOf(':'); //:
            if (stop == -1)
                stop = processName.length();
            if (stop > start)
                return processName.substring(start, stop);
        } else {
            return appName;
        }
        return processName;
    }

    /**
     * Returns number of bytes (rounded down), of the given number of bytes
     * rounded down using the given data unit (byte divisor).
     * @param bytes Number of bytes
     * @param dataUnit Data unit, e.g. "KB", "MB", etc.
     * @return Number of bytes using the given data unit, rounded down.
     */
    public static int getBytes(long bytes, String dataUnit)
    {
        // An unrecognised unit leaves the divisor at 1, so the value is taken as bytes. Terabyte
        // and larger units are not handled here.
        long divisor = 1;
        if (dataUnit.equals(kilobyteUnit)) {
            divisor = 1024;
        }
        else if (dataUnit.equals(megabyteUnit)) {
            divisor = 1024 * 1024;
        }
        else if (dataUnit.equals(gigabyteUnit)) {
            divisor = 1024 * 1024 * 1024;
        }

        // The quotient is narrowed to int, so it must fit in an int to come back unchanged.
        return (int)(bytes / divisor);
    }

    /**
     * Formats a double value along with data unit. The returned value generally
     * has up to 3 significant figures (e.g. 123 will not be returned as 123.4).
     * @param bytes Number of bytes
     * @param dataUnit The unit suffix, e.g. KB, MB
     * @return The formatted string of the given double with its unit suffix.
     */
    public static String getBytesString(double bytes, String dataUnit)
    {
        String value;
        // Zero is always labelled with the byte unit, whatever dataUnit is given.
        if (bytes == 0)
        {
            value = String.format(ZERO_FORMAT, 0, byteUnit);
        }
        else if (bytes >= 100)
        {
            value = String.format(HUNDREDS_FORMAT, (int)bytes, dataUnit);
        }
        else if (bytes >= 10)
        {
            if (bytes % 1.0 == 0.0)
            {
                value = String.format(INT_TEN_FORMAT, (int)bytes, dataUnit);
            }
            else
            {
                value = String.format(TENS_FORMAT, bytes, dataUnit);
            }
        }
        else
        {
            // Whole values below 10 print without decimals, e.g. 5.0 gives "5".
            if (bytes % 1.0 == 0.0)
            {
                value = String.format(ZERO_FORMAT, (int)bytes, dataUnit);
            }
            else if (bytes % 0.1 == 0.0)
            {
                value = String.format(TENS_FORMAT, bytes, dataUnit);
            }
            else
            {
                value = String.format(ONES_FORMAT, bytes, dataUnit);
            }
        }
        return value;
    }

    /**
     * Formats bytes into its data-unit string.
     * @param bytes Number of bytes
     * @return The formatted string of the given bytes.
     */
    public static String getBytesString(long bytes)
    {
        String value;

        if (bytes == 0)
        {
            value = String.format(ZERO_FORMAT, (int)bytes, byteUnit);
        }
        else
        {
            String units[] = {byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit, zetabyteUnit};
            int ix = 0;
            long threshold = 1024;
            float fBytes = (float)bytes;
            // Divides by 1024 only while the value is strictly above 1024. Exactly 1024 bytes
            // therefore prints as "1024" with the byte unit, while 2048 prints as "2" with the
            // kilobyte unit. Long.MAX_VALUE stops at index 6, so units[] stays in range. Negative
            // input skips the loop.
            while (fBytes > threshold)
            {
                ix++;
                fBytes = fBytes / 1024;
            }

            // Example: 150000 bytes is about 146.5 KB and prints as "146"; 15360 bytes is exactly
            // 15.0 KB and prints as "15".
            if (fBytes >= 100)
            {
                value = String.format(HUNDREDS_FORMAT, (int)fBytes, units[ix]);
            }
            else if (fBytes >= 10)
            {
                if (fBytes % 1.0 == 0.0)
                {
                    value = String.format(INT_TEN_FORMAT, (int)fBytes, units[ix]);
                }
                else
                {
                    value = String.format(TENS_FORMAT, fBytes, units[ix]);
                }
            }
            else
            {
                if (fBytes % 1.0 == 0.0)
                {
                    value = String.format(ZERO_FORMAT, (int)fBytes, units[ix]);
                }
                else if (fBytes % 0.1 == 0.0)
                {
                    value = String.format(TENS_FORMAT, fBytes, units[ix]);
                }
                else
                {
                    value = String.format(ONES_FORMAT, fBytes, units[ix]);
                }
            }
        }
        return value;
    }

    /**
     * Returns the list of current traffic usage records of the running app processes.
     * @return Current list of app usage records.
     */
    private ArrayList<ByApp> getCurrentAppUsage() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        ArrayList<ByApp> appList = new ArrayList<ByApp>();

        // TrafficStats per-UID counters require API level 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            if (procList != null) {
                for (final ActivityManager.RunningAppProcessInfo proc : procList) {
                    if (proc != null && !StringUtil.isNullOrEmpty(proc.processName)) {
                        // Excludes this package's own ":remote" process.
                        if (!proc.processName.equals(mDsProcessName)) {
                            // get the sent/received byte counts for the UID of the application process
                            long txBytes = TrafficStats.getUidTxBytes(proc.uid);
                            long rxBytes = TrafficStats.getUidRxBytes(proc.uid);

                            if (txBytes > 0 || rxBytes > 0) {
                                appList.add(new ByApp("now", getAppName(proc.processName), proc.processName, proc.pid, txBytes, rxBytes));
                            }
                        }
                    }
                }
            }
        }
        return appList;
    }

    /**
     * Returns the singleton instance of UsageHelper.
     * @param context
     * @return UsageHelper instance
     */
    public static UsageHelper getInstance(Context context) {
        // The context from the first call is kept for the lifetime of the singleton; contexts
        // passed later are ignored.
        if (mInstance == null) {
            mInstance = new UsageHelper(context);
        }
        return mInstance;
    }

    /**
     * Returns last 7 days of network usage data for each day, ordered from
     * oldest to newest.  The first element of the returned list is the
     * oldest date, while the last element is the current date.
     * @param networkType The network type
     * @return Last 7 days of network usage data in bytes
     */
    private double[] getLastWeekUsage(String networkType) {
        Log.i(TAG, "last 7 days of " + networkType);
        int days = 7;
        double[] values = new double[days];
        int ixArray = days - 1;
        String dateFirst;
        String dateLast;
        DataUsage data;

        // Results fill from the end: the query for ix 0 goes into values[6] and the one for ix 6
        // into values[0].
        for (int ix = 0; ix < days; ix++)
        {
            dateFirst = DateHelper.getDateString(ix);
            dateLast = DateHelper.getDateString(ix);
            data = getNetworkUsage(dateFirst, dateLast, networkType);
            values[ixArray--] = (double)data.getTotalBytes();
        }
        return values;
    }

    // return 2-minute bucket
    private int getMinute(int minute) {
        if (minute%2 == 0) {
            return minute;
        }
        return minute - 1;
    }

    /**
     * Returns total network usage using month-length intervals, ordered
     * from oldest to newest.
     * @param networkType Network type
     * @return Last 6 months of network usage for each month, the last entry
     * corresponds to the current month.
     */
    private double[] getMonthUsage(String networkType) {
        Log.i(TAG, "last 6 billing periods of " + networkType);
        double[] values = new double[6];
        String dateLast;
        String dateFirst;

        // day of month on which the billing cycle starts
        int startDate = UserPref.getInstance(mContext).getMdsUsageStartDate();
        dateFirst = DateHelper.getStartBillingDateString(startDate);
        dateLast = DateHelper.getCurrentDateString();

        // get total bytes sent in current month
        DataUsage data = getNetworkUsage(dateFirst, dateLast, networkType);
        boolean sameDate = dateFirst.equals(dateLast);
        values[5] = data.getTotalBytes();

        Date date = new Date();
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            // If parsing fails, date keeps the current time, so the previous periods are counted
            // back from now.
            date = inputFormat.parse(dateFirst);
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e.getMessage());
        }

        int month, year, day;
        int ixArray = 4;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Walks back five billing periods from the current one, filling values[4] down to
        // values[0]. Each period's upper bound is the start of the period after it, and
        // getNetworkUsageIncludeStartOnly excludes that upper bound. This keeps adjacent periods
        // from sharing a day.
        for (int ix = 4; ix >= 0; ix--) {
            // Calendar.roll on MONTH wraps January to December without touching YEAR, so the year
            // is rolled back by hand first. For example, a start in 2024-01 becomes 2023-12.
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY)
            {
                cal.roll(Calendar.YEAR, false);
            }
            cal.roll(Calendar.MONTH, false);

            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = startDate;
            month++; // calendar is zero-based
            // The day is always the configured start day, whatever the length of the month.
            String newDay = String.format("%d-%02d-%02d", year, month, day);

            // for the client's current/partial month
            if (ix == 4 & sameDate) {
                // calculate total bytes from last billing date up to yesterday

                Calendar calYesterday = Calendar.getInstance();
                calYesterday.setTime(date);
                int dayOfYear = calYesterday.get(Calendar.DAY_OF_YEAR);

                boolean today = dayOfYear == calYesterday.getActualMinimum(Calendar.DAY_OF_YEAR);

                if (today)
                {
                    calYesterday.roll(Calendar.YEAR, false);
                    calYesterday.set(Calendar.DAY_OF_YEAR, calYesterday.getActualMaximum(Calendar.DAY_OF_YEAR));
                }
                else
                {
                    calYesterday.roll(Calendar.DAY_OF_YEAR, false);
                }
                dateFirst = DateHelper.getFormattedString(calYesterday);
            }

            DataUsage periodData = getNetworkUsageIncludeStartOnly(newDay, dateFirst, networkType);
            values[ixArray--] = (double)periodData.getTotalBytes();
            dateFirst = newDay;
        }

        return values;
    }

    /**
     * Returns the units string for 1, 1000, 1024, 1e+6, etc.
     * e.g. getUnitString(1000) returns "KB".
     * @param dataUnit
     * @return String containing the long number unit.
     */
    public static String getUnitString(long dataUnit)
    {
        // Both decimal and binary multiples map to the same unit, e.g. 1000 and 1024 both give the
        // kilobyte unit. Anything unmatched gives "?".
        if (dataUnit == 1)
        {
            return byteUnit;
        }
        if (dataUnit == 1000 || dataUnit == 1024)
        {
            return kilobyteUnit;
        }
        if (dataUnit == 1e+6 || dataUnit == 1024 * 1024)
        {
            return megabyteUnit;
        }
        if (dataUnit == 1e+9 || dataUnit == 1024 * 1024 * 1024)
        {
            return gigabyteUnit;
        }
        if (dataUnit == -727379968 || dataUnit == 0) // 1e+12 overflows int32
        {
            return terabyteUnit;
        }
        return "?";
    }

    /**
     * Returns the formatted string for the two longs, to 1 decimal place.
     * e.g. getValueString(1000, 2000) returns "0.5".
     * @param numerator
     * @param denominator
     * @return String containing the formatted double.
     */
    public static String getValueString(long numerator, long denominator)
    {
        // Float division: a zero denominator gives Infinity or NaN, not an exception. The format
        // uses the default locale, so the decimal separator may be a comma.
        float yValue = (float)numerator/(float)denominator;
        return String.format("%.1f", yValue);
    }

    /**
     * Returns last 4 weeks of network usage data, ordered from oldest
     * to newest, with 7-day durations.  The first element of the returned list is
     * the earliest duration (from 28  days ago to 21 days ago) and the last
     * is the current week (date range ends on current day).
     * @param networkType Network type
     * @return Last 4 weeks of network usage data in bytes
     */
    private double[] getWeeKUsage(String networkType) {
        Log.i(TAG, "last 4 weeks of " + networkType);
        int weeks = 4;
        double[] values = new double[weeks];
        Calendar cal = Calendar.getInstance();
        int ixArray = weeks;
        for (int ix = 0; ix < weeks; ix++) {
            ixArray--;
            String dateLast = DateHelper.getFormattedString(cal);
            cal.add(Calendar.DAY_OF_MONTH, -7);
            String dateFirst = DateHelper.getFormattedString(cal);
            DataUsage data = getNetworkUsageIncludeEndOnly(dateFirst, dateLast, networkType);
            values[ixArray] = (double)data.getTotalBytes();
        }
        return values;
    }

    private boolean isMdsConnected(String networkType, EnumConnectionState state)
    {
        return NetworkUtil.isMobileType(networkType) && (state == EnumConnectionState.ONLINE);
    }

    private boolean isWiFiConnected(String networkType, EnumConnectionState state)
    {
        return NetworkUtil.isWiFiType(networkType) &&
                (state == EnumConnectionState.CONNECTED || state ==  EnumConnectionState.ONLINE);
    }

    /**
     * Refresh the units (KB, MB, etc) to the current locale.
     */
    private void refreshUnits()
    {
        byteUnit = mContext.getResources().getString(R.string.bite);
        kilobyteUnit = mContext.getResources().getString(R.string.kilobyte);
        megabyteUnit = mContext.getResources().getString(R.string.megabyte);
        gigabyteUnit = mContext.getResources().getString(R.string.gigabyte);
        terabyteUnit = mContext.getResources().getString(R.string.terabyte);
        petabyteUnit = mContext.getResources().getString(R.string.petabyte);
        exabyteUnit = mContext.getResources().getString(R.string.exabyte);
        zetabyteUnit = mContext.getResources().getString(R.string.zetabyte);
    }

    private void setConnectionState(String networkType, EnumConnectionState state)
    {
        // A connected state on a network type that is neither Wi-Fi nor mobile leaves both flags
        // unchanged. Any other state clears both.
        if (state == EnumConnectionState.CONNECTED || state == EnumConnectionState.ONLINE)
        {
            if (NetworkUtil.isWiFiType(networkType))
            {
                mIsWiFiConnected = true;
                mIsMdsConnected = false;
            }
            else if (NetworkUtil.isMobileType(networkType))
            {
                mIsMdsConnected = true;
                mIsWiFiConnected = false;
            }
        }
        else
        {
            mIsWiFiConnected = false;
            mIsMdsConnected = false;
        }
    }

    private void setLastConnectedNetworkType(String networkType)
    {
        mLastConnectedNetworkType = networkType;
    }

    /**
     * Sets MDS cap parameters using stored user preferences.
     * @param context
     */
    private void setMdsLimitParams(Context context)
    {
        UserPref userPref = UserPref.getInstance(context);
        setMdsCapParams(userPref.isMdsUsageWarningEnabled(),
            userPref.getMdsUsageLimitBytes(), userPref.getMdsUsageStartDate(), false);
    }

    private void updateLastCounters()
    {
        if (NetworkUtil.isWiFiType(mLastConnectedNetworkType))
        {
            setLastWifiCounters(mCounter);
        }
        else if (NetworkUtil.isMobileType(mLastConnectedNetworkType))
        {
            setLastMdsCounters(mCounter);
        }
    }

    private void updateLastTrafficCounters(Context context)
    {
        mCounter.updateFromOs();

        if (NetworkUtil.isWiFiType(mLastConnectedNetworkType))
        {
            process(mCounter, null);
        }
        else if (NetworkUtil.isMobileType(mLastConnectedNetworkType))
        {
            process(null, mCounter);
        }
    }

    /**
     * Clears the usage data cache to force refresh.
     */
    public void cleaDataCache() {
        mRefreshDataTs = 0;
    }

    /**
     * Clears all recorded usage data from the database.
     */
    public void clearDb()
    {
        mUsageByApp.delete();
        mUsageByNetworkType.delete();
    }

    /**
     * Clears all saved recent connection records from the database.
     */
    public void clearRecentConnectionRecords()
    {
        mRecentConnectionHelper.clear();
        // The cached list is cleared as well, so the UI stops showing the records without waiting
        // for a refresh.
        mData.recentConnList.clear();
    }

    /**
     * Consolidates the given date into one record per network type
     * per day, deleting the remaining date-hour records of this day
     * @param date Date to consolidate
     */
    public void consolidate(String date)
    {
        mUsageByApp.consolidate(date);
        mUsageByNetworkType.consolidate(date);
    }

    /**
     * Returns count of records in three tables: app usage, network
     * type usage, and recent connections.
     * @return Count of database records
     */
    public int[] dumpDb() {
        int[] dbCount = new int[3];
        dbCount[0] = mUsageByApp.dumpDb();
        dbCount[1] = mUsageByNetworkType.dumpDb();
        dbCount[2] = mRecentConnectionHelper.dumpDb();
        return dbCount;
    }

    /**
     * Returns the list of all apps using data in the given date range.
     * @param dateFirst First date (inclusive)
     * @param dateLast Last date (inclusive)
     * @return List of app data usage records
     */
    public ArrayList<ByApp> getAppUsage(String dateFirst, String dateLast)
    {
        ArrayList<ByApp> appList;

        appList = mUsageByApp.getAppUsage(dateFirst, dateLast);

        // scale the app data usage to match the network type totals
        DataUsage mds = getNetworkUsage(dateFirst, dateLast, "MDS");
        DataUsage wifi = getNetworkUsage(dateFirst, dateLast, "WiFi");

        long counterTotal = 0L;
        if (mds != null) {
            counterTotal = counterTotal + mds.getTotalBytes();
        }
        if (wifi != null) {
            counterTotal = counterTotal + wifi.getTotalBytes();
        }

        long appTotal = 0L;
        for (ByApp entry : appList)
        {
            appTotal = appTotal + entry.getTotalBytes();
        }

        // Scales app figures so they add up to the network counter totals. Example: counters 3000
        // and apps 2000 give a factor of 1.5, so an app with 400 tx / 200 rx becomes 600 / 300,
        // truncated to long. With no app traffic the list is returned unscaled.
        if (appTotal > 0) {
            float scaleFactor = (float)counterTotal/(float)appTotal;
            Log.i(TAG, String.format("type:app scale %f", scaleFactor));

            // scale the app usage figures
            for (ByApp entry : appList)
            {
                long bTx = (long)(entry.getBytesTx() * scaleFactor);
                long bRx = (long)(entry.getBytesRx() * scaleFactor);
                entry.setBytesTx(bTx);
                entry.setBytesRx(bRx);
            }
        }

        return appList;
    }

    /**
     * Returns current month usage of a specific type (MDS or WiFi).
     * @param networkType Network type string
     * @return Current month usage of the given network type.
     */
    public long getCurrentMonthUsage(String networkType)
    {
        // Covers the calendar month, unlike getMonthUsage, which uses billing periods from the
        // configured start day.
        String dateFirst = DateHelper.getFirstDayOfMonth();
        String dateLast = DateHelper.getCurrentDateString();
        DataUsage data = getNetworkUsage(dateFirst, dateLast, networkType);
        return data.getTotalBytes();
    }

    /**
     * Returns information required for the data usage activity. If the
     * cached data is older than 15 seconds and no refresh is running, a
     * background refresh is started; the cached data is returned.
     * @return Usage data for the data usage activity.
     */
    public synchronized UsageData getData()
    {
        Log.i(TAG, "getData");

        // mRefreshDataTs starts at 0, so the first call always starts a refresh. cleaDataCache
        // forces the same.
        long idleTime = System.currentTimeMillis() - mRefreshDataTs;
        long cacheTimeout = 15000; // 15 seconds

        // immediately do a refresh if it hasn't been done in a while
        if (idleTime > cacheTimeout)
        {
            // At most one refresh thread runs at a time. A stale cache with a refresh still
            // running just returns the cache.
            if (mRefreshDataThread == null || !mRefreshDataThread.isAlive())
            {
                Log.i(TAG, "getData: calling refreshData()");
                mRefreshDataThread = new iPassThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
                mRefreshDataThread.start();
            }
            else
            {
                Log.i(TAG, "getData: returning cache");
            }
        }
        else
        {
            Log.i(TAG, "getData: returning cache");
        }
        // The cached snapshot is returned at once, even when a refresh has just been started.
        // Callers get the new data by listening for ACTION_USAGE_DATA_REFRESHED. Until the first
        // refresh finishes this is the empty UsageData from the constructor.
        return mData;
    }

    /**
     * Returns last month usage of a specific type (MDS or WiFi).
     * @param networkType Network type string
     * @return Last month usage of the given network type.
     */
    public long getLastMonthUsage(String networkType)
    {
        String dateFirst = DateHelper.getPreviousMonthFirstDay();
        String dateLast = DateHelper.getPreviousMonthLastDay();

        DataUsage data = getNetworkUsage(dateFirst, dateLast, networkType);
        return data.getTotalBytes();
    }

    /**
     * Returns the list of top 9 apps using data in the given date range.
     * Any remaining apps are combined as a pseudo app with the given label.
     * The pseudo app also includes any network usage not attributed to an app.
     * @param dateFirst First date (inclusive)
     * @param dateLast Last date (inclusive)
     * @param totalBytes Net total number of bytes for all networks
     * @param appOtherLabel Label of the pseudo app for the remaining usage
     * @return List of app data usage records
     */
    public ArrayList<ByApp> getModifiedAppUsage(String dateFirst, String dateLast, long totalBytes, String appOtherLabel)
    {
        ArrayList<ByApp> appList;

        appList = getAppUsage(dateFirst, dateLast);

        long total = 0L;
        for (int ix = 0; ix < appList.size(); ix++)
        {
            total = total + appList.get(ix).getTotalBytes();
        }

        long remains = 0L;
        // Positions 9 onward are summed before they are removed. So the nine kept are the first
        // nine in the order getAppUsage returns. Sorting happens only afterwards.
        for (int ix = 9; ix < appList.size(); ix++)
        {
            remains = remains + appList.get(ix).getTotalBytes();
        }

        while (appList.size() > 9)
        {
            appList.remove(9);
        }

        // Example: totalBytes 10000, app sum 9000 and apps past the ninth 500 give an Other entry
        // of 500 + 1000 = 1500. A negative difference is ignored.
        long adjustBytes = totalBytes - total;

        // if the app totals is less then the overall total, add the difference to Other
        if (adjustBytes > 0) {
            remains = remains + adjustBytes;

            Log.i(TAG, String.format("added %d bytes to Other", adjustBytes));
        }

        if (remains > 0) {
            // The pseudo app carries all of its bytes as transmitted, with pid 0 and empty date
            // and process name.
            appList.add(new ByApp("", appOtherLabel, "", 0, remains, 0));
        }

        // sort this set of apps in descending order, to display the highest data users first
        Collections.sort(appList, mUsageComparator);

        return appList;
    }

    /**
     * Returns the totalled the number of bytes sent/received for the given network type in the given date range.
     * @param dateFirst Date/time of the first record.
     * @param dateLast Date/time of the last record.
     * @param networkType Type of network, e.g. MDS or WiFi.
     * @return Total number of bytes sent/received.
     */
    public ByNetworkType getNetworkUsage(String dateFirst, String dateLast, String networkType)
    {
        return mUsageByNetworkType.getNetworkUsage(dateFirst, dateLast, networkType);
    }

    /**
     * Returns the totalled the number of bytes sent/received for the
     * given network type in the given date range.  Note that dateFirst is
     * not inclusive while dateLast is inclusive.
     * @param dateFirst Date/time of the first record.
     * @param dateLast Date/time of the last record.
     * @param networkType Type of network, e.g. MDS or WiFi.
     * @return Total number of bytes sent/received.
     */
    public ByNetworkType getNetworkUsageIncludeEndOnly(String dateFirst, String dateLast, String networkType)
    {
        return mUsageByNetworkType.getNetworkUsageIncludeEndOnly(dateFirst, dateLast, networkType);
    }

    /**
     * Returns the totalled the number of bytes sent/received for the
     * given network type in the given date range.  Note that dateLast is
     * not inclusive while dateFirst is inclusive.
     * @param dateFirst Date/time of the first record.
     * @param dateLast Date/time of the last record.
     * @param networkType Type of network, e.g. MDS or WiFi.
     * @return Total number of bytes sent/received.
     */
    public ByNetworkType getNetworkUsageIncludeStartOnly(String dateFirst, String dateLast, String networkType)
    {
        return mUsageByNetworkType.getNetworkUsageIncludeStartOnly(dateFirst, dateLast, networkType);
    }

    /**
     * Imports the app usage and network type usage tables.
     * @return count of records for each table
     */
    public int[] importDb()
    {
        int[] dbCount = new int[2];
        dbCount[0] = mUsageByApp.importDb();
        dbCount[1] = mUsageByNetworkType.importDb();
        return dbCount;
    }

    /**
     * Returns true if the recent connection list is empty.
     * @return true if the recent connection list is empty
     */
    public boolean isRecentConnectionsEmpty()
    {
        return mRecentConnectionHelper.getRecentConnections().size() == 0;
    }

    public void process(DataUsage dataWifi, DataUsage dataMds)
    {
        // Only mobile traffic is checked against the usage cap; Wi-Fi-only calls skip it.
        if (dataMds != null)
        {
            // this performs checks of the MDS limit conditions
            mUsageCap.process(dataMds);
        }

        mLastAppList = getCurrentAppUsage();

        // record counts for each type of traffic
        mUsageByApp.updateCounters(mLastAppList);
        mUsageByNetworkType.updateCounters(dataWifi, dataMds);

        // check date boundary
        String newDate = DateHelper.getCurrentDateString();
        String newDateHour = DateHelper.getCurrentDateHourString();

        // Runs at most once per date-hour change. It flushes the previous period's records,
        // updates the billing period and checks maintenance. On other calls only the in-memory
        // counters are updated.
        if (!mLastRecordedDateHour.equals(newDateHour))
        {
            Log.i(TAG, "writing usage records to DB");
            if (!mLastRecordedDateHour.equals(UNDEFINED))
            {
                // write to persistent storage
                mUsageByApp.handleTimeBoundary(mLastRecordedDate, mLastAppList);
                mUsageByNetworkType.handleTimeBoundary(mLastRecordedDate);
            }

            mLastRecordedDate = newDate;
            mLastRecordedDateHour = newDateHour;

            // check the monthly date boundary
            if (!mLastStartBillingDate.equals(DateHelper.getStartBillingDateString(mUsageCap.getStartDate())))
            {
                // Stays false on the first pass, while mLastStartBillingDate is still UNDEFINED,
                // so warnings are not reset at startup. It is true only when a later billing start
                // date differs from the recorded one.
                boolean hasMonthRolledOver = !mLastStartBillingDate.equals(UNDEFINED);
                setMdsCapParams(mUsageCap.getWarn(), mUsageCap.getCap(), mUsageCap.getStartDate(), hasMonthRolledOver);
                mLastStartBillingDate = DateHelper.getStartBillingDateString(mUsageCap.getStartDate());
            }

            checkDbMaintenance();
        }
    }

    /**
     * Retrieves data from operational and persistent storage for display
     * in UI. Call this method only from a non-UI thread.
     */
    public void refreshData() {

        // Pending in-memory counters are flushed first, so the database queries below include the
        // current hour. Units are reloaded so a locale change shows up in the labels.
        writeCounters();
        refreshUnits();

        // calculate total for last/current month of WiFi usage
        long lastMonthWifi = getLastMonthUsage("WiFi");
        long currentMonthWifi = getCurrentMonthUsage("WiFi");

        // get last 6 months of data for MDS and WiFi
        double[] lastSixMonthsWifi = getMonthUsage("WiFi");
        double[] lastSixMonthsMds = getMonthUsage("MDS");

        // get last 7 days of data for MDS and WiFi, old data first
        double[] lastSevenDaysWifi = getLastWeekUsage("WiFi");
        double[] lastSevenDaysMds = getLastWeekUsage("MDS");

        // get last 4 weeks of data for MDS and WiFi, old data first
        double[] last28DaysWifi = getWeeKUsage("WiFi");
        double[] last28DaysMds = getWeeKUsage("MDS");

        // group each entry by network type
        double[][] allDaysMultiple = new double[][]{lastSevenDaysWifi, lastSevenDaysMds};
        double[][] allFourWksMultiple = new double[][]{last28DaysWifi, last28DaysMds};
        double[][] allMonthsMultiple = new double[][]{lastSixMonthsWifi, lastSixMonthsMds};

        // get the scale for each data set
        String daysScale = mScaleHelper.getScaleForData(allDaysMultiple);
        String fourWksScale = mScaleHelper.getScaleForData(allFourWksMultiple);
        String monthsScale = mScaleHelper.getScaleForData(allMonthsMultiple);

        // convert the data to the selected scale
        allDaysMultiple = mScaleHelper.doConversion(allDaysMultiple, daysScale);
        allFourWksMultiple = mScaleHelper.doConversion(allFourWksMultiple, fourWksScale);
        allMonthsMultiple = mScaleHelper.doConversion(allMonthsMultiple, monthsScale);

        ArrayList recentConnList = new ArrayList();
        for (Object conn : mRecentConnectionHelper.getRecentConnections())
        {
            recentConnList.add(conn);
        }

        // determine the data usage of each app for the current billing period
        final int startDate = UserPref.getInstance(mContext).getMdsUsageStartDate();
        final String dateFirst = DateHelper.getStartBillingDateString(startDate);
        final String dateLast = DateHelper.getCurrentDateString();

        ByNetworkType mds = getNetworkUsage(dateFirst, dateLast, "MDS");
        ByNetworkType wifi = getNetworkUsage(dateFirst, dateLast, "WiFi");

        long totalBytes = mds.getTotalBytes() + wifi.getTotalBytes();
        String appOtherLabel = mContext.getString(R.string.app_usage_other);

        ArrayList<ByApp> omAppList = getModifiedAppUsage(dateFirst, dateLast, totalBytes, appOtherLabel);
        ArrayList<AppUsage> dataAppList = new ArrayList<AppUsage>();

        // fill up the AppUsage list with ByApp information
        try {

            for (ByApp app : omAppList)
            {
                AppUsage appUsage = new AppUsage(app.getAppName(), app.getTotalBytes());
                dataAppList.add(appUsage);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception" + e.getMessage());
        }

        // The snapshot and its timestamp are swapped together under the same lock getData uses. A
        // reader therefore never sees new data with an old timestamp. The broadcast is sent only
        // after the swap.
        synchronized (this) {
            mData = new UsageData(
                lastMonthWifi,
                currentMonthWifi,
                allDaysMultiple,
                allFourWksMultiple,
                allMonthsMultiple,
                daysScale,
                fourWksScale,
                monthsScale,
                lastSixMonthsWifi[5],
                mds,
                wifi,
                dataAppList,
                recentConnList);
            mRefreshDataTs = System.currentTimeMillis();
        }

        Intent intent = new Intent(ACTION_USAGE_DATA_REFRESHED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sets the last MDS/cellular RX/TX byte counts.
     * @param data MDS/cellular DataUsage
     */
    public void setLastMdsCounters(DataUsage data)
    {
        // Only the mobile baseline also goes to the usage cap; Wi-Fi has no cap.
        mUsageByNetworkType.setLastMdsCounters(data);
        mUsageCap.setLastCounters(data);
    }

    /**
     * Sets the last WiFi RX/TX byte counts.
     * @param data Current session WiFi DataUsage
     */
    public void setLastWifiCounters(DataUsage data)
    {
        mUsageByNetworkType.setLastWifiCounters(data);
    }

    /**
     * Causes the MDS cap start billing date to be calculated according to
     * the given startDate value.  The cap is set using the
     * given warnEnabled and totalByteCap values.
     * @param warnEnabled True if the warnings are enabled
     * @param totalByteCap MDS cap, set by user in the data usage activity
     * @param startDate Day of month for the MDS cap
     * @param isNewPeriod True if the warnings are to be reset
     */
    public void setMdsCapParams(final boolean warnEnabled, final long totalByteCap,
            final int startDate, final boolean isNewPeriod)
    {
        Log.i(TAG, "setMdsCapParams");

        String dateFirst = DateHelper.getStartBillingDateString(startDate);
        String dateLast = DateHelper.getCurrentDateString();

        final DataUsage data = getNetworkUsage(dateFirst, dateLast, "MDS");
        if (data != null) {
            mUsageCap.setParameters(warnEnabled, totalByteCap, data.getTotalBytes(), startDate);

            // Warnings are reset only when the MDS usage lookup returned data.
            if (isNewPeriod)
            {
                mUsageCap.resetWarnings();
            }
        }
    }

    /**
     * Reads the current traffic counters from the OS and records them for
     * the connected network type.
     */
    public void updateTrafficStats() {
        mCounter.updateFromOs();

        // we can only update accurately if one of these network types are connected
        if (mIsWiFiConnected)
        {
            process(mCounter, null);
        }
        else if (mIsMdsConnected)
        {
            process(null, mCounter);
        }
    }

    /**
     * Writes the operational usage data to the database for each network type.
     */
    public void writeCounters()
    {
        // Nothing is written until process has recorded a date at least once.
        boolean hasRecordedDate = !mLastRecordedDate.equals(UNDEFINED);

        if (hasRecordedDate) {
            // write to persistent storage
            mUsageByApp.handleTimeBoundary(mLastRecordedDate, mLastAppList);
            mUsageByNetworkType.handleTimeBoundary(mLastRecordedDate);
        }
    }

    /**
     * Receives events when a connectivity state change has occurred.
     */
    private class ConnectivityChangeReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        /**
         * Order matters on a switch: setConnectionState runs first so polling records under the
         * new flags. The traffic read next is still recorded under the previous
         * mLastConnectedNetworkType. Only after that is the type switched and the new baseline
         * stored. Wi-Fi counts as connected on CONNECTED or ONLINE, mobile only on ONLINE.
         */
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event != null) {
                EnumConnectionState connState = event.getConnectionState();
                String connNetworkType = event.getNetworkType();
                setConnectionState(connNetworkType, connState);
                boolean wifiConnected = isWiFiConnected(connNetworkType, connState);
                boolean mobileConnected = isMdsConnected(connNetworkType, connState);

                if (wifiConnected || mobileConnected) {
                    updateLastTrafficCounters(mContext);
                    setLastConnectedNetworkType(connNetworkType);
                    updateLastCounters();
                }
            }
        }
    }

    /**
     * Receives events if the device is shutting down.
     */
    private class ShutDownReceiver extends OMEventReceiver<OMShutdownEvent>
    {
        @Override
        public void onEvent(OMShutdownEvent event)
        {
            Log.i(TAG, "write counters");
            writeCounters();
        }
    }

    /**
     * Receives events if the screen is turned on or off.
     */
    private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            if(null != event) {
                if (event.isScreenOn()) {
                    updateTrafficStats();
                    enqueueNextTrafficStatsPoll();
                } else {
                    // Screen off removes the pending poll, which stops the chain until the next
                    // screen-on.
                    dequeueNextTrafficStatsPoll();
                }
            }
        }
    }

    /**
     * Compares apps by total bytes, to sort by decreasing order of data usage.
     */
    private Comparator<ByApp> mUsageComparator = new Comparator<ByApp>()
    {
        @Override
        public int compare(ByApp t, ByApp t1) {
            if (t.getTotalBytes() > t1.getTotalBytes()) {
                return -1;
            } else if (t.getTotalBytes() < t1.getTotalBytes()) {
                return 1;
            }
            return 0;
        }
    };
}
