/*
 * Models one Wi-Fi network for the connection logic: fields filled from a scan or the OS, a list
 * of authentication records built from directory, policy or Themis data, and per-network outcome
 * flags. The login walks the records through getNextEnabledAuthRecord, with mCurAuthRecPos as the
 * cursor. The loaders, applyPolicyAuthMethod, resetAuthRecordIteration and OnLoginSuccess put that
 * cursor back to -1, and skipCurrentNwRecord disables records from it onward. The current record
 * drives getAuthMethod, getAccessType and the EAP settings written by updateWifiConfiguration,
 * unless a Passpoint configuration answers instead. copy and clone merge instances and share the
 * record list object rather than duplicating it.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.CMPolicyXml;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.themis.QoE;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wi-Fi network as the SDK sees it: what the scan or the OS gave (SSID, BSSID, security,
 * signal, frequency), its OS configuration, the directory or Themis records it is known by and the
 * authentication records built from them, which the login walks one by one.
 *
 * Security is held in the Android form of OMWifiManager ("Open", "WEP", "WPA", "WPA2", "8021X",
 * "EAP"). The directory holds it as a decimal bit mask, four bits per family: 0x1 open, 0x2 WEP,
 * 0x4/0x8 802.1X WEP; 0x10/0x20 WPA PSK, 0x40/0x80 WPA EAP; 0x100/0x200 WPA2 PSK, 0x400/0x800 WPA2
 * EAP. The 802.1X bits are those of the 0xccc mask in IpassNwRecord.is8021X.
 */
public class WiFiNetwork extends BaseNetwork
{
    private static final String TAG = "OM.WiFiNetwork";

    /**
     * isValidSSID rejects this string, together with null, the empty string and "0x".
     */
    public static final String UNKNOWN_SSID = "<unknown ssid>";

    // Themis ranking status: -1 not asked, 1 asked, 2 response being applied, 50 response
    // applied, 100 no usable response or blacklisted.
    private static final int THEMIS_STATUS_UNKNOWN = -1;
    /**
     * isThemisStatusKnown treats only 50 and 100 as known, and OnLoginSuccess moves 100 back to
     * 50.
     */
    private static final int THEMIS_STATUS_APPLIED = 50;
    private static final int THEMIS_STATUS_BLACKLISTED = 100;

    /**
     * Decimal values of the bit groups as they appear in mask strings: SEC_8021X 0xc = 12 covers
     * 0x4|0x8, SEC_WPA 0x30 = 48, SEC_WPA2 0x300 = 768, and SEC_EAP 0xcc0 = 3264 joins the WPA EAP
     * bits 0xc0 and the WPA2 EAP bits 0xc00.
     */
    private static final int SEC_OPEN = 0x1;
    private static final int SEC_WEP = 0x2;
    private static final int SEC_8021X = 0xc;
    private static final int SEC_WPA = 0x30;
    private static final int SEC_WPA2 = 0x300;
    private static final int SEC_EAP = 0xcc0;

    /**
     * Held without surrounding quotes, because the setters and the SSID-taking constructors pass
     * it through stripSsidQuotes; updateWifiConfiguration adds the quotes back for the OS.
     */
    public String mSsid = "";
    public String mBssid = "";
    /**
     * Kept in step with mBssid only through setBssid, which recomputes it on every call.
     */
    public String mStrippedBssid = "";
    public String mSecurity = "Open";
    public String mCapabilities = "";
    /**
     * Defaults are -100 for the signal, -1 for no OS network id and 0 for priority;
     * updateWifiConfiguration writes the priority only when it is above 0.
     */
    public int mSignalLevel = -100;
    public int mFrequency = 0;
    public int mNetworkID = -1;
    public int mPriority = 0;
    public boolean mHiddenSsid = false;
    public boolean mConfigured = false;
    /**
     * getDirID, isIpassIdentifiedNetwork and isDirectoryNetwork read this record.
     * initNetworkFields sets it from the first authentication record, and setPasspointConfig can
     * replace it.
     */
    public IpassNwRecord mNwRec;

    /**
     * Starts as an empty list so that size checks and lookups work before anything is loaded.
     */
    private AuthRecordList mAuthRecords = new AuthRecordList(null, false);
    // The record the login is at: -1 before the first one is taken (getNextEnabledAuthRecord).
    private int mCurAuthRecPos = -1;
    /**
     * The loaders set this flag, and copy takes another instance's records only when the flag is
     * false here and true there.
     */
    private boolean mDirectoryInfoLoaded = false;
    /**
     * loadDirectoryRecord sets this from the directory list, and setThemisNetworksResponse passes
     * it into the list it rebuilds. applyPolicyAuthMethod keeps the old list's own exclusive flag
     * instead.
     */
    private boolean mExclusive = false;
    private boolean mPreferred = false;
    private boolean mPolicyAuthApplied = false;

    /**
     * The key as entered; it is never null, since setPassword maps null to "". updateWifiKey
     * decides the quoting from its length and characters.
     */
    private String mWifiKey = "";
    /**
     * Null means unset: copy fills these only when they are null, and getEnterpriseConfig falls
     * back to the user name when the inner identity is null.
     */
    private String mEapInnerIdentity;
    private String mEapOuterIdentity;
    private String mPasspointFQDN = "";
    private String mPasspointOperatorFriendlyName = "";
    private boolean mIsPasspointNetwork = false;
    /**
     * When this is set on a Passpoint network, it answers getCurrentAuthRecord and
     * isAutoConnectable in place of the local record list.
     */
    private PasspointEntry mPasspointConfig;

    private ThemisAPResponse mThemisResponse;
    private int mThemisRankingStatus = THEMIS_STATUS_UNKNOWN;
    private int mThemisMinSignalLevel = -128;
    private boolean mUserProbeEnabled = false;
    private boolean mUserProbeSuccess = false;
    private boolean mBlackListedInPreAuth = false;
    private boolean mFalsePositiveNetwork = false;
    private boolean mSendFalsePositiveRecord = false;
    private boolean mRoamingAlertShown = false;
    private boolean mManagedQoEFlag = false;

    private int mRank = 0;
    private int mNoConnectReason = 0;
    private int mUISignalLevel = 0;
    private String mTCMsg = "";
    private String mCaptchaURL = "";
    private String mRedirectionUrl = null;
    private ActivationConfig mSMCCredential;
    private CMPolicyXml.CMPolicy mCmPolicy;

