/*
 * Turns a network directory XML document into Wi-Fi and Passpoint network records and hands each
 * one to WifiNetworkHelper.insert. The XmlConfig base class feeds every pull event to processXml.
 * Start tags reset the per-entry state and read attributes. End tags go to collectRecData, which
 * matches the element path against the path arrays and stores the element text in fields. Each
 * AuthProcedure is cached by name, and an entry's AuthenticationMethod text looks it up when the
 * entry closes. A procedure must therefore close before the entries that name it, and
 * setCertificatePath and setDirectoryID should be called before readXML.
 */
package com.sollevel.data;

import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.data.eap.CertificateUtil;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.data.eap.PasspointSerializer;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on the inherited isCurrentPath and getText helpers to match the current element chain and
 * to read element text.
 */
public class IpassDirectoryParser extends XmlConfig
{
	private static final String TAG = "OM.DirectoryParser";
    private static final String RCOI = "RCOI";
    private static final String RCOILIST = "RCOIList";
    private static final String NAIREALM = "NAIRealm";
    private static final String NAIREALMLIST = "NAIRealmList";
	private static final String SSID = "ssid";
	private final String NETWORK_DIRECTORY = "NetworkDirectory";
	private final String WIFI_ENTRY_POINT = "WifiEntryPoint";
	private final String PASSPOINT_ENTRY_POINT = "PasspointEntryPoint";
	private final String BROADCAST = "Broadcast";
	private final String SECURITY = "Security";
	private final String KEYVALUE = "KeyValue";
	private final String PREFIX = "Prefix";
	private final String SUFFIX = "Suffix";
	private final String AUTHENTICATION_METHOD = "AuthenticationMethod";
	private final String LOCAL_CONTENT_URL = "LocalContentURL";
	private final String POST_CONNECT_URL = "PostConnectURL";
	private final String USE_GATEWAY_RETURNED_URL = "UseGatewayReturnedURL";
	
	// <AuthProcedure> and its sub-tags
	private final String AUTH_PROCEDURE_LIST = "AuthProcedureList";
	private final String AUTH_PROCEDURE = "AuthProcedure";
	private final String NAME = "Name";
	private final String PROTOCOL = "Protocol";
	private final String AUTH_MODE = "AuthMode";
	private final String USER = "User";
	private final String CREDENTIAL_SOURCE = "CredentialSource";
	private final String ACCOUNT = "Account";
	private final String OUTER_TUNNEL = "OuterTunnel";
	private final String INNER_TUNNEL = "InnerTunnel";
	private final String DEFINED_CREDENTIAL_SOURCE = "DefinedCredentialSource";
	private final String FORMAT = "Format";
	private final String SERVER_CERTIFICATE = "ServerCertificate";
	private final String VALIDATE_CERTIFICATE = "ValidateCertificate";
	private final String TRUSTED_CA_LIST = "TrustedCAList";
	private final String SERVER_NAME_LIST = "ServerNameList";
	private final String TRUE = "true";
	private final String CA = "CA";
	private final String INPR = "INPR";
	private final String FQDN = "fqdn";
	private final String SUPPORTED_PREFIX_LIST = "SupportedPrefixList";
	private final String SUPPORTED_PREFIX = "SupportedPrefix";
	private final String SUPPORTED_SUFFIX_LIST = "SupportedSuffixList";
	private final String SUPPORTED_SUFFIX = "SupportedSuffix";
	private final String COMMON_RATE_SELECTOR = "CommonRateSelector";
	private final String ISEEL_ENABLED = "ISEELEnabled";
	private final String SSID_MATCH_REGEX = "SSIDMatchRegExp";
	private final String WILDCARD_PATTERN = "WildCardPattern";
	private final String USER_SPECIFIED = "UserSpecified";
	
