/*
 * Reads an engine profile XML one pull-parser event at a time and keeps the settings it finds for
 * later lookup through getters. processXml matches the current element path against the path
 * arrays declared below with isCurrentPath: attributes are read when an element starts, and text
 * settings are taken from getText when it ends. Settings for one directory collect in
 * per-directory fields while a Directory element is open, become one IpassDirectoryRecord when it
 * closes, and are then reset for the next directory. The directory list is guarded by this
 * object's lock, while the other fields are plain state written during parsing and read
 * afterwards.
 */
package com.sollevel.data;

import com.sollevel.util.AmIOnEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance holds the settings of the profiles it has parsed; nothing here clears the AmIOn
 * list, and the directory list is emptied only by clearDirectories, so parsing again appends to
 * both.
 */
public class EngineXml extends XmlConfig
{	
	/**
	 * Wi-Fi auto-connect settings from one AutoConnect Network element; only an entry whose Media
	 * attribute is wifi, in any letter case, is kept, in mWifiAutoConnect.
	 */
	private class AutoConnectEntry
	{
		private String mMediaType;
		private boolean mIsDisplayEnabled;
		private boolean mIsEnabled;
		
		public AutoConnectEntry (String mediaType, boolean isDisplayEnabled, boolean isEnabled)
		{
			mMediaType = mediaType;
			mIsDisplayEnabled = isDisplayEnabled;
			mIsEnabled = isEnabled;
		}

		public String getMediaType()
		{
			return mMediaType;
		}

		public boolean isDisplayEnabled()
		{
			return mIsDisplayEnabled;
		}

		public boolean isEnabled()
		{
			return mIsEnabled;
		}
	}
	
	/**
	 * Per-directory auto-connect state: ENABLED or DISABLED once an AutoConnectEligible element
	 * has been read, NO_AUTOCONNECT before that.
	 */
	public enum DirectoryACValues
	{
		DIR_AC_ENABLED,
		DIR_AC_DISABLED,
		DIR_NO_AUTOCONNECT
	}

    /**
     * Element and attribute names as they appear in the profile; the parser compares attribute
     * names exactly, so the element name URL and the attribute name Url are separate constants.
     */
    private final String ENGINE                        = "Engine";
    private final String IPASSSERVERINTERFACE          = "iPassServerInterface";
    private final String CONNECTIVITY                  = "Connectivity";
    private final String AMION                         = "AmIOn";
    private final String URLLIST                       = "UrlList";
    private final String URLENTRY                      = "UrlEntry";
    private final String RESPONSESUBSTRING             = "ResponseSubstring";
    private final String URL                           = "URL";
    private final String lcURL                         = "Url";
    private final String USERAGENT                     = "UserAgent";
    private final String NETWORKDIRECTORY              = "NetworkDirectory";
    private final String DIALERIDSERVER                = "DialerIdServer";
    private final String DIRECTORY                     = "Directory";
    private final String DIRECTORYFILENAME             = "DirectoryFileName";
    private final String PLATFORMS                     = "Platforms";
    private final String ANDROID                       = "Android";
    private final String HOTSPOTFINDERURL              = "HotspotFinderURL";
    private final String DIRECTORYID                   = "DirectoryID";
    private final String MEDIA                         = "Media";
    private final String ACCOUNT                       = "Account";
    private final String AUTHFORMAT                    = "AuthFormat";
    private final String ICON                          = "Icon";
    private final String USID                          = "USID";
    private final String ENABLED                       = "Enabled";
    private final String FORCEDAUTOCONNECT             = "ForcedAutoConnect";
    private final String NETWORK                       = "Network";
    private final String PROVISIONER_TYPE              = "ProvisionerType";
    private final String AUTO_CONNECT                  = "AutoConnect";
    private final String AUTO_CONNECT_ELIGIBLE         = "AutoConnectEligible";
    private final String SUPPORTED_MEDIA               = "SupportedMedia";
    private final String MOBILE                        = "Mobile";
    private final String ENABLE_SQM                    = "EnableSQMConnectionData";
    private final String HOTSPOTFINDER                 = "HotspotFinder";
    private final String INAPP                         = "InApp";
    private final String HOSTNAME                      = "Hostname";
    private final String WEB_BASED                     = "WebBased";
    /**
     * Same text as HOTSPOTFINDERURL, but under the WebBased parent it forms a different path and
     * fills a different field.
     */
    private final String HOTSPOTFINDER_WEB_BASE_URL    = "HotspotFinderURL";
    private final String POLICY_LIST                   = "PolicyList";
    private final String POLICY                        = "Policy";
    private final String ATTR_FILE                     = "File";
    private final String MISC                          = "Misc";
    private final String SENDLOGS                      = "SendLogs";
    private final String EMAILTO                       = "EmailTo";
    private final String EMAILTEXT                     = "EmailText";
    private final String RESOURCE_FILE                 = "ResourceFile";
    private final String RESOURCE_ID                   = "ResourceID";
    private final String AUTHENTICATION                = "Authentication";
    private final String ISEEL                         = "ISEEL";
    private final String CREDENTIALS_CHECK             = "CredentialsCheck";
    private final String PUBLIC_KEY                    = "PublicKey";
    private final String KEY_VERSION                   = "KeyVersion";
    private final String ALGORITHM                     = "Algorithm";    
    private final String SUPPORTED                     = "Supported";

