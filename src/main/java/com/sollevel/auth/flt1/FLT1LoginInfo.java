/*
 * Holds the two inflight API descriptions an FLT1 login needs: the call that activates the device
 * and the call that reads its activation state. Both are set once by the constructor and handed
 * out through getters.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.data.inflightv2.AuthService;

/**
 * FLT1 login information: the in-flight activation API and the activation state API.
 */
public class FLT1LoginInfo extends BaseLoginInfo
{
	private final AuthService.Api mActivateDeviceApi;
	private final AuthService.Api mActivationStateApi;

	/**
	 * Either API may be null; nothing here checks.
	 */
	public FLT1LoginInfo(AuthService.Api activateDeviceApi, AuthService.Api activationStateApi)
	{
		mActivateDeviceApi = activateDeviceApi;
		mActivationStateApi = activationStateApi;
	}

	public AuthService.Api getActivateDeviceApi()
	{
		return mActivateDeviceApi;
	}

	public AuthService.Api getActivationStateApi()
	{
		return mActivationStateApi;
	}
}
