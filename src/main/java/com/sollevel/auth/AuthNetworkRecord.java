/*
 * Builds the credential map used to authenticate to one network entry. One of several constructors
 * fixes the provider prefix and suffix, the auth format, whether an NAI is built at all, and any
 * EAP inner or outer tunnel formats. getAuthCreds first picks a password: a dynamic one, an
 * SPAP-encrypted one, or the user's plain password. It then builds the inner NAI and the outer NAI
 * from the same inputs and writes PASSWORD, NAI and OUTER_NAI into the caller's map. The setters
 * change the auth method, format and NAI requirement, so they alter what later calls to
 * getAuthCreds and toString produce.
 */
package com.sollevel.auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.aca.DynamicPasswordProvider;
import com.cytaren.iSEEL.SpapCrypto;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPref;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.NaiString;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * An entry for an authenticatable network. May require NAI and user creds.
 */
public class AuthNetworkRecord {

    /**
     * Keys under which getAuthCreds writes its results into the caller-supplied map.
     */
    public static final String NAI = "NAI";
    public static final String OUTER_NAI = "OUTER_NAI";
    public static final String PASSWORD = "PASSWORD";

    private static final String TAG = "OM.AuthRecord";

    /**
     * Null only when the record-less flag constructor is used; getDirId dereferences it, so it
     * requires one of the other constructors.
     */
    private final IpassNwRecord mRecord;
    private final IpassNwRecord.EnumNwPasswordMode mNwPasswordMode;
    private final String mNwPrefix;
    private final String mNwSuffix;
    private final boolean mISEELEnabled;
    private EnumAuthenticationMethod mAuthMethod;
    /**
     * Set only by the EAP constructor; every tunnel-format reader below checks it for null first.
     */
    private EAPCredentials mEapCredentials;
    private String mAuthFormat;
    /**
     * When false, createNAI returns an empty string. Only the plain constructor, and the Themis
     * user probe constructor that delegates to it, leave it false, so those records yield empty
     * NAIs unless setRequiresNAI(true) is called.
     */
    private boolean mRequiresNAI = false;
    private boolean mEnabled = true;
    private boolean mNetworkUSIDEnabled;
    private boolean mIsThemisUserProbe;
    private boolean mIsThemisProbe;

    /**
     * Plain constructor: no prefix or suffix, an empty auth format, iSEEL off, and no NAI
     * required.
     */
    public AuthNetworkRecord(IpassNwRecord record) {
        mRecord = record;
        mAuthMethod = NetworkUtil.getAccessType(record.getAuthMethod());
        mNwPrefix = "";
        mNwSuffix = "";
        mAuthFormat = "";
        mNetworkUSIDEnabled = false;
        mISEELEnabled = false;
        mNwPasswordMode = record.getPasswordMode();
        mIsThemisProbe = false;
        mIsThemisUserProbe = false;
    }

    /**
     * EAP constructor: null prefix or suffix become empty strings so they can be passed into NAI
     * building unchanged. iSEEL is forced off here whatever the record says.
     */
    public AuthNetworkRecord(IpassNwRecord record, String authFormat,
                             String account, InnerTunnelFormat innerTunnel,
                             OuterTunnelFormat outerTunnel, String prefix, String suffix,
                             boolean isUSIDEnabled) {
        mRequiresNAI = true;
        mRecord = record;
        mAuthMethod = NetworkUtil.getAccessType(record.getAuthMethod());
        mNwPrefix = (prefix == null) ? "" : prefix;
        mNwSuffix = (suffix == null) ? "" : suffix;
        mAuthFormat = authFormat;
        mEapCredentials = new EAPCredentials(account, innerTunnel, outerTunnel);
        mNetworkUSIDEnabled = isUSIDEnabled;
        mNwPasswordMode = record.getPasswordMode();
        mISEELEnabled = false;
        mIsThemisProbe = false;
        mIsThemisUserProbe = false;
    }

    /**
     * Like the EAP constructor but without tunnel formats; iSEEL eligibility comes from the
     * network record, and both Themis flags come from the arguments.
     */
    public AuthNetworkRecord(IpassNwRecord nwRecord, String authFormat,
                             String prefix, String suffix, boolean isUSIDEnabled, boolean isThemisProbe, boolean isThemisUserProbe) {
        mRequiresNAI = true;
        mRecord = nwRecord;
        mAuthMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        mNwPrefix = (prefix == null) ? "" : prefix;
        mNwSuffix = (suffix == null) ? "" : suffix;
        mAuthFormat = authFormat;
        mNetworkUSIDEnabled = isUSIDEnabled;
        mISEELEnabled = nwRecord.isISEELEnabled();
        mNwPasswordMode = nwRecord.getPasswordMode();
        mIsThemisProbe = isThemisProbe;
        mIsThemisUserProbe = isThemisUserProbe;
    }