    /**
     * Holds the latest reading of each radio, matched by BSSID without regard to case, because
     * addAccessPoint replaces a known entry in place.
     */
    private final ArrayList<AccessPoint> mAccessPoints = new ArrayList<AccessPoint>();
    /**
     * Holds radios seen while roaming; only the first reading per BSSID is kept. clear empties
     * this list but leaves mAccessPoints.
     */
    private final ArrayList<AccessPoint> mHopOnAccessPoints = new ArrayList<AccessPoint>();

    /**
     * One access point (radio) of the network, as a scan or a roam saw it.
     */
    public static class AccessPoint
    {
        /**
         * All fields are final, so instances can be shared between lists and clones without
         * copying.
         */
        private final String mBssid;
        private final int mSignalLevel;
        private final int mFrequency;

        public AccessPoint(String bssid, int signalLevel, int frequency)
        {
            mBssid = bssid;
            mSignalLevel = signalLevel;
            mFrequency = frequency;
        }

        public String getBssid()
        {
            return mBssid;
        }

        public int getSignalLevel()
        {
            return mSignalLevel;
        }

        public int getFrequency()
        {
            return mFrequency;
        }
    }

    public WiFiNetwork()
    {
        super(EnumOMNetworkType.WIFI);
    }

    /**
     * The frequency arrives as a double and the cast truncates it, so 2412.7 becomes 2412. A null
     * capabilities string becomes "" and a null security becomes "Open".
     */
    public WiFiNetwork(String ssid, String bssid, String capabilities, int signal, double frequency, String security)
    {
        super(EnumOMNetworkType.WIFI);
        mSsid = stripSsidQuotes(ssid);
        setBssid(bssid);
        mCapabilities = capabilities == null ? "" : capabilities;
        mSignalLevel = signal;
        mFrequency = (int) frequency;
        mSecurity = security == null ? "Open" : security;
    }

    /**
     * A network from a directory record: broadcast false marks a hidden SSID, and the security is
     * the directory's bit mask.
     */
    public WiFiNetwork(String ssid, boolean broadcast, String securityMode, IpassNwRecord record)
    {
        // A non-null record is wrapped directly as the only authentication record, not through
        // AuthNetworkRecordBuilder, and marks the directory information as loaded. With a null
        // record, no record is added and the flag stays false.
        super(EnumOMNetworkType.WIFI);
        mSsid = stripSsidQuotes(ssid);
        mHiddenSsid = !broadcast;
        // For example, "288" is 0x120 (WPA PSK 0x20 plus WPA2 PSK 0x100) and maps to "WPA2".
        mSecurity = ipass2AndroidWifiEncryption(securityMode);
        mNwRec = record;
        if (record != null) {
            mAuthRecords = new AuthRecordList(null, false);
            mAuthRecords.add(new AuthNetworkRecord(record));
            mDirectoryInfoLoaded = true;
        }
    }

    // ---- static helpers ----

    public static String stripSsidQuotes(String ssid)
    {
        // Strips one pair of quotes only when both ends carry one, so "Cafe" in quotes becomes
        // Cafe; a lone quote character has length 1 and is kept.
        if (ssid == null)
            return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public static boolean isValidSSID(String ssid)
    {
        return ssid != null && !ssid.isEmpty() && !ssid.equals(UNKNOWN_SSID) && !ssid.equals("0x");
    }

    /**
     * Android security name to the directory's decimal bit mask. A value that is already a number
     * is returned as it is.
     */
    public static String android2ipassWifiEncryption(String security)
    {
        // Null maps to the open bit, "1".
        if (security == null)
            return String.valueOf(SEC_OPEN);
        // Any string that parses as an int, including a negative one, is returned unchanged, so
        // calling this on a value already in mask form does no harm.
        try {
            Integer.parseInt(security);
            return security;
        } catch (NumberFormatException e) {
            // an Android name
        }
        int bits;
        // Names are matched exactly and with case. Anything else, "Open" included, becomes
        // SEC_OPEN; for example "WPA2" gives "768" and "EAP" gives "3264".
        if (security.equals("WEP"))
            bits = SEC_WEP;
        else if (security.equals("WPA"))
            bits = SEC_WPA;
        else if (security.equals("WPA2"))
            bits = SEC_WPA2;
        else if (security.equals("8021X"))
            bits = SEC_8021X;
        else if (security.equals("EAP"))
            bits = SEC_EAP;
        else
            bits = SEC_OPEN;
        return String.valueOf(bits);
    }

    /**
     * The directory's decimal bit mask to the Android security name; EAP bits win over PSK bits.
     */
    public static String ipass2AndroidWifiEncryption(String encryption)
    {
        int bits;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null reaches the
            // catch and yields "Open".
            bits = Integer.parseInt(encryption);
        } catch (NumberFormatException e) {
            // A non-numeric value is taken to be an Android name already and is returned as it is.
            return (encryption == null || encryption.isEmpty()) ? "Open" : encryption;
        }
        // The checks run from EAP down to WEP, so the first family present in that order wins. For
        // example, "1024" (0x400) gives EAP, "48" (0x30) gives WPA, and 0, with no known bit,
        // gives Open.
        if ((bits & SEC_EAP) != 0)
            return "EAP";
        if ((bits & SEC_8021X) != 0)
            return "8021X";
        if ((bits & SEC_WPA2) != 0)
            return "WPA2";
        if ((bits & SEC_WPA) != 0)
            return "WPA";
        if ((bits & SEC_WEP) != 0)
            return "WEP";
        return "Open";
    }

    /**
     * The BSSID without separators and without its last nibble, in which the radios of one
     * access point differ.
     */
    public String stripBssid(String bssid)
    {
        if (bssid == null)
            return "";
        // Colons and dashes are removed and the hex is lower-cased before the last character is
        // cut, so 00:1A:2B:3C:4D:5E gives 001a2b3c4d5.
        String plain = bssid.replace(":", "").replace("-", "").toLowerCase();
        // With fewer than two characters nothing would remain after the cut, so "" is returned.
        if (plain.length() < 2)
            return "";
        return plain.substring(0, plain.length() - 1);
    }

    // ---- identity ----

    public String getSSID()
    {
        return mSsid;
    }

    public void setSsid(String ssid)
    {
        mSsid = stripSsidQuotes(ssid);
    }

    public boolean ssidDefined()
    {
        return !StringUtil.isNullOrEmpty(mSsid);
    }

    public boolean isValidSSID()
    {
        return isValidSSID(mSsid);
    }

    public boolean isSsidSame(String ssid)
    {
        // Only the argument is stripped of quotes before an exact, case-sensitive comparison, and
        // a null argument counts as "".
        return mSsid.equals(stripSsidQuotes(ssid));
    }