    String resourceValue;
	private static final String TAG = null;
	
    public static final OMFilename FILENAME            = new OMFilename("Engine", "XML");
    
    /**
     * Element paths from the root, one name per nesting level; for example URLENTRY_PATH matches a
     * UrlEntry inside UrlList inside AmIOn inside Connectivity inside Engine.
     */
    private final String []DIALERIDURL_PATH        = { ENGINE, IPASSSERVERINTERFACE, DIALERIDSERVER, URL};
    private final String []DIRECTORYFILENAME_PATH  = { ENGINE, NETWORKDIRECTORY, DIRECTORY, DIRECTORYFILENAME};
    private final String []URLENTRY_PATH           = { ENGINE, CONNECTIVITY, AMION, URLLIST, URLENTRY};
    /**
     * Both hotspot finder URL paths write mHotspotFinderUrl, so whichever element closes later in
     * the document wins.
     */
    private final String []HOTSPOTFINDERURL_V1_PATH= { ENGINE, PLATFORMS, ANDROID, HOTSPOTFINDERURL};
    private final String []HOTSPOTFINDERURL_PATH   = { ENGINE, HOTSPOTFINDERURL};
    private final String []DIRECTORYID_PATH        = { ENGINE, NETWORKDIRECTORY, DIRECTORY, DIRECTORYID};
    private final String []MEDIA_PATH              = { ENGINE, NETWORKDIRECTORY, DIRECTORY, MEDIA};
    private final String []ACCOUNT_PATH            = { ENGINE, NETWORKDIRECTORY, DIRECTORY, ACCOUNT};
    private final String []ICON_PATH               = { ENGINE, NETWORKDIRECTORY, DIRECTORY, ICON};
    private final String []USID_PATH               = { ENGINE, NETWORKDIRECTORY, DIRECTORY, USID};
    private final String []FORCED_AC_PATH          = { ENGINE, NETWORKDIRECTORY, DIRECTORY, FORCEDAUTOCONNECT};
    private final String []AUTOCONNECT_ELIGIBLE_PATH = { ENGINE, NETWORKDIRECTORY, DIRECTORY, AUTO_CONNECT_ELIGIBLE};
    /**
     * The end of an element on this path marks the end of one directory and triggers creation of
     * its record.
     */
    private final String []DIRECTORY_PATH          = { ENGINE, NETWORKDIRECTORY, DIRECTORY};
    private final String []AUTOCONNECT_PATH        = { ENGINE, CONNECTIVITY, AUTO_CONNECT, NETWORK};
    private final String []ENABLE_SQM_PATH         = { ENGINE, CONNECTIVITY, SUPPORTED_MEDIA, MOBILE };
    private final String []HOTSPOTFINDER_INAPP_PATH        = { ENGINE, HOTSPOTFINDER, INAPP, HOSTNAME };
    private final String []HOTSPOTFINDER_WEB_BASED_PATH    = { ENGINE, HOTSPOTFINDER, WEB_BASED, HOTSPOTFINDER_WEB_BASE_URL };
    private final String [] POLICYLIST_PATH        = { ENGINE, POLICY_LIST };
    private final String [] POLICY_PATH            = { ENGINE, POLICY_LIST, POLICY };  
    private final String [] EMAILTO_PATH           = { ENGINE, MISC, SENDLOGS, EMAILTO };
    private final String [] EMAILTEXT_PATH         = { ENGINE, MISC, SENDLOGS, EMAILTEXT };
    private final String [] ISEEL_PATH             = { ENGINE, AUTHENTICATION, ISEEL } ;
    private final String [] CREDENTIALS_CHECK_PATH = { ENGINE, CREDENTIALS_CHECK };
    private final String [] ISEEL_PUBLIC_KEY_PATH  = { ENGINE, AUTHENTICATION, ISEEL, PUBLIC_KEY } ;
    private final String [] ISEEL_KEY_VERSION_PATH = { ENGINE, AUTHENTICATION, ISEEL, KEY_VERSION } ;
    private final String [] ISEEL_ALGORITHM_PATH   = { ENGINE, AUTHENTICATION, ISEEL, ALGORITHM } ;

