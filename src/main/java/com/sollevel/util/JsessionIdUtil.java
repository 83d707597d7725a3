package com.sollevel.util;

/**
 * Keeps the JSESSIONID the activation server last set, for the activation logs.
 */
public class JsessionIdUtil {

    private static final String JSESSIONID = "JSESSIONID";
    private static String sJsessionId = "";

    /**
     * Takes the JSESSIONID value out of a Set-Cookie header such as
     * "JSESSIONID=ABC123; Path=/; HttpOnly". A header without it leaves the kept value.
     */
    public static synchronized void setCookieString(String cookie) {
        if (StringUtil.isNullOrEmpty(cookie))
            return;
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(JSESSIONID)) {
                sJsessionId = pair[1].trim();
                return;
            }
        }
    }

    public static synchronized String getJsessionId() {
        return sJsessionId;
    }
}
