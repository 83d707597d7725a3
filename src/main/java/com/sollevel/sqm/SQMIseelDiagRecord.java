/*
 * Holds one iSEEL diagnostic record as string attributes in the SQMHashtable it extends. The
 * record formats itself as a diag element containing the non-empty extAttr1 to extAttr4 elements
 * and a payload element. The payload text is XML-escaped JSON carrying the NAI. Its file and the
 * sending file both sit in the app's private SQM directory.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class SQMIseelDiagRecord extends SQMHashtable implements SQMRecord {
    private static final String TAG = "OM.SQMIseelDiagRecord";
    private static final String ISEEL_DIAG_SQMFILE = "iseel_diag.xml";
    // file created to hold SQM records being sent to
    // server.We rename iseel_diag.xml to sending_iseel_diag.xml
    private static final String SQMSENDFILE = "sending_iseel_diag.xml";
    private static final long serialVersionUID = -4262059590032977759L;
    private String mRecType;
    private String mRecSubType;
    private String mNaiString;
    private static final int ISEEL_DIAG_MIGRATION_VERSION = 1;

    /**
     * Uses the same directory as getFileName, so SQMIseelDiagHelper renames the file inside one
     * directory.
     */
    public String getSendFileName(Context context) {
        return (new File(context.getDir("SQM", Context.MODE_PRIVATE), SQMSENDFILE))
                .toString();
    }

    /**
     * An NAI "a@b" becomes {"iseelRequestDetails":{"nai":"a@b"}}, which is escaped and tagged with
     * type iseelcheck, version 1 and the current time in milliseconds. A null NAI leaves out the
     * nai key, and a JSONException leaves the payload empty.
     */
    String getPayloadNode() {
        JSONObject nai;
        String naiValue = "";
        try {
            nai = new JSONObject();
            nai.put("nai", mNaiString);
            JSONObject iseelRequestDetail = new JSONObject();
            iseelRequestDetail.put("iseelRequestDetails", nai);
            naiValue = iseelRequestDetail.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return String.format("<payload %s>%s</payload>",
                String.format("payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"", "iseelcheck",
                        ISEEL_DIAG_MIGRATION_VERSION, System.currentTimeMillis()), StringUtil.XmlEscape(naiValue));
    }

    /**
     * Attributes come out in a fixed order from extAttr1 to extAttr4, with the payload last.
     */
    public String formatRecordFields() {
        StringBuffer sb = new StringBuffer(1024);

        addAttribute(sb, "extAttr1");
        addAttribute(sb, "extAttr2");
        addAttribute(sb, "extAttr3");
        addAttribute(sb, "extAttr4");
        // create the record.
        String format = "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        String recordFormat = "<diag %s>\n%s\n</diag>";
        return String.format(recordFormat, format, sb
                + getPayloadNode());
    }

    /**
     * Attributes that are missing or empty produce no element at all.
     */
    protected void addAttribute(StringBuffer buf, String attribute) {
        String attributeValue = getAttribute(attribute);
        if (attributeValue != null && attributeValue.length() > 0) {
            String format = "<%s>%s</%s>\n";
            buf.append(String.format(format, attribute, attributeValue, attribute));
        }
    }

    @Override
    public void setRecType(String recType) {
        mRecType = recType;
    }

    @Override
    public String getRecType() {
        return mRecType;
    }

    @Override
    public void setSubRecType(String subRecType) {
        mRecSubType = subRecType;
    }

    @Override
    public String getSubRecType() {
        return mRecSubType;
    }

    @Override
    public String getFileName(Context context) {
        return (new File(context.getDir("SQM", Context.MODE_PRIVATE), ISEEL_DIAG_SQMFILE))
                .toString();
    }

    @Override
    public String getSQMLogFileName(Context context) {
        return getFileName(context);
    }

    @Override
    public boolean containsAttribute(String attribute) {
        return containsKey(attribute);
    }

    @Override
    public String getAtrributeValue(String attribute) {
        return get(attribute);
    }

    @Override
    public boolean appendFile() {
        return true;
    }

    @Override
    public String getFormattedRecord(Context context) {
        return formatRecordFields();
    }

    /**
     * sendDiagRecords wraps all stored diag records in this header and the matching footer to make
     * one document.
     */
    public String getXMLHeader() {
        return "<sqmList>";
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

    void setNAIString(String naiString) {
        mNaiString = naiString;
    }
}