    // By default forced auto connect is false 
    private boolean mForcedAutoConnect = false;
    /**
     * Only meaningful once mAdminControlledDir is true; it keeps its earlier value when
     * AutoConnectEligible text is neither Yes nor No.
     */
    private boolean mDirAutoConnect;
    /**
     * Recomputed at each AutoConnectEligible end tag and copied into the record when the enclosing
     * Directory closes.
     */
    private DirectoryACValues mDirAutoConnectStatus  =  DirectoryACValues.DIR_NO_AUTOCONNECT;
    
    private AutoConnectEntry mWifiAutoConnect;
    private String mDirID;
    private String mDirFileName;
    private String mMedia;
    private String mAccount;
    private String mAuthFormat;
	private String mIcon;
	/**
	 * Set at the USID start tag and set back to true after each directory, matching the rule that
	 * a missing Enabled attribute means enabled.
	 */
	private boolean mUsidEnabled;

	//URL to show on screen for the user to check wireless spots nearby
    private String mHotspotFinderUrl = "http://www.vendor.example/mobilehotspot/";
       
    /**
     * Gains one entry per UrlEntry start tag, in document order.
     */
    private ArrayList<AmIOnEntry> mAmIOnList = new ArrayList<AmIOnEntry>();
    /**
     * One record per closed Directory element, in document order; every method that touches it
     * here holds this object's lock.
     */
    private ArrayList<IpassDirectoryRecord> mDirList = new ArrayList<IpassDirectoryRecord>();

    private String mHotspotHostname = null;     // host for In-App based HotspotFinder request
    private String mHotspotWebBasedUrl = null;  // web based hotspot finder url
    private String mDialerIdUrl;
    /**
     * Emptied at each PolicyList start tag, then filled from the Policy elements that follow.
     */
    private List<String> mPolicyFilesList = new ArrayList<String>();
    private String mEmailSendTo;
    private String mEmailText;
    /**
     * Stays true unless an EmailText element is read, in which case useDefaultResourceValue
     * decides it.
     */
    private boolean mUseDefaultEmailText = true;
    private boolean mMobileSQMEnabled;
    private String mISEELPublicKey; // ISE encrypted login public key
    private String mISEELKeyVersion = null; // version of the ISEEL public key
    private String mISEELAlgorithm = null; // ISEEL encryption algorithm
    private boolean mISEELSupported; // if this feature is supported by the server in the profile.
    private boolean mIsCredentialsCheckEnabled = false; // whether the profile enables the credentials check
    
