/*
 * Holds the fields of one gateway message as plain mutable state: each field is set through its
 * setter and read back through its matching getter, with no checks on what is stored.
 * GISMessageParser creates one instance and fills it while it parses. toString lists every field
 * and then adds readable text for the message type and response code. It gets that text from two
 * static lookup tables that are shared by all instances.
 */
package com.sollevel.auth.gis.util;

import com.sollevel.jsonlog.connection.Log;

import java.util.HashMap;
import java.util.Map;

/** 
 * Holds GIS message information for use by other classes.
 */

public class GISMessage 
{	
	/**
	 * Maps a message-type number to readable text. It is filled once when the class loads, is not
	 * changed afterwards, and is read only by getVerboseMessageType.
	 */
	private static final Map<Integer, String> mapMessageType = new HashMap<Integer, String>();
		static
		{
			mapMessageType.put(100, "Initial redirect message");
			mapMessageType.put(110, "Proxy notification");
			mapMessageType.put(120, "Authentication notification");
			mapMessageType.put(130, "Logoff notification");
			mapMessageType.put(140, "Response to Authentication Poll");
			mapMessageType.put(150, "Response to Abort Login");
		}
	
	/**
	 * Maps a response-code number to readable text. It is read only by getVerboseResponseCode.
	 * Code 0 has an entry, so a message whose response code was never set still gets a
	 * description.
	 */
	private static final Map<Integer, String> mapResponseCode = new HashMap<Integer, String>();
		static
		{
			mapResponseCode.put(0,   "No Error");
			mapResponseCode.put(50,  "Login succeeded (Access ACCEPT)");
			mapResponseCode.put(100, "Login failed (Access REJECT)");
			mapResponseCode.put(102, "Authentication server error/timeout");
			mapResponseCode.put(105, "Network Administrator Error: No authentication server enabled");
			mapResponseCode.put(150, "Logoff succeeded");
			mapResponseCode.put(151, "Login aborted");
			mapResponseCode.put(200, "Proxy detection/repeat operation");
			mapResponseCode.put(201, "Authentication pending");
			mapResponseCode.put(255, "Access gateway internal error");
		}	

	private String mAcessLocation;
	private String mLocationName;
	private String mLoginURL;
	private String mAbortLoginURL;
	private String mLoginResultsURL;
	private String mNextURL;
	private String mLogOffURL;
	private String mReplyMessage;
	private String mAccessProcedure;
	private String mRedirectionURL;

	/**
	 * Starts at -1 so that a message with no delay set prints -1 rather than 0. The other int
	 * fields start at 0.
	 */
	private int mDelay = -1;
	private int mMessageType;
	private int mResponseCode;
	private int mRetry;

	public String getAbortLoginURL()
	{
		return mAbortLoginURL;
	}
	
	public String getAccessLocation()
	{
		return mAcessLocation;
	}
	
	public String getAccessProcedure()
	{
		return mAccessProcedure;
	}
	
	public int getDelay()
	{
		return mDelay;
	}
	
	public String getLocationName()
	{
		return mLocationName;
	}
	
	public String getLoginResultsURL()
	{
		return mLoginResultsURL;
	}
	
	public String getLoginURL()
	{
		return mLoginURL;
	}
	
	public String getLogoffURL()
	{
		return mLogOffURL;
	}
	
	public int getMessageType()
	{
		return mMessageType;
	}
	
	public String getNextURL()
	{
		return mNextURL;
	}
	
	public String getRedirectionURL()
	{
		return mRedirectionURL;
	}
	
	public String getReplyMessage() {
		return mReplyMessage;
	}
	
	public int getResponseCode()
	{
		return mResponseCode;
	}
	
	public int getRetryCount()
	{
		return mRetry;
	}
	
	protected String getVerboseMessageType(int messageType)
	{
		// The "" start value is replaced by the map lookup, which returns null for a number with
		// no entry. For example, 999 gives null, and toString relies on that null to leave the
		// line out.
		String ret = "";
	    
	    try 
	    {
	    	ret = mapMessageType.get(messageType);
	    }
	    
	    catch(NumberFormatException nfe) 
	    {
	        Log.e("GISInfo", nfe.getMessage());
	    }
		return ret;
	}

