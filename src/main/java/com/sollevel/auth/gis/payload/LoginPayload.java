/*
 * Carries what a login step needs. The server, the login and abort URLs, the TLS protocols and the
 * secure-login flag are fixed when it is built, while the credentials and the retry flag are set
 * later. Until setUserCreds runs, the username and password are null and hasDynPassword returns
 * false. getAuthRetry returns false until setAuthRetry is called.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 *   This LoginPayload holds information required for login
 */
public class LoginPayload extends OMPayload
{
	private String mUsername;
	private String mPassword;
	private final String mLoginURL;
	private final String mAbortURL;
	private final String mOriginatingServer;
	private boolean mAuthRetryEnabled;
	private boolean mHasDynamicPwd;
	private final boolean mAllowedInSecureLogin; 
	/**
	 * The array passed to the constructor is kept and returned by reference, so later changes to
	 * it by any holder show through getTLSProtocols.
	 */
	private String[] mTLSProtocols;
	
	public LoginPayload(String originatingServer, String loginURL, String abortURL, String[] protocols, boolean allowedInSecureLogin)
	{
		mOriginatingServer = originatingServer;
		mLoginURL = loginURL;
		mAbortURL = abortURL;
		mTLSProtocols = protocols;
		mAllowedInSecureLogin = allowedInSecureLogin;
	}

	public String getAbortURL()
	{
		return mAbortURL;
	}

	public boolean getAllowedInSecureLogin()
	{
		return mAllowedInSecureLogin;
	}
	
	
	public boolean getAuthRetry()
	{
		return mAuthRetryEnabled;
	}

	public String getLoginURL()
	{
		return mLoginURL;
	}

	public String getOriginatingServer()
	{
		return mOriginatingServer;
	}
	
	public String getPassword()
	{
		return mPassword;
	}
	
	public String[] getTLSProtocols()
	{
		return mTLSProtocols;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public boolean hasDynPassword()
	{
		return mHasDynamicPwd;
	}

	public void setAuthRetry(boolean flag)
	{
		mAuthRetryEnabled = flag;
	}

	/**
	 * Sets all three credential fields together, so a later call fully replaces any earlier
	 * credentials.
	 */
	public void setUserCreds(String username, String password, boolean hasDynamicPwd)
	{
		mUsername = username;
		mPassword = password;
		mHasDynamicPwd = hasDynamicPwd;
	}
}
