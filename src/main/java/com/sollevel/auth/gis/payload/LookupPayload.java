/*
 * Holds what a network lookup needs: the AmIOn response, the TLS protocols and the secure-login
 * flag, plus either an HTTP response or a start URL, depending on the constructor used. The value
 * the chosen constructor does not take stays null, so readers must check which of
 * getHttpResonseData and getStartUrl holds a value.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.OMPayload;

/**
 *   LookupPayload holds info on the current network.
 */
public class LookupPayload extends OMPayload
{
	private final String mAmIOnResp;
	private String mStartUrl;
	private HttpResponse mHttpResponseData;
	private String[] mTlsProtocols;
	private final boolean mAllowedInSecureLogin;
	
	/**
	 * Used when a captive portal response is at hand, so getStartUrl returns null.
	 */
	public LookupPayload(HttpResponse responseData, String amIOnResp, String[] protocols, boolean allowedInSecureLogin)
	{
		mHttpResponseData = responseData;
		mAmIOnResp = amIOnResp;
		mTlsProtocols = protocols;
		mAllowedInSecureLogin = allowedInSecureLogin;
	}
	
	/**
	 * Used when a start URL is known, so getHttpResonseData returns null.
	 */
	public LookupPayload(String startUrl, String amIOnResp, String[] protocols, boolean allowedInSecureLogin)
	{
		mStartUrl = startUrl;
		mAmIOnResp = amIOnResp;
		mTlsProtocols = protocols;
		mAllowedInSecureLogin = allowedInSecureLogin;
	}
	
	public boolean getAllowedInSecureLogin()
	{
		return mAllowedInSecureLogin;
	}
	
	public String getAmIOnresponse()
	{
		return mAmIOnResp;
	}

	public HttpResponse getHttpResonseData()
	{
		return mHttpResponseData;
	}

	public String getStartUrl()
	{
		return mStartUrl;
	}
	
	public String[] getTLSProtocols()
	{
		return mTlsProtocols;
	}
}
