/*
 * Holds one Passpoint (Hotspot 2.0) network's home-provider data (FQDN, roaming consortium OIs,
 * NAI realms) with its directory record, and turns them into a platform PasspointConfiguration.
 * The constructor converts the security string, and setEapInnerIdenity must be called before
 * createPasspointConfiguration, or the username is set to null. loadPasspointDirectoryRecord
 * rebuilds the auth record list from mNwRec and then swaps mNwRec for the first record's network
 * record, when there is one.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.util.Base64;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.Credentials;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.eap.CertificateUtil;
import com.sollevel.jsonlog.connection.Log;

import java.util.List;

public final class PasspointEntry {
    private static final String TAG = "OM.PasspointEntry";
    /**
     * EAP method type 21 is EAP-TTLS in the IANA EAP type registry; it becomes the user
     * credential's EAP type.
     */
    private static final int EAP_TTLS = 21;
    public String mSecurity = "";
    private String mInnerIdentity;

    public IpassNwRecord mNwRec;
    private String mFQDN = "";
    private List<String> mRCOIList;
    private List<String> mNAIRealmList;

    // Auth records built from the directory record
    AuthRecordList mAuthRecordsList = new AuthRecordList(null, false);
    /**
     * An index into mAuthRecordsList; -1 or any out-of-range value makes getCurrentAuthRecord fall
     * back to index 0.
     */
    private int mCurAuthRecPos = -1;

    public PasspointEntry(String fqdn, String encryptionStr, IpassNwRecord nwRec, List<String> naiRealmList, List<String> rcoiList)
    {
        mSecurity = WiFiNetwork.ipass2AndroidWifiEncryption(encryptionStr);
        mNwRec = nwRec;
        mNAIRealmList = naiRealmList;
        mRCOIList = rcoiList;
        mFQDN = fqdn;
    }

    private String getPhase2Protocol(String protocol)
    {
        // Only a value with exactly one dash yields a method: "TTLS-PAP" gives "PAP", while "TTLS"
        // or "A-B-C" give null.
        String [] split = protocol.split("-");
        if (split.length == 2)
            return split[1];
        return null;
    }

    /**
     * Fills config's HomeSp and Credential and returns true; every false return happens before
     * config is touched, so a failed call leaves it unchanged.
     */
    public boolean createPasspointConfiguration(PasspointConfiguration config, Credentials creds, String friendlyName)
    {
        if (mNwRec == null) {
            Log.e(TAG, "no record exists");
            return false;
        }
        if (config == null)
           return false;
        Log.i(TAG, "creating passpoint config for", this.toString());
        IpassNwRecord.EapConfig eapConfig = mNwRec.getEapConfig();
        if (eapConfig == null || creds == null)
            return false;
        HomeSp homeSp = new HomeSp();

        // An FQDN is required; without it the call fails before any HomeSp field is set.
        if (mFQDN == null || mFQDN.isEmpty()) {
            Log.e(TAG, "Server domain list is empty, required for server validation");
            return false;
        }
        // only the primary fqdn is populated
        homeSp.setFqdn(mFQDN);

        homeSp.setFriendlyName(friendlyName);
        if (mRCOIList != null) {
            long [] rcoiList = new long [mRCOIList.size()];
            for (int i = 0; i < mRCOIList.size(); i++) {
                // Each RCOI string is parsed as hexadecimal, e.g. "1A2B" becomes 6699; a non-hex
                // entry throws NumberFormatException before config is modified.
                rcoiList[i] = Long.valueOf(mRCOIList.get(i), 16);
            }
            homeSp.setRoamingConsortiumOis(rcoiList);
        }

        Log.i(TAG, homeSp.toString());
        config.setHomeSp(homeSp);

        Credential credential = new Credential();
        Credential.UserCredential userCredentials = new Credential.UserCredential();
        userCredentials.setUsername(mInnerIdentity);
        // The password bytes, in the platform default charset, are Base64-encoded before being
        // stored.
        userCredentials.setPassword(Base64.encodeToString(creds.getPassword().getBytes(), Base64.DEFAULT));
        userCredentials.setNonEapInnerMethod(getPhase2Protocol(eapConfig.getProtocol()));
        userCredentials.setEapType(EAP_TTLS);
        credential.setUserCredential(userCredentials);
        if (mNAIRealmList != null && mNAIRealmList.size() > 0)
            // use the first NAIRealm
            credential.setRealm(mNAIRealmList.get(0));

        credential.setCaCertificate(CertificateUtil.getCertificate(eapConfig.getTrustedCAList()));
        config.setCredential(credential);
        Log.v(TAG, config.toString());
        return true;
    }

    public String getAuthMethod() {
        if (mNwRec != null)
            return mNwRec.getAuthMethod();
        return "";
    }

    public AuthNetworkRecord getCurrentAuthRecord() {
        // An index of -1 (the initial value) or one past the end both read element 0.
        return mAuthRecordsList.get((mCurAuthRecPos < 0 || mCurAuthRecPos >= mAuthRecordsList.size()) ? 0 : mCurAuthRecPos);
    }

    public String getDirID() {
        if (mNwRec != null)
            return mNwRec.getDirectoryId();
        return "";
    }

    public String getFQDN() {
        return mFQDN;
    }

    public IpassNwRecord getNwRec() {
        return mNwRec;
    }

    /**
     * Replaces mNwRec only when the first auth record exists; on an empty list or a null first
     * entry the current record is kept.
     */
    public void initNetworkFields() {
        if (mAuthRecordsList.size() > 0 && mAuthRecordsList.get(0) != null) {
            mNwRec = mAuthRecordsList.get(0).getNwRecord();
        } else {
            Log.i(TAG, "Not a managed network");
        }
    }

    public boolean isAutoConnectable() {
        return (mNwRec != null && mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY);
    }

    /**
     * Loads a passpoint directory record
     * @param context Context
     */
    @SuppressWarnings("unchecked")
    public void loadPasspointDirectoryRecord(Context context) {
        Log.i(TAG, "Loading passpoint directory record ");

        // The whole list is replaced, but mCurAuthRecPos is not reset, so it may now point past
        // the end and fall back to 0.
        mAuthRecordsList = AuthNetworkRecordBuilder.getInstance().buildAuthRecords(context, mNwRec);

        initNetworkFields();
    }

    public void setEapInnerIdenity(String innerIdentity) {
        mInnerIdentity = innerIdentity;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (mNAIRealmList != null) {
            out.append(" nai=");
            out.append(mNAIRealmList);
        }
        if (mRCOIList != null) {
            out.append(" rcoi=");
            // Only the hash code of the RCOI list is logged, while the NAI realms are printed in
            // full.
            out.append(mRCOIList.hashCode());
        }
        return out.toString();
    }
}
