package com.sollevel.update;

import com.sollevel.data.AccountsXml;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.util.Log;

/**
 * Holds a provisioned set of configuration settings (username, prefix, domain, password,
 * and/or autoconnect) and applies them to the user preferences.
 */

public class Configuration
{
	private static final String TAG = "OM.Configuration";

    /**
     * Each param field is null when the provisioned set did not specify it, and apply then keeps
     * the value already stored in UserPref. An empty string counts as specified.
     */
    String mParamPrefix = null;
	String mParamUsername = null;
	String mParamDomain = null;
	String mParamPassword = null;

	/**
	 * Lengths are compared with >, so a username of exactly 100 characters or a password of
	 * exactly 64 passes.
	 */
	private final int MAX_USERNAME_LENGTH = 100;
	private final int MAX_PASSWORD_LENGTH = 64;

	/**
	 * mAutoConnect only counts when mAutoConnectSpecified is true. Otherwise apply and toString
	 * ignore it.
	 */
	boolean	mAutoConnectSpecified;
    // we actually need 3 bools here: false, true, "no user preference"
	boolean	mAutoConnect;

    // NOTE: a null value means not specified.

	public Configuration (
			String prefix, String username, String domain, String password,
			boolean autoConnectSpecified, boolean autoConnect)
	{
		mParamPrefix = prefix;
		mParamUsername = username;
		mParamDomain = domain;
		mParamPassword = password;
		mAutoConnectSpecified = autoConnectSpecified;
		mAutoConnect = autoConnect;
	}

