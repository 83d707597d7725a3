package com.sollevel.data.eap;

import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.NaiString;

import java.io.Serializable;

/**
 * This is the base class of EAP naiString format.
 *
 */
public class Format implements Serializable
{
    private String TAG = "Format";

    private static String EAP_CUSTOMER_PREFIX_FORMAT = "<Prefix>|<prefix>";
    private static String EAP_DOMAIN_FORMAT = "Domain|domain";
    private static String EAP_PROVIDER_PREFIX_FORMAT = "%p";
    private static String EAP_USERNAME_FORMAT = "Username|username";

    /**
     * Format string passed to NaiString. This class never assigns it, so it stays null unless a
     * subclass sets it.
     */
    protected String mValue;

    /**
     * This method is to generate NaiString.
     * @param config Configuration
     * @param iseelEnabled true if ISEEL is enabled, otherwise false.
     * @param dynPasswordAuthEnabled true if dynamic password is enabled, otherwise false.
     * @param uniqueSid Unique SID
     * @param customerPrefix Customer's prefix
     * @param username Username
     * @param domain Domain
     * @param eccUserName ECC username
     * @param providerPrefix Provider's prefix
     * @param providerSuffix Provider's suffix
     * @param networkUsidEnabled Network USID enabled or not
     * @return String which is the NAI(Network Access Identifier) string. 
     */
    public String getNaiString(Config config, boolean iseelEnabled,
            boolean dynPasswordAuthEnabled, String uniqueSid, String customerPrefix,
            String username, String domain, String eccUserName, String providerPrefix,
            String providerSuffix, boolean networkUsidEnabled) 
    {
        NaiString naiString = new NaiString();
        naiString.setAuthFormat(mValue);

        // Null arguments are skipped, so the matching NaiString field keeps its default value.
        if (customerPrefix != null) {
            naiString.setCustomerPrefix(customerPrefix);
        }
        if (username != null) {
            naiString.setUserName(username);
        }
        if (domain != null) {
            naiString.setDomain(domain);
        }
        if (providerPrefix != null) {
            naiString.setProviderPrefix(providerPrefix);
        }
        if (providerSuffix != null) {
            naiString.setProviderSuffix(providerSuffix);
        }
        if (eccUserName != null) {
            naiString.setEccUserName(eccUserName);
        }

        // The boolean flags are always applied, unlike the optional strings.
        naiString.setNetworkUSIDEnabled(networkUsidEnabled);

        if (uniqueSid != null) {
            naiString.setUniqueSID(uniqueSid);
        }

        if (customerPrefix != null) {
            naiString.setCustomerPrefix(customerPrefix);
        }

        naiString.setiSEELEnabled(iseelEnabled);
        naiString.setDynPasswordAuthEnabled(dynPasswordAuthEnabled);

        // Builds the NAI from the format and fields set above, using config.
        return naiString.naiString(config);
    }
    
    /**
     * Retrieve the value.
     * @return the value in String.
     */
    public String getValue()
    {
        return mValue;
    }
    
    /**
     * Method to convert the configured format to NAI format.
     * @param format Format.
     * @return The normalized format.
     */
    protected String normalizeToNaiFormat(String format)
    {
        if(format == null) {
            Log.e(TAG,"format is null");
            return "";
        }
        // replaceAll treats each pattern as a regex, so "|" means alternation: both "Username" and
        // "username" become "%u". For example, "<Prefix>/Username@Domain" becomes "%a/%u@%d".
        return format.replaceAll(EAP_USERNAME_FORMAT, "%u").replaceAll(
                EAP_CUSTOMER_PREFIX_FORMAT, "%a").replaceAll(
                        EAP_PROVIDER_PREFIX_FORMAT, "%p").replaceAll(EAP_DOMAIN_FORMAT, "%d");
    }
}
