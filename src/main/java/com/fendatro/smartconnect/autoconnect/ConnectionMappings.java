/*
 * Stateless static helpers that turn core enums, error categories and scan results into the plain
 * integer codes and lists used outside the core. The mode, status, error and update-type mappers
 * are all total: null or any unlisted input falls back to a fixed default (0, -1 or UNINITIALIZED)
 * instead of throwing. Status codes and error codes share the 100s range but are separate spaces,
 * so 108 means one thing from statusToCode and another from errorToStatusCode. The two credential
 * helpers change the WiFiNetwork objects they are given in place, copying credentials across from
 * WifiNetworkInfo entries with the same SSID.
 */
package com.fendatro.smartconnect.autoconnect;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.extras.InflightNetworkFailureExtras;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.update.AuthorizationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ConnectionMappings {

    // 1 = OS, 2 = user, 3 = auto connect, 0 = none
    static int modeToCode (EnumConnectionMode mode) {

        // Stays 0 for null and for any enum value without a case, e.g. UNINITIALIZED gives 0.
        int connMode = 0;

        if (null != mode) {
            switch (mode) {
                case OS_CONN:
                    connMode = 1;
                    break;
                case AUTO_CONN:
                    connMode = 3;
                    break;
                case USER_CONN:
                    connMode = 2;
                    break;
             }
        }

        return connMode;
    }

    /**
     * Inverse of modeToCode for 1, 2 and 3; any other int, including 0, gives UNINITIALIZED, so a
     * null mode round-trips to UNINITIALIZED rather than null.
     */
    static EnumConnectionMode modeFromCode (int code) {

        EnumConnectionMode mode = EnumConnectionMode.UNINITIALIZED;
        switch (code) {
            case 1:
                mode = EnumConnectionMode.OS_CONN;
                break;
            case 3:
                mode = EnumConnectionMode.AUTO_CONN;
                break;
            case 2:
                mode = EnumConnectionMode.USER_CONN;
                break;
        }

        return mode;
    }


    // maps a core connection status to its public status code, -1 when unmapped
    static int statusToCode (EnumConnectionStatus status) {

        // Kept for a null status and for every status that reaches the default branch.
        int connStatus = -1;

        if (status != null) {
            switch (status) {
                case LOGGING_OUT:
                    connStatus = 130;
                    break;
                case CONNECTED:
                    connStatus = 111;
                    break;
                case CONNECTED_WALLED:
                    connStatus = 107;
                    break;
                case LOGIN_SUCCESS:
                    connStatus = 122;
                    break;

                case DISCONNECTED:
                    connStatus = 112;
                    break;
                case LOGOUT_COMPLETED:
                    connStatus = 110;
                    break;
                // Four in-progress authentication steps collapse to one code, so 108 cannot be
                // mapped back to a single status.
                case LOGGING_IN:
                case PRE_AUTH:
                case PRE_AUTH_RESULT_ACTION:
                case AUTHENTICATING:
                    connStatus = 108;
                    break;

                case CAPTCHA_PENDING:
                    connStatus = 115;
                    break;
                case CAPTCHA_TIMEOUT:
                    connStatus = 116;
                    break;
                case CAPTCHA_FAILED:
                    connStatus = 117;
                    break;
                case CAPTCHA_SUCCESS:
                    connStatus = 118;
                    break;

                case WIFI_KEY_REQUIRED:
                    connStatus = 113;
                    break;
                case WIFI_KEY_INVALID:
                    connStatus = 114;
                    break;

                // Link-level and general connecting share 101, so callers cannot tell them apart
                // by code.
                case LINK_CONNECTING:
                case CONNECTING:
                    connStatus = 101;
                    break;
                case LINK_CONNECTED:
                    connStatus = 102;
                    break;
                case OBTAINING_IP:
                    connStatus = 103;
                    break;
                case RECEIVED_IP:
                    connStatus = 104;
                    break;
                case AMION_FAILED:
                    connStatus = 106;
                    break;
                case CHECKING_CONNECTVITY:
                    connStatus = 105;
                    break;

                case NEED_NETWORK_TC_ACCEPT:
                    connStatus = 126;
                    break;

                case DISCONNECTING:
                    connStatus = 123;
                    break;
                // Association and IP-configuration failures share 121.
                case ASSOCIATION_FAILED:
                case IP_CONFIG_FAILED:
                    connStatus = 121;
                    break;

                case CAPTCHA_GATEWAY_REJECTED:
                    connStatus = 120;
                    break;
                case CAPTCHA_CLOSE_LOGIN_FAILED:
                    connStatus = 119;
                    break;

                case PRE_AMION:
                    connStatus = 124;
                    break;
                case PERIODIC_SERVICE_CHECK:
                    connStatus = 125;
                    break;

                case AUTO_DISCONNECT:
                    connStatus = 127;
                    break;

                case CHECKING_QOE:
                    connStatus = 128;
                    break;
                case LOGIN_FAILED:
                    connStatus = 129;
                    break;

                case NETWORK_REQUEST_BLOCKED:
                    connStatus = 131;
                    break;

                default:
                    break;
            }
        }

        return connStatus;
    }

    // maps an internal error category and code to a public error code, 0 when unmapped
    static int errorToStatusCode(int category, int code, Object extras) {

        // Zero is the result whenever nothing below matches, including a recognised category whose
        // extras are missing or of another type.
        int errorCode = 0;
        // Category is checked before code, so for categories 127 and 125 the code argument is
        // ignored: category 127 with code 17050 and null extras returns 0, not 112.
        if (category == 127) {
            if (extras != null && extras instanceof AuthorizationManager.AuthorizationResult) {
                AuthorizationManager.AuthorizationResult result = (AuthorizationManager.AuthorizationResult) extras;
                // Any authorization result other than Rejected leaves the result at 0.
                if (result == AuthorizationManager.AuthorizationResult.Rejected) {
                    errorCode = 109;
                }
            }

        } else if (category == 125) {
            if (extras != null && extras instanceof InflightNetworkFailureExtras) {
                InflightNetworkFailureExtras failureExtras = (InflightNetworkFailureExtras) extras;
                // A service failure status other than 0 or 1 leaves the result at 0.
                if (failureExtras.getServiceFailureStatus() == 0) {
                    errorCode = 128;
                } else if (failureExtras.getServiceFailureStatus() == 1) {
                    errorCode = 129;
                }
            }

        } else {
            // Every other category is decided by code alone, e.g. category 10 with code 17050
            // falls through to 112, and code 20 with category 3 gives 117.
            switch (code) {
                case 20:
                case 50:
                case 51:
                case 52:
                case 53:
                    errorCode = 117;
                    break;
                case 14407:
                case 26000:
                    errorCode = 113;
                    break;
                case 17001:
                case 17402:
                case 17510:
                case 26010:
                    errorCode = 108;
                    break;
                case 17050:
                case 26050:
                    errorCode = 112;
                    break;
                case 17100:
                case 17505:
                case 26005:
                    errorCode = 111;
                    break;
                case 17102:
                case 17504:
                case 26102:
                    errorCode = 115;
                    break;
                case 17103:
                case 17300:
                case 18100:
                    errorCode = 116;
                    break;
                case 17105:
                    errorCode = 103;
                    break;
                case 17255:
                    errorCode = 101;
                    break;
                case 17303:
                    errorCode = 120;
                    break;
                case 17304:
                case 22500:
                    errorCode = 104;
                    break;
                case 17503:
                    errorCode = 114;
                    break;
                case 18101:
                case 23005:
                    errorCode = 102;
                    break;
                case 19001:
                    errorCode = 106;
                    break;
                case 19002:
                    errorCode = 107;
                    break;
                case 19109:
                    errorCode = 125;
                    break;
                case 19110:
                    // The power-save flag picks between two codes; if extras is null or not
                    // AssociationExtras, code 19110 still returns 0.
                    if (extras != null && extras instanceof AssociationExtras) {
                        AssociationExtras associationExtras = (AssociationExtras)extras;
                        if (!associationExtras.isPowerSaveMode()) {
                            errorCode = 126;
                        } else {
                            errorCode = 127;
                        }
                    }
                    break;
                case 20001:
                    errorCode = 121;
                    break;
                case 20002:
                    errorCode = 122;
                    break;
                case 20003:
                    errorCode = 123;
                    break;
                case 20004:
                    errorCode = 124;
                    break;
                case 21001:
                    errorCode = 119;
                    break;
                case 21002:
                // Two unrelated internal codes both map to 100.
                case 99999:
                    errorCode = 100;
                    break;
                case 22002:
                case 22005:
                case 22101:
                case 22201:
                case 22301:
                    errorCode = 118;
                    break;
                case 26001:
                    errorCode = 105;
                    break;
                default:
                    break;
            }
        }

        return errorCode;
    }


    /**
     * Gives the WifiManager constant name for a Wi-Fi state int, for readable output; any value
     * outside the five constants returns an empty string.
     */
    static String wifiStateName(int state) {

        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            default:
                return "";
        }
    }

    static int updateTypeCode(OMAvailableNetworksEvent.EnumUpdateType statusUpdateType) {

        // Null and any enum value without a case return 0.
        int result = 0;
        if (null != statusUpdateType) {
            switch (statusUpdateType) {
                case ProvisionCompleted:
                    result = 2;
                    break;
                case ScanCompleted:
                    result = 1;
                    break;
                case AssessmentUpdate:
                    result = 3;
                    break;
                case ConnectionStatusUpdate:
                    result = 4;
                    break;
            }
        }

        return result;
    }

    /**
     * Mutates vnw in place and returns the same object; null for either argument returns vnw
     * unchanged, which may itself be null.
     */
    static WiFiNetwork applyCredential(ArrayList<WifiNetworkInfo> openNetworks, WiFiNetwork vnw) {

        if (null == openNetworks || null == vnw) {
            return vnw;
        }

        // Only the first SSID match is used: the loop stops there even when that entry has no
        // credential, so a later entry with the same SSID is never consulted.
        for (WifiNetworkInfo ni : openNetworks) {
            if (vnw.isSsidSame(ni.getSsid())) {

                // need to update the credential
                ActivationConfig cred = ni.getCredential();
                // A null credential leaves whatever credential vnw already carries.
                if (cred != null) {
                    vnw.setSMCCredential(cred);
                }
                break;
            }
        }

        return vnw;
    }

    /**
     * Returns a new list but changes the WiFiNetwork objects from vnwList in place; null for
     * either argument returns vnwList itself.
     */
    static List<WiFiNetwork> mergeCredentials(List<WifiNetworkInfo> otherNetworks, List<WiFiNetwork> vnwList) {

        if (null == otherNetworks || null == vnwList) {
            return vnwList;
        }

        // 1.) traverse through networks, locate matching ones and update their credential
        // 2.) re-order original list such that any matched network comes first

        LinkedHashSet<WiFiNetwork> vnwSet = new LinkedHashSet<>();

        // The outer loop runs over otherNetworks, so matched entries come out in otherNetworks
        // order: vnwList [A, B, C] with otherNetworks [C', A'] gives [C, A, B].
        for (WifiNetworkInfo ni : otherNetworks) {
            for (WiFiNetwork vnw : vnwList) {
                // Every entry in vnwList with a matching SSID is updated, not just the first; if
                // two otherNetworks entries match the same network, the later non-null credential
                // overwrites the earlier one, but the position set by the first match stays.
                if (vnw.isSsidSame(ni.getSsid())) {

                    // need to update the credential
                    ActivationConfig cred = ni.getCredential();
                    if (cred != null) {
                        vnw.setSMCCredential(cred);
                    }

                    // Adding an element equal to one already present leaves the set unchanged, so
                    // a network matched twice appears once.
                    vnwSet.add(vnw);
                }
            }
        }

        // re-order the list and process the left overs
        for (WiFiNetwork vnw : vnwList) {
            // Unmatched networks are appended in their original order; matched ones are already in
            // the set and keep their earlier position.
            vnwSet.add(vnw);
        }

        // back to list again
        return new ArrayList<>(vnwSet);
    }

    static boolean isDisconnectedCode(int networkStatus) {
        // 112 is the value statusToCode produces for DISCONNECTED.
        return (networkStatus == 112);
    }

    static boolean isConnectedCode(int networkStatus) {
        // 111 is the value statusToCode produces for CONNECTED.
        return (networkStatus == 111);
    }

}
