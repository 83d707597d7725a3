/*
 * Reads network filter entries from policy XML and stores each one through a
 * ManualLoginNetworkHelper. processXml records a NetworkFilter's Action and Type at its start tag,
 * then each nested Network's ssid and mac at that Network's start tag. At the Network end tag it
 * hands the four values to the helper and then clears ssid and mac. readXML wraps the whole parse
 * in one helper transaction, and the static helpers find which policy files exist under the
 * current profile folder or the pending update folder.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.data.ManualLogin.ManualLoginNetworkHelper;
import com.sollevel.util.Log;
import com.sollevel.util.MacAddressUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManualLoginParser extends XmlConfig
{
    private static final String TAG = "OM.BlacklistParser";
    /**
     * Receives every insert and the transaction calls; it is supplied by the constructor and not
     * replaced afterwards.
     */
    protected ManualLoginNetworkHelper mBlacklistNwrkHelper;

    public static final String      FILTER_TYPE_DO_NOT_SHOW_IPASS   = "DoNotShowAsiPass";           //corresponds to Type attribute
    public static final String      FILTER_ACTION_MANUAL_NETWORK_LOGIN  = "ManualNetworkLogin";               //corresponds to Action attribute
    public static final String      FILTER_ACTION_BLACK_LIST        = "BlackList";	
    private final String            CANNED_POLICY                   = "CannedPolicy";	
    
    //for supporting the empty mac address string in the blacklistCurationPolicy
    public static final String      ANY                             = "any";

    private static final OMFilename FILENAME = new OMFilename("GlobalCMPolicy", "XML");
    private static final OMFilename CM_FILENAME = CMPolicyXml.FILENAME;

    private final String            CMPOLICY            = "CMPolicy";
    private final String            NETWORK_FILTER      = "NetworkFilter";
    private final String            NETWORK_S           = "Networks";
    private final String            NETWORK             = "Network";
    
    /**
     * isCurrentPath matches these against the element nesting, so a Network element counts only
     * inside CMPolicy/CannedPolicy/NetworkFilter/Networks.
     */
    private final String[]          NETWORK_FILTER_PATH = {CMPOLICY, CANNED_POLICY, NETWORK_FILTER};
    private final String[]          NETWORK_LIST_ITEM   = {CMPOLICY, CANNED_POLICY, NETWORK_FILTER, NETWORK_S, NETWORK};
    
    private final String            NETWORK_FILTER_TYPE = "Type";
    private final String            NETWORK_FILTER_ACTION = "Action";
    
    private final String            SSID = "ssid";
    private final String            MAC = "mac";
    
    /**
     * Parse state carried between events: the filter values live from a NetworkFilter start tag to
     * its end tag, and the network values from a Network start tag to its end tag.
     */
    private String mFilterAction = "";
    private String mFilterType = "";
    private String mSsid = "";
    private String mMac = "";
    
    public ManualLoginParser(ManualLoginNetworkHelper helper)
    {
        super();
        mBlacklistNwrkHelper     = helper;        
    }

    /**
     * Returns paths of the policy files that exist in the chosen folder, and Custom files win
     * outright. If either file exists under Custom, no standard path is added even when standard
     * files exist. Example: only the Custom CM_FILENAME file and the standard FILENAME file exist,
     * so the list holds just the Custom path. The list is empty when nothing exists.
     */
    public static ArrayList<String> getBlacklistNetworkFile(Context context, 
            boolean forCurrentProfile)    
    {
        ArrayList<String> filePathList = new ArrayList<String>();
        try
        {
            String customPolicyFilePath=null;
            String customGlobalCMFilePath=null;
            
            String standardPolicyFilePath=null;
            String standardGlobalCMFilePath = null;
            
            // The true case reads the active Profile folder and the false case reads the
            // Profile_update folder; the two branches differ only in that folder name.
            if (forCurrentProfile)
            {
              // OMFilename.toString yields the full name, so for FILENAME this path ends in
              // /Custom/GlobalCMPolicy.XML.
              customPolicyFilePath      = String.valueOf(context.getDir("Profile", Context.MODE_PRIVATE)) + 
                                            "/Custom/" + FILENAME;
              customGlobalCMFilePath    = String.valueOf(context.getDir("Profile", Context.MODE_PRIVATE)) + 
                                            "/Custom/" + CM_FILENAME;
              standardPolicyFilePath    = context.getDir("Profile",Context.MODE_PRIVATE) + 
                                            "/" + FILENAME;
              standardGlobalCMFilePath  = context.getDir("Profile",Context.MODE_PRIVATE) +
                                            "/" + CM_FILENAME;
            }
            else
            {
              customPolicyFilePath      = String.valueOf(context.getDir("Profile_update", 
                                            Context.MODE_PRIVATE)) + "/Custom/" + FILENAME;
              customGlobalCMFilePath    = String.valueOf(context.getDir("Profile_update", 
                                            Context.MODE_PRIVATE)) + "/Custom/" + CM_FILENAME;
              standardPolicyFilePath    = context.getDir("Profile_update",
                                            Context.MODE_PRIVATE) + "/" + FILENAME;
              standardGlobalCMFilePath  = context.getDir("Profile_update",
                                            Context.MODE_PRIVATE) + "/" + CM_FILENAME;
            }
 
            File customPolicyFile = new File(customPolicyFilePath);
            File standardPolicyFile = new File(standardPolicyFilePath);
            File customGlobalCMFile = new File(customGlobalCMFilePath);
            File standardGlobalCMFile = new File(standardGlobalCMFilePath);
            
            if (customPolicyFile.exists() || customGlobalCMFile.exists())
            {
                if (customPolicyFile.exists())
                    filePathList.add(customPolicyFilePath);
                if (customGlobalCMFile.exists())
                    filePathList.add(customGlobalCMFilePath);
            }
            else if (standardPolicyFile.exists() || standardGlobalCMFile.exists())
            {
                if (standardPolicyFile.exists())
                    filePathList.add(standardPolicyFilePath);
                if (standardGlobalCMFile.exists())
                    filePathList.add(standardGlobalCMFilePath);
            }
            else
                Log.i(TAG, "File for blacklist networks does not exist");
        }
        catch (Exception ex)
        {
            // Any exception is logged, and the paths collected so far are still returned.
            Log.i(TAG, ex.getMessage());
        }
        return filePathList;
    }

    /**
     * Returns false without touching the helper when ssid, Action or Type is null or empty; mac
     * may be empty. Otherwise it returns the helper's result, or false if the insert throws.
     */
    private boolean insertRecordInDb()
    {
        boolean rc = true;
        if (isNullOrEmpty(mSsid) || isNullOrEmpty(mFilterAction) || isNullOrEmpty(mFilterType))
        {
            rc = false;
        }
        else try
        {
            rc = mBlacklistNwrkHelper.insert(mSsid, mMac, mFilterAction, mFilterType);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            rc = false;
        }
        return rc;
    }
            
    /**
     * Every listed path is a non-empty string, so the first element already passes the test. The
     * result is true when either the current profile or the pending update folder has a policy
     * file.
     */
    public static boolean isAvailableGlobalCMPolicy(Context context)
    {
        boolean isAvailable = false;
        try
        {
            ArrayList<String> filePathListCurrentProfile 	= getBlacklistNetworkFile(context, true);
            ArrayList<String> filePathListNewProfile 		= getBlacklistNetworkFile(context, false);
            for (int i = 0; i < filePathListCurrentProfile.size(); i++)
            {
            	if((filePathListCurrentProfile.get(i)).length() > 0 || 
            			(filePathListNewProfile.get(i)).length() > 0)
            	{
            		isAvailable = true;
            		break;
            	}
            }
            // Any file in the update folder alone makes the result true, whatever the loop found.
            if (!filePathListNewProfile.isEmpty())
                isAvailable = true;
        }
        catch (Exception ex)
        {
            Log.i(TAG, ex.getMessage());
            isAvailable = false;
        }
        return isAvailable;
    }
    
    private boolean isNullOrEmpty(String info)
    {
        return (null == info || 0 == info.length()); 
    }
    
    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        boolean rc = true;
        int event = parser.getEventType();
        // Start tags capture attributes. getAttributeValue gives null for an absent attribute, so
        // a filter without Action or Type later fails the insert check.
        if (event == XmlPullParser.START_TAG)
        {
          if (isCurrentPath(NETWORK_FILTER_PATH))
          {          
            mFilterAction = parser.getAttributeValue(null, NETWORK_FILTER_ACTION);
            mFilterType = parser.getAttributeValue(null, NETWORK_FILTER_TYPE);
          }
          else if (isCurrentPath(NETWORK_LIST_ITEM))
          {
            // The mac attribute is converted with MacAddressUtil before it is kept; ssid is kept
            // as written.
            mSsid = parser.getAttributeValue(null, SSID);
            //update for Parsing MAC as well
			mMac = MacAddressUtil.convertToOMFormat(parser.getAttributeValue(null, MAC));
          }
          else
          {
          	//Do nothing
          }
        }
        else if (event == XmlPullParser.END_TAG)
        {
          // Resets to empty so that no Action or Type remains once the filter closes.
          if (isCurrentPath(NETWORK_FILTER_PATH)) 
          {
            // done with this group of Netowrks
            mFilterAction = "";
            mFilterType = "";
          }
          else if (isCurrentPath(NETWORK_LIST_ITEM))
          {
            // The insert runs at the end tag, after the enclosing filter's Action and Type are
            // already set. A rejected or failed entry does not stop the parse.
            insertRecordInDb();
            mSsid = "";
            //update for Parsing MAC as well
			mMac = "";
          }
          else
          {
          	//Do nothing
          }
        }
        // Always returns true; parser errors reach the caller as exceptions.
        return rc;
    }
 
    
    @Override
    public void readXML(InputStream is) throws IOException
    {
        try
        {
          // All inserts from one document share one transaction. setTransactionSuccessful is
          // reached only if super.readXML returns normally, and endTransaction runs in every case.
          mBlacklistNwrkHelper.beginTransaction();
          super.readXML(is);
          mBlacklistNwrkHelper.setTransactionSuccessful();
        }
        catch(IOException ioex)
        {
          Log.e(TAG, ioex.getMessage());
          // IOExceptions are rethrown after logging, while any other exception is logged and
          // swallowed, so the caller sees only I/O failures.
          throw ioex;
        }
        catch(Exception ex)
        {
          Log.e(TAG, ex.getMessage());
        }
        finally
        {
          mBlacklistNwrkHelper.endTransaction();          
        }
    }
}
