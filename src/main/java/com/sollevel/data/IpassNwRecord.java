/*
 * Holds one network's configuration record: SSID, username prefix and suffix, authentication and
 * security settings, source, priority, directory, optional EAP settings, and two kinds of auth
 * blob settings held in the nested FHIS2AuthConfig and PRPAuthConfig classes. Values arrive as raw
 * strings through the constructors and setters, and some are interpreted only when read: the
 * security string is parsed as an integer by is8021X and toString, and comma- or pipe-separated
 * lists are split into arrays when set. clone builds a new record with fresh EAP, FHIS2 and PRP
 * objects, so edits to those in the clone do not reach the source. setPasswordMode reads
 * mISEELEnabled, so setISEELEnabled must run first for iSeel mode to be chosen.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a data object that holds the configuration for one iPass network.
 *
 * Use the appropriate Java collection to store this data, such as
 * List of IpassNwRecords.
 *
 */
public class IpassNwRecord implements Serializable {

    private static final String TAG = "SMC.IpassNwRecord";
    private static final long serialVersionUID = -9133289049976131397L;

    /**
     * Collects blob ids in a HashSet, so adding the same id twice keeps one entry, alongside a
     * wildcard flag that starts false.
     */
    public static class FHIS2AuthConfig implements Serializable {
        private final Set<Long> mBlobs;
        private boolean mUseWildcard;

        public FHIS2AuthConfig() {
            mBlobs = new HashSet<Long>();
            mUseWildcard = false;
        }

        public void addBlobId(final long blobId) {
            mBlobs.add(blobId);
        }

        /**
         * Copies the set's contents into the new config's own set, so adding ids to either copy
         * later does not affect the other.
         */
        public FHIS2AuthConfig clone() {
            final FHIS2AuthConfig config = new FHIS2AuthConfig();
            config.mBlobs.addAll(mBlobs);
            config.mUseWildcard = mUseWildcard;
            return config;
        }

        /**
         * @return A list of all FHIS2 blob Ids available
         */
        public List<Long> getBlobIds() {
            // Builds a new list on each call, in the set's iteration order rather than insertion
            // order; editing the returned list does not change the config.
            return new ArrayList<Long>(mBlobs);
        }

        public void setUseWildcard(final boolean useWildcard) {
            mUseWildcard = useWildcard;
        }

        public boolean useWildcard() {
            return mUseWildcard;
        }
    };

    /**
     * Every field is final and set only in the constructor, so an instance never changes after
     * construction; clone yields a distinct object holding the same strings.
     */
    public static class PRPAuthConfig implements Serializable {
        private final String mBlob;
        private final String mUidType;
        private final String mUid;
        private final boolean mWildcard;

        public PRPAuthConfig(final String blob, final String uidType,
                             final String uid, final boolean wildcard) {
            mBlob = blob;
            mUidType = uidType;
            mUid = uid;
            mWildcard = wildcard;
        }

        public PRPAuthConfig clone() {
            final PRPAuthConfig config = new PRPAuthConfig(mBlob, mUidType, mUid, mWildcard);
            return config;
        }

        public String getBlob() {
            return mBlob;
        }

        public String getUid() {
            return mUid;
        }

        public String getUidType() {
            return mUidType;
        }

        public boolean isWildcard() {
            return mWildcard;
        }
    }

    public static enum Source { UNKNOWN, DIRECTORY, THEMIS };

    // User's password is either static, iSeel, or dynamic.
    public static enum EnumNwPasswordMode { Static, iSeel, DynPwd };
    /**
     * Keeps the concatenated server names and trusted CAs both as given and split into arrays; the
     * arrays are fixed at construction, and only the validate-certificate flag can change
     * afterwards.
     */
    public static class EapConfig implements Serializable {
        private String mAccount,
                       mProtocol,
                       mCaFilename,
                       mAuthMethod,
                       mServerNames,
                       mTrustedCAs;
        private InnerTunnelFormat mInnerTunnelFormat;
        private OuterTunnelFormat mOuterTunnelFormat;
        private boolean mIsValidateCertificate;
        private String[] mServerNameList,
                         mTrustedCAList;

