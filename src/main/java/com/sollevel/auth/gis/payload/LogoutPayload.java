package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 *   This payload holds the logoff URL and the TLS protocols to use for it.
 */
public class LogoutPayload extends OMPayload
{
	private final String mLogoutUrl;
	private final String[] mTLSProtocols;

	public LogoutPayload(String logoutUrl, String[] protocols)
	{
		mLogoutUrl = logoutUrl;
		mTLSProtocols = protocols;
	}

	public String getLogoutUrl()
	{
		return mLogoutUrl;
	}

	public String[] getTLSProtocols()
	{
		return mTLSProtocols;
	}
}