    public boolean isSsidSame(WiFiNetwork other)
    {
        return other != null && isSsidSame(other.mSsid);
    }

    public String getBSSID()
    {
        return mBssid;
    }

    public void setBssid(String bssid)
    {
        // Null becomes "", and the stripped form is recomputed on each call so the two fields
        // always match.
        mBssid = bssid == null ? "" : bssid;
        mStrippedBssid = stripBssid(mBssid);
    }

    public String getSecurity()
    {
        return mSecurity;
    }

    public String getCapabilities()
    {
        return mCapabilities;
    }

    public void setCapabilities(String capabilities)
    {
        mCapabilities = capabilities == null ? "" : capabilities;
    }

    public int getSignalLevel()
    {
        return mSignalLevel;
    }

    public void setSignal(int signal)
    {
        mSignalLevel = signal;
    }

    public void setUISignalLevel(int level)
    {
        mUISignalLevel = level;
    }

    public int getFrequency()
    {
        return mFrequency;
    }

    public void setFrequency(int frequency)
    {
        mFrequency = frequency;
    }

    public void setNetworkId(int networkId)
    {
        mNetworkID = networkId;
    }

    public void setConfigured(boolean configured)
    {
        mConfigured = configured;
    }

    public boolean isHidden()
    {
        return mHiddenSsid;
    }

    public boolean hasSecurity()
    {
        // Any value other than the exact string "Open" counts as secured, including a name not
        // listed in the class comment.
        return !"Open".equals(mSecurity);
    }

    public boolean supportsEap()
    {
        // Both EAP and 8021X select the enterprise path in updateWifiConfiguration.
        return "EAP".equals(mSecurity) || "8021X".equals(mSecurity);
    }

    public boolean requiresPsk()
    {
        // True for WEP, WPA, WPA2 and any other non-open name, that is, a secured network without
        // EAP.
        return hasSecurity() && !supportsEap();
    }

    public boolean pskDefined()
    {
        return !StringUtil.isNullOrEmpty(mWifiKey);
    }

    public String getWifiKey()
    {
        return mWifiKey;
    }

    public void setPassword(String password)
    {
        mWifiKey = password == null ? "" : password;
    }

    public void updateFromScanResult(Context context, ScanResult sr)
    {
        // The security is derived again from the capabilities string through OMWifiManager rather
        // than kept from before. Records, Themis data and policy are untouched.
        mSsid = stripSsidQuotes(sr.SSID);
        setBssid(sr.BSSID);
        mCapabilities = sr.capabilities == null ? "" : sr.capabilities;
        mSecurity = OMWifiManager.getScanResultSecurity(mCapabilities);
        mSignalLevel = sr.level;
        mFrequency = sr.frequency;
    }

    /**
     * Empties the fields a scan or a link fills, so the instance can stand for the next network.
     */
    public void clear()
    {
        // Only the scan, link and Passpoint identity fields and the hop-on list are reset.
        // Records, Themis data, policy, credentials and mAccessPoints are all kept.
        mSsid = "";
        setBssid("");
        mCapabilities = "";
        mSecurity = "Open";
        mSignalLevel = -100;
        mFrequency = 0;
        mNetworkID = -1;
        mPasspointFQDN = "";
        mPasspointOperatorFriendlyName = "";
        mIsPasspointNetwork = false;
        mHopOnAccessPoints.clear();
    }

    @Override
    public WiFiNetwork clone()
    {
        // The clone is built from the scan fields, then copy(this) brings over records, Themis
        // data and user state. The record list object is shared with this instance, so enabling or
        // disabling a record in either shows in both.
        WiFiNetwork n = new WiFiNetwork(mSsid, mBssid, mCapabilities, mSignalLevel, mFrequency, mSecurity);
        n.copy(this);
        // copy does not transfer these fields, so they are set here; mCreationTime and
        // mConnectionStatus come from BaseNetwork.
        n.mSignalLevel = mSignalLevel;
        n.mFrequency = mFrequency;
        n.setBssid(mBssid);
        n.mNetworkID = mNetworkID;
        n.mPriority = mPriority;
        n.mConfigured = mConfigured;
        n.mHiddenSsid = mHiddenSsid;
        n.mCreationTime = mCreationTime;
        n.mConnectionStatus = mConnectionStatus;
        // The AccessPoint objects themselves are shared, which their final fields allow.
        n.mAccessPoints.addAll(mAccessPoints);
        return n;
    }

    /**
     * Merges other into this: the directory records and the Themis answer are taken only when
     * this has none, policy and user state are taken over, and this instance's scan fields stay.
     * A null other changes nothing.
     */
    public void copy(WiFiNetwork other)
    {
        // Returns at once for null or for a copy onto itself.
        if (other == null || other == this)
            return;
        // A field behind an only-if-empty guard keeps this instance's value when it has one. The
        // unguarded fields below are overwritten by other's values even when this instance holds
        // its own.
        if (StringUtil.isNullOrEmpty(mCapabilities))
            mCapabilities = other.mCapabilities;
        // The network record, the list and the cursor move together, so the cursor still points
        // into the list it came from; the list object becomes shared, not duplicated.
        if (!mDirectoryInfoLoaded && other.mDirectoryInfoLoaded) {
            mNwRec = other.mNwRec;
            mAuthRecords = other.mAuthRecords;
            mCurAuthRecPos = other.mCurAuthRecPos;
            mDirectoryInfoLoaded = true;
        }
        mExclusive = other.mExclusive;
        mPreferred = other.mPreferred;
        mPolicyAuthApplied = other.mPolicyAuthApplied;
        if (StringUtil.isNullOrEmpty(mWifiKey))
            mWifiKey = other.mWifiKey;
        if (mEapInnerIdentity == null)
            mEapInnerIdentity = other.mEapInnerIdentity;
        if (mEapOuterIdentity == null)
            mEapOuterIdentity = other.mEapOuterIdentity;
        if (StringUtil.isNullOrEmpty(mPasspointFQDN))
            mPasspointFQDN = other.mPasspointFQDN;
        if (StringUtil.isNullOrEmpty(mPasspointOperatorFriendlyName))
            mPasspointOperatorFriendlyName = other.mPasspointOperatorFriendlyName;
        // Passpoint status is OR-ed, so if either side is Passpoint the merged network is too.
        mIsPasspointNetwork = mIsPasspointNetwork || other.mIsPasspointNetwork;
        if (mPasspointConfig == null)
            mPasspointConfig = other.mPasspointConfig;
        // The ranking status and minimum level belong with the response, so all three move
        // together and only when this instance has no response.
        if (mThemisResponse == null) {
            mThemisResponse = other.mThemisResponse;
            mThemisRankingStatus = other.mThemisRankingStatus;
            mThemisMinSignalLevel = other.mThemisMinSignalLevel;
        }
        mUserProbeEnabled = other.mUserProbeEnabled;
        mUserProbeSuccess = other.mUserProbeSuccess;
        mBlackListedInPreAuth = other.mBlackListedInPreAuth;
        mFalsePositiveNetwork = other.mFalsePositiveNetwork;
        mSendFalsePositiveRecord = other.mSendFalsePositiveRecord;
        mRoamingAlertShown = other.mRoamingAlertShown;
        mManagedQoEFlag = other.mManagedQoEFlag;
        mRank = other.mRank;
        mNoConnectReason = other.mNoConnectReason;
        mUISignalLevel = other.mUISignalLevel;
        mTCMsg = other.mTCMsg;
        mCaptchaURL = other.mCaptchaURL;
        mRedirectionUrl = other.mRedirectionUrl;
        if (mSMCCredential == null)
            mSMCCredential = other.mSMCCredential;
        // The policy is always overwritten, even by a null from other.
        mCmPolicy = other.mCmPolicy;
        // Hop-on readings are taken only into an empty list, so a list this instance has already
        // built is not mixed with other's.
        if (mHopOnAccessPoints.isEmpty())
            mHopOnAccessPoints.addAll(other.mHopOnAccessPoints);
    }

