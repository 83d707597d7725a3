/*
 * Holds one FHIS diagnostic record as string attributes and renders it as XML for an upload file.
 * Paths of files waiting to be sent live in a static list shared with SQMFhisHelper, which adds
 * scanned files and removes entries while sending; getFileName adds the path of each new file.
 * formatFhisRecordFields writes the non-empty extAttr1 to extAttr4 values as XML elements, then a
 * payload element whose body is the other fields as JSON, compressed by ZipUtil and
 * Base64-encoded.
 */
package com.sollevel.sqm;

import android.content.Context;
import android.util.Base64;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SQMFhisRecord extends SQMHashtable
implements SQMRecord
{
    
    private static String TAG = "OM.SQMFhisRecord";
    private static final long serialVersionUID = 3627546934383294805L;
    private static final String SQMDIR = "SQM";
    private static final String SQMFILE = "sqm_fhis.xml";
    private static final String SQMSENDFILE = "sending_sqm_fhis.xml";
    
    public static final String KEY_HTML_PAGE_SOURCE = "captivePageSource";
    public static final String KEY_CAPTIVE_PAGE_URL = "probeURL";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_BSSID = "bssid";
    public static final String KEY_REGEX = "regex";
    public static final String KEY_REGEX_MATCH = "regexMatch";
    public static final String KEY_FHIS_CONFIG = "fhisconfig";
    public static final String KEY_FHIS_ACTIONS_QUEUE = "fhisActionsQueue";
    
    public static final String EXTRA_ATT_1 = "extAttr1";
    public static final String EXTRA_ATT_2 = "extAttr2";
    public static final String EXTRA_ATT_3 = "extAttr3";
    public static final String EXTRA_ATT_4 = "extAttr4";
    public static final String PAYLOAD = "payload";
    public static final String DIAG = "diag";

    private static final String TYPE = "fhis";
    
    public static final int FHIS_SQM_RECORD_VERSION = 3;

    
    /**
     * Static, so every record and SQMFhisHelper see the same list of pending file paths; entries
     * are full paths.
     */
    public static List<String> mFileNameList = new ArrayList<String>();
    
    /**
     * Ignores null paths and paths already listed, so each file is queued once.
     */
    public static void addFile(String theFile)
    {
        if(mFileNameList != null
            && theFile != null
            && !mFileNameList.contains(theFile))
        {
            mFileNameList.add(theFile);
        }
    }
    
    public static boolean fileListContains(String str)
    {
        return mFileNameList.contains(str);
    }

    public static List<String> getFileNameList()
    {
        return mFileNameList;
    }

    
    /*Base 64 , compress payload*/
    private String getPayload()
    {
        // Holds only the eight captive-page keys; keys with empty values are left out of the JSON.
        JSONObject payloadObj = new JSONObject();
        
        setValue(payloadObj,KEY_CAPTIVE_PAGE_URL);
        setValue(payloadObj,KEY_HTML_PAGE_SOURCE);
        setValue(payloadObj,KEY_SSID);
        setValue(payloadObj,KEY_BSSID);
        setValue(payloadObj,KEY_REGEX_MATCH);
        setValue(payloadObj,KEY_REGEX);
        setValue(payloadObj,KEY_FHIS_CONFIG);
        setValue(payloadObj,KEY_FHIS_ACTIONS_QUEUE);
        
        // NO_WRAP keeps the Base64 text on one line inside the payload element.
        return Base64.encodeToString(ZipUtil.compress(payloadObj.toString()),Base64.NO_WRAP);
    }
    
    private void setValue(JSONObject jsonObject, String key)
    {
        try
        {
            // getAttribute returns the escaped value, so the JSON holds the same escaped text the
            // XML elements use.
            if(!StringUtil.isNullOrEmpty(getAttribute(key)))
            {
               jsonObject.put(key,getAttribute(key));
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG,e.getMessage());
        }
    }

    protected void addAttribute(StringBuffer sb, String key)
    {
        String value = getAttribute(key);
        // Missing and empty attributes produce no element; each element ends with a newline.
        if(value != null && value.length() > 0)
            sb.append(String.format("<%s>%s</%s>\n", key, value, key));
    }
    
    public long getCurrentUnixTime()
    {
        return System.currentTimeMillis() / 1000L;
    }

    public boolean appendFile()
    {
        return false;
    }

    public boolean containsAttribute(String name)
    {
        return containsKey(name);
    }

    public String getAtrributeValue(String name)
    {
        return get(name);
    }

    /**
     * Builds SSID-action-seconds-sqm_fhis.xml in the private SQM directory and appends that path
     * to the shared list if it is new, e.g. SSID "Cafe/Guest", action "X" at 1000 seconds gives
     * "Cafe_Guest-X-1000-sqm_fhis.xml".
     */
    public String getFileName(Context ctx)
    {
        
        long currentTime = getCurrentUnixTime();
        
        /*<SSID>-<Action>-UnixTimestamp>-sqm_fhis.xml */
        StringBuffer sb = new StringBuffer();
        sb.append(toFileNamePart(getAttribute(KEY_SSID)));
        sb.append("-");
        sb.append(getAttribute(EXTRA_ATT_2));
        sb.append("-");
        sb.append(currentTime);
        sb.append("-");
        sb.append(SQMFILE);
        
        
        int count = mFileNameList.size();
        File file = new File(ctx.getDir("SQM", Context.MODE_PRIVATE), sb.toString());
        if(mFileNameList != null && !mFileNameList.contains(file.toString()))
            mFileNameList.add(count, file.toString());
        return file.toString();
    }

    private static String toFileNamePart(String s)
    {
        // Slashes and backslashes would split the name into directories, so both become
        // underscores; a null SSID becomes "null".
        return s == null ? "null" : s.replace('/', '_').replace('\\', '_');
    }

    public String getFormattedRecord(Context ctx)
    {
        return formatFhisRecordFields();
    }
    
    
    String getPayloadNode()
    {
        // Forms something like :
        //<payload payloadType="fhis" version="3" timestamp="..."> Base64Encoded(compressed json payload) </payload>
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
            TYPE, FHIS_SQM_RECORD_VERSION, getCurrentUnixTime(),getPayload());
    }

    
    public String formatFhisRecordFields()
    {
        StringBuffer metaInfo = new StringBuffer(1024);
        addAttribute(metaInfo, EXTRA_ATT_1);
        addAttribute(metaInfo, EXTRA_ATT_2);
        addAttribute(metaInfo, EXTRA_ATT_3);
        addAttribute(metaInfo, EXTRA_ATT_4);
        
        // The attribute elements come first and the payload element last, all wrapped in sqmList
        // and diag.
        return String.format("<sqmList><diag>%s</diag></sqmList>", metaInfo.append(getPayloadNode()).toString());
    }

    public String getRecType()
    {
        return null;
    }

    public String getSQMLogFileName(Context ctx)
    {
        return getFileName(ctx);
    }

    public String getSubRecType()
    {
        return null;
    }

    public SQM_ERR_CODE setAttribute(String key, String value)
    {
        if(key == null || key.length() == 0)
            return SQMRecord.SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
        else
        {
            // Hashtable rejects null values, so a null value is stored as an empty string; an
            // empty or null key is refused with an error code.
            super.put(key, value != null ? value : "");
            return SQMRecord.SQM_ERR_CODE.ERR_SUCCESS;
        }
    }

    public void setRecType(String type)
    {
    }

    public void setSubRecType(String type)
    {

    }

}
