/*
 * Builds a network access identifier by expanding placeholder codes in an auth format with values
 * set through the setters. naiString wraps the format in "%p…%s" and walks it once, appending a
 * value for each code. The domain code either appends the domain or removes an '@' already
 * written. The prefix code may also append the ECC user name or the USID, followed by '/'.
 */
package com.sollevel.util;

import com.sollevel.data.Config;

/**
 * This class holds all parameters needed to build an NAI string.
 */

public class NaiString {

    private static String TAG = "OM.NaiString";
    private String mProviderPrefix = "";
    private String mUniqueId = "";
    private String mCustomerPrefix = "";
    private String mUserName = "";
    private String mEccUserName = "";
    private String mDomain = "";
    private String mProviderSuffix = "";
    /**
     * Codes that naiString expands: %a customer prefix, %u user name, %d domain and %% a literal
     * '%'. Any other character is copied as is.
     */
    private String mAuthFormat = "";
    // If network supports USID
    private boolean mNetworkUSIDEnabled = false;

    private final String DOMAIN_SEPARATOR = "@";
    // this is for supporting ISE/EL config
    private boolean mISEELEnabled = true;
    /**
     * When true, %p never adds the ECC user name, so only the USID can follow the provider prefix.
     */
    private boolean mDynPasswordAuthEnabled = false;

    /**
     * Removes the last '@' only when the text, ignoring trailing whitespace, ends with it, so
     * "pp/bob@" becomes "pp/bob". An '@' elsewhere in the text is kept.
     */
    private void removeDomainSeperator(StringBuffer naiString) {
        try {
            if (naiString.toString().trim().endsWith(DOMAIN_SEPARATOR)) {
                naiString.deleteCharAt(naiString.lastIndexOf(DOMAIN_SEPARATOR));
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public String getCustomerPrefix() {
        return mCustomerPrefix;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getProviderPrefix() {
        return mProviderPrefix;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Both fields start as "", but a null passed to setUserName or setDomain makes length() throw
     * here.
     */
    public boolean isMandatoryPramsSet() {
        return mUserName.length() > 0 && mDomain.length() > 0;
    }

    public String naiString(Config config) {
        StringBuffer naiString = new StringBuffer();

        // Wrap the auth format with the provider prefix and suffix
        String authFormat = "%p" + mAuthFormat + "%s";
        char c;
        // True right after an unconsumed '%', so the current character is read as a code.
        boolean skipNext = false;

        boolean domainNotConfigured = !AccountUtil.isDomainConfigured(config);
        Log.d(TAG, "authFormat: " + authFormat);

        for (int i = 0; i < authFormat.length(); i++) {
            c = authFormat.charAt(i);

            // A first '%' only arms skipNext, and a second one in a row emits '%', so "%%" becomes
            // "%".
            if (c == '%') {
                if (!skipNext) {
                    skipNext = true;
                } else {
                    naiString.append(c);
                    skipNext = false;
                }
                continue;
            }

            // An unrecognised code such as "%x" appends nothing, so both characters are dropped.
            if (skipNext) {
                if (c == 'p') {
                    naiString.append(mProviderPrefix);
                    // The ECC user name takes precedence over the USID, and at most one of them
                    // follows the prefix.
                    if (!mDynPasswordAuthEnabled && mISEELEnabled
                            && !StringUtil.isNullOrEmpty(mEccUserName)) {
                        naiString.append(mEccUserName);
                        naiString.append('/');
                    } else if (mNetworkUSIDEnabled && !StringUtil.isNullOrEmpty(mUniqueId)) {
                        naiString.append(mUniqueId);
                        naiString.append('/');
                    }
                } else if (c == 'a') {
                    naiString.append(mCustomerPrefix);
                } else if (c == 'u') {
                    naiString.append(mUserName);
                } else if (c == 'd') {
                    if (domainNotConfigured || StringUtil.isNullOrEmpty(mDomain)) {
                        removeDomainSeperator(naiString);
                    } else {
                        naiString.append(mDomain);
                    }
                } else if (c == 's') {
                    naiString.append(mProviderSuffix);
                }
            } else {
                naiString.append(c);
            }
            // Each code or plain character clears skipNext, so a '%' consumes exactly one
            // following character.
            if (c == '%' && !skipNext) {
                skipNext = true;
            } else {
                skipNext = false;
            }
        }
        if (!StringUtil.isNullOrEmpty(mUniqueId) && !mUniqueId.contains("##USID##")) {
            Log.i(TAG, String.format("USID : %s", mUniqueId));
        }
        if (!naiString.toString().contains("##USERNAME##")) {
            String obfuscatedNaiString = Util.obfuscateParam(naiString.toString(),
                    mUserName, 2, true);
            Log.i(TAG, String.format("NAI output : %s", obfuscatedNaiString));
        }
        return naiString.toString();

    }

    public void setAuthFormat(String authFormat) {
        mAuthFormat = authFormat;
    }

    public void setCustomerPrefix(String customerPrefix) {
        mCustomerPrefix = customerPrefix;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public void setDynPasswordAuthEnabled(boolean dynPasswordAuthEnabled) {
        mDynPasswordAuthEnabled = dynPasswordAuthEnabled;
    }

    public void setEccUserName(String eccUserName) {
        mEccUserName = eccUserName;
    }

    public void setNetworkUSIDEnabled(boolean value) {
        mNetworkUSIDEnabled = value;
    }

    public void setProviderPrefix(String providerPrefix) {
        mProviderPrefix = providerPrefix;
    }

    public void setProviderSuffix(String providerSuffix) {
        mProviderSuffix = providerSuffix;
    }

    public void setUniqueSID(String uSID) {
        mUniqueId = uSID;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setiSEELEnabled(boolean value) {
        mISEELEnabled = value;
    }

    /**
     * The ECC user name and the three flags are left out, so two instances can print alike yet
     * build different strings.
     */
    @Override
    public String toString() {
        return "authFormat= " + mAuthFormat +
               " provPrefix=" + mProviderPrefix +
               " usid=" + mUniqueId +
               " custPrefix=" + mCustomerPrefix +
               " user=" + mUserName +
               " domain=" + mDomain +
               " provSuffix=" + mProviderSuffix;
    }
}