	/**
	 * Each path lists element names from the document root down to one element, and isCurrentPath
	 * compares it with the current element chain.
	 */
	private final String[] WIFI_ENTRY_POINT_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT };
	private final String[] PASSPOINT_ENTRY_POINT_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT };
	private final String[] BROADCAST_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, BROADCAST };
    private final String[] PASSPOINT_BROADCAST_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, BROADCAST };
	private final String[] SECURITY_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SECURITY };
    private final String[] PASSPOINT_SECURITY_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, SECURITY };
	private final String[] AUTHENTICATION_METHOD_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, AUTHENTICATION_METHOD };
    private final String[] PASSPOINT_AUTHENTICATION_METHOD_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, AUTHENTICATION_METHOD };
	private final String[] PREFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, PREFIX };
    private final String[] PASSPOINT_PREFIX_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, PREFIX };
    private final String[] SUFFIX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUFFIX };
    private final String[] PASSPOINT_SUFFIX_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, SUFFIX };
    private final String[] PASSPOINT_NAI_REALM_LIST_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, NAIREALMLIST, NAIREALM };
    private final String[] PASSPOINT_RCOI_LIST_PATH = { NETWORK_DIRECTORY, PASSPOINT_ENTRY_POINT, RCOILIST, RCOI };
	private final String[] KEY_VALUE_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, KEYVALUE };
	private final String[] INPR_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, INPR };
	private final String[] USE_GATEWAY_RETURNED_URL_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, POST_CONNECT_URL, USE_GATEWAY_RETURNED_URL };
	private final String[] LOCAL_CONTENT_URL_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, POST_CONNECT_URL, LOCAL_CONTENT_URL };
	private final String[] SSID_MATCH_REGEX_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SSID_MATCH_REGEX };
	private final String[] WILDCARD_PATTERN_PATH = { NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SSID_MATCH_REGEX, WILDCARD_PATTERN };

	// <AuthProcedure> hierarchy
	private final String[] AUTH_PROCEDURE_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE };
	/**
	 * The element under Protocol is read by its own tag name in collectRecData, so this slot holds
	 * null instead of a fixed name. The deeper procedure paths below keep the same null slot.
	 */
	private final String[] PROTOCOL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null };
	private final String[] ACCOUNT_PATH  = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER, CREDENTIAL_SOURCE, ACCOUNT };
	private final String[] OUTER_TUNNEL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER, OUTER_TUNNEL, DEFINED_CREDENTIAL_SOURCE, FORMAT };
	private final String[] OUTER_TUNNEL_PATH_USER_SPECIFIED = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER, OUTER_TUNNEL, USER_SPECIFIED };
	private final String[] INNER_TUNNEL_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, AUTH_MODE, USER, INNER_TUNNEL, DEFINED_CREDENTIAL_SOURCE, FORMAT };
	private final String[] SERVER_CERTIFICATE_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, SERVER_CERTIFICATE };
	private final String[] CA_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, SERVER_CERTIFICATE, TRUSTED_CA_LIST, CA };
	private final String[] SERVERNAME_LIST_PATH = { NETWORK_DIRECTORY, AUTH_PROCEDURE_LIST, AUTH_PROCEDURE, PROTOCOL, null, SERVER_CERTIFICATE, SERVER_NAME_LIST, NAME};
	
	private final String[] SUPPORTED_PREFIX_PATH = {NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUPPORTED_PREFIX_LIST, SUPPORTED_PREFIX  };
	private final String[] SUPPORTED_SUFFIX_PATH = {NETWORK_DIRECTORY, WIFI_ENTRY_POINT, SUPPORTED_SUFFIX_LIST, SUPPORTED_SUFFIX  };
	private final String[] COMMON_RATE_SELECTOR_PATH = {NETWORK_DIRECTORY, WIFI_ENTRY_POINT, COMMON_RATE_SELECTOR };
	private final String[] ISEEL_ENABLED_PATH = {NETWORK_DIRECTORY, WIFI_ENTRY_POINT, ISEEL_ENABLED };
	
	/**
	 * Holds the state of the entry or auth procedure being parsed; the entry start tags reset it.
	 */
	private String mSSID;
    private List<String> mNAIRealmList;
    private List<String> mRCOIList;
	private String mAccount;
	private String mAuthProcedure;
	private String mProtocol;
	private InnerTunnelFormat mInnerTunnelFormat;
	private OuterTunnelFormat mOuterTunnelFormat;
	private String mPrefix = null;
	private String mSuffix = null;
	private String mKeyValue = null;
	private String mSecMode = null;
	private String mAuthMethod = null;
	private String mValidateServerCert;
	private String mUseGatewayReturnedURL = null;
	private String mLocalContentURL = null;
	private String mBroadcast = TRUE;
	private String mCaFilename;
	private String mTrustedCAs = null;
	private String mINPR = null;
	private String mFQDN;
	private boolean mIsWildCard = false;
	
	/**
	 * Every record from one readXML call shares this priority, which grows by one per call.
	 * mRecCount counts the records inserted during the current call.
	 */
	private int mPriority = 0;
	private int mRecCount = 0;
	private WifiNetworkHelper mWifiNetworkHelper;
	private String mDirectoryId = null;
	private String mCertificatePath = null; 
	/**
	 * Maps an AuthProcedure Name attribute to its EAP settings. This class never clears it, so
	 * procedures stay available to later entries and to later readXML calls.
	 */
	private HashMap<String, IpassNwRecord.EapConfig> mEapCache = new HashMap<String, IpassNwRecord.EapConfig>();
	/**
	 * Values are appended with a leading comma and trimmed when the entry closes.
	 */
	private String mSupportedPrefixList = "";
	private String mSupportedSuffixList = "";
	private String mCommonRateSelector = null;
	private String mISEELEnabled = null;
	private List<String> mWildCardPattern = null;
	private String mServerNames = null;
	/**
	 * Joins trusted CA names and server names into one string; for example "a" then "b" gives
	 * "a|b".
	 */
	private final char CHAR_PIPE_DELIM = '|';  //used for delimiting valus in the multi-valued strings (trustedCA, serverNames)
	public IpassDirectoryParser(WifiNetworkHelper wifiNetworkHelper)
	{
		mWifiNetworkHelper = wifiNetworkHelper;
	}
	
	/**
	 * Only start and end tags are handled, and every event returns true.
	 */
	@Override
	protected boolean processXml(XmlPullParser xml) throws IOException, XmlPullParserException
	{
		switch (xml.getEventType())
		{
			case XmlPullParser.START_TAG:
				// A new WifiEntryPoint clears every per-entry field, so no value leaks from the
				// previous entry. CommonRateSelector defaults to "*" and Broadcast to "true".
				if (xml.getName().equals(WIFI_ENTRY_POINT))
				{
					mSSID = null;
					mNAIRealmList = null;
                    mRCOIList = null;
                    mPrefix = null;
					mSuffix = null;
					mKeyValue = null;
					mSecMode = null;
					mAuthMethod = null;
					mProtocol = null;
					mInnerTunnelFormat = null;
					mOuterTunnelFormat = null;
					mTrustedCAs = null;
					mServerNames = null;
					mCaFilename = null;
					mValidateServerCert = null;
					mUseGatewayReturnedURL = null;
				    mLocalContentURL = null;
				    mINPR = null; 
				    mSupportedPrefixList = "";
				    mSupportedSuffixList = "";
				    mCommonRateSelector = "*";
				    mISEELEnabled = null;
				    mIsWildCard = false;
				    mWildCardPattern = null;
					mBroadcast =  TRUE;
					mAccount = null;
					int count = xml.getAttributeCount();
					// The SSID comes from the ssid attribute; XmlPullParser returns null when that
					// attribute is missing.
					if (count >= 0)
						mSSID = xml.getAttributeValue(null, SSID);

				}	
                else if (xml.getName().equals(PASSPOINT_ENTRY_POINT))
                {
                    // A Passpoint entry gets the same reset, plus an FQDN taken from its fqdn
                    // attribute.
                    mFQDN = null;
                    mSSID = null;
                    mKeyValue = null;
                    mServerNames = null;
                    mUseGatewayReturnedURL = null;
                    mLocalContentURL = null;
                    mINPR = null;
                    mIsWildCard = false;
                    mWildCardPattern = null;
                    mNAIRealmList = null;
                    mRCOIList = null;
                    mPrefix = null;
                    mSuffix = null;
                    mSecMode = null;
                    mAuthMethod = null;
                    mProtocol = null;
                    mInnerTunnelFormat = null;
                    mOuterTunnelFormat = null;
                    mTrustedCAs = null;
                    mValidateServerCert = null;
                    mSupportedPrefixList = "";
                    mSupportedSuffixList = "";
                    mCommonRateSelector = "*";
                    mISEELEnabled = null;
                    mBroadcast =  TRUE;
                    mAccount = null;
                    mFQDN = xml.getAttributeValue(null, FQDN);
                }
				else if (isCurrentPath(AUTH_PROCEDURE_PATH))
				{
					// This name becomes the cache key when the AuthProcedure end tag arrives.
					mAuthProcedure = xml.getAttributeValue(null, NAME);
				}
				else if (isCurrentPath(SERVER_CERTIFICATE_PATH))
				{
					// Kept as raw text and compared case-insensitively with "true" when the
					// procedure closes.
					mValidateServerCert = xml.getAttributeValue(null, VALIDATE_CERTIFICATE);
				}
				else if (isCurrentPath(SSID_MATCH_REGEX_PATH))
				{
					// Marks the entry as a wildcard and creates the list that the WildCardPattern
					// end tags fill. The pattern path lies inside SSIDMatchRegExp, so the list
					// exists before any add.
					mIsWildCard = true;
					mWildCardPattern = new ArrayList<String>();
				}
				break;	  
			case XmlPullParser.END_TAG:
				// Add the record to the database
				collectRecData(xml);
				break;
		}
		return true;
	}

	/**
	 * Takes the first path that matches the closing element. Leaf values go into fields, while
	 * closing an AuthProcedure, WifiEntryPoint or PasspointEntryPoint builds a cache entry or a
	 * record.
	 */
	private void collectRecData(XmlPullParser xml) throws IOException
	{
		if (xml.getName() == null)
			return;
		
		if (isCurrentPath(AUTH_PROCEDURE_PATH))
		{
			// Certificate validation is requested only when the ValidateCertificate attribute
			// reads "true" in any letter case.
			String validateServerCertificate = mValidateServerCert;
			boolean validateCert = false;
			// save data from the current authentication procedure for later use
			if(validateServerCertificate != null && validateServerCertificate.equalsIgnoreCase(TRUE))
			{
				validateCert = true;
			}
			
			// store the most recent AuthEapMethod tag, before clearing out the values for the next field
			IpassNwRecord.EapConfig eapConfig = new IpassNwRecord.EapConfig(mAccount,
					mProtocol,
					mAuthProcedure,
					mInnerTunnelFormat,
					mOuterTunnelFormat,
					mServerNames, 
					mTrustedCAs,
					mCaFilename,
					validateCert);
			// A requested validation is switched off if CertificateUtil.isCertExist rejects the
			// procedure's trusted CA list.
			if(validateCert)
			{
				/* validate only if the trusted CA certificates exist */
				eapConfig.setValidateServerCertificate(CertificateUtil.isCertExist
					     (eapConfig.getTrustedCAList()));
			}
			// A later procedure with the same name replaces the earlier one, and a missing Name
			// attribute is stored under the null key.
			mEapCache.put(mAuthProcedure, eapConfig);

			// clear for next use
			mProtocol = null;
			mInnerTunnelFormat = null;
			mOuterTunnelFormat = null;
			mCaFilename = null;
			mServerNames = null;
			mTrustedCAs = null;
			mValidateServerCert = null;
			mAccount = null;
		}
		else if (isCurrentPath(PROTOCOL_PATH))
			mProtocol = xml.getName();
		else if (isCurrentPath(ACCOUNT_PATH))
			mAccount = getText();
		else if (isCurrentPath(INNER_TUNNEL_PATH))
			mInnerTunnelFormat = new InnerTunnelFormat(getText());
		else if (isCurrentPath(OUTER_TUNNEL_PATH)) 
			mOuterTunnelFormat = new OuterTunnelFormat(CredentialType.DEFINED_SOURCE, getText());
		else if (isCurrentPath(OUTER_TUNNEL_PATH_USER_SPECIFIED))
			mOuterTunnelFormat = new OuterTunnelFormat(CredentialType.USER_SPECIFIED, getText());
		else if (isCurrentPath(CA_PATH))
		{
			// validate the CA filename and save it
			String ca = getText();
			// A CA whose file exists under the certificate path is kept as the CA filename, and
			// the last one found wins; any other CA is pipe-appended to the trusted list. For
			// example, a.pem present with b and c missing gives mCaFilename "a.pem" and
			// mTrustedCAs "b|c".
			File cert = new File(mCertificatePath + "/" + ca);
			if (cert.exists())
			{
				mCaFilename = ca;
				return;
			}
			mTrustedCAs = (mTrustedCAs != null) ? new StringBuffer(mTrustedCAs)
						.append(CHAR_PIPE_DELIM).append(ca).toString() : ca;
		}
		else if (isCurrentPath(PREFIX_PATH) || isCurrentPath(PASSPOINT_PREFIX_PATH))
			mPrefix = getText();
		else if (isCurrentPath(SUFFIX_PATH) || isCurrentPath(PASSPOINT_SUFFIX_PATH))
			mSuffix = getText();
		else if (isCurrentPath(KEY_VALUE_PATH))
			mKeyValue = getText();
		else if (isCurrentPath(SECURITY_PATH) || isCurrentPath(PASSPOINT_SECURITY_PATH))
			mSecMode = getText();
		else if (isCurrentPath(AUTHENTICATION_METHOD_PATH) || isCurrentPath(PASSPOINT_AUTHENTICATION_METHOD_PATH))
			mAuthMethod = getText();
		else if(isCurrentPath(LOCAL_CONTENT_URL_PATH))
			mLocalContentURL = getText();
		else if(isCurrentPath(USE_GATEWAY_RETURNED_URL_PATH))
			mUseGatewayReturnedURL = getText();
		else if(isCurrentPath(INPR_PATH))
			mINPR = getText();
		else if(isCurrentPath(SUPPORTED_PREFIX_PATH))
			mSupportedPrefixList  += "," + getText();
        else if(isCurrentPath(PASSPOINT_NAI_REALM_LIST_PATH))
        {
            // The list is created lazily and stays null when the entry has no realms, and then no
            // serialization is done.
            if(mNAIRealmList == null)
            {
                mNAIRealmList = new ArrayList<String>();
            }
            mNAIRealmList.add(getText());
        }
        else if(isCurrentPath(PASSPOINT_RCOI_LIST_PATH))
        {
            if(mRCOIList == null)
            {
                mRCOIList = new ArrayList<String>();
            }
            mRCOIList.add(getText());
        }
		else if(isCurrentPath(SUPPORTED_SUFFIX_PATH))
			mSupportedSuffixList += "," + getText();
		else if(isCurrentPath(COMMON_RATE_SELECTOR_PATH))
			mCommonRateSelector = getText();
		else if(isCurrentPath(WILDCARD_PATTERN_PATH))
		{
			// Patterns are trimmed, and empty ones are skipped.
			String wcPattern = getText();
			if (!StringUtil.isNullOrEmpty(wcPattern))
			{
			    //set trim on the wcPattern string the above value may contain whitespaces.
				wcPattern = wcPattern.trim();
				mWildCardPattern.add(wcPattern);
			}
		}
		else if(isCurrentPath(ISEEL_ENABLED_PATH))
		{
			String iseelEnabled = getText();
			//set trim on the iseelEnabled string as above value may contain spaces
			mISEELEnabled = iseelEnabled.trim();
		}
		else if(isCurrentPath(SERVERNAME_LIST_PATH))
		{
			String serverName = getText();
			// Server names accumulate pipe-delimited within the current AuthProcedure and are
			// cleared when it closes.
			mServerNames = (mServerNames != null) ? new StringBuffer(mServerNames)
						  .append(CHAR_PIPE_DELIM).append(serverName).toString() : serverName;
		}
		else if (isCurrentPath(BROADCAST_PATH) || isCurrentPath(PASSPOINT_BROADCAST_PATH))
			mBroadcast = getText();
		else if (isCurrentPath(WIFI_ENTRY_POINT_PATH))
		{
			// retrieve associated authentication procedure
			IpassNwRecord.EapConfig eapConfig = mEapCache.get(mAuthMethod);
			String ca = "";
			String validateServerCert = null;
			String account = null;
			if (eapConfig != null)
			{
				mAuthMethod  = eapConfig.getAuthenticationMethod();
				mProtocol    = eapConfig.getProtocol();
				mInnerTunnelFormat = eapConfig.getInnerTunnelFormat();
				mOuterTunnelFormat = eapConfig.getOuterTunnelFormat();
				mTrustedCAs = eapConfig.getConcatenatedTrustedCAs(); 
				mServerNames = eapConfig.getConcatenatedServerNames();
				// Validation is passed on as the string "true" or "false", or as null when no
				// procedure matched.
				validateServerCert =  (eapConfig.getIsValidateServerCertificate()) ? "true" : "false" ;
				account = eapConfig.getAccount();
				if(eapConfig.getIsValidateServerCertificate())
				{
					String certName = eapConfig.getCaFileName();
					
					//check if the cert name is not null and not empty
					if(!StringUtil.isNullOrEmpty(certName))
					{
						// Only when validation is on and a local CA file was recorded is the
						// certificate loaded into ca. An IOException from loading is only logged
						// and leaves ca as "". A null key throws an IOException out of
						// collectRecData.
						boolean certFileIsNull = false;
						
						/*
						 * load the CA certificate from the certificate path;
						 * a read error is only logged, a missing certificate is an error
						 */
						CertKey key = null;
						try
						{						
							key = CertificateManager.getKey(new File(mCertificatePath + "/" + certName));
						}
						catch(IOException e)
						{
							Log.i(TAG,"IOException found: " + e.getMessage());
							certFileIsNull = true;
						}
						if(!certFileIsNull)
						{
							if(key != null)
							{
								// The record stores the certificate's canonical string, not its
								// filename.
								ca = key.toCanonicalString(); 
							}
							else
								throw new IOException("certificate " + certName + " not found");
						}
					}
				}
				
			}
			else
			{
				validateServerCert = null;
			}
			// trim out any leading comma
			mSupportedPrefixList = this.trimStart(mSupportedPrefixList, ',');
			mSupportedSuffixList = this.trimStart(mSupportedSuffixList, ',');
			
			// The credential type comes from the outer tunnel format, so it is null whenever there
			// is no outer format.
			String innerFormat = mInnerTunnelFormat != null ? mInnerTunnelFormat.getValue() : null; 
			String outerFormat = null; 
			String credentialType = null;

			if (mOuterTunnelFormat != null) {
				outerFormat = mOuterTunnelFormat.getValue();
				credentialType = mOuterTunnelFormat.getCredentialType().toString();
			}
			
			// The last three arguments, the FQDN, the NAI realm data and the RCOI data, are null
			// because only Passpoint records fill them.
			mWifiNetworkHelper.insert(mPriority, mSSID, mPrefix, mSuffix,
					mAuthMethod,
					mSecMode, mKeyValue, mDirectoryId, mProtocol,
					innerFormat, outerFormat, credentialType,
					ca, validateServerCert, mUseGatewayReturnedURL, mLocalContentURL, mINPR,
					mSupportedPrefixList, mSupportedSuffixList, mCommonRateSelector, mISEELEnabled, 
					mIsWildCard, mWildCardPattern, mBroadcast, mServerNames, mTrustedCAs, account, 
					null, null, null);
			mRecCount++;
		}
        else if(isCurrentPath(PASSPOINT_ENTRY_POINT_PATH))
        {
            // Passpoint entries are finished in a separate method because they carry realm and
            // RCOI lists and skip certificate loading.
            insertPasspointEntry();
        }
	}

    /**
     * Resolves the EAP procedure the same way as the Wi-Fi path but never loads a CA certificate,
     * so the ca argument is always "". Validation stays null when no procedure matched.
     */
    private void insertPasspointEntry()
    {
        IpassNwRecord.EapConfig eapConfig = mEapCache.get(mAuthMethod);
        String validateServerCert = null;
        String account = null;
        String naiRealmListData = null;
        String rcoiListData = null;
        if (eapConfig != null)
        {
            mAuthMethod = eapConfig.getAuthenticationMethod();
            mProtocol = eapConfig.getProtocol();
            mInnerTunnelFormat = eapConfig.getInnerTunnelFormat();
            mOuterTunnelFormat = eapConfig.getOuterTunnelFormat();
            mTrustedCAs = eapConfig.getConcatenatedTrustedCAs();
            mServerNames = eapConfig.getConcatenatedServerNames();
            validateServerCert = (eapConfig.getIsValidateServerCertificate()) ? "true" : "false";
            account = eapConfig.getAccount();
        }
        // trim out any leading comma
        mSupportedPrefixList = this.trimStart(mSupportedPrefixList, ',');
        mSupportedSuffixList = this.trimStart(mSupportedSuffixList, ',');
        
        String innerFormat = mInnerTunnelFormat != null ? mInnerTunnelFormat.getValue() : null;
        String outerFormat = null;
        String credentialType = null;

        if (mOuterTunnelFormat != null)
        {
            outerFormat = mOuterTunnelFormat.getValue();
            credentialType = mOuterTunnelFormat.getCredentialType().toString();
        }
        // Each list is serialized only when at least one element was seen, and otherwise null is
        // stored.
        PasspointSerializer serializer = new PasspointSerializer();
        if(mNAIRealmList != null)
        {
            naiRealmListData = serializer.serializeNAIRealmList(mNAIRealmList);
        }
        if(mRCOIList != null)
        {
            rcoiListData = serializer.serializeRCOIList(mRCOIList);
        }
        
        Log.i(TAG, "create passpoint record");
        // Unlike the Wi-Fi path, this insert passes the FQDN and the serialized NAI realm and RCOI
        // lists.
        mWifiNetworkHelper.insert(mPriority, mSSID, mPrefix, mSuffix,
                mAuthMethod,
                mSecMode, mKeyValue, mDirectoryId, mProtocol,
                innerFormat, outerFormat, credentialType,
                "", validateServerCert, mUseGatewayReturnedURL, mLocalContentURL, mINPR,
                mSupportedPrefixList, mSupportedSuffixList, mCommonRateSelector, mISEELEnabled, 
                mIsWildCard, mWildCardPattern, mBroadcast, mServerNames, mTrustedCAs, account,
                mFQDN, naiRealmListData, rcoiListData);
        mRecCount++;
    }

    /**
     * Skips every leading delimiter: ",,a,b" moves i to 2 and returns "a,b", and a string made
     * only of delimiters returns "". Both callers pass the supported lists, which start as "" and
     * are only reset or appended, so they are never null.
     */
    private String trimStart(String str, char delim)
	{
		StringBuilder sb = new StringBuilder(str);
		int i = 0;
		while (i < sb.length() && sb.charAt(i) == delim)
        	i++;
		str = sb.substring(i, sb.length());
		return str;
	}	    
	
	/**
	 * Priority rises before parsing, so the first document gets priority 1. An IOException is
	 * logged and rethrown; any other exception is logged and swallowed. Records inserted before a
	 * failure stay, and the count is still logged.
	 */
	@Override
	public void readXML(InputStream is) throws IOException
	{
		mPriority++;
		mRecCount = 0;
		try
		{
			super.readXML(is);
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
			throw e;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
		}
		Log.i(TAG, String.format("loaded %d records", mRecCount));
	}
	
	/**
	 * The base directory used to check and load CA files by name; it should be set before readXML.
	 */
	public void setCertificatePath(String path)
	{		
		mCertificatePath = path;
	}

	/**
	 * Stored in every record inserted afterwards.
	 */
	public void setDirectoryID(String id)
	{
		mDirectoryId = id;
	}
}
