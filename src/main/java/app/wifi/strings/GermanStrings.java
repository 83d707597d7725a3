/*
 * Supplies German text for the WifiStrings entries. A caller selects it by passing an instance to
 * Localization.setInstance, which replaces the English default for every later getInstance() call.
 */
package app.wifi.strings;

/**
 * GermanStrings localization for common text used by the SDK.
 */
public class GermanStrings implements WifiStrings {
    
    public String checking_internet() {return "Internet prüfen";}
    public String no_internet() {
        return "Verbunden, kein Internet";
    }
    public String logged_in() {return "Eingewählt";}
    public String logging_in() {
        return "Wählt ein";
    }
    public String login_success() {
        return "Login erfolgreich";
    }
    public String cancel() {
        return "Abbrechen";
    }
    public String ok() {
        return "OK";
    }
    public String storage() {return "Speicher"; }
    public String location() {return "Standort"; }
    public String wifi_disabled() {
        return "WLAN gesperrt";
    }
    public String secure_network() {return "Netzwerk sichern";}
    public String wifi_key_invalid() {return "WLAN Passwort ungültig";}
    public String wifi_key_required() {return "WLAN Passwort erforderlich";}
    public String key_lbl() { return "Passwort"; }
    public String connection_failed() {
        return "Verbindung fehlgeschlagen";
    }
    public String connected() {
        return "Verbunden";
    }
    public String disconnected() {
        return "Getrennt";
    }
    public String connecting() {
        // Progress texts end in a single ellipsis character rather than three dots.
        return "Verbindet…";
    }
    public String disconnecting() {
        return "Trennt…";
    }
    // No German text is provided for this message.
    public String askEnablePermissionsMessage() {
        // Any caller that asks for this message while German is installed gets an
        // UnsupportedOperationException instead of text.
        throw new UnsupportedOperationException();
    }
    public String offline() {
        // Same word as the English version.
        return "Offline";
    }
    public String associating() {
        return "Verbindet";
    }
    public String associated() {
        // Returns the same text as connected(), so the two states look alike on screen.
        return "Verbunden";
    }
    public String acquiring_ip() {
        return "IP Adresse beziehen";
    }
    public String acquired_Ip() {
        return "IP Adresse erhalten";
    }
    public String log_out() { return "Logout"; }
}