    // Sets flag if AuthNetworkRecord is used for a Themis user probe
    public AuthNetworkRecord(IpassNwRecord nwRecord, boolean isThemisUserProbe) {
        this(nwRecord);
        mIsThemisUserProbe = isThemisUserProbe;
    }

    /**
     * Record-less constructor for building NAIs from explicit settings. The auth method is
     * Unknown, so requiresCreds returns false, and the log in getAuthCreds prints an empty SSID.
     */
    public AuthNetworkRecord(boolean isISEELEnabled, boolean isUSIDEnabled,
                             String authFormat, IpassNwRecord.EnumNwPasswordMode pwdMode) {
        mRequiresNAI = true;
        mRecord = null;
        mAuthMethod = EnumAuthenticationMethod.Unknown;
        mNwPrefix = "";
        mNwSuffix = "";
        mAuthFormat = authFormat;
        mNetworkUSIDEnabled = isUSIDEnabled;
        mISEELEnabled = isISEELEnabled;
        mNwPasswordMode = pwdMode;
        mIsThemisProbe = false;
    }

    public boolean canDoISEELAuth(Context ctx) {
        // The record's own flag and the app-wide helper must both be true, so records from the
        // plain or EAP constructors always get false here.
        return mISEELEnabled && ISEELAccessHelper.getInstance(ctx).isISEELEnabled();
    }

    // Fills the map with the password, NAI and outer NAI built from this record and the user's credentials.
    public boolean getAuthCreds(DynamicPasswordProvider dynPwdProvider, Context context,
                                Config config, UserPref userPref,
                                String uniqueSID, String publicFixedIp, String userPublicIp, 
                                Credentials uiCreds, Map<String, String> creds, String ssid,String drpId,String drId) {
        // Convenience overload that works out iSEEL eligibility from the context and then
        // delegates.
        return getAuthCreds(dynPwdProvider, context, config, userPref, uniqueSID, publicFixedIp,
                userPublicIp, uiCreds, canDoISEELAuth(context), creds,ssid,drpId,drId);
    }

    public boolean getAuthCreds(DynamicPasswordProvider dynPwdProvider, Context context,
                                Config config, UserPref userPref,
                                String uniqueSID, String publicFixedIp, String userPublicIp,
                                Credentials uiCreds, boolean iSEELEnabled, Map<String, String> creds, String ssid,String drpId,String drId) {
        // Returns false and leaves the map untouched when uiCreds is null or SPAP encryption
        // fails; otherwise all three keys are written.
        boolean result = false;
        String nai = "";
        boolean dynPassword = false;

        if (uiCreds != null) {
            String ecucredentials = null;
            Log.i(TAG, "getAuthCreds for Network=",
                    (mRecord == null) ? "":mRecord.getSsid(),
                    ", iSEELEnabled=", mISEELEnabled, 
                    ", canDoISEELAuth=", iSEELEnabled, ", PasswordMode=", mNwPasswordMode);
            // The dynamic password mode takes precedence: the iSEEL flag is ignored for the
            // password, though it is still passed into NAI building.
            if (mNwPasswordMode == IpassNwRecord.EnumNwPasswordMode.DynPwd) {
                String dynamicpwd = getDynamicPassword(dynPwdProvider, config, userPref, context, publicFixedIp, userPublicIp);
                creds.put(PASSWORD, dynamicpwd);
                dynPassword = true;
                result = true;
                Log.i(TAG, "Dynamic password generated, client will do dynamic password authentication");
            }else {
                if (iSEELEnabled) {
                    ArrayList<StringBuilder> iSEELAuthCred = new ArrayList<StringBuilder>();
                    // The helper fills a two-element list, with the encrypted username at index 0
                    // and the encrypted password at index 1.
                    result = getISEELAuthCreds(publicFixedIp, userPublicIp, uiCreds, iSEELAuthCred, ssid,drpId,drId);
                    if (result) {
                        // The encrypted username is not used as a password. It is fed into the NAI
                        // builders as the ISEEL username token.
                        ecucredentials = iSEELAuthCred.get(0).toString();
                        creds.put(PASSWORD, iSEELAuthCred.get(1).toString());
                    }
                } else {
                    creds.put(PASSWORD, uiCreds.getPassword());
                    result = true;
                }
            }
            if (result) {
                // 802.1X uses the EAP inner identity or the default pattern, both without the
                // provider prefix and suffix. Other methods build the NAI with the network's
                // prefix and suffix.
                if (mAuthMethod == EnumAuthenticationMethod.X8021) {
                    nai = getInnerNaiValue(context, config, uniqueSID, uiCreds, iSEELEnabled, ecucredentials, dynPassword);
                } else {
                    nai = createNAI(config, iSEELEnabled, dynPassword, uniqueSID, uiCreds.getCustomerPrefix(), uiCreds.getUsername(),
                            uiCreds.getDomain(), ecucredentials, mNwPrefix, mNwSuffix);
                }
                creds.put(NAI, nai);
                String outerNai = getOuterTunnelIdentity(context, config, iSEELEnabled, dynPassword, uniqueSID, uiCreds, ecucredentials);
                // When no outer tunnel format applies, the outer identity falls back to the inner
                // NAI, so OUTER_NAI is always present on success.
                if (outerNai != null) {
                    creds.put(OUTER_NAI, outerNai);
                } else {
                    creds.put(OUTER_NAI, nai);
                }
            } else {
                Log.i(TAG, "Failed to form NAI");
            }
        } else {
            Log.i(TAG, "No credentials to form NAI");
        }
        return result;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }

