/*
 * Translates Android network-state, detailed-state and supplicant-state enums into the plugin's
 * own enums, maps ConnectivityManager type codes to type strings, and works out a connection state
 * from a NetworkInfo. Each switch starts from a fallback value (UNKNOWN or UNINITIALIZED) and
 * returns it, with a debug log, for any constant it does not list. OSConnectionReceiver relies on
 * getNetworkType and isNetworkConnected to build its connectivity and opt-out events.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.util.Log;

/**
  * Class that has utility like functions that are used in the OS Plugin
 */
public class OSUtil {
    private static String TAG = "OM.OSUtil";

    /**
     * Most constants map to the same name with a LINK_ prefix, but VERIFYING_POOR_LINK keeps its
     * name. A null state throws NullPointerException at the switch, since Java cannot switch on a
     * null enum.
     */
    static EnumWifiNetworkDetailedState getDetailedNetworkState(NetworkInfo.DetailedState state){
        EnumWifiNetworkDetailedState detailedNetworkState = EnumWifiNetworkDetailedState.UNKNOWN;
    	switch(state){
	    	case IDLE:
	    		detailedNetworkState = EnumWifiNetworkDetailedState.LINK_IDLE;
	    		break;
	    	case OBTAINING_IPADDR:
	    		detailedNetworkState = EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR;
	    		break;
	    	case SUSPENDED:
	    		detailedNetworkState = EnumWifiNetworkDetailedState.LINK_SUSPENDED;
	    		break;
	    	case VERIFYING_POOR_LINK:
                detailedNetworkState = EnumWifiNetworkDetailedState.VERIFYING_POOR_LINK;
                break;
			case AUTHENTICATING:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_AUTHENTICATING;
				break;
			case BLOCKED:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_BLOCKED;
				break;
			case CAPTIVE_PORTAL_CHECK:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_CAPTIVE_PORTAL_CHECK;
				break;
			case CONNECTED:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_CONNECTED;
				break;
			case CONNECTING:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_CONNECTING;
				break;
			case DISCONNECTED:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_DISCONNECTED;
				break;
			case DISCONNECTING:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_DISCONNECTING;
				break;
			case SCANNING:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_SCANNING;
				break;
			case FAILED:
				detailedNetworkState = EnumWifiNetworkDetailedState.LINK_FAILED;
				break;
		    // Any constant not listed above, such as one added by a newer platform, returns
		    // UNKNOWN.
		    default:
    			Log.d(TAG, "unknown state: ", state.toString());
    			break;
    	}
    	return detailedNetworkState;
    }

	/**
	 * NetworkInfo.State.UNKNOWN has no case here and falls to the default, which returns the
	 * plugin's UNKNOWN value.
	 */
	static EnumWifiNetworkState getNetworkState(NetworkInfo.State state){
        EnumWifiNetworkState networkState = EnumWifiNetworkState.UNKNOWN;
    	switch(state) {
	    	case CONNECTED:
	    		networkState = EnumWifiNetworkState.CONNECTED;
	    		break;
	    	case CONNECTING:
	    		networkState = EnumWifiNetworkState.CONNECTING;
	    		break;
	    	case DISCONNECTED:
	    		networkState = EnumWifiNetworkState.DISCONNECTED;
	    		break;
	    	case DISCONNECTING:
	    		networkState = EnumWifiNetworkState.DISCONNECTING;
	    		break;
	    	case SUSPENDED:
	    		networkState = EnumWifiNetworkState.SUSPENDED;
	    		break;
	    	default:
    			Log.d(TAG, "unknown state: ", networkState.toString());
    			break;
    	}
    	return networkState;
    }

    /*
     * Convert type in network info to a network type.
     */
    public static String getNetworkType(int type) {
        // Only wifi and wimax are named, and every other code becomes "mobile". For example,
        // TYPE_MOBILE returns "mobile", and so do TYPE_ETHERNET and TYPE_BLUETOOTH.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_WIMAX: // wimax
                return "wimax";
            default:
                return "mobile";
        }
    }
 
    /**
     * Maps android specific supplicant state to Wifi stack's supplicant state.
     * @param state - android specific supplicant state.
     */
    static EnumSupplicantState getSupplicantState(SupplicantState state){
        // The mapping is one-to-one by name. Because the fallback is also UNINITIALIZED, an
        // unlisted state returns the same value as a real UNINITIALIZED state.
        EnumSupplicantState supplicantState = EnumSupplicantState.UNINITIALIZED;
        switch(state) {
	        case ASSOCIATING:
	        	supplicantState = EnumSupplicantState.ASSOCIATING;
	        	break;
	        case ASSOCIATED:
	        	supplicantState = EnumSupplicantState.ASSOCIATED;
	        	break;
	        case COMPLETED:
	            supplicantState = EnumSupplicantState.COMPLETED;
	            break;
	        case DISCONNECTED:
	            supplicantState = EnumSupplicantState.DISCONNECTED;
	            break;
	        case INTERFACE_DISABLED:
	        	supplicantState = EnumSupplicantState.INTERFACE_DISABLED;
	        	break;
	        case INACTIVE:
	            supplicantState = EnumSupplicantState.INACTIVE;
	            break;
	        case SCANNING:
	        	supplicantState = EnumSupplicantState.SCANNING;
	        	break;
	        case UNINITIALIZED:
	        	supplicantState = EnumSupplicantState.UNINITIALIZED;
	        	break;
	        case INVALID:
	        	supplicantState = EnumSupplicantState.INVALID;
	        	break;
            case DORMANT:
                supplicantState = EnumSupplicantState.DORMANT;
                break;
            case AUTHENTICATING:
            	supplicantState = EnumSupplicantState.AUTHENTICATING;
            	break;
        	case GROUP_HANDSHAKE:
        		supplicantState = EnumSupplicantState.GROUP_HANDSHAKE;
        		break;
        	case FOUR_WAY_HANDSHAKE:
        		supplicantState = EnumSupplicantState.FOUR_WAY_HANDSHAKE;
        		break;
	        default:
	            Log.d(TAG, "unknown state: ", supplicantState.toString());
	            break;
        }
        return supplicantState;
    }
    
    /**
     * Returns the connection state for the given network info.
     * Mobile networks that are connected are reported as online.
     */
    public static EnumConnectionState isNetworkConnected(NetworkInfo networkInfo){
    	// The result starts as DISCONNECTED and stays that way for null info, or for any state
    	// that is neither CONNECTED nor reported by isConnected.
    	EnumConnectionState connectionState = EnumConnectionState.DISCONNECTED;
    	
    	if(networkInfo == null){
    		Log.i(TAG, "network info cannot be null");
    		return connectionState;
    	} else {
            Log.i(TAG, "Network Info: ", networkInfo.toString());
    		String networkType = getNetworkType(networkInfo.getType());
    		// For example, wifi info in CONNECTED gives type "wifi" and returns CONNECTED, while
    		// mobile info gives "mobile" and returns ONLINE when NetworkUtil.isMobileType accepts
    		// it.
    		if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				if(NetworkUtil.isMobileType(networkType)) {
					connectionState = EnumConnectionState.ONLINE;
				} else {
					connectionState = EnumConnectionState.CONNECTED;
				}
    		} else if(networkInfo.isConnected() == true){
				if(NetworkUtil.isMobileType(networkType)) {
					connectionState = EnumConnectionState.ONLINE;
				} else {
					connectionState = EnumConnectionState.CONNECTED;
				}
    		}
    	}
    	return connectionState;
    }
}
