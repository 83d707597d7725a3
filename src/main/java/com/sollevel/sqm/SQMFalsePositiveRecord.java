/*
 * Holds the fields of one false positive diagnostic record and formats it as a diag XML element
 * that embeds a JSON payload. Extension attributes become plain XML elements, while reason code,
 * BSSID list and location are gathered by getFPRValue, getBssidValue and getLocationValue into a
 * JSON object under the fpr key. appendFile returns true, so each written record is added to the
 * end of the false positive file, and getXMLHeader and getXMLFooter wrap the accumulated records
 * for sending. The sending file name gives the upload step a separate file that new writes do not
 * touch.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SQMFalsePositiveRecord extends SQMHashtable implements SQMRecord
{
	private static String TAG = "OM.SQMFalsePositiveRecord";

	private static final String TYPE = "fpr";
	
	public static final String DIAG = "diag";
		
	public static final String PAYLOAD = "payload";
	
	public static final String LOC_CLASS = "loc_class";
	
	public static final String KEY_FPR = "fpr";
	public static final String KEY_BSSIDs = "BSSIDs";
	public static final String KEY_REASONCODE = "reasonCode";
	public static final String KEY_LOC = "Loc";
	public static final String KEY_LAT = "Lat";
	public static final String KEY_LON = "Lon";
	public static final String KEY_SOURCE = "Source";
	public static final String KEY_SSID = "SSIDs";
	public static final String EXTRA_ATT_1 = "extAttr1";
	public static final String EXTRA_ATT_2 = "extAttr2";
	public static final String EXTRA_ATT_3 = "extAttr3";
	
	private static final String SQMDIR = "SQM";
	private static final String SQMFILE = "sqm_false_positive.xml";
	private static final String SQMSENDFILE = "sending_sqm_false_positive.xml";
	
	private String mRecType;
	private String mRecSubType;
	/**
	 * Stores the caller's list reference; null or empty means no BSSIDs key in the payload.
	 */
	private List<String> mBSSIDs;

	public SQMFalsePositiveRecord(){
		super();
	}
	
	// Check if the value is null and add the attribute from the hashtable to the stringBuffer 
	// Created this method to avoid putting null values in the formatted string
	protected void addAttribute(StringBuffer buffer, String key)
	{		
		String value = getAttribute(key);
		if(value != null && value.length() > 0){
			buffer.append(String.format("<%s>%s</%s>\n", key, value, key));
		}
	}

	public boolean appendFile()
	{
		return true;
	}

	public boolean containsAttribute(String key)
	{
		return this.containsKey(key);
	}
	
	/**
	 * Example: with extAttr1 c1 and extAttr2 r only, the result is <diag><extAttr1>c1</extAttr1>,
	 * newline, <extAttr2>r</extAttr2>, newline, then the payload element, closed by </diag>.
	 */
	public String formatFPRecordFields(){
        StringBuffer stringBuffer = new StringBuffer(1024);

        addAttribute(stringBuffer, EXTRA_ATT_1);		
        addAttribute(stringBuffer, EXTRA_ATT_2);		
        addAttribute(stringBuffer, EXTRA_ATT_3);		

        return String.format("<"+DIAG+">%s</"+DIAG+">", stringBuffer+getPayloadNode());
	}

	public String getAtrributeValue(String key)
	{
		return this.get(key);
	}

	public String getFileName(Context context)
	{
		return (new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMFILE)).toString();
	}

	public String getSendFileName(Context context)
	{
		return (new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMSENDFILE)).toString();
	}
	
	public String getFormattedRecord(Context context)
	{
        return formatFPRecordFields();
	}

	// payload element wrapping the JSON false positive data
	String getPayloadNode(){
		// Payload type fpr and version 2 are fixed; the timestamp is taken in milliseconds each
		// time the record is formatted.
		return String.format("<"+PAYLOAD+" payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </"+PAYLOAD+">", TYPE, 2, System.currentTimeMillis(), getPayload());
	}
	
	private String getPayload(){
		
		JSONObject payload = new JSONObject();
		try {
			payload.put(KEY_FPR, getFPRValue());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return payload.toString();
	}
	
	private JSONObject getFPRValue(){
		JSONObject fprObj = new JSONObject();
		try {
			// org.json removes a key whose value is null, so a missing reason code leaves it out
			// of the object.
			fprObj.put(KEY_REASONCODE, this.getAttribute(KEY_REASONCODE));

			JSONArray bssids = getBssidValue();
			if(bssids != null)
				fprObj.put(KEY_BSSIDs, bssids);

			String lat = this.getAttribute(KEY_LAT);
			String lon = this.getAttribute(KEY_LON);
			
			// The Loc object is added when either coordinate is non-empty, and Source appears only
			// inside it.
			if(!StringUtil.isNullOrEmpty(lat) || !StringUtil.isNullOrEmpty(lon)){
				fprObj.put(KEY_LOC, getLocationValue());
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
				
		// A JSONException is logged and the object built up to that point is returned.
		return fprObj;
	}
	

	/**
	 * Returns null instead of an empty array so the caller can omit the key; example: list b1, b2
	 * becomes the JSON array ["b1","b2"].
	 */
	private JSONArray getBssidValue(){
		JSONArray bssids = null;
		
		if(mBSSIDs != null && mBSSIDs.size() > 0){
			bssids = new JSONArray();
			
			for(String bssid : mBSSIDs){
				bssids.put(bssid);
			}
		}
		
		return bssids;
	}
	
	private JSONObject getLocationValue(){
		JSONObject locObj = new JSONObject();
		
		try {
			locObj.put(KEY_LAT, this.getAttribute(KEY_LAT));
			locObj.put(KEY_LON, this.getAttribute(KEY_LON));
			locObj.put(KEY_SOURCE, this.getAttribute(KEY_SOURCE));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return locObj;
	}
	
	public String getRecType()
	{
		return this.mRecType;
	}

	public String getSQMLogFileName(Context context)
	{
		return this.getFileName(context);
	}

	public String getSubRecType()
	{
		return this.mRecSubType;
	}

	public void setRecType(String recType)
	{
		this.mRecType = recType;
	}

	public void setSubRecType(String recSubType)
	{
		this.mRecSubType = recSubType;
	}

	//the BSSIDs associated with the current network's SSID
	public void setBSSIDS(List<String> bssids){
		this.mBSSIDs = bssids;
	}

	/**
	 * Header and footer enclose the whole file of appended diag elements, not a single record.
	 */
	public String getXMLHeader()
	{
		return "<sqmList>";
	}

	public String getXMLFooter()
	{
		return "</sqmList>";
	}
	
}
