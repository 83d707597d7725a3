package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Util;

import java.io.File;

/**
 * A record is a Hashtable of attributes plus a record type and subtype. The record is serialized
 * as one XML element per attribute.
 */
abstract class SQMConnectionRecord extends SQMHashtable implements SQMRecord {
    private String mRecType;
    private String mRecSubType;
    //package-private
    static final String SQM_CONNECTION_DIR = "Queued/SQMConnection";
    static final String SQM_DIR = "SQM";
    private static final String SQM_FILE = "sqm_connection";

    @Override
    public boolean containsAttribute(String attr) {
        return this.containsKey(attr);
    }

    @Override
    public String getAtrributeValue(String key) {
        return this.get(key);
    }

    @Override
    public String getRecType() {
        return mRecType;
    }

    @Override
    public void setRecType(String type) {
        mRecType = type;
    }

    @Override
    public String getSubRecType() {
        return mRecSubType;
    }

    @Override
    public void setSubRecType(String type) {
        mRecSubType = type;
    }

    @Override
    public boolean appendFile() {
        // Records are appended to an existing file rather than replacing it.
        return true;
    }

    /**
     * The header and footer wrap a set of appended records. migrateRecord uses them to wrap legacy
     * content.
     */
    public String getXMLHeader() {
        return "<connectionList>";
    }

    public String getXMLFooter() {
        return "</connectionList>";
    }

    
    @Override
    public String getSQMLogFileName(Context context) {
        File sqmDir = context.getDir(SQM_DIR, Context.MODE_PRIVATE);
        return new File(sqmDir, SQM_FILE + ".xml").toString();
    }

    /**
     * Null or empty values are left out entirely instead of being written as empty elements.
     */
    protected void addAttribute(StringBuffer sb, String key) {
        String value = getAttribute(key);
        if (value != null && value.length() > 0) {
            sb.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    }

    void addRawAttribute(StringBuffer sb, String key) {
        String value = getRawAttribute(key);
        if (value != null && value.length() > 0) {
            sb.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    }

    /**
     * Elements are written in this fixed order, and absent attributes are skipped.
     */
    String formatCommonConnectionFields() {
        StringBuffer result = new StringBuffer(1000);
        addAttribute(result, "startTime");
        addAttribute(result, "endTime");
        addAttribute(result, "sessionId");
        addAttribute(result, "userId");
        addAttribute(result, "profileId");
        addAttribute(result, "connectionStatus");
        addAttribute(result, "connectionStatusCode");
        addAttribute(result, "disconnectReasonCode");
        addAttribute(result, "connectReason");
        addAttribute(result, "clientIPAddress");
        addAttribute(result, "uploadedBytes");
        addAttribute(result, "downloadedBytes");
        addAttribute(result, "baseSessionId");
        addRawAttribute(result, "connectionDiagnostics");
        return result.toString();
    }

    /**
     * Create the file name to store the QoS record.
     * The filename uses the form: sqm_connection_XXXXXX.xml.
     * XXXXXXX uses the system time and is calculated in such a way to
     * make sure the file is unique (i.e. make sure a file with that name
     * does not already exist, else increment by 1).
     */
    @Override
    public String getFileName(Context context) {
        // The name has the form sqm_connection_<millis>.xml, for example sqm_connection_1000.xml.
        // If that file exists, sqm_connection_1001.xml is tried, and so on until an unused name is found.
        File dir = Util.getSubDirectory(context, SQM_DIR, SQM_CONNECTION_DIR);
        long millis = System.currentTimeMillis();
        String filename = SQM_FILE + "_" + millis + ".xml";
        File f = new File(dir, filename);

        // Need to check to make sure the filename that makes sense in
        // this context, make sure the file is unique, else increment
        while (f.exists()) {
            filename = SQM_FILE + "_" + (++millis) + ".xml";
            f = new File(dir, filename);
        }
        return f.toString();
    }
}
