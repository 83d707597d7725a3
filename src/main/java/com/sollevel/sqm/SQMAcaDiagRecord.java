/*
 * Represents one ACA migration diagnostic record as a table of extAttr attributes plus a
 * request/response payload, and supplies the file paths where such records live.
 * formatACRecordFields turns it into a diag element holding the non-empty extAttr1 to extAttr4
 * values, followed by a payload element whose body is the payload rendered as escaped JSON.
 * Records accumulate in aca_diag.xml under the app's private SQM directory. They are uploaded from
 * sending_aca_diag.xml, wrapped by getXMLHeader and getXMLFooter.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigrationDiagPayload;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class SQMAcaDiagRecord extends SQMHashtable implements SQMRecord
{
    private static final long serialVersionUID = 850443492641198549L;
    private static final String SQMFILE = "aca_diag.xml";
    private static final String SQMSENDFILE = "sending_aca_diag.xml";
    private static final String SQMDIR = "SQM";
    private static final String SUCCESS = "Success";

    private static final int ACA_MIGRATION_VERSION = 1;
    private static final String TAG = "SQMAcaDiagnosticRecord";

    private String mRecType;
    private String mRecSubType;
    private AcaMigrationDiagPayload mPayload;

    SQMAcaDiagRecord()
    {
        super();
    }
    
    /**
     * Converts the provided request parameters into a JSON object.
     */
    private JSONObject getAcaRequestJson(AcaMigrationDiagPayload.RequestParams requestParams)
    {
        // A null argument yields an empty object. org.json drops a key whose value is null, and a
        // JSONException stops the copying, keeping only the fields put so far.
        JSONObject reqParams = new JSONObject();
        if(requestParams != null)
        {
            try
            {
                reqParams.put("lang", requestParams.getLang());
                reqParams.put("targetplatform", requestParams.getTargetplatform());
                reqParams.put("targetclass", requestParams.getTargetclass());
                reqParams.put("productname", requestParams.getProductname());
                reqParams.put("productversion", requestParams.getProductversion());
                reqParams.put("guid", requestParams.getGuid());
                reqParams.put("manufacturer", requestParams.getManufacturer());
                reqParams.put("model", requestParams.getModel());
                reqParams.put("username", requestParams.getUsername());
                reqParams.put("passwordpresent", requestParams.getPasswordpresent());
                reqParams.put("profileid", requestParams.getProfileid());
                reqParams.put("customerid", requestParams.getCustomerid());
                reqParams.put("dialerid", requestParams.getDialerId());
                reqParams.put("sessionIdentifierPrefix", requestParams.getSessionIdentifierPrefix());
                reqParams.put("timeStamp", requestParams.getTimestamp());
                reqParams.put("emailaddress", requestParams.getEmailaddress());
            }
            catch(JSONException jsonExc)
            {
                Log.e(TAG, jsonExc.getMessage());
            }
        }
        return reqParams;
    }
    
    /**
     * Converts the provided response parameters into a JSON object.
     */
    private JSONObject getAcaResponseJson(AcaMigrationDiagPayload.ResponseParams respParams)
    {
        JSONObject responseParams = new JSONObject();
        if(respParams != null)
        {
            try
            {
                responseParams.put("httpResponseCode", respParams.getHttpResponseCode());
                responseParams.put("error", respParams.getError());
                responseParams.put("acaMigrationResponseCode", respParams.getAcaMigarationResponseCode());
                responseParams.put("timeStamp", respParams.getTimestamp());
                // The username is added only when the migration response code equals Success
                // ignoring case, so "SUCCESS" includes it and "Failed" or an empty code leaves it
                // out.
                if(!StringUtil.isNullOrEmpty(respParams.getAcaMigarationResponseCode()) &&
                       respParams.getAcaMigarationResponseCode().equalsIgnoreCase(SUCCESS))
                {
                    responseParams.put("username", respParams.getUsername());
                }            
            }
            catch(JSONException jsonExc)
            {
                Log.e(TAG, jsonExc.getMessage());
            }
        }
        return responseParams;
    }
    
    /**
     * Produces {"acaMigrationRecord":{"acaRequestParams":{...},"acaMigrationResponse":{...}}}, or
     * an empty string when no payload was set.
     */
    private String getPayloadInJson()
    {
        if(mPayload != null)
        {
            JSONObject requestParams = getAcaRequestJson(mPayload.mRequestParams);
            JSONObject responseParams = getAcaResponseJson(mPayload.mResponseParams);
            
            JSONObject acaMigrationDiag = new JSONObject();            
            try
            {
                JSONObject acaMigrationRecord = new JSONObject();
                acaMigrationRecord.put("acaRequestParams", requestParams);
                acaMigrationRecord.put("acaMigrationResponse", responseParams);
                
                acaMigrationDiag.put("acaMigrationRecord", acaMigrationRecord);
            }
            catch (JSONException jsonExc)
            {
                // After a JSONException the partly filled outer object is still serialized.
                Log.e(TAG, jsonExc.getMessage());
            }
            return acaMigrationDiag.toString();
        }
        return "";
    }

    /**
     * Emits <key>value</key> plus a newline only for a present, non-empty value, so unset
     * attributes leave no empty element.
     */
    protected void addAttribute(StringBuffer result, String aKey)
    {
        String value = getAttribute(aKey);
        if (value != null && value.length() > 0)
        {
            result.append(String.format("<%s>%s</%s>\n", aKey, value, aKey));
        }
    }

    @Override
    public String getFileName(Context context)
    {
        // Android's getDir creates the private SQM directory if it is missing, so the path is
        // usable on the first call.
        return new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMFILE).toString();
    }

    @Override
    public boolean appendFile()
    {
        return true;
    }

    @Override
    public String getFormattedRecord(Context context)
    {
        return formatACRecordFields();
    }

    @Override
    public boolean containsAttribute(String aKey)
    {
        return containsKey(aKey);
    }

    @Override
    public String getAtrributeValue(String aKey)
    {
        return get(aKey);
    }

    /**
     * Formats the record fields (extAttr1 to extAttr4) and the payload node
     * 
     * @return the formatted diag record
     */
    public String formatACRecordFields()
    {
        // For example, extAttr1 0.V0 and extAttr2 D with no extAttr3 or extAttr4 give
        // <diag><extAttr1>0.V0</extAttr1>, then <extAttr2>D</extAttr2>, each followed by a
        // newline, then the payload element and </diag>.
        StringBuffer header = new StringBuffer(1024);
        addAttribute(header, "extAttr1");
        addAttribute(header, "extAttr2");
        addAttribute(header, "extAttr3");
        addAttribute(header, "extAttr4");
        return String.format("<diag>%s</diag>", header.toString() + getPayloadNode());
    }

    String getPayloadNode()
    {
        // The timestamp is taken when the record is formatted, not when the payload was filled in.
        long dateInMillis = System.currentTimeMillis();
        // The JSON is XML-escaped so its quotes and any angle brackets cannot break the
        // surrounding XML; payloadType is fixed at acamigration and version at 1.
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "acamigration",
                ACA_MIGRATION_VERSION, dateInMillis, StringUtil.XmlEscape(getPayloadInJson()));
    }
    
    /**
     * The header and footer wrap the concatenated diag elements read back from the sending file
     * into a single sqmList document.
     */
    public String getXMLHeader()
    {
        return "<sqmList>";
    }

    public String getXMLFooter()
    {
        return "</sqmList>";
    }

    @Override
    public String getSQMLogFileName(Context context)
    {
        // The log file is the same file in which the records accumulate.
        return getFileName(context);
    }

    @Override
    public String getRecType()
    {
        return mRecType;
    }

    @Override
    public String getSubRecType()
    {
        return mRecSubType;
    }

    @Override
    public void setRecType(String type)
    {
        mRecType = type;
    }

    @Override
    public void setSubRecType(String subtype)
    {
        mRecSubType = subtype;
    }

    /**
     * A distinct name lets the live file be renamed to it for upload while this path identifies
     * the batch in flight.
     */
    public String getSendFileName(Context context)
    {
        return new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMSENDFILE).toString();
    }
    
    public void setPayload(AcaMigrationDiagPayload payload)
    {
        mPayload = payload;
    }
}
