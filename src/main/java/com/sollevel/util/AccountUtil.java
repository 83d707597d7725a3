package com.sollevel.util;

import android.content.Context;

import com.sollevel.conn.Credentials;
import com.sollevel.data.AccountsXml;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;

/**
 * Static helpers that read credentials from UserPref and rules from Config to check them and build
 * the NAI string.
 */
public class AccountUtil
{
    private final static String DOMAIN_SEPARATOR = "@";

    /**
     * Process-wide flag. It is written only by setCredChangedForBanner and read by
     * hasCredentialsChanged; nothing here clears it.
     */
    private static boolean mHasCredentialsChanged = false;

    /**
     * Checks to see if credentials are set in userpref
     *
     * @param cntx
     *            context used to read the user preferences
     * @return true if the stored credentials are sufficient
     */
    public static boolean areCredentialsSet(Context cntx)
    {
        UserPref pref = UserPref.getInstance(cntx);
        return (validateCredentials(cntx, pref.getUserName(), pref.getPassword(), pref.getDomain(), pref.getPrefix()));
    }

    /**
     * checks to see if the credentials entered are sufficient to parse. Used
     * during account setup.
     *
     * @param cntx
     * @return false if no credentials are given
     */
    public static boolean areCredentialsSet(Context cntx, Credentials userCredentials)
    {
        if (userCredentials == null)
        {
            return false;
        }
        return (validateCredentials(cntx, userCredentials.getUsername(), userCredentials.getPassword(), userCredentials
                .getDomain(), userCredentials.getCustomerPrefix()));
    }

    public static String getAuthFormat(Context ctx)
    {
        return Config.getInstance(ctx).getAccounts().getAuthFormat();
    }

    /**
     * return username formatted by the rules
     *
     * @param cntx
     * @return the formatted NAI, or an empty string if no username is set
     */
    public static String getFormattedNai(Context cntx)
    {
        // Stays empty when no username is set, so the trailing-separator check below leaves it as
        // "".
        String naiStr = "";

        UserPref pref = UserPref.getInstance(cntx);
        AccountsXml accounts = Config.getInstance(cntx).getAccounts();

        NaiString nai = new NaiString();

        nai.setAuthFormat(accounts.getAuthFormat());
        // get prefix, setting name prefix rules
        if (!StringUtil.isNullOrEmpty(pref.getPrefix()))
        {
            nai.setCustomerPrefix(pref.getPrefix());
        }
        String username = pref.getUserName();
        if (!StringUtil.isNullOrEmpty(username))
        {
            nai.setUserName(pref.getUserName());
        }
        if (!StringUtil.isNullOrEmpty(pref.getDomain()))
        {
            nai.setDomain(pref.getDomain());
        }
        if (!StringUtil.isNullOrEmpty(username))
        {
            naiStr = nai.naiString(Config.getInstance(cntx));
        }

        // If formatting leaves a trailing "@", for example with no domain, exactly one character
        // is dropped: "user@" becomes "user".
        if (naiStr.endsWith(DOMAIN_SEPARATOR))
        {
            StringBuffer tempSb = new StringBuffer(naiStr);
            tempSb.deleteCharAt(tempSb.length() - 1);
            naiStr = tempSb.toString();
        }
        return naiStr;
    }

    public static String getPrefix(Context cntx)
    {
        UserPref pref = UserPref.getInstance(cntx);
        String prefix = pref.getPrefix();
        // check if prefix set from user pref
        if (StringUtil.isNullOrEmpty(prefix))
        {
            // Falls back to the configured customer auth prefix when the user has none; the result
            // can still be empty.
            prefix = Config.getInstance(cntx).getCustomerAuthPrefix();
        }
        return prefix;
    }

    /**
     * get nai formatted string for unverified credentials
     *
     * @return the formatted NAI, or an empty string if no unverified username is set
     */
    public static String getUnverifiedNai(Context cntx)
    {
        // Same steps as getFormattedNai, but built from the unverified username, prefix and
        // domain.
        String naiStr = "";

        UserPref pref = UserPref.getInstance(cntx);
        AccountsXml accounts = Config.getInstance(cntx).getAccounts();
        NaiString nai = new NaiString();

        nai.setAuthFormat(accounts.getAuthFormat());
        if (!StringUtil.isNullOrEmpty(pref.getUnverifiedPrefix()))
        {
            nai.setCustomerPrefix(pref.getUnverifiedPrefix());
        }
        String username = pref.getUnverifiedUserName();
        if (!StringUtil.isNullOrEmpty(username))
        {
            nai.setUserName(pref.getUnverifiedUserName());
        }
        if (!StringUtil.isNullOrEmpty(pref.getUnverifieddomain()))
        {
            nai.setDomain(pref.getUnverifieddomain());
        }
        if (!StringUtil.isNullOrEmpty(username))
        {
            naiStr = nai.naiString(Config.getInstance(cntx));
        }

        if (naiStr.endsWith(DOMAIN_SEPARATOR))
        {
            StringBuffer tempSb = new StringBuffer(naiStr);
            tempSb.deleteCharAt(tempSb.length() - 1);
            naiStr = tempSb.toString();
        }
        return naiStr;
    }

    public static boolean hasCredentialsChanged()
    {
        return mHasCredentialsChanged;
    }

    // check if domain is configured.
    public static boolean isDomainConfigured(Config cfg)
    {
        return cfg.getAccounts().isDomainConfigured();
    }

    // check to see if domain present in user pref or prefix has domain or
    // prefix is configured from config.
    public static boolean isDomainOrPrefixSet(Context cntx)
    {
        return (!StringUtil.isNullOrEmpty(UserPref.getInstance(cntx).getDomain()) || isDomainPresent(getPrefix(cntx)) || !StringUtil
                .isNullOrEmpty(getPrefix(cntx)));
    }

    // check to see if domain present in username
    public static boolean isDomainPresent(String userName)
    {

        // split takes a regex, but "@" has no special meaning in one. "a@b" gives ["a","b"] and
        // counts; "a@" gives ["a"] because trailing empty parts are dropped, so it does not count.
        // "@b" counts. userName must be non-null.
        String[] isValid = userName.split(AccountUtil.DOMAIN_SEPARATOR);
        if ((isValid != null) && (isValid.length > 1) && (isValid[1].length() > 0))
        {
            return true;
        }
        return false;
    }

    public static void setCredChangedForBanner(boolean value)
    {
        mHasCredentialsChanged = value;
    }

    /*
     * check if required credentials are set
     */
    private static boolean validateCredentials(Context cntx, String username, String password, String domain,
            String prefix)
    {
        AccountsXml accounts = Config.getInstance(cntx).getAccounts();
        boolean isUsernameSet = !StringUtil.isNullOrEmpty(username);
        boolean isPasswordSet = !StringUtil.isNullOrEmpty(password);
        boolean isDomainSet = !StringUtil.isNullOrEmpty(domain);
        boolean isPrefixSet = !StringUtil.isNullOrEmpty(prefix);
        // A domain typed into the username only counts when Config does not configure a domain
        // itself.
        boolean isDomainSetInUserName = !accounts.isDomainConfigured() ? isDomainPresent(username) : false;
        // Both username and password are required, plus one of these: a domain inside the
        // username, a separate domain, or a prefix.
        return (!StringUtil.isNullOrEmpty(username) && isUsernameSet && isPasswordSet && (isDomainSetInUserName
                || isDomainSet || isPrefixSet));
    }

}
