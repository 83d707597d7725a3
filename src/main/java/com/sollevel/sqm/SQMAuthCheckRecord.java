package com.sollevel.sqm;

import android.content.Context;

import java.io.File;

/**
 * The SQM auth check record holds the auth check diag data. The data is initially saved to disk and then uploaded to
 * the server.
 */
class SQMAuthCheckRecord extends SQMHashtable implements SQMRecord {
	/**
	 * Records are appended to this file in the app-private "SQM" directory and renamed to
	 * SQMSENDFILE when an upload starts.
	 */
	private static final String SQMFILE = "authcheck_diag.xml";

	private static final String SQMSENDFILE = "sending_authcheck_diag.xml";

	public static final String DIAG = "diag";

	private static final String SQMDIR = "SQM"; // the root directory for SQM data

	private static final long serialVersionUID = -4701900485748384416L;

	// keys for ACH and reason code
	public static final String KEY_ACH = "ach";

	public static final String KEY_REASONCODE = "reasonCode";

	public static final String PAYLOAD = "payload";

	public static final String EXTRA_ATT_1 = "extAttr1";

	public static final String EXTRA_ATT_2 = "extAttr2";

	public static final String EXTRA_ATT_3 = "extAttr3";

	public static final String EXTRA_ATT_4 = "extAttr4";

	private static final String TYPE = "authcheck";

	private String mPayload;

	private String mRecSubType;

	private String mRecType;

	private String getPayload() {
		return mPayload;
	}

	protected void addAttribute(StringBuffer formatted, String attrName) {
		String value = getAttribute(attrName);
		// Null or empty attributes produce no node at all.
		if (value != null && value.length() > 0) {
			formatted.append(String.format("<%s>%s</%s>\n", attrName, value, attrName));
		}
	}

	@Override
	public boolean appendFile() {
		// Each new record is added to the end of the file rather than replacing it.
		return true;
	}

	@Override
	public boolean containsAttribute(String attributeName) {
		return containsKey(attributeName);
	}

	public String formatACRecordFields() {
		// The non-empty extAttr 1,2,3 and 4 and the payload node are grouped in the diag node.
		StringBuffer formatted = new StringBuffer(1024);
		addAttribute(formatted, EXTRA_ATT_1);
		addAttribute(formatted, EXTRA_ATT_2);
		addAttribute(formatted, EXTRA_ATT_3);
		addAttribute(formatted, EXTRA_ATT_4);
		// Example: <diag><extAttr1>123.V4</extAttr1>...<payload ...> result </payload></diag>;
		// unset attributes are left out.
		return String.format("<%s>%s</%s>", DIAG, formatted + getPayloadNode(), DIAG);
	}

	@Override
	public String getAtrributeValue(String attribute) {
		return get(attribute);
	}

	@Override
	public String getFileName(Context context) {
		return new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMFILE).toString();
	}

	@Override
	public String getFormattedRecord(Context context) {
		return formatACRecordFields();
	}

	String getPayloadNode() {
		final int version = 2;
		// Taken when the record is formatted, in milliseconds since the epoch, so every call gives
		// a different value.
		final long timestamp = System.currentTimeMillis();
		// The payload text has one space on each side; a null payload is written as "null".
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
				TYPE, version, timestamp, getPayload());
	}

	@Override
	public String getRecType() {
		return mRecType;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

	public String getSendFileName(Context context) {
		// create a file to hold records that will be sent to the server
		// records will be renamed and saved here when the data is uploaded
		return new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMSENDFILE).toString();

	}

	@Override
	public String getSubRecType() {
		return mRecSubType;
	}

	/**
	 * Header and footer wrap the stored diag nodes into one sqmList document; the file itself
	 * holds only diag nodes.
	 */
	public String getXMLFooter() {
		return "</sqmList>";
	}

	public String getXMLHeader() {
		return "<sqmList>";
	}

	public void setPayload(String payload) {
		mPayload = payload;
	}

	@Override
	public void setRecType(String sType) {
		mRecType = sType;
	}

	@Override
	public void setSubRecType(String sSubType) {
		mRecSubType = sSubType;
	}

}