	protected String getVerboseResponseCode(int responseCode)
	{
		// As with message types, an unknown code such as 300 yields null rather than "".
		String ret = "";
	    
	    try 
	    {
	    	ret = mapResponseCode.get(responseCode);
	    }
	    
	    catch(NumberFormatException nfe) 
	    {
	        Log.e("GISInfo", nfe.getMessage());
	    }
		return ret;
	}
	
	public void setAbortLoginURL(String AbortLoginURL)
	{
		this.mAbortLoginURL = AbortLoginURL;
	}
	
	public void setAccessLocation(String accessLocation)
	{
		this.mAcessLocation = accessLocation;
	}
	
	public void setAccessProcedure(String accessProcedure)
	{
		this.mAccessProcedure = accessProcedure;
	}
	
	public void setDelay(int delay)
	{
		this.mDelay = delay;
	}
	
	public void setLocationName(String locationName)
	{
		this.mLocationName = locationName;
	}
	
	public void setLoginResultsURL(String loginResultsURL)
	{
		this.mLoginResultsURL = loginResultsURL;
	}
	
	public void setLoginURL(String loginURL)
	{
		this.mLoginURL = loginURL;
	}
	
	public void setLogoffURL(String logOffURL)
	{
		this.mLogOffURL = logOffURL;
	}
	
	/**
	 * Any int is accepted. Numbers that are not in mapMessageType just lose their readable line in
	 * toString.
	 */
	public void setMessageType(int messageType)
	{
		this.mMessageType = messageType;
	}
	
	public void setNextURL(String nextURL)
	{
		this.mNextURL = nextURL;
	}
	
	public void setRedirectionURL(String redirectionURL)
	{
		this.mRedirectionURL = redirectionURL;
	}
	
	public void setReplyMessage(String replyMessage) {
		this.mReplyMessage = replyMessage;
	}
	
	/**
	 * Any int is accepted. Numbers that are not in mapResponseCode just lose their readable line
	 * in toString.
	 */
	public void setResponseCode(int responseCode)
	{
		this.mResponseCode = responseCode;
	}
	
	public void setRetryCount(int retry)
	{
		this.mRetry = retry;
	}
	
	@Override
	public String toString() 
	{
		String message;
		StringBuffer sb = new StringBuffer();
		
		// Fields are printed in a fixed order, one per line. A String field that was never set
		// prints as "null".
		sb.append("\nGISMessage [");
		sb.append("\n   AccessLocation    = ");
		sb.append(mAcessLocation);
		sb.append("\n   LocationName      = ");
		sb.append(mLocationName);
		sb.append("\n   LoginURL          = ");
		sb.append(mLoginURL);
		sb.append("\n   AbortLoginURL     = ");
		sb.append(mAbortLoginURL);
		sb.append("\n   LoginResultsURL   = ");
		sb.append(mLoginResultsURL);
		sb.append("\n   NextURL           = ");
		sb.append(mNextURL);
		sb.append("\n   Delay             = ");
		sb.append(mDelay);
		sb.append("\n   MessageType       = ");
		sb.append(mMessageType);	
		sb.append("\n   ReponseCode       = ");
		sb.append(mResponseCode);
		sb.append("\n   LogOffURL         = ");
		sb.append(mLogOffURL);
		sb.append("\n   Retry\t\t       = ");
		sb.append(mRetry);
		sb.append("\n   RedirectionURL\t   = ");
		sb.append(mRedirectionURL);
		sb.append("\n]");
		
		// For example, a message type of 120 appends "Message Type 120=Authentication
		// notification". A type of 0 has no table entry, so that line is skipped.
		message = getVerboseMessageType(mMessageType);
		
		if(message != null) 
		{
			sb.append(String.format("\n Message Type %d=%s", mMessageType, message));
		}
		
		// A response code of 50 appends "Response code 50=Login succeeded (Access ACCEPT)". A
		// response code that was never set (0) appends "Response code 0=No Error".
		message = getVerboseResponseCode(mResponseCode);
		
		if(message != null) 
		{
			sb.append(String.format("\n Response code %d=%s", mResponseCode, message));
		}
		
		return sb.toString();
	}
	
}
