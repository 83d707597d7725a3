package com.sollevel.aca;

import android.content.Context;

import com.sollevel.data.UserPref;
import com.sollevel.util.StringUtil;

/**
 * Checks on the stored ACA (auto-assigned) credentials.
 */
public class AcaUtil
{
    /**
     * The credentials count as empty when the user name or domain is missing, or when either the
     * auth token or the secret of the dynamic password is missing.
     */
    public static boolean areACACredEmpty(Context context)
    {
        UserPref uPref = UserPref.getInstance(context);
        if (StringUtil.isNullOrEmpty(uPref.getUserName()) || StringUtil.isNullOrEmpty(uPref.getDomain()))
            return true;
        return StringUtil.isNullOrEmpty(uPref.getAcaUserAuthToken()) || StringUtil.isNullOrEmpty(uPref.getAcaSecret());
    }
}