    // check if we can set the domain silently
	private boolean isDomainCompatible(Config config, String domain)
    {
        boolean allowModifyDomain = true;

        AccountsXml accounts = config.getAccounts();
        allowModifyDomain = accounts.allowModifyDomain();

        if (allowModifyDomain == false)
        {
            // OM.xml does not allow domain to be changed
            if (domain.length() > 0)
            {
                // check against domain
                boolean domainFound = false;

                // With several allowed domains the domain must match one of them, ignoring case.
                // With one, it must match that entry. The else branch reads entry 0, so the list
                // must not be empty.
                if (accounts.getDomainList().size() > 1)
                {
                    for (String account : accounts.getDomainList())
                    {
                        // can't change the domain
                        if (account.compareToIgnoreCase(domain) == 0)
                        {
                            // need to match
                            domainFound = true;
                        }
                    }

                    if (isParamDomainPresent())
                    {
                        if (!domainFound)
                        {
                            Log.e(TAG, "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                            return false;
                        }
                    }
                }
                else
                {
                    if (isParamDomainPresent() && accounts.getDomainList().get(0).compareToIgnoreCase(domain) != 0)
                    {
                        Log.e(TAG, "INCOMPATIBLE_PREFIX - domain specified is not allowed");
                        return false;
                    }
                }
            }
        }

        return true;
    }


    // enforces a maximum username length
    private boolean isUsernameCompatible()
    {
        // A username that is not supplied is never checked, since the stored one is kept.
        if (isParamUsernamePresent() && mParamUsername.length() > MAX_USERNAME_LENGTH)
        {
            Log.e(TAG, String.format("INCOMPATIBLE_USERNAME - username is >= %d characters", MAX_USERNAME_LENGTH));
            return false;
        }

        return true;
    }


    private boolean isParamUsernamePresent()
    {
        return (mParamUsername != null);
    }

    private boolean isParamPrefixPresent()
    {
        return (mParamPrefix != null);
    }

    private boolean isParamDomainPresent()
    {
        return (mParamDomain != null);
    }

    private boolean isParamPasswordPresent()
    {
        return (mParamPassword != null);
    }

	/**
	 * A missing or empty password always passes, even when OM.xml forbids saving it.
	 */
	private boolean isPasswordCompatible(Config config)
	{
        if (isParamPasswordPresent() && mParamPassword.length() > 0)
        {
            if (mParamPassword.length() > MAX_PASSWORD_LENGTH)
            {
                Log.e(TAG, String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters", MAX_PASSWORD_LENGTH));
                return false;
            }

            // check
            AccountsXml accounts = config.getAccounts();

            if (accounts.allowEditCache() == false)
            {
                // can't save the password
                Log.e(TAG, String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                return false;
            }
        }

        return true;
	}

    /**
     * Same shape as the domain check. The prefix must not be null, and an empty prefix passes.
     * Only a supplied prefix must equal the OM.xml prefix, ignoring case.
     */
    private boolean isPrefixCompatible(Config config, String prefix)
    {
        AccountsXml accounts = config.getAccounts();

        if (accounts.allowModifyPrefix() == false)
        {
            // OM.xml does not allow prefix to be changed
            if (prefix.length() > 0)
            {
                if (isParamPrefixPresent()) // supplied
                {
                    if (accounts.getPrefix().compareToIgnoreCase(prefix) != 0)
                    {
                        Log.e(TAG, "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
                        return false;
                    }
                }
            }
        }

        return true;
    }

	/**
	 * Username and password are checked on their raw values before merging. Domain and prefix are
	 * checked after merging with UserPref. Nothing is written to pref until every check passes, so
	 * any non-SUCCESS result leaves pref unchanged.
	 */
	ProvisionManager.ProvisionResult apply(Config config, UserPref pref)
	{
        boolean allowEditCache = true;

        if (isUsernameCompatible() == false)
        {
            return ProvisionResult.INCOMPATIBLE_USERNAME;
        }

        if (isPasswordCompatible(config) == false)
        {
            return ProvisionResult.INCOMPATIBLE_PASSWORD;
        }
        else
        {
            AccountsXml accounts = config.getAccounts();
            allowEditCache = accounts.allowEditCache();
        }

		String userName = null;

		if (isParamUsernamePresent() == false)
		{
			// use the existing username
			userName = pref.getUserName();
		}
        else
        {
            userName = mParamUsername;
        }

        String password = null;

        if (isParamPasswordPresent() == false)
        {
            // If no password is supplied and cache editing is off, the stored password is
            // overwritten with an empty string.
            if (allowEditCache)
            {
                // use the existing password
                password = pref.getPassword();
            }
            else
                password = ""; // not allowed, don't save password, user will have to enter it manually
        }
        else
        {
            // new password
            password = mParamPassword;
        }

		String prefix = null;

		if (isParamPrefixPresent() == false)
		{
			// use the existing prefix
			prefix = pref.getPrefix();
		}
        else
        {
            prefix = mParamPrefix;
        }

		String domain = null;

		if (isParamDomainPresent() == false)
		{
			// use the existing domain
			domain = pref.getDomain();
		}
        else
        {
            domain = mParamDomain;
        }

        // allowModifyDomain
        if (isDomainCompatible(config, domain) == false)
        {
            return ProvisionResult.INCOMPATIBLE_DOMAIN;
        }

        // check if prefix is allowed
        if (isPrefixCompatible(config, prefix) == false)
        {
            return ProvisionResult.INCOMPATIBLE_PREFIX;
        }

        pref.setPassword(password);

		pref.setCredentials(prefix, userName, domain, allowEditCache);

		// `automatic connection` entry only if the properties in OM.xml/Config was set
		if (mAutoConnectSpecified && config.showAutoConnect())
		{
			// When showAutoConnect is off, a supplied autoconnect value is dropped and apply still
			// returns SUCCESS.
			pref.setAutoconnect(mAutoConnect);
		}

		return ProvisionResult.SUCCESS;
	}

	/**
	 * whether the Configuration instance contains anything (username, prefix, domain, password, and/or autoconnect)
	 * @return true if prefix, username, domain, password or autoconnect is present
	 */
	boolean isConfigured()
    {
		// Empty strings count as configured; only null fields and an unspecified autoconnect do
		// not.
		return mParamPrefix != null || mParamUsername != null || mParamDomain != null || mParamPassword != null || mAutoConnectSpecified;
	}

    @Override
    public String toString()
    {
        // The password shows only as "*" or "null", and autoconnect is blank when not specified.
        return String.format(
                "username=%s domain=%s password=%s autoconnect=%s",
                mParamUsername,
                mParamDomain, (mParamPassword == null) ? "null" : "*",
                mAutoConnectSpecified ? mAutoConnect : "");
    }
}
