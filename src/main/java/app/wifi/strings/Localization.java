package app.wifi.strings;

/**
 * Localization support for hard coded text by the SDK.  By default English localization is provided;
 * other languages can be set.
 */
public abstract class Localization {

    /**
     * This field is static, so one choice applies to the whole process. The static block installs
     * English before any getInstance call.
     */
    static private WifiStrings current;

    static {
        setEnglishLocalization();
    }

    /**
     * Get the current instance of the localized Wifi String implementation
     * @return WifiStrings implementation that contains localized Wifi related strings
     */
    static public WifiStrings getInstance() {
        return current;
    }

    /**
     * Set default English locale
     */
    static public void setEnglishLocalization() {
        current = new EnglishStrings();
    }

    /**
     * Customize strings with caller-provided localization
     * @param strings WifiStrings implementation that provides the localized strings for all Wifi related strings
     */
    static public void setInstance(WifiStrings strings) {
        // There is no null check here. Passing null makes getInstance return null until another
        // set call.
        current = strings;
    }
}