        public EapConfig(final String account,
                         final String protocol,
                         final String authMethod,
                         final InnerTunnelFormat innerTunlFormat,
                         final OuterTunnelFormat outerTunlFormat,
                         final String serverNames,
                         final String trustedCAs,
                         final String caFilename,
                         boolean validateServerCert) {
            mAccount = account;
            mProtocol = protocol;
            mCaFilename = caFilename;
            mAuthMethod = authMethod;
            mServerNames = serverNames;
            mTrustedCAs = trustedCAs;
            mInnerTunnelFormat = innerTunlFormat;
            mOuterTunnelFormat = outerTunlFormat;
            mIsValidateCertificate = validateServerCert;

            // split takes a regular expression, so the pipe is escaped: "a|b" gives {"a", "b"}.
            // Null or blank input leaves the array null rather than empty, so callers of
            // getServerNameList and getTrustedCAList must check for null.
            if (mServerNames != null && mServerNames.trim().length() > 0) {
                mServerNameList = mServerNames.split("\\|");
            }
            if ( mTrustedCAs != null && mTrustedCAs.trim().length() > 0) {
                mTrustedCAList = mTrustedCAs.split("\\|");
            }

        }

        public String getAccount() {
            return mAccount;
        }

        public String getAuthenticationMethod() {
            return mAuthMethod;
        }

        @Deprecated
        public String getCaFileName() {
            return mCaFilename;
        }
        public String getConcatenatedServerNames() {
            return mServerNames;
        }
        public String getConcatenatedTrustedCAs() {
            return mTrustedCAs;
        }
        public InnerTunnelFormat getInnerTunnelFormat() {
            return mInnerTunnelFormat;
        }
        public boolean getIsValidateServerCertificate() {
            return mIsValidateCertificate;
        }
        public OuterTunnelFormat getOuterTunnelFormat() {
            return mOuterTunnelFormat;
        }
        public String getProtocol() {
            return mProtocol;
        }

        /**
         * Returns the internal array itself, so writing into it changes this config.
         */
        public String[] getServerNameList() {
            return mServerNameList;
        }

        public String[] getTrustedCAList() {
            return mTrustedCAList;
        }

        public void setValidateServerCertificate(boolean value) {
            mIsValidateCertificate = value;
        }

        @Override
        public String toString() {
            StringBuffer str = new StringBuffer();
            // EAP fields
            str.append("\n   Protocol             = "); str.append(mProtocol);
            if (!StringUtil.isNullOrEmpty(mCaFilename))
            {
                str.append("\n   CA certificate       = "); str.append(mCaFilename);
            }
            if (!StringUtil.isNullOrEmpty(mAccount)) {
                str.append("\n   Account       ="); str.append(mAccount);
            }
            // Server names and trusted CAs are printed only when certificate validation is on, and
            // each only if it is non-null.
            if (mIsValidateCertificate) {
                if (mServerNames != null) {
                    str.append("\n   Server Names     = "); str.append(mServerNames);
                }
                if (mTrustedCAs != null) {
                    str.append("\n   Trusted CA       = "); str.append(mTrustedCAs);
                }
            }
            return str.toString();
        }
    }

    // Fields for a record in the iPass Network Configuration Table
    private String mSsid;
    private String mPrefix;
    private String mSuffix;
    private String mAuthMethod;
    private String mAltAuthMethod;
    private String mSecurity;
    private String mSecurityKey;
    private String mOldAuthMethod;
    private String mAccessProcedure;
    private boolean mISEELEnabled;
    private Source mSource;
    private int mPriority;
    private String mDirectoryId;
    /**
     * Milliseconds since the epoch, as taken from System.currentTimeMillis by updateAccessTime.
     */
    private long mLastAccessTime;
    private String mCommonRateSelector;
    private EapConfig mEapConfig;
    private String mLocalContentURL;
    private boolean mGatewayReturnedFlag;
    private boolean mIsEnabled;
    private boolean mBroadcast;
    /**
     * Never null once constructed: the default constructor sets Static and setPasswordMode always
     * assigns a value, which matters because getAuthInfo and toString call toString on it.
     */
    private EnumNwPasswordMode mPasswordMode;
    /**
     * Null means no list was set or the list given was blank; otherwise these hold the
     * comma-separated pieces.
     */
    private String[] mSupportedPrefixes;
    private String[] mSupportedSuffixes;
    private FHIS2AuthConfig mFHIS2AuthConfig;
    private List<PRPAuthConfig> mPRPAuthConfigs;


