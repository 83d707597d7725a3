/*
 * Logs out of a gateway by requesting the logout URL from the state's payload and then posting a
 * LogoffDoneEvt that carries this state's accumulator. Every path ends in that one event: a
 * missing payload, an empty URL, a transport error, an unexpected HTTP code, a body without GIS
 * tags, or a parsed GIS reply. Only 200 and 302 replies are parsed, by GisUtil, and the parsed
 * message is stored in the accumulator before finishing. The logout result is therefore only
 * logged and recorded, never reported as a failure event.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;

public class LoggingOutState extends GISState
{
	/**
	 * Applied to both the connect and the read timeout, so each is capped at 4 seconds.
	 */
	private static final int MAX_HTTP_TIMEOUT_MILLIS = 4000;
    
    /**
     * Constructor
     * @param stateMachine		reference to the owner StateMachine
     */
    public LoggingOutState(StateMachine stateMachine)
    {
        super("LoggingOutState: ", stateMachine);
    }
    
    /**
     * An empty or null URL finishes logout at once with no request. Otherwise the URL is recorded
     * in the accumulator before sending, so it is kept even when the request fails.
     */
    private void doLogout(String logoutUrl, String[] tlsProtocols)
    {    
    	if (StringUtil.isNullOrEmpty(logoutUrl)) {
    		Log.e(TAG, CLASS_NAME, "No GIS logout URL, sending GIS LogOff Success");
    		notifyLogoutDone();
    		return;
    	}
    	
    	super.addLeafAccumulator(new OMLeafAccumulator("LogoutURL", logoutUrl));
    	
    	HttpFactory httpFactory = new HttpFactory();
        OMHttpClient httpClient = httpFactory.getApacheInstance(Constants.USER_AGENT, tlsProtocols);
        
        // Keep connect and read timeouts short so an unresponsive AP does not stall logout.
        httpClient.setConnectTimeout(MAX_HTTP_TIMEOUT_MILLIS);
        httpClient.setReadTimeout(MAX_HTTP_TIMEOUT_MILLIS);
        
        // The handler runs asynchronously, so this method returns before the result is known.
        // Completion is signalled only through notifyLogoutDone in the callbacks.
        httpClient.sendHttpRequest(logoutUrl, 0, null, new AsyncHttpHandler() {
            @Override
            public void onError(HttpResponse response) {
            	Log.e(TAG, CLASS_NAME, String.format("Http error. Code = %d", response.getResponseCode()));
				addErrorTrace(String.valueOf(response.getResponseCode()), response.getThrowable().getMessage());
				notifyLogoutDone();
            }

            @Override
            public void onSuccess(HttpResponse response) {
            	int httpResponseCode = response.getResponseCode();
				Log.i(TAG, CLASS_NAME, "HTTP code returned(logoff state): ", httpResponseCode);
				// A 302 is parsed like a 200, since its body may still carry GIS tags. Any other
				// code, such as 404, records the code and body as an error trace and finishes.
				if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					processHttpResponse(response);
				}
				else
				{
					Log.e(TAG, CLASS_NAME, String.format("GIS logout failure: HTTP code = %d", httpResponseCode));
					addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
					notifyLogoutDone();					
				}
            }            
        });
    }
    
    /**
     * The accumulator is attached to the event so that traces and leaves gathered in this state
     * travel with it.
     */
    private void notifyLogoutDone()
    {
    	StateMachineEvent logoffDoneEvt = new LogoffDoneEvt();
    	logoffDoneEvt.setAccumulator(mAccumulator);
    	super.postEvent(logoffDoneEvt);
    }
    
    private void processGISInfo(GISMessage gisInfo)
    {
    	// Add the GIS logout response to the accumulator
        super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", gisInfo.toString()));
        Log.i(TAG, CLASS_NAME, String.format("received: %s", gisInfo.toString()));
        int code = gisInfo.getResponseCode();
        // Only code 150 is logged as a success. Any other value is written as a diagnostic, and
        // logout still finishes the same way.
        if(code != 150)
        {
            Log.i(TAG, CLASS_NAME, String.format("got GIS response code: %d", code));
            Log.logDiagInfoEx(TAG,  CLASS_NAME, String.format("GIS logout failed. unkown error %d", code));
        }
        else
        {
            Log.i(TAG, CLASS_NAME, "Logout success");
        }
        
        notifyLogoutDone();        
    }
    
    private void processHttpResponse(HttpResponse httpResponse)
    {
		String httpResponseBody = httpResponse.getResponseBody();
		Log.i(TAG, CLASS_NAME, "AP/Gateway response: ", Util.getLogFilteredString(httpResponseBody, 1));
		GisUtil gisUtil = new GisUtil(TAG);
		GISMessage gisInfo = gisUtil.getGISInfo(httpResponseBody);
		// A null result means no GIS logout tags were found in the body.
		if(gisInfo == null)
		{
			Log.i(TAG, CLASS_NAME, "Protocol error. GIS logout tags not found");
			notifyLogoutDone();
		}
		else
		{
			processGISInfo(gisInfo);
		}
    }
    
    @Override
    public void onEnter()
    {   
    	LogoutPayload logoutPayload = (LogoutPayload)super.getPayload();
    	// With no payload there is nothing to send, so logout is reported as done.
    	if (logoutPayload == null)
    	{
    		Log.e(TAG, CLASS_NAME, "logout payload is null, posting logut success");
    		notifyLogoutDone();
    	}
    	else
    	{
    		String logoutUrl = logoutPayload.getLogoutUrl();
    		String[] tlsProtocols = logoutPayload.getTLSProtocols();
    		doLogout(logoutUrl, tlsProtocols);
    	}
    }

}
