/*
 * Static helpers used by the hotspot code: looking networks up by SSID in SolleVel's connection
 * manager and connecting to them, checking permissions and connectivity, and turning status codes,
 * connection modes, dates and filter flags into display strings. Errors from the connection
 * manager are caught inside each helper and shown as a toast or printed, so callers get null,
 * false or no action instead. Only formatMessageDate declares an exception.
 */
package com.weldezo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.wifi.strings.Localization;
import app.wifi.strings.WifiStrings;

import com.weldezo.model.Hotspot;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.autoconnect.ActiveNetwork;
import com.fendatro.smartconnect.autoconnect.WifiNetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WifiUtils {

    /**
     * Resolved once when the class loads; codeToStatus reads every status text from it.
     */
    private static final WifiStrings strings = Localization.getInstance();

    /**
     * Returns the first listed network whose SSID equals the argument, or null when none matches
     * or the list lookup throws SMCException, whose message is shown as a toast.
     */
    private static WifiNetworkInfo findNetworkBySsid(Context aContext, String SSID) {
        WifiNetworkInfo result = null;
        try {
            List<WifiNetworkInfo> networkList = SolleVel.getConnectionManager().getNetworks().getNetworkList();
            for (WifiNetworkInfo ni : networkList) {
                if (ni.getSsid().equals(SSID)) {
                    result = ni;
                    break;
                }
            }
        } catch (SMCException e) {
            Toast.makeText(aContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Package-private; the location and storage permission helpers call it.
     */
    static boolean hasPermission(Context aContext, String aPermission) {
        return ContextCompat.checkSelfPermission(aContext, aPermission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps codes 100 to 114 and 121 to 123 to localized text; every other code, 115 to 120
     * included, gives an empty string.
     */
    public static String codeToStatus(int status) {
        String statusString = "";

        switch (status) {
            case 100:
                statusString = strings.wifi_disabled();
                break;

            case 101:
                statusString = strings.associating();
                break;

            case 102:
                statusString = strings.associated();
                break;

            case 103:
                statusString = strings.acquiring_ip();
                break;

            case 104:
                statusString = strings.acquired_Ip();
                break;

            case 105:
                statusString = strings.checking_internet();
                break;

            case 106:
                statusString = strings.no_internet();
                break;

            case 107:
                statusString = strings.secure_network();
                break;

            case 108:
                statusString = strings.logging_in();
                break;

            case 109:
                statusString = strings.logged_in();
                break;

            case 110:
                statusString = strings.log_out();
                break;

            case 111:
                statusString = strings.connected();
                break;

            case 112:
                statusString = strings.disconnected();
                break;

            case 113:
                statusString = strings.wifi_key_required();
                break;

            case 114:
                statusString = strings.wifi_key_invalid();
                break;

            case 121:
                statusString = strings.connection_failed();
                break;

            case 122:
                statusString = strings.login_success();
                break;

            case 123:
                statusString = strings.disconnecting();
                break;

        }

        return statusString;

    }

    /**
     * Does nothing when the hotspot's SSID is not in the network list; a failed connect is
     * reported by toast.
     */
    public static void connect(Context aContext, Hotspot item) {
        WifiNetworkInfo ni = findNetworkBySsid(aContext, item.getSSID());
        if (ni != null) {
            try {
                SolleVel.getConnectionManager().connect(ni);
            } catch (SMCException e) {
                Toast.makeText(aContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses the leading yyyy-MM-dd text in the default time zone and returns Today or Yesterday
     * when it falls on the current or previous calendar day, otherwise the input unchanged; text
     * that does not parse throws ParseException.
     */
    public static String formatMessageDate(String serverDate) throws ParseException {
        final Date date;
        date = new SimpleDateFormat("yyyy-MM-dd").parse(serverDate);

        final Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(date);

        //today
        final Calendar today = Calendar.getInstance();

        //yesterday
        final Calendar yesterday = Calendar.getInstance();
        // Subtracting a calendar day rolls across the end of a year, so comparing both YEAR and
        // DAY_OF_YEAR still matches the last day of the previous year.
        yesterday.add(Calendar.DATE, -1);

        // The fallback is the original string, not the parsed date, so any text after the date is
        // kept.
        String formattedDate = serverDate;

        if (messageCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                messageCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            formattedDate = "Today";
        } else if (messageCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                messageCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            formattedDate = "Yesterday";
        }

        return formattedDate;
    }


    /**
     * Code 2 and any unlisted code map to an empty string.
     */
    public static String getConnectionModeString(int connMode) {
        switch (connMode) {
            case 0:
                return "Unknown";
            case 1:
                return "OS";
            case 3:
                return "Auto";
            case 4:
                return "Forced";
            default:
                return "";
        }
    }

    /**
     * Returns only the decimal form; for example, 42 becomes "42".
     */
    public static String getErrorString(int error) {
        return String.valueOf(error);
    }

    /**
     * Each flag is unboxed, so a null Boolean throws NullPointerException. The chosen categories
     * are joined by commas in a fixed order: hotel and misc alone give "hotel,misc", and none
     * gives an empty string.
     */
    public static String getFiltersForHotspotsAsString(Boolean showRestaurantHotspots, Boolean showHotelHotspots, Boolean showAirportHotspots, Boolean showMiscHotspots) {

        ArrayList<String> filters = new ArrayList<>();

        if (showRestaurantHotspots) {
            filters.add("restaurant");
        }
        if (showHotelHotspots) {
            filters.add("hotel");
        }
        if (showAirportHotspots) {
            filters.add("airport");
        }
        if (showMiscHotspots) {
            filters.add("misc");
        }

        return TextUtils.join(",", filters);
    }

    /**
     * True when a listed network with this SSID reports isIpassNetwork, or when the active network
     * is wifi with this SSID, which passes without that flag; an SMCException is printed and gives
     * false.
     */
    public static boolean isIPass(String ssid){
        try {
            List<WifiNetworkInfo> networkList = SolleVel.getConnectionManager().getNetworks().getNetworkList();
            for (WifiNetworkInfo ni : networkList) {
                // Calling equals on the argument tolerates listed networks that have a null SSID.
                if (ssid.equals(ni.getSsid())) {
                    if (ni.isIpassNetwork()) {
                        return true;
                    }
                }
            }
            // Check the current connection
            ActiveNetwork connectedNetworkInfo = SolleVel.getConnectionManager().getNetworks().getActiveNetwork();
            if(connectedNetworkInfo!=null){
                // The network type string is checked before the cast to WifiNetworkInfo.
                if (connectedNetworkInfo.getNetworkType().equals("wifi")){
                    if(((WifiNetworkInfo)connectedNetworkInfo).getSsid().equals(ssid)){
                        return true;
                    }
                }
            }
        } catch (SMCException e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(Context context) {
        // A null context counts as not connected.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
        }
        // True only when an active network exists and reports being connected; a null
        // ConnectivityManager also gives false.
        return ((ni != null) && ni.isConnected());
    }
}