    /**
     * Constructor
     */
    public IpassNwRecord() {
        // The PRP list is created here so addPRPAuthConfig and clone can append to it; the record
        // starts enabled and broadcast, with an empty local content URL and a fresh access time.
        mPRPAuthConfigs = new ArrayList<PRPAuthConfig>();
        mGatewayReturnedFlag = false;
        mLocalContentURL = "";
        mPasswordMode = EnumNwPasswordMode.Static;
        mIsEnabled = true;
        mBroadcast = true;
        updateAccessTime();
    }

    /**
     * Creates a record from the given network profile fields.
     */
    public IpassNwRecord(String ssid, String prefix, String suffix,
                         String authMethod, String altAuthMethod, String security,
                         String securityKey, Source source, int priority,
                         String directoryId, String broadcast, String accessProcedure) {
        // Calling this() first sets up the PRP list, the defaults and the access timestamp before
        // the given fields are stored.
        this();
        mSsid = ssid;
        mPrefix = prefix;
        mSuffix = suffix;
        mAuthMethod = authMethod;
        mAltAuthMethod = altAuthMethod;
        mSecurity = security;
        mSecurityKey = securityKey;
        mSource = source;
        mPriority = priority;
        mDirectoryId = directoryId;
        mSupportedPrefixes = null;
        mSupportedSuffixes = null;
        mISEELEnabled = false;
        mAccessProcedure  = accessProcedure;
    }

    /**
     * Sorts a copy so the stored array keeps its order, and yields equal strings for lists that
     * differ only in order: {"b", "a"} gives "[a, b]", while null or empty gives "[]".
     */
    private String createSortedStringRepresntation(String list[]) {
        String strRep = "[]";
        if (list != null && list.length > 0) {
            final String[] spl = Arrays.copyOf(list, list.length);
            Arrays.sort(spl);
            strRep = Arrays.toString(spl);
        }
        return strRep;
    }

    public void addPRPAuthConfig(final PRPAuthConfig config) {
        mPRPAuthConfigs.add(config);
    }

