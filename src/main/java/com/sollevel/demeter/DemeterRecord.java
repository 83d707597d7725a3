/*
 * Builds one diagnostic record as XML text. A caller stores named attributes in the inherited
 * hashtable, sets a record type, and supplies a payload string at construction. Formatting wraps
 * up to five extAttr values and the payload in a diag element. The record type feeds both the
 * queued record file name and the log file name, so setRecType has to run before either name is
 * requested. The test-mode flag is static, so setting it affects every record formatted afterward.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

import java.io.File;

class DemeterRecord extends SQMHashtable implements SQMRecord
{
    private static final String DOUBLE_QUOTES = "\"";
    private String              mRecordType = null;
    /**
     * Shared by all instances and written into the payload's dbsave attribute as "true" or
     * "false".
     */
    private static boolean      mIsTestMode = false;
    private static final int    DEMETER_XML_VERSION     = 1;
    private static final int    DEMETER_PAYLOAD_VERSION = 16;

    private static final String DEMETER_RECORDSDIR = "Queued/Records";
    private static final String DEMETERDIR = "Demeter";
    private static final String DEMETERFILE = "demeter_";
    private static final long serialVersionUID = -3021727004329971347L;

    /**
     * The payload passed to this record's constructor, used when it is formatted.
     */
    private String mPayload = null;

    /**
     * The payload is kept as given and later inserted verbatim between the payload tags.
     */
    public DemeterRecord(String jsonObj)
    {
        this.mPayload = jsonObj;
    }

    public static void setTestMode (boolean isTestMode)
    {
        DemeterRecord.mIsTestMode = isTestMode;
    }

    @Override
    public boolean appendFile()
    {
        return true;
    }

    @Override
    public boolean containsAttribute(String name)
    {
        return containsKey(name);
    }

    @Override
    public String getAtrributeValue(String name)
    {
        return getAttribute(name);
    }

    @Override
    public String getFileName(Context context)
    {
        // Names take the form demeter_<recType>_<millis>.xml. If that file already exists, the
        // loop rebuilds the name with a fresh clock reading until it finds an unused one, spinning
        // until the clock moves past the colliding millisecond.
        File recordDir = Util.getSubDirectory(context, DEMETERDIR, DEMETER_RECORDSDIR);
        String fileName = DEMETERFILE + mRecordType + "_" + System.currentTimeMillis() + ".xml";
        File recordFile = new File(recordDir, fileName);
        while (recordFile.exists())
        {
            fileName = DEMETERFILE + mRecordType + "_" + System.currentTimeMillis() + ".xml";
            recordFile = new File(recordDir, fileName);
        }
        return recordFile.toString();
    }

    @Override
    public String getFormattedRecord(Context context)
    {
        return formatDemeterRecordFields();
    }

    @Override
    public String getSQMLogFileName(Context context)
    {
        // Unlike getFileName, this name has no timestamp, so every record of one type maps to the
        // same file.
        File appFilesDir = context.getDir("Demeter",Context.MODE_PRIVATE);
        return new File(appFilesDir,DEMETERFILE+mRecordType+".xml").toString();
    }

    @Override
    public void setRecType(String recType)
    {
        mRecordType = recType;
    }

    @Override
    public String getRecType()
    {
        return mRecordType;
    }

    @Override
    public String getSubRecType()
    {
        return null;
    }

    @Override
    public void setSubRecType(String subRecType)
    {
    }

    /**
     * A missing or empty attribute produces no element at all, so the output holds only fields
     * that were set.
     */
    protected void addAttribute(StringBuffer buf, String attName)
    {
           String attValue = getAttribute(attName);
           if(attValue != null && attValue.length() > 0)
           {
               buf.append(String.format("<%s>%s</%s>\n", attName, attValue, attName));
           }
       }

    public String formatDemeterRecordFields()
    {
        String demeterRecord = null;
        StringBuffer str = new StringBuffer(1024); // 1K

        try
        {
            // The order of these calls is the order of the elements in the output.
            addAttribute(str, "extAttr1");
            addAttribute(str, "extAttr2");
            addAttribute(str, "extAttr3");
            addAttribute(str, "extAttr4");
            addAttribute(str, "extAttr5");

            String payload = "<payload payloadType=\"" + "demeter" +
                             "\" version=\"" + DEMETER_PAYLOAD_VERSION +
                             "\" timestamp=\"" + System.currentTimeMillis() +
                             "\" dbsave=\"" + Boolean.toString(mIsTestMode) +
                             "\">" + mPayload + "</payload>";

            // Example with only extAttr1 set to abc.V2 and payload p: <diag
            // version="1"><extAttr1>abc.V2</extAttr1>, a newline, then <payload
            // payloadType="demeter" version="16" timestamp="<now>"
            // dbsave="false">p</payload></diag>.
            demeterRecord = "<diag version=\"" + DEMETER_XML_VERSION + "\">"
                            + str + payload + "</diag>";

            Log.i("DemeterRecord", demeterRecord);
        }
        catch (Exception e)
        {
            Log.e("DemeterRecord", e.getMessage());
        }
        return demeterRecord;
    }
}