    // ---- access points ----

    public void addAccessPoint(String bssid, int signalLevel, int frequency)
    {
        // A null or empty BSSID is ignored.
        if (StringUtil.isNullOrEmpty(bssid))
            return;
        // Searches linearly by BSSID without regard to case and replaces a match in place, so the
        // list keeps the order in which each radio was first seen. For example, aa:bb:cc:dd:ee:01
        // at -70 followed by AA:BB:CC:DD:EE:01 at -60 leaves one entry at -60.
        for (int i = 0; i < mAccessPoints.size(); i++) {
            if (bssid.equalsIgnoreCase(mAccessPoints.get(i).getBssid())) {
                mAccessPoints.set(i, new AccessPoint(bssid, signalLevel, frequency));
                return;
            }
        }
        mAccessPoints.add(new AccessPoint(bssid, signalLevel, frequency));
    }

    public void addAccessPoints(List<AccessPoint> accessPoints)
    {
        if (accessPoints == null)
            return;
        // Each entry goes through addAccessPoint, so duplicates within the argument collapse to
        // the last reading.
        for (AccessPoint ap : accessPoints)
            addAccessPoint(ap.getBssid(), ap.getSignalLevel(), ap.getFrequency());
    }

    public ArrayList<AccessPoint> getAccessPointList()
    {
        // Returns the live list, so changes the caller makes show in this network.
        return mAccessPoints;
    }

    public void clearAccessPoints()
    {
        mAccessPoints.clear();
    }

    public void addHopOnAccessPoint(String bssid, int signalLevel, int frequency)
    {
        addHopOnAccessPoint(new AccessPoint(bssid, signalLevel, frequency));
    }

    public void addHopOnAccessPoint(AccessPoint ap)
    {
        // Unlike addAccessPoint, a known BSSID keeps its first reading and the new one is dropped.
        for (AccessPoint known : mHopOnAccessPoints) {
            if (known.getBssid().equalsIgnoreCase(ap.getBssid()))
                return;
        }
        mHopOnAccessPoints.add(ap);
    }

    public ArrayList<AccessPoint> getHopOnAccessPointList()
    {
        return mHopOnAccessPoints;
    }

    public void clearHopOnAccessPoints()
    {
        mHopOnAccessPoints.clear();
    }

    // ---- directory and authentication records ----

    /**
     * Loads the directory records of this SSID and security, and builds the authentication records
     * from them. With publicOnly, personal records are left out.
     */
    public void loadDirectoryRecord(Context context, boolean publicOnly)
    {
        IpassNwRecordList list = IpassNwListStore.getInstance(context).getNetworkRecord(mSsid, mSecurity);
        // With no record for this SSID and security, the method returns and leaves the records,
        // the cursor and the flags unchanged.
        if (list == null)
            return;
        IpassNwRecordList records = list;
        // With publicOnly, only non-personal records go into a new list that carries the source
        // list's exclusive flag. If none remain, the store's generic unknown-network record for
        // this SSID is used instead.
        if (publicOnly) {
            records = new IpassNwRecordList();
            for (IpassNwRecord rec : list) {
                if (!rec.isPersonal())
                    records.add(rec);
            }
            records.setExclusive(list.isExclusive());
            if (records.isEmpty())
                records = IpassNwListStore.getInstance(context).getUnknownNetworkRecord(mSsid, android2ipassWifiEncryption(mSecurity));
        }
        // Exclusiveness is read from the unfiltered list, so filtering never changes it.
        mExclusive = list.isExclusive();
        // The built records replace any earlier ones, and the cursor goes back to -1 so the next
        // getNextEnabledAuthRecord starts at the first record. initNetworkFields then points
        // mNwRec at that record's network record.
        mAuthRecords = AuthNetworkRecordBuilder.getInstance().buildAuthRecords(context, records);
        mCurAuthRecPos = -1;
        initNetworkFields();
        mDirectoryInfoLoaded = true;
    }

    /**
     * Replaces the records by the generic personal record of this SSID: the network is treated
     * as not known by the directory.
     */
    public void loadPersonalDirectoryRecord(Context context)
    {
        // Unlike loadDirectoryRecord, this leaves mExclusive as it was.
        IpassNwRecordList records = IpassNwListStore.getInstance(context)
                .getUnknownNetworkRecord(mSsid, android2ipassWifiEncryption(mSecurity));
        mAuthRecords = AuthNetworkRecordBuilder.getInstance().buildAuthRecords(context, records);
        mCurAuthRecPos = -1;
        initNetworkFields();
        mDirectoryInfoLoaded = true;
    }

    public void initFhisNetworkFields(Context context)
    {
        loadThemisRecord(context, EnumAuthenticationMethod.FHIS);
    }

    public void initDSNetworkFields(Context context)
    {
        loadThemisRecord(context, EnumAuthenticationMethod.DS);
    }

    /**
     * FHIS and DS loads build from one synthetic Themis record, whose method string comes from
     * NetworkUtil, and replace whatever records were loaded before.
     */
    private void loadThemisRecord(Context context, EnumAuthenticationMethod method)
    {
        IpassNwRecord rec = themisRecord(NetworkUtil.getAuthMethodStr(method));
        mAuthRecords = AuthNetworkRecordBuilder.getInstance().buildAuthRecords(context, rec);
        mCurAuthRecPos = -1;
        initNetworkFields();
        mDirectoryInfoLoaded = true;
    }