    /**
     * Deep clone.
     */
    @Override
    public IpassNwRecord clone() {
        // The default constructor stamps a new access time, but the source's time is copied over
        // it below, so the clone keeps the original timestamp.
        IpassNwRecord newRecord = new IpassNwRecord();
        newRecord.mSsid = mSsid;
        newRecord.mPrefix = mPrefix;
        newRecord.mSuffix = mSuffix;
        newRecord.mSecurity = mSecurity;
        newRecord.mSecurityKey = mSecurityKey;
        newRecord.mAuthMethod = mAuthMethod;
        newRecord.mOldAuthMethod = mOldAuthMethod;
        newRecord.mAccessProcedure = mAccessProcedure;
        newRecord.mISEELEnabled = mISEELEnabled;
        newRecord.mAltAuthMethod = mAltAuthMethod;
        newRecord.mLastAccessTime = mLastAccessTime;
        newRecord.mPriority = mPriority;
        newRecord.mSource = mSource;
        newRecord.mPasswordMode = mPasswordMode;
        newRecord.mBroadcast = mBroadcast;
        newRecord.mDirectoryId = mDirectoryId;
        if (mFHIS2AuthConfig != null) {
            newRecord.mFHIS2AuthConfig = mFHIS2AuthConfig.clone();
        }


        // Each PRP config is cloned into the clone's own list, which the default constructor
        // created empty.
        for (final PRPAuthConfig config : mPRPAuthConfigs) {
            newRecord.mPRPAuthConfigs.add(config.clone());
        }
        
     // create new object so user can't change this (if reference)
        if (mEapConfig != null) {
            // Rebuilding through the constructor re-splits the server names and trusted CAs, so
            // the clone gets its own arrays and its own validate flag.
            newRecord.mEapConfig = new EapConfig(
                    mEapConfig.mAccount,
                    mEapConfig.mProtocol,
                    mEapConfig.mAuthMethod,
                    mEapConfig.mInnerTunnelFormat,
                    mEapConfig.mOuterTunnelFormat,
                    mEapConfig.mServerNames,
                    mEapConfig.mTrustedCAs,
                    mEapConfig.mCaFilename,
                    mEapConfig.mIsValidateCertificate);
        }
        else {
            mEapConfig = null;
        }
        newRecord.mGatewayReturnedFlag = mGatewayReturnedFlag;
        newRecord.mLocalContentURL = mLocalContentURL;
        // These arrays are assigned by reference, so the clone and the source share the same
        // prefix and suffix arrays.
        newRecord.mSupportedPrefixes = mSupportedPrefixes;
        newRecord.mSupportedSuffixes = mSupportedSuffixes;
        newRecord.mCommonRateSelector = mCommonRateSelector;
        newRecord.mIsEnabled = mIsEnabled;
        return newRecord;
    }

    public String getAccessProcedure() { return mAccessProcedure; }

    public String getAltAuthMethod() {
        return mAltAuthMethod;
    }

    public String getAuthInfo() {
        // Joins six fields with colons, with null strings shown as "null": prefix "a", suffix
        // null, auth method "X", security "0", key "k" and Static give "a:null:X:0:k:Static".
        String authInfo = String.format("%s:%s:%s:%s:%s:%s",
                                        mPrefix, mSuffix, mAuthMethod, mSecurity,
                                        mSecurityKey, mPasswordMode.toString());
        return authInfo;
    }

    public String getAuthMethod() {
        return mAuthMethod;
    }

    public boolean getBroadcast() {
        return mBroadcast;
    }

    public String getCommonRateSelector() {
        return mCommonRateSelector;
    }

    public String getDirectoryId() {
        return mDirectoryId;
    }

    public EapConfig getEapConfig() {
        return mEapConfig;
    }

    public FHIS2AuthConfig getFHIS2AuthConfig() {
        return mFHIS2AuthConfig;
    }

    public boolean getGatewayReturnedURLFlag() {
        return mGatewayReturnedFlag;
    }

    public boolean getIsRecordEnabled() {
        return mIsEnabled;
    }

    public long getLastAccessTime() {
        return mLastAccessTime;
    }

    public String getLocalContentURL() {
        return mLocalContentURL;
    }

    public String getOldAuthMethod() {
        return mOldAuthMethod;
    }

    public List<PRPAuthConfig> getPRPAuthConfigs() {
        // Returns a new list on each call, but its elements are the same PRPAuthConfig objects
        // this record holds.
        return new ArrayList<PRPAuthConfig>(mPRPAuthConfigs);
    }

