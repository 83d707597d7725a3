package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;

import org.json.JSONObject;

/**
 * Base class for GIS states with common helpers for accumulators,
 * error traces and delays.
 *		
 */
public abstract class GISState extends AbstractState
{
	/**
	 * Default time in seconds to poll any GIS url.
	 */
    protected static final int DEFAULT_POLL_TIME_SECS = 4;
    
	/**
	 * Instantiates this class with a String defining its name
	 */    
	public GISState(String name, StateMachine stateMachine)
	{        
	    super(name, stateMachine);
	}	
	
	/**
	 * Helper method to add the request url, http response code and response 
	 * to the accumulator.
	 * 
	 * @param accTag new login info accumulator will be created with this tag
	 * @param response http response for a request
	 * @param responseData http response for accumulator
	 */
	private void addDataToAccumulator(String accTag, HttpResponse response, Object responseData)
	{
		OMAccumulator accumulator = new OMAccumulator(accTag);
		accumulator.addLeafAccumulator(new OMLeafAccumulator("requestURL", response.getURL()));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("httpResponseCode", response.getResponseCode()));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("response", responseData));
		
		// Data goes to the login-info accumulator only when the owner is a GISAuthenticator that
		// has one. Otherwise it is silently dropped.
		if(mOwner != null && mOwner instanceof GISAuthenticator)
		{
			GISAuthenticator authenticator = (GISAuthenticator) mOwner;
			OMAccumulator loginInfoAccumulator = authenticator.getLoginInfoAccumulator(); 
			if(loginInfoAccumulator != null)
			{
				loginInfoAccumulator.addAccumulator(accumulator);
			}
		}
	}
	
	/**
	 * Helper method to extract wispr tags from the http response for 
	 * accumulator
	 */
	private String extractWisprTags(HttpResponse response)
	{
		String wisprTags = "";
		try
		{
			String httpResponseBody = response.getResponseBody();
			GisUtil gisUtil = new GisUtil(TAG);
			wisprTags = gisUtil.extractWISPrTags(httpResponseBody);			
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());			
		}
		return wisprTags;
	}
	
	/**
	 * Returns flt2 response data to be added to accumulator
	 */
	private Object getFLT2ResponseData(HttpResponse response)
	{
		Object flt2ResponseData = "";
		// A failed request is recorded as JSON null. A successful one with an empty body stays "",
		// otherwise the body is wrapped in CDATA.
		if(!response.isSuccess())
		{
			flt2ResponseData = JSONObject.NULL;
		}
		else if(!StringUtil.isNullOrEmpty(response.getResponseBody()))
		{
			String respData = response.getResponseBody();
			flt2ResponseData = StringUtil.encloseWithinCData(respData);				
		}
		return flt2ResponseData;
	}
	
	/**
	 * Returns a valid gis response to be added to accumulator
	 */
	private Object getGisResponseForAccumulator(HttpResponse response)
	{
		Object gisResponse = "";
		if(!response.isSuccess())
		{
			gisResponse = JSONObject.NULL;
		}
		else if(!StringUtil.isNullOrEmpty(response.getResponseBody()))
		{
			String wisprTags = extractWisprTags(response);
			// Only the extracted WISPr tags are recorded, never the raw body; no tags gives empty
			// CDATA.
			gisResponse = StringUtil.isNullOrEmpty(wisprTags) ? StringUtil.encloseWithinCData("")
				    			  												: StringUtil.encloseWithinCData(wisprTags);
		}
		return gisResponse;
	}
	
	private void sleep(final int delayInSecs)
	{
		try
        {
            // Zero or negative delays return immediately without sleeping.
            if(delayInSecs > 0)
            {
                Log.i(TAG, "Sleeping for ", delayInSecs);
                Thread.sleep(1000 * delayInSecs);
            }
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.getMessage());
            Thread.currentThread().interrupt();
        }
	}
    
	/**
	 * Adds gis auth discovery request and response to the accumulator
	 */
	void addAuthDiscovery(String requestURL, String response)
	{
    	OMAccumulator gisAuth = new OMAccumulator("AuthDiscovery");
		gisAuth.addLeafAccumulator(new OMLeafAccumulator("URL", requestURL));
		gisAuth.addLeafAccumulator(new OMLeafAccumulator("Response", response));
		addAccumulator(gisAuth);
	}
	
	/**
	 * Adds gis Auth login poll trace to the accumulator
	 */
	void addAuthLoginPollTrace(HttpResponse response, String gisStatus, int currentRedirectCount)
	{
		OMAccumulator errorTrace = new OMAccumulator("AuthLoginPollTrace");
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("GISRedirectCount", String.valueOf(currentRedirectCount)));
    	errorTrace.addLeafAccumulator(new OMLeafAccumulator("URL", response.getURL()));
        errorTrace.addLeafAccumulator(new OMLeafAccumulator("Resp", gisStatus));
		super.addAccumulator(errorTrace);
	}
	
	/**
	 * Helper method to add sqm_code, connectionStatus and end time into the 
	 * OMAccumulator.
	 *
	 */
	protected void addAuthenticationResult(int sqmCode, String connectionStatus)
	{
		// Callers in these states pass "1" for success and "0" for failure. End time is recorded
		// both formatted and in epoch millis.
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
		Log.i(TAG, "SQM_CODE: ", sqmCode);
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", connectionStatus));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		
		// Also add sqm code to the login info accumulator.
		if(mOwner != null && mOwner instanceof GISAuthenticator)
		{
			GISAuthenticator authenticator = (GISAuthenticator) mOwner;
			OMAccumulator loginInfoAccumulator = authenticator.getLoginInfoAccumulator(); 
			if(loginInfoAccumulator != null)
			{
				// Stored as an int here, while the main accumulator gets the string form.
				loginInfoAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", sqmCode));
			}
		}
	}
	
	/**
	 * Adds gis Auth error trace to the accumulator
	 */
	protected void addErrorTrace(String httpError, String errorDetails)
	{
		OMAccumulator errorTrace = new OMAccumulator("ErrorTrace");
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Code", httpError));
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Detail", errorDetails));
		addAccumulator(errorTrace);
	}
	
	/**
	 * Add FLT2 response data to login accumulator
	 * 
	 * @param accTag new login info accumulator will be created with this tag
	 * @param response http response for flt2 request
	 */
	protected void addFLT2ResponseDataToLoginAccumulator(String accTag, HttpResponse response)
	{
		addDataToAccumulator(accTag, response, getFLT2ResponseData(response));		
	}
	
	/**
	 * Add gis response data to login info accumulator
	 * 
	 * @param accTag new login info accumulator will be created with this tag
	 * @param response http response for a request
	 */
	protected void addGisResponseDataToLoginInfoAccumulator(String accTag, HttpResponse response)
	{
		addDataToAccumulator(accTag, response, getGisResponseForAccumulator(response));		
	}
	
	/**
	 * This is where we convert our error code to a 9series error code and 
	 * return it. We simply prepend a 9 digit to our error code and return
	 * the value as a int. 
	 */
	int get9SeriesErrorCode(int connectionSqmCode)
	{
		// Prepends the digit 9, so 20004 becomes 920004. A negative code, or one with nine or more
		// digits, exceeds int parsing and throws NumberFormatException.
		return Integer.parseInt("9" + String.valueOf(connectionSqmCode));
	}
	
	/**
	 * Helper method that sleeps for the given delay (in seconds).
	 */
	protected void handleDelay(int delayInSecs)
	{
		sleep(delayInSecs);
	}
	
	/**
	 * Helper method that sleeps for the delay (in seconds) provided by GIS,
	 * but never less than the given default delay.
	 */
	protected void handleDelay(int gisDelayInSecs, int defaultDelayInSecs)
	{
		Log.i(TAG, "handleDelay : messageDelay = ", gisDelayInSecs, ", default = ", defaultDelayInSecs);
		// Uses the larger of the two delays: GIS 2 with default 4 sleeps 4 s, GIS 10 sleeps 10 s.
		int delay = gisDelayInSecs < defaultDelayInSecs ? defaultDelayInSecs : gisDelayInSecs;
		sleep(delay);
	}
}
