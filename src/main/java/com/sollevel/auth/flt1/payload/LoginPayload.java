package com.sollevel.auth.flt1.payload;

import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.OMPayload;

/**
 * Holds the information needed to log in. The object is passed down to the
 * states of the state machine.
 *
 */
public class LoginPayload extends OMPayload
{
	/**
	 * Both APIs are fixed at construction. getNai and getPassword return null until setUserCreds
	 * is called.
	 */
	private final AuthService.Api mActivateDeviceApi;
	private final AuthService.Api mActivationStateApi;
	private String mNai;
	private String mPassword;
	private String[] mTlsProtocols;

	public AuthService.Api getActivateDeviceApi()
	{
		return mActivateDeviceApi;
	}

	public AuthService.Api getActivationStateApi()
	{
		return mActivationStateApi;
	}

	public String getNai()
	{
		return mNai;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String[] getTLSProtocols()
	{
		return mTlsProtocols;
	}

	public LoginPayload(AuthService.Api activateDeviceApi, AuthService.Api activationStateApi, String[] protocols)
	{
		mActivateDeviceApi = activateDeviceApi;
		mActivationStateApi = activationStateApi;
		// The array is stored by reference, not copied.
		mTlsProtocols = protocols;
	}

	// sets the user name and password
	public void setUserCreds(String userName, String password)
	{
		mNai = userName;
		mPassword = password;
	}
}