    public EnumNwPasswordMode getPasswordMode() {
        return mPasswordMode;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getSecurityKey() {
        return mSecurityKey;
    }

    public String getSecurityMode() {
        return mSecurity;
    }

    public String getSortedPrefixListStrRepresentation() {
        return createSortedStringRepresntation(mSupportedPrefixes);
    }

    public String getSortedSuffixListStrRepresentation() {
        return createSortedStringRepresntation(mSupportedSuffixes);
    }

    public Source getSource() {
        return mSource;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getSuffix() {
        return mSuffix;
    }

    public String[] getSupportedPrefixList() {
        return mSupportedPrefixes;
    }

    public String[] getSupportedSuffixList() {
        return mSupportedSuffixes;
    }

    /**
     * Is this based on 802.1X authentication?
     *
     * @return True if 802.1X.
     */
    public boolean is8021X() {
        // A null or non-numeric security value makes parseInt throw NumberFormatException, which
        // returns false. For "2048", 2048 is 0x800 and 0x800 & 0xccc = 0x800 > 0, giving true; for
        // "1", 1 & 0xccc = 0, giving false.
        int security = 0;
        try {
            security = Integer.parseInt(mSecurity);
        } catch (NumberFormatException e) {
            return false;
        }

        // 0xccc masks the 802.1X security mode bits
        return ((security & 0xccc) > 0);
    }

    /**
     * Looks up the directory record for this record's directory id in the Config singleton and
     * returns that directory's forced auto-connect setting.
     */
    public boolean isForcedAutoConnectEnabled(Context context) {
        // get the networks current directory
        return Config.getInstance(context).getDirectoryRecord(getDirectoryId()).getForcedAutoConnect();
    }

    public boolean isISEELEnabled() {
        return mISEELEnabled;
    }

    /**
     * Whether this is a personal network.
     *
     * @return True if this is personal network record.
     */
    public boolean isPersonal() {
        // Decided only by the auth method: null or empty means personal.
        return (mAuthMethod == null || mAuthMethod.length() == 0);
    }
    
    public boolean isSupportedEapProtocol()
    {
        boolean isSupported = false;
        EapConfig eapConfig = getEapConfig();
        if (eapConfig != null) {
            String protocol = eapConfig.getProtocol();
            // compareToIgnoreCase returning 0 is a case-insensitive equality, so "peap-mschapv2"
            // matches; any other protocol, a null protocol or no EapConfig at all gives false.
            if(protocol != null &&
                (   protocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0
                 || protocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0
                 || protocol.compareToIgnoreCase("TTLS-PAP") == 0))
            {
                isSupported = true;
            }
        }
        
        return isSupported;
    }

    /**
     * Indicates whether credentials are required for this record.
     *
     * @return true if credentials required.
     */
    boolean requiresCredentials() {
        // regionMatches with ignoreCase true tests the start of the string: "dsX" and "fhis2y"
        // give false, "PAP" gives true. Null or empty gives false before any regionMatches call,
        // and a value shorter than the pattern fails it, so "D" requires credentials. Any value
        // starting with "FH" already matches the second test.
        return !(StringUtil.isNullOrEmpty(mAuthMethod) ||
                 mAuthMethod.regionMatches(true, 0, "DS", 0, 2) ||
                 mAuthMethod.regionMatches(true, 0, "FH", 0, 2) ||
                 mAuthMethod.regionMatches(true, 0, "FH.2", 0, 4) ||
                 mAuthMethod.regionMatches(true, 0, "FHIS2", 0, 5));
    }

    public void setAccessProcedure(String accessProcedure) { mAccessProcedure  = accessProcedure; }

    public void setAltAuthMethod(String altAuthMethod) {
        mAltAuthMethod = altAuthMethod;
    }

    public void setAuthMethod(String AuthMethod) {
        mAuthMethod = AuthMethod;
    }

    public void setBroadcast(String broadcast) {
        // Null or empty means broadcast; otherwise only "true" in any case sets it, so "false" or
        // "yes" clears it.
        mBroadcast = (StringUtil.isNullOrEmpty(broadcast) || broadcast.equalsIgnoreCase("true"));
    }

    public void setCommonRateSelector(String commonRateSelector) {
        mCommonRateSelector = commonRateSelector;
    }

    public void setDirectoryId(String directoryId) {
        mDirectoryId = directoryId;
    }

    public void setEapConfig(EapConfig eapconfig) {
        mEapConfig = eapconfig;
    }

    public void setFHIS2AuthConfig(final FHIS2AuthConfig config) {
        mFHIS2AuthConfig = config;
    }

    public void setGatewayReturnedURLFlag(String flag) {
        Log.d(TAG, "gateway returned url bool is set to " + flag);
        // flag must be non-null, since equalsIgnoreCase is called on it; any value other than
        // "true" in any case clears the flag.
        mGatewayReturnedFlag = flag.equalsIgnoreCase("TRUE");
    }

    public void setISEELEnabled(Config config, String value) {
        // Only ever sets the flag to true: a later call with "0" leaves an earlier true in place,
        // and the value is ignored when the profile does not support the feature. The value is
        // trimmed, so " 1 " counts.
        if (config.getProfileISEELSupported()) {
            value = (value == null) ? null : value.trim();
            if (!StringUtil.isNullOrEmpty(value) && ( NumberUtil.getInteger(value) == 1) ) {
                mISEELEnabled = true;
            }
        }

    }

    public void setIsRecordEnabled(boolean value) {
        mIsEnabled = value;
    }

    public void setLocalContentURL(String localContentURL) {
        mLocalContentURL = localContentURL;
    }

    public void setOldAuthMethod(String oldAuthMethod) {
        mOldAuthMethod = oldAuthMethod;
    }

    public void setPasswordMode(UserPref userPref) {
        // Resetting to Static first makes each call recompute from scratch; dynamic password takes
        // priority over iSeel when both apply.
        mPasswordMode = EnumNwPasswordMode.Static;  // default

        if (userPref.canDoDynamicPasswordAuth()) {
            mPasswordMode = EnumNwPasswordMode.DynPwd;
        }
        else if (mISEELEnabled) {
            mPasswordMode = EnumNwPasswordMode.iSeel;
        }
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public void setPriority(int Priority) {
        mPriority = Priority;
    }

    public void setSecurityKey(String securityKey) {
        mSecurityKey = securityKey;
    }

    public void setSecurityMode(String security) {
        mSecurity = security;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public void setSuffix(String suffix) {
        mSuffix = suffix;
    }

    public void setSupportedPrefixList(String listString) {
        // listString must be non-null, since trim is called on it. "a,b" gives {"a", "b"}, but the
        // pieces are not trimmed, so "a, b" gives " b" as the second entry; a blank string clears
        // the list to null.
        if (listString.trim().length() > 0) mSupportedPrefixes = listString.split(",");
        else mSupportedPrefixes =  null;
    }

    public void setSupportedSuffixList(String listString) {
        if (listString.trim().length() > 0) mSupportedSuffixes = listString.split(",");
        else mSupportedSuffixes =  null;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\nWifiNetworkRecord [");

        // Common Fields
        str.append("\n   Prefix               = "); str.append(mPrefix);
        str.append("\n   Suffix               = "); str.append(mSuffix);
        str.append("\n   Security             = "); str.append(mSecurity);
        str.append("\n   AuthMethod           = "); str.append(mAuthMethod);
        str.append("\n   OldAuthMethod        = "); str.append(mOldAuthMethod);
        str.append("\n   AccessProcedure      = "); str.append(mAccessProcedure);
        str.append("\n   AltAuthMethod        = "); str.append(mAltAuthMethod);
        str.append("\n   SecurityKey          = "); str.append(mSecurityKey);
        str.append("\n   IsEnabled            = "); str.append(mIsEnabled);
        str.append("\n   SupportedPrefixList  = "); str.append(getSortedPrefixListStrRepresentation());
        str.append("\n   SupportedSuffixList  = "); str.append(getSortedSuffixListStrRepresentation());
        str.append("\n   ISEELEnabled         = "); str.append(mISEELEnabled);
        str.append("\n   PasswordMode         = "); str.append(mPasswordMode.toString());

        // The EAP section is appended only when security parses to exactly 2048; other values that
        // is8021X accepts leave it out.
        if ( mEapConfig != null && isSecurityValue(mSecurity, 2048))
        {
            str.append(mEapConfig.toString());
        }

        str.append("\n]");

        return str.toString();
    }

    public void updateAccessTime() {
        mLastAccessTime = System.currentTimeMillis();
    }

    /**
     * Compares the parsed number exactly and returns false instead of throwing for null or
     * non-numeric input.
     */
    private static boolean isSecurityValue(String security, int value) {
        try {
            return Integer.parseInt(security) == value;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
