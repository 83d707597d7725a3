/*
 * Parses an authorization response and keeps its result, action, reason, profile ID and PIN for
 * callers to read. Every value is taken from element text at END_TAG, and start tags are ignored.
 * toString gives a summary that reports only whether the PIN is empty.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the response to an authorization request.
 * 
 * <pre>
 * <authorizationResponse>
 *   <result type="TEXT">authorized|rejected</result>
 *   <action type="TEXT"></action>
 *   <reason type="TEXT"></reason>
 *   <profile>
 *     <profileId type="TEXT"></profileId>
 *     <pin type="TEXT"></pin>
 *    </profile>
 * </authorizationResponse>
 * </pre>
 */
public class AuthorizationXml extends XmlConfig {
	/**
	 * Public action names; processXml stores the action text exactly as received and does not
	 * compare it with these.
	 */
	public static final String DISCONNECT = "disconnect";
	public static final String DEACTIVATE = "deactivate";
	public static final String DISABLE = "disable";
	public static final String SWITCH = "switch";

	// root element
	private final String AUTHORIZATIONRESPONSE = "authorizationResponse";

	// top children
	private final String RESULT = "result";
	private final String ACTION = "action";
	private final String PROFILE = "profile";

	// profile children
	private final String PROFILEID = "profileId";
	private final String PIN = "pin";
	// top child
	private final String REASON = "reason";

	// full child paths
	private final String[] RESULT_PATH = { AUTHORIZATIONRESPONSE, RESULT };
	private final String[] ACTION_PATH = { AUTHORIZATIONRESPONSE, ACTION };
	/**
	 * profileId and pin are nested under the profile element, one level deeper than the other
	 * values.
	 */
	private final String[] PROFILEID_PATH = { AUTHORIZATIONRESPONSE, PROFILE, PROFILEID };
	private final String[] PIN_PATH = { AUTHORIZATIONRESPONSE, PROFILE, PIN };
	private final String[] REASON_PATH = { AUTHORIZATIONRESPONSE, REASON };

	/**
	 * Compared case-insensitively, so the lowercase "authorized" in the sample response still
	 * matches.
	 */
	private final String AUTHORIZED = "Authorized";

	private boolean mAuthorized = false;
	private String mProfileId = "";
	private String mPin = "";
	/**
	 * Reason and action stay null when their elements are absent, while profile ID and PIN start
	 * as "".
	 */
	private String mReason = null;
	private String mAction = null;


	public AuthorizationXml() {
	}

	public String getAction() {
		return mAction;
	}

	public String getPin() {
		return mPin;
	}

	public String getProfileId() {
		return mProfileId;
	}

	public String getReason() {
		return mReason;
	}

	public boolean isAuthorized() {
		return mAuthorized;
	}

	@Override
	protected boolean processXml(XmlPullParser p) throws IOException,
			XmlPullParserException {

		switch (p.getEventType()) {
		// Nothing is read from start tags, because every value in this response is element text.
		case XmlPullParser.START_TAG:
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(RESULT_PATH)) {
				// Any other result text, such as "rejected", leaves mAuthorized false; once set
				// true, nothing in this class resets it.
				if (getText().equalsIgnoreCase(AUTHORIZED))
					mAuthorized = true;
			} else if (isCurrentPath(ACTION_PATH))
				mAction = getText();
			else if (isCurrentPath(PROFILEID_PATH))
				mProfileId = getText();
			else if (isCurrentPath(PIN_PATH))
				mPin = getText();
			else if (isCurrentPath(REASON_PATH))
				mReason = getText();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public String toString(){
		// The PIN is printed only as "empty" or "not empty", while the profile ID is printed in
		// full; the result line is rebuilt from the boolean, not from the original text.
		StringBuffer buffer = new StringBuffer();
		buffer.append("AuthorizationResponse [")
			.append("\n action\t= ").append(mAction)
			.append("\n reason\t= ").append(mReason)
			.append("\n result\t= ").append(mAuthorized ? AUTHORIZED : "Rejected")
			.append("\n profileid\t= ").append(mProfileId)
			.append("\n pin\t\t= ").append(StringUtil.isNullOrEmpty(mPin) ? "empty" : "not empty")
			.append("\n]");
		return buffer.toString();
	}
}
