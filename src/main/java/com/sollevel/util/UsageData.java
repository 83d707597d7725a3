/*
 * Carries usage figures as one Serializable value: wifi totals, two-row chart series per day, week
 * and month with unit labels, per-network usage, per-app usage and recent connections. Every field
 * is public and set directly, so the object is a plain data carrier. Serialization also requires
 * ByNetworkType, AppUsage and RecentConnectionRecord to be Serializable.
 */
package com.sollevel.util;

import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.usage.AppUsage;
import com.sollevel.usage.ByNetworkType;

import java.io.Serializable;
import java.util.ArrayList;

public class UsageData implements Serializable
{
    public long wifiLastMonth;
    public long wifiThisMonth;
    /**
     * Two rows each; the default constructor fills every row with seven zeros.
     */
    public double[][] dayValues;
    public double[][] weekValues;
    public double[][] monthValues;
    public String dayUnit;
    public String weekUnit;
    public String monthUnit;
    public double lastMonthWifi;
    public ByNetworkType mdsUsage;
    public ByNetworkType wifiUsage;
    public ArrayList<AppUsage> appUsageList;
    public ArrayList<RecentConnectionRecord> recentConnList;

    public UsageData() {
       // All six rows point to this same array. A write through dayValues[0][3], for example, also
       // shows up in every other row until that row is replaced with its own array.
       double[] temp = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
       dayValues = new double[2][];
       dayValues[0] = temp;
       dayValues[1] = temp;
       weekValues = new double[2][];
       weekValues[0] = temp;
       weekValues[1] = temp;
       monthValues = new double[2][];
       monthValues[0] = temp;
       monthValues[1] = temp;
       dayUnit = "";
       weekUnit= "";
       monthUnit = "";
       lastMonthWifi = 0;
       // Empty strings and zero totals keep these fields non-null for readers.
       mdsUsage = new ByNetworkType("", "", 0L, 0L);
       wifiUsage = new ByNetworkType("", "", 0L, 0L);
       appUsageList = new ArrayList<AppUsage>();
       recentConnList = new ArrayList<RecentConnectionRecord>();
    }

    /**
     * Keeps each argument as given, with no copying or null checks, so callers still share the
     * arrays and lists they pass in.
     */
    public UsageData(long wifiLastMonthIn,
            long wifiThisMonthIn,
            double[][] dayValuesIn,
            double[][] weekValuesIn,
            double[][] monthValuesIn,
            String dayUnitIn,
            String weekUnitIn,
            String monthUnitIn,
            double lastMonthWifiIn,
            ByNetworkType mdsUsageIn,
            ByNetworkType wifiUsageIn,
            ArrayList<AppUsage> appUsageListIn,
            ArrayList<RecentConnectionRecord> recentConnListIn) {
       wifiLastMonth = wifiLastMonthIn;
       wifiThisMonth = wifiThisMonthIn;
       dayValues = dayValuesIn;
       weekValues = weekValuesIn;
       monthValues = monthValuesIn;
       dayUnit = dayUnitIn;
       weekUnit = weekUnitIn;
       monthUnit = monthUnitIn;
       lastMonthWifi = lastMonthWifiIn;
       mdsUsage = mdsUsageIn;
       wifiUsage = wifiUsageIn;
       appUsageList = appUsageListIn;
       recentConnList = recentConnListIn;
    }
}
