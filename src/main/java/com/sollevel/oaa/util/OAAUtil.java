/*
 * Static helpers for the session record. They trim the stored record in the background, take a
 * session ID prefix, and sort authentication methods into open-access and premium groups.
 */
package com.sollevel.oaa.util;

import android.content.Context;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.constants.EnumAuthenticationMethod;

public class OAAUtil {

    public static void checkRecordSizeExceeded(final Context context, final String record) {
        // The trim runs on a new thread and this method returns at once. A result is handed to
        // OAAPref.setRecord only when the parser returns non-null, which happens when more than 50
        // entries exist and one has a creation time earlier than now.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String oaaRecord = OAAJsonParser.getInstance().checkRecordSizeAndUpdate(record);
                if (oaaRecord != null) {
                    OAAPref.setRecord(context, oaaRecord);
                }
            }
        }).start();
    }

    /**
     * Get the prefix of a session id
     * @param sessionId
     * @return {@code String} representing prefix of session id on success, else {@code null}
     */
    public static String getPrefixFromSessionId(String sessionId) {
        // Needs more than two characters: "ab" gives null, while "abc" gives "ab".
        return sessionId != null && sessionId.length() > 2 ? sessionId.substring(0, 2) : null;
    }

    public static boolean isOpenAccess(AuthNetworkRecord record) {
        if (record != null) {
            EnumAuthenticationMethod authMethod = record.getAuthMethod();
            if (authMethod != null) {
                // Only DS, FHIS and FHIS2 count as open access; a null record or a null method
                // also gives false.
                switch (authMethod) {
                    case DS:
                    case FHIS:
                    case FHIS2:
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    public static boolean isPremiumNetwork(EnumAuthenticationMethod authMethod) {
        if (authMethod != null) {
            // X8021, GIS, GC, CG, FLT1 and FLT2 count as premium; null and every other method give
            // false.
            switch (authMethod) {
                case X8021:
                case GIS:
                case GC:
                case CG:
                case FLT1:
                case FLT2:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
