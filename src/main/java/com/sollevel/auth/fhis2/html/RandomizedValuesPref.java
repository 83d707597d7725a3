package com.sollevel.auth.fhis2.html;

import static com.sollevel.auth.fhis2.html.JScriptCreator.RANDOM_EMAIL;
import static com.sollevel.auth.fhis2.html.JScriptCreator.RANDOM_PASSWORD;
import static com.sollevel.auth.fhis2.html.JScriptCreator.RANDOM_POSTAL_CODE;
import static com.sollevel.auth.fhis2.html.JScriptCreator.RANDOM_TEL;
import static com.sollevel.auth.fhis2.html.JScriptCreator.RANDOM_USERNAME;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.StringUtil;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Supplies the values typed into page fields. Email, password and username are generated once and
 * then reused from SharedPreferences.
 */
public class RandomizedValuesPref {
    private static SharedPreferences preferences;

    /**
     * init() must run first. prefKey must be non-null, because switching on a null String throws
     * NullPointerException. Unknown keys get the username.
     */
    static String getRandom(String prefKey) {
        String value;
        switch (prefKey) {
            case RANDOM_EMAIL:
                value = preferences.getString(RANDOM_EMAIL, "");
                if (StringUtil.isNullOrEmpty(value)) {
                    value = getRandomizedEmail();
                    // commit() writes synchronously, so the value is stored before it is returned.
                    preferences.edit().putString(RANDOM_EMAIL, value).commit();
                }
                return value;
            case RANDOM_PASSWORD:
                value = preferences.getString(RANDOM_PASSWORD, "");
                if (StringUtil.isNullOrEmpty(value)) {
                    value = getRandomizedPassword();
                    preferences.edit().putString(RANDOM_PASSWORD, value).commit();
                }
                return value;
            case RANDOM_POSTAL_CODE:
                // The postal code is not persisted.
                value = preferences.getString(RANDOM_POSTAL_CODE, "");
                if (StringUtil.isNullOrEmpty(value)) {
                    value = Integer.toString(getRandomNumber(10000, 99999));
                }
                return value;
            case RANDOM_TEL:
                // Telephone fields always get this fixed number. Nothing is generated or stored.
                return "5555550123";
            case RANDOM_USERNAME:
            default:
                value = preferences.getString(RANDOM_USERNAME, "");
                if (StringUtil.isNullOrEmpty(value)) {
                    value = getRandomizedUsername();
                    preferences.edit().putString(RANDOM_USERNAME, value).commit();
                }
                return value;
        }
    }

    private static int getRandomNumber(int min, int max) {
        Random random = new SecureRandom();
        // Both bounds are inclusive: getRandomNumber(8, 14) returns a value from 8 to 14.
        return random.nextInt(max - min + 1) + min;
    }

    private static String getRandomizedEmail() {
        int stringLength = getRandomNumber(8, 14);
        return StringUtil.randomString(stringLength) + "@mail.com";
    }

    private static String getRandomizedPassword() {
        int len = getRandomNumber(10, 15);
        return StringUtil.randomPassword(len);
    }

    private static String getRandomizedTelephoneNumber() {
        int numDigits = 10;
        StringBuilder tel = new StringBuilder();
        for (int i = 0; i < numDigits; i++) {
            tel.append(getRandomNumber(0, 9));
        }

        return tel.toString();
    }

    private static String getRandomizedUsername() {
        int len = getRandomNumber(11, 15);
        return StringUtil.randomString(len);
    }

    /**
     * Used to initialize the RandomizedValues SharedPreferences.
     */
    public static void init(Context context) {
        // MODE_PRIVATE keeps the stored values readable only by this app.
        preferences = context.getSharedPreferences("randomizedValues", Context.MODE_PRIVATE);
    }
}
