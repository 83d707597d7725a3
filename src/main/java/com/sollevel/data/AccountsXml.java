/*
 * Reads the per-account configuration XML and keeps the result in fields that the public getters
 * return. processXml handles one parser event at a time. On a start tag it reads attributes:
 * resource IDs and files, the UseDefault label decision, the account Name and the ACA Enabled
 * flag. On an end tag it reads element text into display texts, default values, booleans and the
 * domain list. Each setting therefore keeps its initial default until a matching element is seen.
 * setUpAutoAssignedAccounts can overwrite a subset of the parsed fields, and whichever runs last
 * wins.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Accounts.xml that defines the attributes
 * for the accounts set up with the core.
 * 
 */
public class AccountsXml extends XmlConfig {
	
	//file name
	public final static OMFilename FILENAME = new OMFilename("Accounts", "XML");

	//elements
	private final String ACCOUNT = "Account";
	/**
	 * Element names used to build the paths below; USERNAME, DOMAIN, PASSWORD, PREFIX and
	 * DESCRIPTION also act as keys into mAccountData.
	 */
	private final String ACCOUNTS = "Accounts";
	private final String ALLOW_EDIT_CACHE = "AllowEditCache";
	private final String ALLOW_MODIFY = "AllowModify";
	private final String ATTRIBUTES = "Attributes";
	private final String AUTH_FORMAT = "AuthFormat";
	private final String CACHE = "Cache";
	private final String DEFAULT_VALUE = "DefaultValue"; 
	private final String DISPLAY = "Display"; 
	private final String DISPLAY_TEXT = "DisplayText";
	private final String DOMAIN = "Domain";
	private final String LIST = "List"; 
	private final String NAME = "Name";
	private final String PASSWORD = "Password";
	private final String PREFIX = "Prefix";
	private final String SHOW = "Show";
	private final String TYPE = "Type";
	private final String USERNAME = "Username";
	private final String VALUE = "Value";
	private final String USE_DEFAULT = "UseDefault";
	private final String RESOURCE_FILE = "ResourceFile";
    private final String RESOURCE_ID = "ResourceID";
    private final String DESCRIPTION = "Description";
    private final String PREAUTHVALIDATION = "PreAuthValidation";
    private final String ACA = "ACA";
    