    public String getDirId() {
        // Throws if this record was built without a network record.
        return mRecord.getDirectoryId();
    }

    public String getDynamicPassword(DynamicPasswordProvider dynPwdProvider, Config config, UserPref userPref, Context context, 
    		String publicFixedIp, String userPublicIp) {

        // The ACA secret and token come from the passed userPref, but the session identifier
        // prefix is read from the UserPref singleton for this context.
        String acaSecret = userPref.getAcaSecret();
        String userAuthToken = userPref.getAcaUserAuthToken();
        String dynamicPassword = "";
        AcaDynamicPasswordJni.PLATFORM_IDENTIFIER platformId = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
        String identifierPrefix;
        UserPref userpref = UserPref.getInstance(context);
        identifierPrefix = userpref.getSessionIdentifierPrefix();
        // A prefix of exactly "1M" selects the provider's OTP call. Any other value, null or
        // empty, selects the dynamic password call. Both calls receive the Android platform
        // identifier and the two public IPs.
        if (!StringUtil.isNullOrEmpty(identifierPrefix) && identifierPrefix.equals("1M")) {
            String otp = dynPwdProvider.getOTPPassword(userAuthToken, acaSecret, platformId.getValue(), publicFixedIp, userPublicIp);
            // The OTP branch checks the beta flag on Config.getInstance(context), while the other
            // branch checks the passed config. Neither log line includes the generated value.
            if (Config.getInstance(context).isBetaCustomer()) {
                Log.i(TAG, "otp generated");
            }
            return otp;
        } else {
            dynamicPassword = dynPwdProvider.getDynamicPassword(userAuthToken, acaSecret, platformId.getValue(), publicFixedIp, userPublicIp);
            if (config.isBetaCustomer())
                Log.i(TAG, "dynpwd generated");
        }
        return dynamicPassword;
    }

    public EAPCredentials getEapCredentials() {
        return mEapCredentials;
    }

    public boolean getNetworkUSIDEnabled() {
        return mNetworkUSIDEnabled;
    }

    public IpassNwRecord.EnumNwPasswordMode getNwPasswordMode() {
        return mNwPasswordMode;
    }