    /**
     * Set by any AutoConnect Network element, whatever its media, and never set back to false
     * here.
     */
    private boolean mAdminControlled = false;
    /**
     * Set when any AutoConnectEligible element closes; from then on dirEnabledAC returns ENABLED
     * or DISABLED instead of NO_AUTOCONNECT.
     */
    private boolean mAdminControlledDir = false;
    
    /**
     * Holds at most one entry, keyed by EMAILTEXT, stored only when the EmailText element has a
     * ResourceID.
     */
    Map<String, ResourceData> mEmailTextMap = new HashMap<String, ResourceData>();

    /**
     * Looks the attribute up without a namespace; the pull parser returns null when it is absent,
     * which the callers below check for.
     */
    private String getAttributeValue(XmlPullParser pp, String attrName)
    {
        return pp.getAttributeValue(null, attrName);
    }

    @Override
    protected boolean processXml(XmlPullParser pp) throws IOException, XmlPullParserException
    {
        int eventType = pp.getEventType();

        // Only start and end events are handled; every other event falls through, and the method
        // returns true in every case.
        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                // The Url, ResponseSubstring and UserAgent attributes of each UrlEntry become one
                // AmIOnEntry; an absent attribute is passed on as null.
                if (isCurrentPath(URLENTRY_PATH))
                {
                    String url = getAttributeValue(pp, lcURL);
                    String responseSubString = getAttributeValue(pp, RESPONSESUBSTRING);
                    String userAgent = getAttributeValue(pp, USERAGENT);
                    mAmIOnList.add(new AmIOnEntry(url, responseSubString, userAgent));
                }
                else if (isCurrentPath(USID_PATH))
                {
                	// Example: Enabled="YES" lowercases to yes and gives true, while Enabled="Y"
                	// gives false.
                	String val = getAttributeValue(pp, ENABLED);
                	
                    // any value other than "yes" is treated as "No";
                    // a missing attribute means enabled
                    
                	mUsidEnabled = (val != null) ? val.toLowerCase().equals("yes") : true;
                }
                else if (isCurrentPath(ACCOUNT_PATH))
                {
                	// The Account element's AuthFormat attribute is read here at its start and its
                	// text at its end below; both go into the same directory record.
                	mAuthFormat = getAttributeValue(pp, AUTHFORMAT);
                }
                else if (isCurrentPath(AUTOCONNECT_PATH))
                {
                    String mediaType = getAttributeValue(pp, "Media");
                    String provType = getAttributeValue(pp, PROVISIONER_TYPE);
                    String enableType = getAttributeValue(pp, ENABLED);
                    
                    // Set for any media, so a profile with only a non-wifi Network entry counts as
                    // admin controlled while mWifiAutoConnect stays null; the wifi getters then
                    // return false, true and an empty string.
                    mAdminControlled = true;
                    
                    // Exact, case-sensitive matches: ProvisionerType="Provisioned" makes the
                    // option visible and Enabled="Yes" turns it on, while Enabled="yes" or a
                    // missing attribute gives false.
                    boolean isDisplayEnable = (provType != null) && (provType.equals("Provisioned"));
                    boolean isEnable = (enableType != null) && (enableType.equals("Yes"));

                    // The media test ignores case, so WiFi and WIFI also match; a later wifi entry
                    // replaces an earlier one.
                    if (mediaType.equalsIgnoreCase("wifi"))
                    {
                        mWifiAutoConnect = new AutoConnectEntry (mediaType, isDisplayEnable, isEnable);
                    }
                }
                else if (isCurrentPath(ENABLE_SQM_PATH))
                {
                    String val = getAttributeValue (pp, ENABLE_SQM);
                    // This check ignores case, unlike the AutoConnect Enabled check above; a
                    // missing attribute means off.
                    mMobileSQMEnabled = (val != null) ? val.toLowerCase().equals("yes") : false;
                }
                else if (isCurrentPath(POLICYLIST_PATH))
                {
                    // Clearing at the list's start means a second PolicyList replaces the files of
                    // the first instead of adding to them.
                    mPolicyFilesList.clear();
                }
                else if(isCurrentPath(POLICY_PATH))
                {
                    String file = getAttributeValue (pp, ATTR_FILE);
                    // Policy elements without a File attribute are skipped.
                    if (file != null)
                    {
                        mPolicyFilesList.add(file);
                    }
                }
                else if (isCurrentPath(EMAILTEXT_PATH))
                {
                    // The default-text flag is taken whether or not a ResourceID follows.
                    mUseDefaultEmailText = useDefaultResourceValue(pp);
                    ResourceData rd = new ResourceData();
                    resourceValue = getAttributeValue(pp, RESOURCE_ID);
                    
                    // Without a ResourceID nothing is stored and getEmailTextResourceId returns
                    // null; with one, ResourceFile is stored too even when absent, and a later
                    // EmailText replaces the entry.
                    if (resourceValue != null)
                    {
                        rd.setResourceId(resourceValue);
                        resourceValue = getAttributeValue(pp, RESOURCE_FILE);
                        rd.setResourceFileName(resourceValue);
                        mEmailTextMap.put(EMAILTEXT, rd);
                    }         
                }
                else if (isCurrentPath(ISEEL_PATH))
                {
                    String val = getAttributeValue (pp, SUPPORTED);
                    // Same rule as the SQM flag: case-insensitive yes turns it on, and a missing
                    // attribute means off.
                    mISEELSupported = ( val != null ) ? val.toLowerCase().equals("yes") : false;
                }
                else if (isCurrentPath(CREDENTIALS_CHECK_PATH))
                {
                    String val = getAttributeValue (pp, "Enabled");
                    mIsCredentialsCheckEnabled = ( val != null ) ? val.toLowerCase().equals("yes") : false;
                }
                break;
            
            case XmlPullParser.END_TAG:
                if (isCurrentPath(DIALERIDURL_PATH))
                {
                    mDialerIdUrl = getText();
                }
                else if (isCurrentPath(FORCED_AC_PATH))
                {
                    // Example: YES or Yes lowercases to yes and gives true; any other text, No
                    // included, gives false.
                    mForcedAutoConnect = (getText().toLowerCase().equals("yes")) ? true : false;
                }
                else if (isCurrentPath(AUTOCONNECT_ELIGIBLE_PATH))
                {
                	// Example: Yes gives ENABLED and no gives DISABLED, while Maybe keeps the
                	// earlier mDirAutoConnect, so with no earlier value the status is DISABLED,
                	// not NO_AUTOCONNECT.
                	mAdminControlledDir = true;
                	
                    if (getText().equalsIgnoreCase("Yes"))
                    {
                        mDirAutoConnect = true;
                    }
                    else if (getText().equalsIgnoreCase("No"))
                    {
                        mDirAutoConnect = false;
                    }
                    mDirAutoConnectStatus = dirEnabledAC();
                }
                else if (isCurrentPath(DIRECTORYID_PATH))
                {
                    mDirID = getText();
                }
                else if (isCurrentPath(DIRECTORYFILENAME_PATH))
                {
                    mDirFileName = getText();
                }
                else if (isCurrentPath(MEDIA_PATH))
                {
                    mMedia = getText();
                }
                else if (isCurrentPath(ACCOUNT_PATH))
                {
                    mAccount = getText();
                }
                else if (isCurrentPath(ICON_PATH))
                {
                	mIcon = getText();
                }
                else if (isCurrentPath(HOTSPOTFINDERURL_PATH) ||
                		isCurrentPath(HOTSPOTFINDERURL_V1_PATH))
                {
                    mHotspotFinderUrl = getText();
                }
                else if (isCurrentPath(DIRECTORY_PATH))
                {        
                	// Directory closes after its child elements, so the fields filled from them
                	// are complete here; the reset then clears the ID, file name, media, account,
                	// icon, USID flag and auth format before the next Directory is read.
                	setDirInfo(mDirID, mDirFileName, mMedia, mAccount, mIcon, 
                			mUsidEnabled, mAuthFormat, mForcedAutoConnect, mDirAutoConnectStatus);
                    resetDirectoryFields();
                }
                else if (isCurrentPath(HOTSPOTFINDER_INAPP_PATH))
                {
                    mHotspotHostname = getText();
                }
                else if (isCurrentPath(HOTSPOTFINDER_WEB_BASED_PATH))
                {
                    mHotspotWebBasedUrl = getText();
                }
                else if (isCurrentPath(EMAILTO_PATH))
                {
                    mEmailSendTo = getText();
                }
                else if (isCurrentPath(EMAILTEXT_PATH))
                {
                    mEmailText = getText();
                }
                else if (isCurrentPath(ISEEL_PUBLIC_KEY_PATH))
                {
                    mISEELPublicKey = getText();
                }
                else if (isCurrentPath(ISEEL_KEY_VERSION_PATH))
                {
                    mISEELKeyVersion = getText();
                }
                else if (isCurrentPath(ISEEL_ALGORITHM_PATH))
                {
                    mISEELAlgorithm = getText();
                }
            
                break;
        }
        return true;
    }
    
    /**
     * USID goes back to true rather than false, matching the default for a missing Enabled
     * attribute.
     */
    private void resetDirectoryFields()
    {
        mDirID = null;
        mDirFileName = null;
        mMedia = null;
        mAccount = null;
        mIcon = null;
        mUsidEnabled = true;
        mAuthFormat = null;        
    }
    
    /**
     * Synchronized so that adding a record cannot interleave with the locked readers and
     * clearDirectories.
     */
    private synchronized void setDirInfo(String dirID, String dirFileName,
            String media, String acct, String icon, boolean usidEnabled, String authFormat, 
            boolean forceAutoConnect, DirectoryACValues dirAutoConnect)
    {
        IpassDirectoryRecord rec = new IpassDirectoryRecord(dirID, 
        													dirFileName, media, acct, icon, 
        													usidEnabled, authFormat, 
        													forceAutoConnect, 
        													dirAutoConnect);
        mDirList.add(rec);
    }
    
    public String getDialerIdUrl()
    {
    	// Null until a DialerIdServer URL element has closed.
    	return mDialerIdUrl;
    }

    /**
     * returns the list of AmIOn entries in the profile
     */
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        // Returns the list itself, so entries from any later parse show up in what the caller
        // holds.
        return mAmIOnList;
    }
    
    public String getHotspotFinderUrl()
    {
    	// Returns the default from the field initializer unless either HotspotFinderURL path was
    	// present.
    	return mHotspotFinderUrl;
    }

    public boolean isWifiAutoConnectEnabled()
    {
        // False unless auto connect is admin controlled and a wifi Network entry was read;
        // otherwise the stored Enabled flag decides.
        if (isAutoConnectAdminCotrolled() && mWifiAutoConnect != null)
        {
            return mWifiAutoConnect.isEnabled();
        }
        else
            return false;
    }
    
    /**
     * True when not admin controlled or without a wifi entry, so the option is shown by default.
     */
    public boolean showAutoConnectForWiFi()
    {
        if (isAutoConnectAdminCotrolled() && mWifiAutoConnect != null)
        {
            return mWifiAutoConnect.isDisplayEnabled();
        }
        else
            return true;
    }
    
    public synchronized ArrayList<IpassDirectoryRecord> getDirectoryList()
    {
        // The lock covers only fetching the reference; the caller gets the same list that
        // setDirInfo adds to and clearDirectories empties.
        return mDirList;
    }
    
    public synchronized void clearDirectories()
    {
        // Empties the records only; the per-directory parse fields and auto-connect flags keep
        // their values.
        mDirList.clear();
    }
    
    public IpassDirectoryRecord getDirInfo(String id)
    {
    	// Linear search in list order, so with duplicate IDs the first match wins. The recordFound
    	// flag is needed because ret still holds the last record inspected when no ID matches.
    	// Example: IDs A and B, id C, leaves ret at B but returns null; an empty list or a null id
    	// also gives null.
    	boolean recordFound = false;
    	
    	IpassDirectoryRecord ret = null;
    	
    	synchronized (EngineXml.this) 
		{
    		for (int j = 0, len = mDirList.size(); j < len; ++j)
            {
                ret = mDirList.get(j);
                
                if (ret.getDirectoryId().equals(id))
                {
                	recordFound = true;
                	
                    break;
                }
            }
		}
    	
    	if (recordFound)
    	{
    		return ret;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public boolean getProfileUSIDEnabled()
    {
    	return mUsidEnabled;
    }

    public boolean isAutoConnectAdminCotrolled()
    {
        return mAdminControlled;
    }
    
    public synchronized boolean hasForceAutoConnectDirectory()
    {
    	// Returns true at the first record with forced auto connect; an empty list gives false.
    	for(IpassDirectoryRecord dirRec: mDirList)
    	{
    		if (dirRec.getForcedAutoConnect())
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }

    // Returns enabled, disabled or no auto connect for the directory
    public DirectoryACValues dirEnabledAC()
    {
    	// Reads the current parse state, so during parsing it reflects the latest
    	// AutoConnectEligible seen.
    	if (mAdminControlledDir)
    	{
    		return (mDirAutoConnect)? DirectoryACValues.DIR_AC_ENABLED : DirectoryACValues.DIR_AC_DISABLED;	
    	}
    	
    	return DirectoryACValues.DIR_NO_AUTOCONNECT;
    }
    
    /**
     * Empty string, not null, when auto connect is not admin controlled or has no wifi entry.
     */
    public String mediaType()
    {
        // Same guard as isWifiAutoConnectEnabled; the media type is the attribute text as written,
        // such as WiFi.
        if (isAutoConnectAdminCotrolled() && mWifiAutoConnect != null)
        {
            return mWifiAutoConnect.getMediaType();
        }
        else
            return "";
    }
    
    public String getHotspotHostname()
    {
        return mHotspotHostname;
    }
    
    public String getHotspotWebBasedUrl()
    {
        return mHotspotWebBasedUrl;
    }

    public String getEmailSendTo()
    {
        return mEmailSendTo;
    }
    
    public String getEmailText()
    {
        return mEmailText;
    }
       
    public String getEmailTextResourceId()
    {
        // Null when no EmailText element with a ResourceID has been parsed.
        ResourceData rd = getSendLogsEmailData(EMAILTEXT);
        return (rd != null) ? rd.getResourceId() : null;
    }
    
    private ResourceData getSendLogsEmailData(String sendLogsType)
    {
        return mEmailTextMap.get(sendLogsType);
    }
    
    public boolean isAllowDefaultEmailText()
    {
        return mUseDefaultEmailText;
    }

    List<String> getPolicyFilesList()
    {
        // Returns the list object itself, whose contents a later PolicyList start tag clears.
        return mPolicyFilesList;
    }
    
    public boolean getMobileSQMEnabled()
    {
        return mMobileSQMEnabled;
    }

    public boolean getCredentialsCheck()
    {
        return mIsCredentialsCheckEnabled;
    }

    public boolean getProfileISEELSupported()
    {
        return mISEELSupported;
    }
    
    public void setProfileISEELSupported(boolean isEnabled)
    {
        // Overrides the value parsed from the ISEEL Supported attribute; parsing another ISEEL
        // element sets it again.
        mISEELSupported = isEnabled;
    }
    
    public String getISEELPublicKey()
    {
        return mISEELPublicKey;
    }
    
    public String getISEELKeyVersion()
    {
        return mISEELKeyVersion;
    }
    
    public boolean isAdminControlledACDirectory()
    {
    	return mAdminControlledDir;
    }
    
    public String getISEELAlgorithm()
    {
        return mISEELAlgorithm;
    }   
}