    private IpassNwRecord themisRecord(String authMethod)
    {
        // Builds a synthetic record with source THEMIS from the SSID and the security as a
        // directory mask. It passes "0" for a hidden SSID and "1" for a broadcast one, the same
        // broadcast meaning the directory constructor uses.
        return new IpassNwRecord(mSsid, "", "", authMethod, "", android2ipassWifiEncryption(mSecurity),
                "", IpassNwRecord.Source.THEMIS, 0, "", mHiddenSsid ? "0" : "1", authMethod);
    }

    /**
     * The network record becomes that of the first authentication record.
     */
    public void initNetworkFields()
    {
        // The first record is taken whatever its enabled state. With no records, mNwRec is left as
        // it was and only a log line is written.
        if (mAuthRecords.size() > 0 && mAuthRecords.get(0) != null) {
            mNwRec = mAuthRecords.get(0).getNwRecord();
        } else {
            Log.i(TAG, "Not a managed network ", mSsid);
        }
    }

    /**
     * Makes the policy's authentication method the one tried first, on a copy of the network
     * record, so the directory and the records built from it keep their own method.
     */
    public void applyPolicyAuthMethod(String authMethod)
    {
        if (StringUtil.isNullOrEmpty(authMethod))
            return;
        // Without a network record, a Themis-style record carrying the policy method is built
        // instead. Either way, setAuthMethod changes only this copy.
        IpassNwRecord rec = mNwRec != null ? mNwRec.clone() : themisRecord(authMethod);
        rec.setAuthMethod(authMethod);
        // The policy record goes in front of the existing records, so iteration from -1 tries it
        // first; for example, records [A, B] become [P, A, B].
        AuthNetworkRecord anr = new AuthNetworkRecord(rec);
        List<AuthNetworkRecord> list = new ArrayList<AuthNetworkRecord>();
        list.add(anr);
        list.addAll(mAuthRecords.getAllRecords());
        // The new list keeps the old list's exclusive flag. mNwRec is not changed, and
        // mPolicyAuthApplied is set separately through setPolicyAuthApplied.
        mAuthRecords = new AuthRecordList(list, mAuthRecords.isExclusive());
        mCurAuthRecPos = -1;
    }

    public void setPolicyAuthApplied(boolean applied)
    {
        mPolicyAuthApplied = applied;
    }

    public void setNetworkRecord(IpassNwRecord record)
    {
        mNwRec = record;
    }

    public IpassNwRecord getBestNwRecord()
    {
        return mNwRec;
    }

    public boolean isDirectoryInformationLoaded()
    {
        return mDirectoryInfoLoaded;
    }

    public AuthRecordList getAuthRecords()
    {
        return mAuthRecords;
    }

    public AuthNetworkRecord getCurrentAuthRecord()
    {
        // A Passpoint network with a configuration answers from that configuration and ignores
        // mAuthRecords and the cursor.
        if (mIsPasspointNetwork && mPasspointConfig != null)
            return mPasspointConfig.getCurrentAuthRecord();
        if (mAuthRecords.size() == 0)
            return null;
        // Before the first getNextEnabledAuthRecord (cursor -1), or with a cursor past the end,
        // the first record stands in. That way getAuthMethod and getAccessType have a value before
        // the login begins.
        if (mCurAuthRecPos < 0 || mCurAuthRecPos >= mAuthRecords.size())
            return mAuthRecords.get(0);
        return mAuthRecords.get(mCurAuthRecPos);
    }

    public void resetAuthRecordIteration()
    {
        // Re-enables the records that skipCurrentNwRecord disabled, and rewinds the cursor as
        // well.
        mCurAuthRecPos = -1;
        mAuthRecords.enableAllRecords();
    }

    /**
     * Skips every remaining record built from the same network record as the current one.
     */
    public void skipCurrentNwRecord()
    {
        AuthNetworkRecord cur = getCurrentAuthRecord();
        if (cur == null)
            return;
        // The scan starts at the cursor (0 before the first take), so the current record is
        // disabled too and earlier records are left alone. Records are matched by identity of the
        // network record object: with cursor 1 and records [A1, A2, B1, A3] built from A, A, B and
        // A, A2 and A3 are disabled.
        for (int i = Math.max(mCurAuthRecPos, 0); i < mAuthRecords.size(); i++) {
            AuthNetworkRecord anr = mAuthRecords.get(i);
            if (anr != null && anr.getNwRecord() == cur.getNwRecord())
                anr.setEnabled(false);
        }
    }

    private int nextEnabledPos()
    {
        // Scans strictly after the cursor and passes over null and disabled records. With [A on, B
        // off, C on], the result is 0 from cursor -1, 2 from cursor 0, and -1 from cursor 2.
        for (int i = mCurAuthRecPos + 1; i < mAuthRecords.size(); i++) {
            AuthNetworkRecord anr = mAuthRecords.get(i);
            if (anr != null && anr.isEnabled())
                return i;
        }
        return -1;
    }

    public boolean hasNextEnabledAuthRecord()
    {
        // Only looks ahead; the cursor does not move.
        return nextEnabledPos() >= 0;
    }

    public AuthNetworkRecord getNextEnabledAuthRecord()
    {
        int pos = nextEnabledPos();
        // When no enabled record remains, the cursor stays where it was, so getCurrentAuthRecord
        // still returns the last record tried.
        if (pos < 0)
            return null;
        mCurAuthRecPos = pos;
        return mAuthRecords.get(pos);
    }

    public void disableThemisProbeAuthRecords(boolean keepFhis2Records)
    {
        // keepFhis2Records and the "pre-auth" label are passed to the list unchanged.
        mAuthRecords.skipThemisProbeRecords("pre-auth", keepFhis2Records);
    }

    public String getAuthMethod()
    {
        // The order of preference is the current record's network record, then mNwRec, then "".
        AuthNetworkRecord anr = getCurrentAuthRecord();
        if (anr != null && anr.getNwRecord() != null)
            return anr.getNwRecord().getAuthMethod();
        if (mNwRec != null)
            return mNwRec.getAuthMethod();
        return "";
    }

    public EnumAuthenticationMethod getAccessType()
    {
        AuthNetworkRecord anr = getCurrentAuthRecord();
        // With no current record the answer is Unknown, which makes supportsAuthentication false.
        if (anr != null)
            return anr.getAuthMethod();
        return EnumAuthenticationMethod.Unknown;
    }

