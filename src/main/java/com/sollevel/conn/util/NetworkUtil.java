/*
 * Normalises authentication access-type strings and classifies network-type strings. getAccessType
 * reads a free-form type by its case-insensitive prefix and yields an EnumAuthenticationMethod.
 * getAccessProcedure and getAuthMethodStr turn that enum into two different spellings, and
 * convertToAuthMethodStr chains parsing with the second. The isXxxType checks compare network-type
 * names exactly and treat null or empty as false.
 */
package com.sollevel.conn.util;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;

public class NetworkUtil
{
    private static String TAG = "OM.NetworkUtil";

    public static String convertToAuthMethodStr(String accessType)
    {
        EnumAuthenticationMethod authType = getAccessType(accessType);
        return getAuthMethodStr(authType);
    }

    /**
     * Short form, e.g. FHIS gives "FH", which getAccessType reads back as FHIS; CUSTOM and Other
     * give "". A null argument throws NullPointerException from the enum switch.
     */
    public static String getAccessProcedure(EnumAuthenticationMethod authMethod)
    {
        switch (authMethod)
        {
            case FHIS:
                return "FH";
            case FHIS2:
                return "FH.2";
            case GIS:
                return "GI";
            case DS:
                return "DS";
            case GC:
                return "GC";
            case PRP1:
                return "PRP1";
            case CG:
                return "CG";
            case X8021:
                return "8021x";
            case FLT1:
                return "FLT1";
            case FLT2:
                return "FLT.2";
            default:
                return "";
        }
    }

    public static EnumAuthenticationMethod getAccessType(String type)
    {
        if (type == null)
            return EnumAuthenticationMethod.Other;

        // Order matters: the FH.2 and FHIS2 tests must come before the plain "FH" prefix, which
        // would otherwise claim them, e.g. "fh.2" gives FHIS2 but "fh.1" gives FHIS. A string
        // shorter than the compared prefix never matches, so "FH" alone gives FHIS.
        if (type.regionMatches(true, 0, "FH.2", 0, 4) || (type.regionMatches(true, 0, "FHIS2", 0, 5)))
            return EnumAuthenticationMethod.FHIS2;
        else if (type.regionMatches(true, 0, "FH", 0, 2))
            return EnumAuthenticationMethod.FHIS;
        else if (type.regionMatches(true, 0, "GI", 0, 2))
            return EnumAuthenticationMethod.GIS;
        else if (type.regionMatches(true, 0, "DS", 0, 2))
            return EnumAuthenticationMethod.DS;
        else if (type.regionMatches(true, 0, "GC", 0, 2))
            return EnumAuthenticationMethod.GC;
        else if (type.regionMatches(true, 0, "CG", 0, 2))
            return EnumAuthenticationMethod.CG;
        else if (type.regionMatches(true, 0, "PRP1", 0, 4) || (type.regionMatches(true, 0, "PRP.1", 0, 5)))
            return EnumAuthenticationMethod.PRP1;
        else if (type.regionMatches(true, 0, "FLT.1", 0, 5) || (type.regionMatches(true, 0, "FLT1", 0, 4)))
            return EnumAuthenticationMethod.FLT1;
        else if (type.compareToIgnoreCase("CUSTOM") == 0)
            return EnumAuthenticationMethod.CUSTOM;
        else if (type.regionMatches(true, 0, "8021x", 0, 5))
            return EnumAuthenticationMethod.X8021;
        else if ((type.regionMatches(true, 0, "FLT.2", 0, 5)))
        {
            return EnumAuthenticationMethod.FLT2;
        } else
        {
            return EnumAuthenticationMethod.Other;
        }
    }

    /**
     * Full form with version suffixes, e.g. FHIS gives "FH.1" and DS gives "DS.1"; unmapped values
     * give "Other".
     */
    public static String getAuthMethodStr(EnumAuthenticationMethod authMethod)
    {
        switch (authMethod)
        {
            case FHIS:
                return "FH.1";
            case FHIS2:
                return "FH.2";
            case GIS:
                return "GI";
            case DS:
                return "DS.1";
            case GC:
                return "GC.1";
            case PRP1:
                return "PRP.1";
            case CG:
                return "CG.1";
            case X8021:
                return "8021x";
            case FLT1:
                return "FLT.1";
            case FLT2:
                return "FLT.2";
            case CUSTOM:
                return "Custom";
            default:
                return "Other";
        }
    }

    public static boolean isMobileType(String networkType)
    {
        boolean is_wwan = false;
        if(StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return is_wwan;
        }

        // The check is case-sensitive, and WiMAX counts as mobile here as well as in isWiMaxType.
        if ((networkType.equals("mobile")) ||
            (networkType.equals("wimax")))
            is_wwan = true;

        return is_wwan;
    }

    public static boolean isWiFiType(String networkType)
    {
        if(StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return false;
        }
        return (networkType.equals("wifi"));
    }

    public static boolean isWiMaxType(String networkType)
    {
        if(StringUtil.isNullOrEmpty(networkType))
        {
            Log.e(TAG, "networkType is empty");
            return false;
        }

        return (networkType.equals("wimax"));
    }
}