    public IpassNwRecord getNwRecord() {
        return mRecord;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isThemisProbe() {
        return mIsThemisProbe;
    }

    public boolean isThemisUserProbe() {
        return mIsThemisUserProbe;
    }

    public boolean requiresCreds() {
        // Only these seven methods need user credentials; Unknown and every other method return
        // false.
        return switch (mAuthMethod) {
            case GC, FLT1, CG, GIS, FLT2, PRP1, X8021 -> true;
            default -> false;
        };

    }

    public void setAuthMethod(EnumAuthenticationMethod authMethod) {
        mAuthMethod = authMethod;
    }

    public void setAuthFormat(String authFormat) {
        mAuthFormat = authFormat;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setNetworkUSIDEnabled(boolean enabled) {
        mNetworkUSIDEnabled = enabled;
    }

    public void setRequiresNAI(boolean req) {
        mRequiresNAI = req;
    }

    public void setThemisProbe(boolean isThemisProbe) {
        mIsThemisProbe = isThemisProbe;
    }

    public void setThemisUserProbe(boolean isThemisUserProbe) {
        mIsThemisUserProbe = isThemisUserProbe;
    }

    /**
     * Renders the auth method name followed by the quoted placeholder NAI. For a plain-constructor
     * record with method GC, mRequiresNAI is false, so the result is GC-"".
     */
    public String toString(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(mAuthMethod.name()).append("-\"").append(getNaiStringRepresentation(context)).append("\"");

        return sb.toString();
    }

    /**
     * Context overload: resolves the Config singleton and applies the record's own prefix and
     * suffix.
     */
    private String createNAI(Context context, boolean iSEELEnabled, boolean dynPassword, String uniqueSID, String uiCustPrefix, String uiUsername,
                             String uiDomain, String ecucredentials) {

        return createNAI(Config.getInstance(context), iSEELEnabled, dynPassword, uniqueSID, uiCustPrefix, uiUsername,
                uiDomain, ecucredentials, mNwPrefix, mNwSuffix);
    }

    /**
     * Creates NAI based on the authentication format of the record, performs substitutions of tokens.
     * Returns an empty string if the record does not require an NAI.
     * */

    private String createNAI(Config config, boolean iSEELEnabled, boolean dynPassword, String uniqueSID, String uiCustPrefix, String uiUsername,
                             String uiDomain, String ecucredentials, String nwPrefix, String nwSuffix) {

        String naiString = "";
        // A non-empty mAuthFormat wins. Otherwise the inner tunnel format value is used if
        // present. Failing both, NaiString receives no explicit format.
        if (mRequiresNAI) {
            NaiString nai = new NaiString();
            if (!mAuthFormat.isEmpty()) {
                nai.setAuthFormat(mAuthFormat);
            } else {
                setInnerTunnelFormat(nai);
            }
            nai.setNetworkUSIDEnabled(mNetworkUSIDEnabled);
            nai.setUniqueSID(uniqueSID);
            nai.setCustomerPrefix(uiCustPrefix);
            nai.setUserName(uiUsername);
            nai.setEccUserName(ecucredentials);
            nai.setDomain(uiDomain);
            nai.setProviderPrefix(nwPrefix);
            nai.setProviderSuffix(nwSuffix);
            nai.setiSEELEnabled(iSEELEnabled);
            nai.setDynPasswordAuthEnabled(dynPassword);
            naiString = nai.naiString(config);
        }

        return naiString;
    }

    private boolean getISEELAuthCreds(String publicFixedIp, String userPublicIp, Credentials uiCreds,
                                      ArrayList<StringBuilder> iSEELAuthCred, String ssid,String drpId,String drId) {
        // The input order is fixed as username, password, fixed IP, user IP, SSID, drpId, drId;
        // SpapCrypto consumes these positionally.
        ArrayList<String> inputs = new ArrayList<String>();
        boolean result = true;
        inputs.add(uiCreds.getUsername());
        inputs.add(uiCreds.getPassword());
        inputs.add(publicFixedIp);
        inputs.add(userPublicIp);
        inputs.add(ssid);
        inputs.add(drpId);
        inputs.add(drId);
        StringBuilder username = new StringBuilder();
        StringBuilder password = new StringBuilder();
        // The two builders are added before encryption so the encryptor can write into them in
        // place; the index order matches what getAuthCreds reads back.
        iSEELAuthCred.add(username);
        iSEELAuthCred.add(password);
        // The encryptor's result is converted with Boolean.valueOf; false marks failure and makes
        // getAuthCreds write no credentials.
        if (Boolean.valueOf(SpapCrypto.SPAPEncrypt(inputs, iSEELAuthCred))) {
            Log.i("", "SPAP encryption Success");
        } else {
            Log.e("", "SPAP encryption Failure");
            result = false;
        }

        return result;
    }

    /**
     * Uses the inner tunnel format when an EAP account is defined, else the default NAI pattern.
     **/
    private String getInnerNaiValue(Context context, Config config, String uniqueSID, Credentials uiCreds, boolean iSEELEnabled,
                                    String ecucredentials, boolean dynPwdReq) {
        String result = "";
        // An EAP account with a non-empty name selects the inner tunnel format. With no EAP data
        // or a blank account, the record's pattern is used instead.
        if (mEapCredentials != null && !StringUtil.isNullOrEmpty(mEapCredentials.mAccount)) {
            result = getInnerTunnelIdentity(config, iSEELEnabled, dynPwdReq, uniqueSID, uiCreds, ecucredentials);
        } else {
            // no EAP account defined, so use pattern
            result = createNAI(config, iSEELEnabled, dynPwdReq, uniqueSID, uiCreds.getCustomerPrefix(), uiCreds.getUsername(), uiCreds.getDomain(), ecucredentials, "", "");
        }

        return result;
    }

    /**
     * Creates the inner tunnel identity from the inner tunnel format.
     */
    private String getInnerTunnelIdentity(Config config, boolean iSEELEnabled, boolean dynPwdReq, String uniqueSID, Credentials uiCreds, String ecucredentials) {
        // Only called after getInnerNaiValue has checked mEapCredentials. Like the pattern
        // fallback, it omits the provider prefix and suffix but passes the USID flag through.
        return mEapCredentials.mInnerTunnelFormat.getNaiString(config, iSEELEnabled, dynPwdReq, uniqueSID, uiCreds.getCustomerPrefix(), uiCreds.getUsername(),
                uiCreds.getDomain(), ecucredentials, "", "", mNetworkUSIDEnabled);
    }

    private String getNaiStringRepresentation(Context context) {
        // Placeholder tokens stand in for real user values so toString shows the NAI pattern. The
        // dynamic flag comes from the password mode rather than from a generated password.
        return createNAI(context, canDoISEELAuth(context), mNwPasswordMode==IpassNwRecord.EnumNwPasswordMode.DynPwd, "##USID##", "##CUSTPREFIX##",
                "##USERNAME##", "##DOMAIN##", "##ISEELUNAME##");
    }

    /**
     * Creates the outer EAP tunnel identity from the outer tunnel format, or returns null if none applies.
     */
    private String getOuterTunnelIdentity(Context context, Config config, boolean iSEELEnabled, boolean dynPwdReq, String uniqueSID, Credentials uiCreds, String ecucredentials) {
        // USER_SPECIFIED returns the configured literal unchanged. DEFINED_SOURCE builds an
        // identity with the network prefix and suffix, using the outer format when an account
        // exists and the record's pattern otherwise. Any other credential type, or no outer
        // format, yields null.
        if ((mEapCredentials != null) && (mEapCredentials.mOuterTunnelFormat != null)) {
            OuterTunnelFormat outerTunnelFormat = mEapCredentials.mOuterTunnelFormat;
            CredentialType credentialType = outerTunnelFormat.getCredentialType();
            if (credentialType == CredentialType.USER_SPECIFIED) {
                return outerTunnelFormat.getValue();
            }
            if (credentialType == CredentialType.DEFINED_SOURCE) {
                if (!StringUtil.isNullOrEmpty(mEapCredentials.mAccount)) {
                    Log.i(TAG, "account defined, must be campus network");
                    return outerTunnelFormat.getNaiString(config, iSEELEnabled, dynPwdReq, uniqueSID, uiCreds.getCustomerPrefix(), uiCreds.getUsername(),
                            uiCreds.getDomain(), ecucredentials, mNwPrefix, mNwSuffix, mNetworkUSIDEnabled);
                } else {
                    return createNAI(config, iSEELEnabled, dynPwdReq, uniqueSID, uiCreds.getCustomerPrefix(), uiCreds.getUsername(), uiCreds.getDomain(), ecucredentials, mNwPrefix, mNwSuffix);
                }
            }
        }
        return null;
    }

    private void setInnerTunnelFormat(NaiString nai) {
        // Leaves the NaiString untouched when there are no EAP credentials, no inner format, or a
        // null or empty format value.
        if ((mEapCredentials != null) && (mEapCredentials.mInnerTunnelFormat != null)) {
            String value = mEapCredentials.mInnerTunnelFormat.getValue();
            if (!StringUtil.isNullOrEmpty(value)) {
                nai.setAuthFormat(value);
            }
        }
    }

    /**
     * Holds the EAP account and tunnel formats; the outer class reads its fields directly and
     * never changes them after construction.
     */
    private static class EAPCredentials {
        private String mAccount;
        private InnerTunnelFormat mInnerTunnelFormat;

        private OuterTunnelFormat mOuterTunnelFormat;

        EAPCredentials(String account, InnerTunnelFormat innerTunnel, OuterTunnelFormat outerTunnel) {
            mAccount = account;
            mInnerTunnelFormat = innerTunnel;
            mOuterTunnelFormat = outerTunnel;
        }
    }
}
