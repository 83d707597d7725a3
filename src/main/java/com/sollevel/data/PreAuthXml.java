package com.sollevel.data;

import android.content.Context;

import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.preauth.data.PreAuthCondition;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.XmlVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is the java extension of the PreAuth XML file.
 * It parses the version info, the conditions and the networks with their actions.
 */
public class PreAuthXml extends XmlConfig
{
    /**
     * Log tag for this parser's messages.
     */
    private static final String TAG = "OM.PreAuthXml";
    
    // Prefix of the PreAuth version parameter returned by getVersion
    private static final String HTTP_PARAM_PREAUTH =  "&preauth=";
    
    /**
     * Set only when the PreAuth root tag has non-empty id, delimiter and version attributes; stays
     * null otherwise.
     */
    XmlVersionInfo mVersionInfo = null;
        
    /**
     * These three hold the element being parsed. Execute and PassCriteria attach to the latest
     * Action, and each Action attaches to the latest Network, so document order decides ownership.
     */
    PreAuthCondition mCondition = null;
    PreAuthAction mAction = null;
    PreAuthNetwork mPreAuthNetwork = null;
    
    // Preauth conditions as parsed from XML
    HashMap<String, PreAuthCondition> mPreAuthConditions = new HashMap<String, PreAuthCondition>();
    
    HashMap<String, PreAuthNetwork> mPreAuthNetworks = new HashMap<String, PreAuthNetwork>();
    
    // XML paths of specific element
    String [] PREAUTH_CONDITION_PATH = {"PreAuth", "Conditions", "Condition"}; 
    /**
     * PassCriteria text is taken only under this full nesting; a PassCriteria element anywhere
     * else is ignored.
     */
    String [] PREAUTH_PASS_CRITERIA_PATH = {"PreAuth", "Network", "Actions", "Action", "PassCriteria"}; 
    
    public static final OMFilename PREAUTH_CONFIG_FILENAME = new OMFilename("PreAuthV2", "XML");
    
    
    /**
     * Load the XML PreAuth configuration from the PreAuthV2.xml file and return its
     * version as a request parameter, or an empty string if there is none
     */
    public static String getVersion(Context context, Config.EnumFileLocation fileLocation)
    {
        // Open PreAuth file
        PreAuthXml preAuthXml = new PreAuthXml();
        
        // Only the one location passed in is searched.
        Config.EnumFileLocation [] fileLocations = {fileLocation};
        File file = Config.getInstance(context).findConfigFile(fileLocations, PREAUTH_CONFIG_FILENAME);
        FileInputStream fis = null;

        try
        {
            // Try reading immediately (will throw exception if not present)
            if (file != null)
            {
                try
                {
                    fis = new FileInputStream(file);
                    // Any exception while opening or parsing is logged and swallowed. Whatever was
                    // parsed before the failure is kept, so a version read from the root tag can
                    // still be returned.
                    preAuthXml.readXML(fis);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Could not find file... to load version");
                }
            }
        }
        finally
        {
            // fis is still null when no file was found or opening failed; it is passed to close
            // either way.
            Config.close(fis);
        }

        String version = "";
        if (preAuthXml.mVersionInfo != null)
            version = preAuthXml.mVersionInfo.getString();
        
        // Example: if the version info's string is "v", the result is "&preauth=v". No version
        // info or an empty string gives "".
        if (!StringUtil.isNullOrEmpty(version))
            return HTTP_PARAM_PREAUTH + version;
        else
            return "";
    }
    

    /**
     * Fetch the preauth condition for the id passed
     */
    public PreAuthCondition getPreAuthCondition(String id)
    {
        // An empty map and an unknown id both give null.
        if (mPreAuthConditions.size() > 0)
            return mPreAuthConditions.get(id);
        else
            return null;
    }
    
    /**
     * Fetch the preauth network for the name passed
     */
    public PreAuthNetwork getPreAuthNetwork(String name)
    {
        if (mPreAuthNetworks.size() > 0)
            return mPreAuthNetworks.get(name);
        else
            return null;
    }
    