	//element paths
	private final String[] MASTER_ACCOUNT = {ACCOUNTS, ACCOUNT};
	/**
	 * Each path lists element names from the root Accounts element downwards, and processXml tests
	 * them against the parser position with isCurrentPath.
	 */
	private final String[] ACCOUNT_DISPLAY_TEXT_PATH = {ACCOUNTS, ACCOUNT, DISPLAY_TEXT};
	private final String[] ACCOUNT_DESCRIPTION_PATH = {ACCOUNTS, ACCOUNT, DESCRIPTION};
	private final String[] PREFIX_SHOW_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PREFIX, DISPLAY, SHOW};
	private final String[] PREFIX_ALLOW_MODIFY_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PREFIX, DISPLAY, ALLOW_MODIFY};
	private final String[] PREFIX_DISPLAY_TEXT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PREFIX, DISPLAY, DISPLAY_TEXT};
	private final String[] PREFIX_DEFAULT_VALUE_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PREFIX, DEFAULT_VALUE}; 
	private final String[] USERNAME_DEFAULT_VALUE_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, USERNAME, DEFAULT_VALUE}; 
	private final String[] PASSWORD_DEFAULT_VALUE_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PASSWORD, DEFAULT_VALUE}; 
	/**
	 * Ends at the Domain element itself and is checked only on start tags, so the mere presence of
	 * a Domain element is recorded.
	 */
	private final String[] DOMAIN_ELEMENT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, DOMAIN};
	
	private final String[] DOMAIN_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, DOMAIN, LIST, VALUE};
	private final String[] SHOW_DOMAIN_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, DOMAIN, DISPLAY, SHOW};
	private final String[] AUTH_FORMAT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, AUTH_FORMAT};
	private final String[] ALLOW_MODIFY_USERNAME_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, USERNAME, DISPLAY, ALLOW_MODIFY};
	private final String[] ALLOW_MODIFY_DOMAIN_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, DOMAIN, DISPLAY, ALLOW_MODIFY};
	private final String[] ALLOW_MODIFY_PASSWORD_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PASSWORD, DISPLAY, ALLOW_MODIFY};
	/**
	 * Unlike the other AllowModify paths, this one sits under Password/Cache rather than
	 * Password/Display.
	 */
	private final String[] ALLOW_EDIT_CACHE_PATH ={ACCOUNTS, ACCOUNT, ATTRIBUTES, PASSWORD, CACHE, ALLOW_EDIT_CACHE};
	private final String[] USERNAME_DISPLAY_TEXT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, USERNAME, DISPLAY, DISPLAY_TEXT};
	private final String[] DOMAIN_DISPLAY_TEXT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, DOMAIN, DISPLAY, DISPLAY_TEXT};
	private final String[] PASSWORD_DISPLAY_TEXT_PATH = {ACCOUNTS, ACCOUNT, ATTRIBUTES, PASSWORD, DISPLAY, DISPLAY_TEXT};
	/**
	 * PreAuthValidation and ACA are direct children of Accounts, not of an Account element.
	 */
	private final String[] PREAUTHVALIDATION_PATH = {ACCOUNTS, PREAUTHVALIDATION};
	private final String[] ACA_PATH = {ACCOUNTS, ACA};

	//Parser variables
	private String mPrefix = "";
	/**
	 * Gets one entry per Domain/List/Value end tag, in document order; duplicates are kept, and
	 * values from several Account elements accumulate in the same list.
	 */
	private ArrayList<String> mDomainList = new ArrayList<String>();
	/**
	 * These defaults stand when the matching element is absent: the domain is shown, and username,
	 * domain and password are editable, while the prefix is hidden and locked.
	 */
	private boolean mShowDomain = true;
	private boolean mShowPrefix = false;
	private boolean mAllowModifyUsername = true, mAllowModifyDomain = true;
	private boolean mAllowModifyPassword = true, mAllowModifyPrefix = false;
	private boolean mAllowEditCache = true;
	/**
	 * Each flag is set at its DisplayText start tag; when true, the matching end tag skips its
	 * text, so that display text stays "".
	 */
	private boolean mUseDefaultUserLabel = false, mUseDefaultPaswordLabel = false,
					mUseDefaultDomainLabel = false, mUseDefaultPrefixLabel = false;
	private String mPrefixDisplayText = "",
				   mUsernameDisplayText = "",
				   mDomainDisplayText = "",
				   mPasswordDisplayText = "";

	/**
	 * Becomes true as soon as any Prefix/Display/Show element ends, whatever value it holds.
	 */
	private boolean mUsingPrefix = false;

	private String mUsernameDefaultValue = "";
	private String mPasswordDefaultValue = "";
	/**
	 * Kept unless an AuthFormat element replaces it or setUpAutoAssignedAccounts overwrites it.
	 */
	private String mAauthFormat = "%a%u@%d";
	private String mAccountDisplayText = "";
	private String mAccountName = "";
    /**
     * Filled only from the ResourceFile attribute of the username DisplayText; the other
     * ResourceFile attributes go only into their own ResourceData entries.
     */
    private String mResourceFileName = "";
    private String mAccountDescription = "";
    
    //Auto assigned accounts variables
    private boolean mDomainConfigured = false;
    /**
     * These flags are also overwritten by setUpAutoAssignedAccounts.
     */
    private boolean mIsPreAuthValidationEnabled = false;
    /**
     * During parsing this can only change from false to true.
     */
    private boolean mIsAcaEnabled = false;
	
	//last attribute value read while parsing
    String tmpValue;
    
    /**
     * A later element with the same key replaces the earlier ResourceData, so with several Account
     * elements the last one wins.
     */
    Map<String, ResourceData> mAccountData;
    
    private ResourceData getAccountData(String key){
    	return mAccountData.get(key);
    }
    
    /**
     * Passes a null namespace, so the attribute is matched by plain name; XmlPullParser returns
     * null when the attribute is missing.
     */
    private String getAttributeValue(XmlPullParser p, String attr){
        return p.getAttributeValue(null, attr);
    }
    
	public AccountsXml()
	{
        mAccountData = new HashMap<String, ResourceData>();
	}
	
	public String accountDisplayText()
	{
		return mAccountDisplayText;
	}

	public boolean allowDefaultDomainlabel(){
	    return mUseDefaultDomainLabel;
    }
	
	public boolean allowDefaultPasswordlabel(){
	    return mUseDefaultPaswordLabel;
	}
	
	public boolean allowDefaultPrefixlabel(){
	    return mUseDefaultPrefixLabel;
    }
	
	public boolean allowDefaultUserlabel(){
	    return mUseDefaultUserLabel;
	}
	
	public boolean allowEditCache()
	{
		return mAllowEditCache;
	}
	
	public boolean allowModifyDomain()
	{
		return mAllowModifyDomain;
	}
	
	public boolean allowModifyPassword()
	{
		return mAllowModifyPassword;
	}
	
	public boolean allowModifyPrefix()
	{
		return mAllowModifyPrefix;
	}
	
	public boolean allowModifyUsername()
	{ 
		return mAllowModifyUsername;
	} 

	public String domainDisplayText()
	{
		return mDomainDisplayText;
	}

	/**
	 * Returns "" when no Description element was seen, whereas the other resource-ID getters
	 * return null in that case.
	 */
	public String getAccDescriptionResourceId(){
		ResourceData data = getAccountData(DESCRIPTION);
		return (data != null) ? data.getResourceId() : "";
	}
	
	public String getAccountDescription(){
		return mAccountDescription;
	}
	
	public String getAccountName(){
		return mAccountName;
	}
	
	public String getAuthFormat()
	{
		return mAauthFormat;
	}

	/**
	 * Returns the internal list itself, not a copy, so any change a caller makes alters this
	 * object's state.
	 */
	public ArrayList<String> getDomainList()
	{
		return mDomainList;
	}
	
	public String getDomainResourceId()
	{
		ResourceData data = getAccountData(DOMAIN);
		return (data != null) ? data.getResourceId() : null;
	}

    public boolean getIsAcaEnabled(){
    	return mIsAcaEnabled;
    }
	
	public boolean getIsPreAuthValidationEnabled(){
		return mIsPreAuthValidationEnabled;        
	}
	
	public String getPasswordResourceId(){
		ResourceData data = getAccountData(PASSWORD);
		return (data != null) ? data.getResourceId() : null;
	}

	public String getPrefix(){
		return mPrefix;
	}

	public String getPrefixResourceId(){
		ResourceData data = getAccountData(PREFIX);
		return (data != null) ? data.getResourceId() : null;
	}

    public String getResourceFilename(){
    	return mResourceFileName;
    }
    
	public String getUsernameResourceId(){
		ResourceData data = getAccountData(USERNAME);
		return (data != null) ? data.getResourceId() : null;
	}

	public boolean isDomainConfigured(){
		return mDomainConfigured;
	}
	
	public String passwordDefaultValue()
	{
		return mPasswordDefaultValue;
	}

	public String passwordDispalyText()
	{
		return mPasswordDisplayText;
	}

	public String prefixDisplayText()
	{
		return mPrefixDisplayText;
	}

	/**
	 * Values carried in attributes are taken on START_TAG, and values carried in element text on
	 * END_TAG through getText or getBoolean. Any other event type is ignored, and the method
	 * returns true in every case.
	 */
	@Override
	protected boolean processXml(XmlPullParser p)
			throws IOException, XmlPullParserException {

		ResourceData data;
		
		String cachedValue = "";

		switch (p.getEventType())
		{
			case XmlPullParser.START_TAG:
				// The UseDefault decision has to be read here at the start tag, because the
				// END_TAG branch for the same path relies on it to decide whether to keep the
				// text.
				if (isCurrentPath(USERNAME_DISPLAY_TEXT_PATH)) {
				    mUseDefaultUserLabel = useDefaultResourceValue(p);
				    data = new ResourceData();
				    tmpValue = getAttributeValue(p, RESOURCE_ID); data.setResourceId(tmpValue);
		            tmpValue = getAttributeValue(p, RESOURCE_FILE); data.setResourceFileName(tmpValue);
		            // Only the username label sets the file name that getResourceFilename reports.
		            mResourceFileName = tmpValue;
		            mAccountData.put(USERNAME, data);
				} else if (isCurrentPath(DOMAIN_DISPLAY_TEXT_PATH)) {
                    mUseDefaultDomainLabel = useDefaultResourceValue(p);
                    data = new ResourceData();
                    tmpValue = getAttributeValue(p, RESOURCE_ID); data.setResourceId(tmpValue);
                    tmpValue = getAttributeValue(p, RESOURCE_FILE); data.setResourceFileName(tmpValue);
                    mAccountData.put(DOMAIN, data);
                } else if (isCurrentPath(PASSWORD_DISPLAY_TEXT_PATH)) {
                    mUseDefaultPaswordLabel = useDefaultResourceValue(p);
                    data = new ResourceData();
                    tmpValue = getAttributeValue(p, RESOURCE_ID); data.setResourceId(tmpValue);
                    tmpValue = getAttributeValue(p, RESOURCE_FILE); data.setResourceFileName(tmpValue);
                    mAccountData.put(PASSWORD, data);
                } else if (isCurrentPath(MASTER_ACCOUNT)){
                	mAccountName = getAttributeValue(p, NAME);
                } else if (isCurrentPath(ACCOUNT_DESCRIPTION_PATH)) {
                    data = new ResourceData();
                    tmpValue = getAttributeValue(p, RESOURCE_ID); data.setResourceId(tmpValue);
                    tmpValue = getAttributeValue(p, RESOURCE_FILE); data.setResourceFileName(tmpValue);
                    mAccountData.put(DESCRIPTION, data);
                } else if (isCurrentPath(DOMAIN_ELEMENT_PATH)) {
                    mDomainConfigured = true;
                } else if (isCurrentPath(PREFIX_DISPLAY_TEXT_PATH)){
                    mUseDefaultPrefixLabel = useDefaultResourceValue(p);
                    data = new ResourceData();
                    tmpValue = getAttributeValue(p, RESOURCE_ID); data.setResourceId(tmpValue);
                    tmpValue = getAttributeValue(p, RESOURCE_FILE); data.setResourceFileName(tmpValue);
                    mAccountData.put(PREFIX, data);
                } else if (isCurrentPath(ACA_PATH)){
                	// The Enabled attribute is compared case-insensitively with "yes", so "YES"
                	// enables ACA. Any other value leaves the flag as it was.
                	cachedValue = StringUtil.null2Empty(getAttributeValue(p, "Enabled"));
					if (cachedValue.equalsIgnoreCase("yes"))
						this.mIsAcaEnabled = true;
                }
				break;
			case XmlPullParser.END_TAG:
				// Each branch maps one element's text to a field, and an element matching none of
				// the paths is skipped.
				if (isCurrentPath(PREFIX_DEFAULT_VALUE_PATH))
					mPrefix = getText();
				else if (isCurrentPath(DOMAIN_PATH))
					mDomainList.add(getText());
				else if (isCurrentPath(SHOW_DOMAIN_PATH))
					mShowDomain = getBoolean();
				else if (isCurrentPath(ALLOW_MODIFY_USERNAME_PATH))
					mAllowModifyUsername = getBoolean();
				else if (isCurrentPath(ALLOW_MODIFY_DOMAIN_PATH))
					mAllowModifyDomain = getBoolean();
				else if (isCurrentPath(ALLOW_MODIFY_PASSWORD_PATH))
					mAllowModifyPassword = getBoolean();
				else if (isCurrentPath(PREFIX_SHOW_PATH)){
				    // Show set to false still makes usingPrefix true while showPrefix becomes
				    // false, so usingPrefix only records that the element exists.
				    mUsingPrefix = true;
					mShowPrefix = getBoolean();
				}
				else if (isCurrentPath(PREFIX_ALLOW_MODIFY_PATH))
					mAllowModifyPrefix = getBoolean();
				else if (isCurrentPath(PREFIX_DISPLAY_TEXT_PATH))
					mPrefixDisplayText = getText();
				else if (isCurrentPath(USERNAME_DEFAULT_VALUE_PATH))
					mUsernameDefaultValue = getText();
				else if (isCurrentPath(PASSWORD_DEFAULT_VALUE_PATH))
					mPasswordDefaultValue = getText();
				else if (isCurrentPath(USERNAME_DISPLAY_TEXT_PATH))
				{
				    // mUseDefaultUserLabel was set at this element's start tag, so a label marked
				    // to use the default never stores its text.
				    if (!mUseDefaultUserLabel)
				        mUsernameDisplayText = getText();
				}
				else if (isCurrentPath(DOMAIN_DISPLAY_TEXT_PATH))
				{
                    if (!mUseDefaultDomainLabel)
                        mDomainDisplayText = getText();
				}
				else if (isCurrentPath(PASSWORD_DISPLAY_TEXT_PATH))
				{
                    if (!mUseDefaultPaswordLabel)
                        mPasswordDisplayText = getText();
				}
				else if (isCurrentPath(ALLOW_EDIT_CACHE_PATH))
					mAllowEditCache = getBoolean();
				else if ( isCurrentPath(AUTH_FORMAT_PATH))
					mAauthFormat = getText();
				else if (isCurrentPath(ACCOUNT_DISPLAY_TEXT_PATH))
					mAccountDisplayText = getText();
                else if(isCurrentPath(ACCOUNT_DESCRIPTION_PATH))
                    mAccountDescription = getText();
                else if (isCurrentPath(PREAUTHVALIDATION_PATH)) {
                    // The stored value is the one getBoolean returns for this element's text.
                    mIsPreAuthValidationEnabled = false;
                    mIsPreAuthValidationEnabled = getBoolean();
                }
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Overwrites seven parsed fields with the given values and leaves all others, such as the
	 * domain list, display texts and username/password modify flags, untouched. If parsing runs
	 * after this call, any matching elements replace these values again.
	 */
	public void setUpAutoAssignedAccounts(boolean allowModifyPrefix, String prefix,  boolean domainConfigured, boolean isAcaEnabled, boolean isPreAuthValidationEnabled, String authFormat, String resourceFileName ) {
		mDomainConfigured = domainConfigured;
		mPrefix = prefix;
		mAllowModifyPrefix = allowModifyPrefix; 
		mIsAcaEnabled = isAcaEnabled;
		mIsPreAuthValidationEnabled = isPreAuthValidationEnabled;
		mAauthFormat = authFormat;
		mResourceFileName = resourceFileName;
	}
	
	public boolean showDomain()
	{
		return mShowDomain;
	}
	
	public boolean showPrefix()
	{
		return mShowPrefix;
	}

	public String usernameDefaultValue()
	{
		return mUsernameDefaultValue;
	}
	
	public String usernameDisplayText()
	{
		return mUsernameDisplayText;
	}

	/**
	 * Differs from showPrefix: this reports that a Prefix/Display/Show element was present, and
	 * showPrefix reports its boolean value.
	 */
	public boolean usingPrefix()
	{
		return mUsingPrefix;
	}
}
