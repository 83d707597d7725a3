package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event which holds authentication's success information such as
 * LogoutURL and login response code.
 */

public class AuthSuccessEvt extends StateMachineEvent
{
	/**
	 * The empty-string and zero defaults never survive construction; the getters return exactly
	 * what the constructor was given, including null.
	 */
	private String mLogoutUrl = "";
	private int mConnectCode = 0;
	private String mRedirectionUrl = "";

	/**
	 * Constructor to create an authentication success event.
	 */
	public AuthSuccessEvt(String logoutUrl,int code, String redirectionUrl)
	{
		// The event name passed to the base class matches this class name.
		super("AuthSuccessEvt");
		mLogoutUrl = logoutUrl;
		mConnectCode = code;
		mRedirectionUrl = redirectionUrl;
	}

	/**
	 * Returns the logout url which was returned as part of
	 * the authentication response.
	 */
	public String getLogoffURL()
	{
		return mLogoutUrl;
	}

	/**
	 * Returns the redirection url which was returned as part of
	 * the authentication response.
	 */
	public String getRedirectionURL()
	{
		return mRedirectionUrl;
	}
	/**
	 * Returns the auth response code.
	 */
	public int getResponseCode()
	{
		return mConnectCode;
	}
}