    /**
     * Parse preAuth version info
     */
    public void parseVersionInfo(XmlPullParser xmlParser)
    {
        // Parse the id, delimiter and full version string information from the preAuth xml
        String id = xmlParser.getAttributeValue(null, "id");
        String delimiter = xmlParser.getAttributeValue(null, "delimiter");
        String versionStr = xmlParser.getAttributeValue(null, "version"); 

        if (!(StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(delimiter) || StringUtil.isNullOrEmpty(versionStr)))
        {
            mVersionInfo = new XmlVersionInfo(id, delimiter, versionStr);
        }
    }

    /**
     * Called specifically for each embedded XML that is parsed
     */
    @Override
    protected boolean processXml(XmlPullParser xmlParser)
            throws IOException, XmlPullParserException
    {
        // Never set to false, so every event is accepted.
        boolean validXml = true;
        String name = xmlParser.getName();
        switch (xmlParser.getEventType())
        {
            case (XmlPullParser.START_TAG):
                if (name.equals("PreAuth"))
                {
                    parseVersionInfo(xmlParser);
                }
                else if (name.equals("Condition"))
                {
                    mCondition = new PreAuthCondition();
                    mCondition.id = StringUtil.null2Empty(xmlParser.getAttributeValue("", "id"));
                    mCondition.state = StringUtil.null2Empty(xmlParser.getAttributeValue("", "state"));
                    mCondition.type = StringUtil.null2Empty(xmlParser.getAttributeValue("", "type"));
                    mCondition.value = StringUtil.null2Empty(xmlParser.getAttributeValue("", "value"));
                    mCondition.path = StringUtil.null2Empty(xmlParser.getAttributeValue("", "path"));

                    // A later Condition with the same id replaces the earlier one. A missing id is
                    // stored under whatever null2Empty returns.
                    mPreAuthConditions.put(mCondition.id, mCondition);
                }
                else if (name.equals("Network"))
                {
                    mPreAuthNetwork = new PreAuthNetwork();
                    mPreAuthNetwork.networkName = StringUtil.null2Empty(xmlParser.getAttributeValue("", "name"));
                    mPreAuthNetwork.matchType = StringUtil.null2Empty(xmlParser.getAttributeValue("", "matchType"));
                    mPreAuthNetwork.followHTMLRedirect = getBoolean(StringUtil.null2Empty(xmlParser.getAttributeValue("", "followHTMLRedirect")));
                    mPreAuthNetwork.userAgent = StringUtil.null2Empty(xmlParser.getAttributeValue("", "userAgent"));
                }
                else if (name.equals("Action"))
                {
                    mAction = new PreAuthAction();
                    // A Network enters mPreAuthNetworks only when its first Action starts, so a
                    // Network without Actions is never stored. Re-putting the same object for each
                    // later Action changes nothing. A later Network with the same name replaces
                    // the earlier one.
                    mPreAuthNetwork.actions.add(mAction);
                    
                    // Update mPreAuthNetworks to include the most up to date PreAuthNetwork information
                    mPreAuthNetworks.put(mPreAuthNetwork.networkName, mPreAuthNetwork);   
                }
                else if (name.compareTo("Execute") == 0)
                {
                    mAction.execute.command = StringUtil.null2Empty(xmlParser.getAttributeValue("", "command"));
                    mAction.execute.value = StringUtil.null2Empty(xmlParser.getAttributeValue("", "value"));
                    mAction.execute.nextCommand = StringUtil.null2Empty(xmlParser.getAttributeValue("", "nextCommand"));
                }
                break;
            case (XmlPullParser.END_TAG):
                if (isCurrentPath(PREAUTH_PASS_CRITERIA_PATH))
                {
                    // Text is read at the end tag, once the element's content has been collected,
                    // and goes to the most recent Action.
                    mAction.passCriteria = StringUtil.null2Empty(getText());
                }               
                break;
        }

        return validXml;
    }

    /**
     * Get true/false for yes/no
     */
    private boolean getBoolean(String value)
    {
        // Only "Yes", in any case, gives true; a missing or any other value gives false.
        if (!StringUtil.isNullOrEmpty(value) && value.equalsIgnoreCase("Yes"))
            return true;
        else
            return false;
    }
}