    /**
     * Reads mNwRec rather than the current record, and gives "" when there is none.
     */
    public String getDirID()
    {
        if (mNwRec != null)
            return mNwRec.getDirectoryId();
        return "";
    }

    /**
     * Known by the directory or by Themis, with an authentication method the SDK can log in with.
     */
    public boolean isIpassIdentifiedNetwork()
    {
        // Requires a network record whose source is not UNKNOWN and that is not personal, so
        // records built by themisRecord (source THEMIS) count.
        return mNwRec != null && mNwRec.getSource() != IpassNwRecord.Source.UNKNOWN && !mNwRec.isPersonal();
    }

    public boolean isDirectoryNetwork()
    {
        // Stricter than isIpassIdentifiedNetwork, since the source must be DIRECTORY.
        return mNwRec != null && mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY && !mNwRec.isPersonal();
    }

    public boolean supportsAuthentication()
    {
        if (!isIpassIdentifiedNetwork())
            return false;
        EnumAuthenticationMethod method = getAccessType();
        // An identified network whose current method is Unknown or Other still counts as
        // unsupported.
        return method != EnumAuthenticationMethod.Unknown && method != EnumAuthenticationMethod.Other;
    }

    public boolean requiresUsernamePassword()
    {
        AuthNetworkRecord anr = getCurrentAuthRecord();
        return anr != null && anr.requiresCreds();
    }

    public boolean isAutoConnectable()
    {
        // A Passpoint configuration, when present, decides alone. Otherwise a directory network
        // qualifies, or a Themis answer with a positive predicted success.
        if (mIsPasspointNetwork && mPasspointConfig != null)
            return mPasspointConfig.isAutoConnectable();
        return isDirectoryNetwork() || isThemisTruePositiveNetwork();
    }

    public boolean isPremiumNetwork()
    {
        return OAAUtil.isPremiumNetwork(getAccessType());
    }

    public boolean isExclusive()
    {
        return mExclusive;
    }

    public void setExclusive(boolean exclusive)
    {
        mExclusive = exclusive;
    }

    public boolean isPreferred()
    {
        return mPreferred;
    }

    public void setPreferred(boolean preferred)
    {
        mPreferred = preferred;
    }

    public CMPolicyXml.CMPolicy getCmPolicy()
    {
        return mCmPolicy;
    }

    public void setCmPolicy(CMPolicyXml.CMPolicy cmPolicy)
    {
        mCmPolicy = cmPolicy;
    }

    public ActivationConfig getSMCCredential()
    {
        return mSMCCredential;
    }

    public void setSMCCredential(ActivationConfig credential)
    {
        mSMCCredential = credential;
    }

    // ---- OS configuration ----

    public void setEapInnerIdenity(String innerIdentity)
    {
        // The inner identity is also pushed to the Passpoint configuration; the outer identity
        // below is not.
        mEapInnerIdentity = innerIdentity;
        if (mPasspointConfig != null)
            mPasspointConfig.setEapInnerIdenity(innerIdentity);
    }

    public void setEapOuterIdenity(String outerIdentity)
    {
        mEapOuterIdentity = outerIdentity;
    }

    /**
     * A configuration the OS saved for another network is not to be removed on disconnect; one
     * that the SDK added for an open network is.
     */
    public boolean removeConfig()
    {
        // True only for an identified network that is neither EAP nor 8021X and has no stored key,
        // that is, an open network or one with an empty key.
        return isIpassIdentifiedNetwork() && !supportsEap() && !pskDefined();
    }

    /**
     * The enterprise configuration of the current record's EAP settings: the method and phase 2
     * from the protocol (e.g. "TTLS-PAP"), the inner identity (or the user name) and the outer one.
     */
    public WifiEnterpriseConfig getEnterpriseConfig(Credentials credentials)
    {
        WifiEnterpriseConfig config = new WifiEnterpriseConfig();
        // The settings come from the current record's network record when it has one, and from
        // mNwRec otherwise.
        IpassNwRecord rec = mNwRec;
        AuthNetworkRecord anr = getCurrentAuthRecord();
        if (anr != null && anr.getNwRecord() != null)
            rec = anr.getNwRecord();
        String protocol = (rec != null && rec.getEapConfig() != null) ? rec.getEapConfig().getProtocol() : null;
        // The protocol is upper-cased and split on '-', so "ttls-mschapv2" gives [TTLS, MSCHAPV2];
        // only the first two parts are read.
        String[] parts = protocol == null ? new String[0] : protocol.toUpperCase().split("-");
        // PEAP is used when there is no protocol, and also when the first part is not TTLS, TLS or
        // PWD.
        int method = WifiEnterpriseConfig.Eap.PEAP;
        if (parts.length > 0) {
            if (parts[0].equals("TTLS"))
                method = WifiEnterpriseConfig.Eap.TTLS;
            else if (parts[0].equals("TLS"))
                method = WifiEnterpriseConfig.Eap.TLS;
            else if (parts[0].equals("PWD"))
                method = WifiEnterpriseConfig.Eap.PWD;
        }
        config.setEapMethod(method);
        // An unknown or missing second part leaves the phase 2 method unset.
        if (parts.length > 1) {
            if (parts[1].equals("PAP"))
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
            else if (parts[1].equals("MSCHAP"))
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
            else if (parts[1].equals("MSCHAPV2"))
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
            else if (parts[1].equals("GTC"))
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
        }
        // A set inner identity wins over the user name. The password is taken only from the
        // credentials.
        String identity = mEapInnerIdentity;
        if (identity == null && credentials != null)
            identity = credentials.getUsername();
        if (identity != null)
            config.setIdentity(identity);
        if (mEapOuterIdentity != null)
            config.setAnonymousIdentity(mEapOuterIdentity);
        if (credentials != null && credentials.getPassword() != null)
            config.setPassword(credentials.getPassword());
        return config;
    }

