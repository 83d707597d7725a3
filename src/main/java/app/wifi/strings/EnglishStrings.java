/*
 * Supplies the English text for every WifiStrings entry as a fixed literal. Localization installs
 * an instance of this class as the default in its static initializer, and setEnglishLocalization
 * installs a fresh one again.
 */
package app.wifi.strings;

/**
 * EnglishStrings localization for common text used by the SDK.
 */
public class EnglishStrings implements WifiStrings {

    public String checking_internet() {return "Checking Internet";}
    public String no_internet() {
        // Separates being attached to a network without internet reach from the offline() state.
        return "Connected, no internet";
    }
    public String logged_in() {return "Logged in";}
    public String logging_in() {
        return "Logging in";
    }
    public String login_success() {
        return "Login Success";
    }
    public String cancel() {
        return "Cancel";
    }
    public String ok() {
        return "OK";
    }
    public String storage() {return "Storage"; }
    public String location() {return "Location"; }
    public String wifi_disabled() {
        return "WiFi Disabled";
    }
    public String secure_network() {return "Secure network";}
    public String wifi_key_invalid() {return "WiFi Key Invalid";}
    public String wifi_key_required() {return "WiFi Key required";}
    public String key_lbl() {
        // Label text for the password field, kept apart from the wifi_key_* status messages.
        return "Wi-Fi Password";
    }
    public String connection_failed() {
        return "Connection Failed";
    }
    public String connected() {
        return "Connected";
    }
    public String disconnected() {
        return "Disconnected";
    }
    public String connecting() {
        // Progress states end in three plain dots here.
        return "Connecting...";
    }
    public String disconnecting() {
        return "Disconnecting...";
    }
    public String askEnablePermissionsMessage() {
        // Points the user to the system settings path where the app's permissions are granted.
        return "Enable permissions in Settings->Apps->Linkspot->Permissions";
    }
    public String offline() {
        return "Offline";
    }
    public String associating() {
        return "Associating";
    }
    public String associated() {
        return "Associated";
    }
    public String acquiring_ip() {
        return "Acquring IP";
    }
    public String acquired_Ip() {
        return "Acquired IP";
    }
    public String log_out() {return "Log Out"; }
}
