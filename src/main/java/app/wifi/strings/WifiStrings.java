/*
 * Declares one text-returning method per message the SDK shows. EnglishStrings and GermanStrings
 * implement it, and Localization holds the active implementation, which callers read through
 * getInstance().
 */
package app.wifi.strings;

/**
 * Hard coded text needed by the SDK.
 */
public interface WifiStrings {

    String checking_internet();
    String no_internet();
    String logged_in();
    String logging_in();
    String login_success();
    String cancel();
    String ok();
    String storage();
    String location();
    String wifi_disabled();
    String secure_network();
    String wifi_key_invalid();
    String wifi_key_required();
    String key_lbl();
    String connection_failed();
    String connected();
    String disconnected();
    String connecting();
    String disconnecting();
    /**
     * The only entry whose English text is a full instruction with a settings path rather than a
     * short status.
     */
    String askEnablePermissionsMessage();
    String offline();
    String associating();
    String associated();
    String acquiring_ip();
    String acquired_Ip();
    String log_out();
}