    /**
     * Fills a new OS configuration for this network: SSID, hidden flag, key management by
     * security, the key of a PSK/WEP network and the enterprise settings of an EAP one.
     */
    @SuppressWarnings("deprecation")
    public void updateWifiConfiguration(Context context, WifiConfiguration config, Credentials credentials)
    {
        // The OS expects the SSID in double quotes, the reverse of what stripSsidQuotes does.
        config.SSID = "\"" + mSsid + "\"";
        config.hiddenSSID = mHiddenSsid;
        if (mPriority > 0)
            config.priority = mPriority;
        // Clearing first means a reused configuration keeps no key management bit from earlier
        // use.
        config.allowedKeyManagement.clear();
        // WPA and WPA2 share WPA_PSK. EAP and 8021X get both WPA_EAP and IEEE8021X, with
        // enterprise settings from getEnterpriseConfig. Open and WEP get NONE, and WEP also gets
        // both open and shared authentication.
        if ("WPA".equals(mSecurity) || "WPA2".equals(mSecurity)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (supportsEap()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig = getEnterpriseConfig(credentials);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if ("WEP".equals(mSecurity)) {
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        // The key is written last, and only for WEP, WPA or WPA2 with a stored key.
        updateWifiKey(context, config);
    }

    /**
     * Puts the key this network holds into the configuration: quoted ASCII, or hex as it is (64
     * hex digits for a PSK, 10/26 for WEP).
     */
    @SuppressWarnings("deprecation")
    public void updateWifiKey(Context context, WifiConfiguration config)
    {
        if (!pskDefined())
            return;
        if ("WEP".equals(mSecurity)) {
            int len = mWifiKey.length();
            // A key of 10, 26 or 58 hex digits, such as 1A2B3C4D5E, is written raw. Any other key
            // is wrapped in double quotes as ASCII, so the 5-character abc12 goes in quoted.
            boolean hex = (len == 10 || len == 26 || len == 58) && mWifiKey.matches("[0-9A-Fa-f]+");
            config.wepKeys[0] = hex ? mWifiKey : "\"" + mWifiKey + "\"";
            // The key goes into slot 0, and slot 0 is made the transmit key.
            config.wepTxKeyIndex = 0;
        } else if ("WPA".equals(mSecurity) || "WPA2".equals(mSecurity)) {
            // Only exactly 64 hex digits count as a raw PSK, so a 63-character passphrase is
            // quoted.
            boolean hex = mWifiKey.length() == 64 && mWifiKey.matches("[0-9A-Fa-f]+");
            config.preSharedKey = hex ? mWifiKey : "\"" + mWifiKey + "\"";
        }
    }

    // ---- passpoint ----

    public String getPasspointFQDN()
    {
        return mPasspointFQDN;
    }

    public void setPasspointFQDN(String fqdn)
    {
        // A non-empty FQDN marks the network as Passpoint. An empty or null one stores "" and
        // leaves the flag as it was.
        mPasspointFQDN = fqdn == null ? "" : fqdn;
        if (!StringUtil.isNullOrEmpty(fqdn))
            mIsPasspointNetwork = true;
    }

    public String getPasspointOperatorFriendlyName()
    {
        return mPasspointOperatorFriendlyName;
    }

    public void setPasspointOperatorFriendlyName(String name)
    {
        mPasspointOperatorFriendlyName = name == null ? "" : name;
    }

    public boolean isPasspointNetwork()
    {
        return mIsPasspointNetwork;
    }

    public void setIsPasspointNetwork(boolean isPasspoint)
    {
        mIsPasspointNetwork = isPasspoint;
    }

    public void setPasspointConfig(PasspointEntry entry)
    {
        mPasspointConfig = entry;
        // Null clears the configuration but leaves the Passpoint flag and mNwRec unchanged. A
        // configuration carrying its own record replaces mNwRec.
        if (entry != null) {
            mIsPasspointNetwork = true;
            if (entry.getNwRec() != null)
                mNwRec = entry.getNwRec();
        }
    }

    // ---- Themis ----

    /**
     * Keeps the Themis answer for this network. A network the directory does not know gets its
     * authentication records from the answer's networks, the probe entries marked as such.
     */
    public void setThemisNetworksResponse(Context context, ThemisAPResponse response)
    {
        // The response is stored even when no records are built from it.
        mThemisResponse = response;
        // Directory networks keep their directory records. A null response, or one without a
        // network list, changes only mThemisResponse.
        if (response == null || isDirectoryNetwork() || response.getThemisNetworksResponse() == null)
            return;
        List<AuthNetworkRecord> list = new ArrayList<AuthNetworkRecord>();
        for (ThemisNetworksResponse tnr : response.getThemisNetworksResponse()) {
            // Entries with no type are skipped. Each typed entry yields the records the builder
            // makes from a synthetic Themis record of that type, each flagged as a probe when
            // mProbe is 1.
            if (StringUtil.isNullOrEmpty(tnr.mType))
                continue;
            for (AuthNetworkRecord anr : AuthNetworkRecordBuilder.getInstance()
                    .buildAuthRecords(context, themisRecord(tnr.mType)).getAllRecords()) {
                anr.setThemisProbe(tnr.mProbe == 1);
                list.add(anr);
            }
        }
        // If no entry produced a record, the previous list stays. Otherwise the cursor rewinds and
        // mNwRec follows the first new record; mDirectoryInfoLoaded is not set here.
        if (!list.isEmpty()) {
            mAuthRecords = new AuthRecordList(list, mExclusive);
            mCurAuthRecPos = -1;
            initNetworkFields();
        }
    }

    public ArrayList<ThemisNetworksResponse> getThemisNetworksResponse()
    {
        // Null when no answer is stored.
        return mThemisResponse == null ? null : mThemisResponse.getThemisNetworksResponse();
    }

    public boolean hasEmptyThemisNetworksResponse()
    {
        // A null response, a null list and an empty list all count as empty.
        return mThemisResponse == null || mThemisResponse.getThemisNetworksResponse() == null
                || mThemisResponse.getThemisNetworksResponse().isEmpty();
    }

    public boolean canUseThemisResponse()
    {
        return mThemisResponse != null && mThemisResponse.canUse();
    }

    /**
     * An answer with a network that is no probe and is predicted to succeed.
     */
    public boolean hasAutoConnectableThemisResponse()
    {
        if (hasEmptyThemisNetworksResponse())
            return false;
        for (ThemisNetworksResponse tnr : mThemisResponse.getThemisNetworksResponse()) {
            // For example, entries (probe 1, success 80) and (probe 0, success 0) give false,
            // while an entry (probe 0, success 5) gives true.
            if (tnr.mProbe != 1 && tnr.mPredictedSuccess > 0)
                return true;
        }
        return false;
    }

    public ThemisAPResponse.Source getThemisDataSource()
    {
        return mThemisResponse == null ? null : mThemisResponse.getSource();
    }

    public QoE getThemisQoE()
    {
        return mThemisResponse == null ? null : mThemisResponse.qoe;
    }

    public boolean isMovingNetwork()
    {
        return mThemisResponse != null && mThemisResponse.isMobile();
    }

    /**
     * The location Themis gave for the access point; null when it sent none (-181 marks unset).
     */
    public Location getThemisLocation()
    {
        if (mThemisResponse == null)
            return null;
        double lat = mThemisResponse.getLatitude();
        double lon = mThemisResponse.getLongitude();
        // Either coordinate below -180 means unset, which catches the -181 marker in both fields.
        if (lat < -180 || lon < -180)
            return null;
        // "themis" is only the provider name recorded in the Location object.
        Location loc = new Location("themis");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public int getBestThemisPredictedSuccess()
    {
        // Starts at -1, so an empty answer yields -1; successes 30, 75 and -5 give 75.
        int best = -1;
        if (!hasEmptyThemisNetworksResponse()) {
            for (ThemisNetworksResponse tnr : mThemisResponse.getThemisNetworksResponse())
                best = Math.max(best, tnr.mPredictedSuccess);
        }
        return best;
    }

    /**
     * 100 for a directory network, else the best predicted success Themis gave (-1 for none).
     */
    public int getThemisDerivedConfidence()
    {
        // A directory network reports full confidence without looking at Themis.
        if (isDirectoryNetwork())
            return 100;
        return getBestThemisPredictedSuccess();
    }

    public int getThemisRankingStatus()
    {
        return mThemisRankingStatus;
    }

    public void setThemisRankingStatus(int status)
    {
        mThemisRankingStatus = status;
    }

    public boolean isThemisStatusKnown()
    {
        // Only 50 and 100 count as known; -1, 1 and 2 do not.
        return mThemisRankingStatus == THEMIS_STATUS_APPLIED || mThemisRankingStatus == THEMIS_STATUS_BLACKLISTED;
    }

    public boolean isTempBlacklisted()
    {
        return mThemisRankingStatus == THEMIS_STATUS_BLACKLISTED;
    }

    public void setThemisMinSignalLevel(int level)
    {
        mThemisMinSignalLevel = level;
    }

    public boolean isThemisDefinedNetwork()
    {
        return mThemisResponse != null;
    }

    public boolean isThemisTruePositiveNetwork()
    {
        // Needs at least one network with a positive predicted success. Probe entries count here,
        // unlike in hasAutoConnectableThemisResponse.
        return !hasEmptyThemisNetworksResponse() && getBestThemisPredictedSuccess() > 0;
    }

    public boolean isThemisFalsePositiveNetwork()
    {
        // True for a stored answer with no networks. With no answer at all, the network is neither
        // a true nor a false positive.
        return mThemisResponse != null && hasEmptyThemisNetworksResponse();
    }

    public boolean isUserProbeEnabled()
    {
        return mUserProbeEnabled;
    }

    public void setUserProbeEnabled(boolean enabled)
    {
        mUserProbeEnabled = enabled;
    }

    public void setUserProbSuccess(boolean success)
    {
        mUserProbeSuccess = success;
    }

    public boolean isMarkedForFHIS2UserProbe()
    {
        // Requires both the user-probe flag and at least one FHIS2 record.
        return mUserProbeEnabled && mAuthRecords.hasAuthMethod(EnumAuthenticationMethod.FHIS2);
    }

    // ---- connection outcome ----

    public boolean isBlackListedInPreAuth()
    {
        return mBlackListedInPreAuth;
    }

    public void setBlackListedInPreAuth(boolean blackListed)
    {
        mBlackListedInPreAuth = blackListed;
    }

    public boolean isFalsePostiveNetwork()
    {
        return mFalsePositiveNetwork;
    }

    public void setFalsePostiveNetwork(boolean falsePositive)
    {
        mFalsePositiveNetwork = falsePositive;
    }

    public boolean getSendFalsePositiveRecord()
    {
        return mSendFalsePositiveRecord;
    }

    public void setSendFalsePositiveRecord(boolean send)
    {
        mSendFalsePositiveRecord = send;
    }

    public boolean isRoamingAlertShown()
    {
        return mRoamingAlertShown;
    }

    public void setRoamingAlertShown(boolean shown)
    {
        mRoamingAlertShown = shown;
    }

    public boolean getManagedQoEFlag()
    {
        return mManagedQoEFlag;
    }

    public void setManagedQoEFlag(boolean flag)
    {
        mManagedQoEFlag = flag;
    }

    public int getRank()
    {
        return mRank;
    }

    public void setRank(int rank)
    {
        mRank = rank;
    }

    public int getNoConnectReason()
    {
        return mNoConnectReason;
    }

    public void setNoConnectReason(int reason)
    {
        mNoConnectReason = reason;
    }

    public String getTCMsg()
    {
        return mTCMsg;
    }

    public void setTCMsg(String msg)
    {
        mTCMsg = msg;
    }

    public String getCaptchaURL()
    {
        return mCaptchaURL;
    }

    public void setCaptchaURL(String url)
    {
        mCaptchaURL = url;
    }

    public String getRedirectionUrl()
    {
        return mRedirectionUrl;
    }

    public void setRedirectionUrl(String url)
    {
        mRedirectionUrl = url;
    }

    /**
     * After a login: the login went through, so the network is no longer blacklisted or a false
     * positive, and the next attempt starts from the first record.
     */
    public void OnLoginSuccess()
    {
        mBlackListedInPreAuth = false;
        mFalsePositiveNetwork = false;
        // A temporary blacklist (100) drops to applied (50); other statuses stay as they are.
        if (mThemisRankingStatus == THEMIS_STATUS_BLACKLISTED)
            mThemisRankingStatus = THEMIS_STATUS_APPLIED;
        // The cursor rewinds, but disabled records stay disabled until resetAuthRecordIteration.
        mCurAuthRecPos = -1;
    }

    public String getLogString()
    {
        StringBuilder sb = new StringBuilder();
        // auth and dir come from getAuthMethod and getDirID, so they follow the current record and
        // mNwRec; themis prints the raw status number.
        sb.append("ssid=").append(mSsid)
          .append(" bssid=").append(mBssid)
          .append(" sec=").append(mSecurity)
          .append(" sig=").append(mSignalLevel)
          .append(" freq=").append(mFrequency)
          .append(" id=").append(mNetworkID)
          .append(" auth=").append(getAuthMethod())
          .append(" dir=").append(getDirID())
          .append(" themis=").append(mThemisRankingStatus);
        if (mIsPasspointNetwork)
            sb.append(" fqdn=").append(mPasspointFQDN);
        return sb.toString();
    }

    @Override
    public String toString()
    {
        // Gives only the SSID, BSSID and security; getLogString gives the full line.
        return String.format("%s(%s, %s)", mSsid, mBssid, mSecurity);
    }
}
