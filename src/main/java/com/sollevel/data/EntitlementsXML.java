/*
 * Parses an entitlements XML document, one event per call, into four header attributes and a list
 * of entitlement records. processXml reads the header attributes from the start tag of the
 * Entitlements element. It fills a working EntitlementData from the end tags of that element's
 * child elements. The end tag of each Entitlement element appends the working object to
 * mEntitlements and starts a new one. The getters report only what the parser has reached so far,
 * so they are meant to be read after parsing.
 */
package com.sollevel.data;

import com.sollevel.entitlements.data.IEntitlementData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EntitlementsXML extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("Entitlements", "XML");

    private final String ACTIVATIONDATA = "ActivationData";
    private final String RESULT = "Result";
    private final String ENTITLEMENTS = "Entitlements"; 
        private final String COMPANY_ID = "companyId";
        private final String ENABLED = "enabled";
        private final String PROFILE_ID = "profileId";
        private final String VERSION = "version";
        
        private final String ENTITLEMENT = "Entitlement";
            private final String ID = "UserEntitlementId";
            private final String TITLE = "title";
            private final String DESCRIPTION = "description";
            private final String NETWORKS_PACK_VALUE = "networkPacksValue";
            private final String TOKEN = "token";
            private final String DURATION = "duration";
            private final String VALIDITY_TYPE = "validityType";
            private final String STARTED_AT = "startedAt";
            private final String EXPIRE_ON = "expireOn";

    /**
     * This is a one-element path, unlike the entitlement paths below, which sit under
     * ActivationData and Result, so the header attributes are read only where the path check
     * accepts Entitlements on its own.
     */
    private final String[] ENTITLEMENTS_PATH = {ENTITLEMENTS};
    private final String[] ACTIVATION_ENTITLEMENT_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT};
    /**
     * Each field path extends ACTIVATION_ENTITLEMENT_PATH by one child name, so a value is taken
     * only from a direct child of an Entitlement element.
     */
    private final String[] ID_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, ID};
    private final String[] TITLE_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, TITLE};
    private final String[] DESCRIPTION_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, DESCRIPTION};
    private final String[] NETWORKS_PACK_VALUE_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, NETWORKS_PACK_VALUE};
    private final String[] TOKEN_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, TOKEN};
    private final String[] DURATION_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, DURATION};
    private final String[] VALIDITY_TYPE_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, VALIDITY_TYPE};
    private final String[] START_DATE_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, STARTED_AT};
    private final String[] EXPIRE_ON_PATH = {ACTIVATIONDATA, RESULT, ENTITLEMENTS, ENTITLEMENT, EXPIRE_ON};
    
    private String mCompanyId;
    private String mEnabled;
    private String mProfileId;
    private String mVersion;
    /**
     * Filled in document order by processXml; getEntitlements hands out this same list rather than
     * a copy, so callers see later additions and can change it.
     */
    private List<IEntitlementData> mEntitlements = new ArrayList<IEntitlementData>();
    
    /**
     * Working object for the entitlement being parsed; it is replaced by a fresh instance after
     * each one is added, so stored entries never share fields.
     */
    private EntitlementData entitlementData = new EntitlementData();

    private String getAttributeValue(XmlPullParser parser, String attrName)
    {
        // A null namespace looks the attribute up by its plain name, and XmlPullParser returns
        // null when it is absent, so any header field can end up null.
        return parser.getAttributeValue(null, attrName);
    }
    
    public String getCompanyId()
    {
        return mCompanyId;
    }
    
    public String getEnabled()
    {
        return mEnabled;
    }
    
    public List<IEntitlementData> getEntitlements()
    {
        return mEntitlements;
    }
    
    public String getProfileId()
    {
        return mProfileId;
    }
    
    public String getVersion()
    {
        return mVersion;
    }
    
    @Override
    protected boolean processXml(XmlPullParser xmlParser)
        throws IOException, XmlPullParserException
    {
        // Handles only the event the parser is positioned on, so each call does one step; the
        // result is always true.
        int eventType = xmlParser.getEventType();
        switch (eventType)
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPathIgnoresCase(ENTITLEMENTS_PATH))
            {
                // Attributes are available only on the start tag; a later matching Entitlements
                // start tag overwrites all four values.
                mCompanyId = getAttributeValue(xmlParser, COMPANY_ID);
                mEnabled = getAttributeValue(xmlParser, ENABLED);
                mProfileId = getAttributeValue(xmlParser, PROFILE_ID);
                mVersion = getAttributeValue(xmlParser, VERSION);
            }
            break;
        // Values are taken on end tags, after the element's content has been read.
        case XmlPullParser.END_TAG:
            if(isCurrentPathIgnoresCase(ID_PATH)) 
                entitlementData.mId = getText();
            else if(isCurrentPathIgnoresCase(TITLE_PATH)) 
                entitlementData.mTitle = getText();
            else if(isCurrentPathIgnoresCase(DESCRIPTION_PATH)) 
                entitlementData.mDescription = getText();
            else if(isCurrentPathIgnoresCase(NETWORKS_PACK_VALUE_PATH)) 
                entitlementData.mNetworkPacksValue = Long.parseLong(getText());
            else if(isCurrentPathIgnoresCase(TOKEN_PATH)) 
                entitlementData.mToken = getText();
            else if(isCurrentPathIgnoresCase(DURATION_PATH)) 
                entitlementData.mDuration = Long.parseLong(getText());
            else if(isCurrentPathIgnoresCase(VALIDITY_TYPE_PATH)) 
                entitlementData.mValidityType = getText();
            else if(isCurrentPathIgnoresCase(START_DATE_PATH)) 
                entitlementData.mStartDate = getText();
            else if(isCurrentPathIgnoresCase(EXPIRE_ON_PATH)) 
                entitlementData.mExpireOn = getText();
            else if(isCurrentPathIgnoresCase(ACTIVATION_ENTITLEMENT_PATH)) {
                mEntitlements.add(entitlementData);
                entitlementData = new EntitlementData();
            }
            break;
        }

        return true;
    }
    
    
    /**
     * Inner, non-static class holding one parsed entitlement; the enclosing parser writes its
     * fields directly, and IEntitlementData exposes them read-only.
     */
    public class EntitlementData implements IEntitlementData
    {
        private String mDescription;
        private long mDuration;
        private String mExpireOn;
        private String mId;
        private long mNetworkPacksValue;
        private String mStartDate;
        private String mStatus;
        private String mTitle;
        private String mToken;
        private String mValidityType;
        @Override
        public String getDescription()
        {
            return mDescription;
        }
        @Override
        public long getDuration()
        {
            return mDuration;
        }
        @Override
        public String getExpireOn()
        {
            return mExpireOn;
        }
        @Override
        public long getNetworkPacksValue()
        {
            return mNetworkPacksValue;
        }
        @Override
        public String getStartedAt()
        {
            return mStartDate;
        }
        @Override
        public String getTitle()
        {
            return mTitle;
        }
        @Override
        public String getToken()
        {
            return mToken;
        }
        @Override
        public String getUserEntitlementId()
        {
            return mId;
        }
        @Override
        public String getValidityType()
        {
            return mValidityType;
        }
        
    }
}
