/*
 * Bundles what a GIS login needs beyond the base response and AmIOn list: network name, config
 * response, NAI and password, all fixed at construction. It also holds captcha request and
 * validate APIs, which stay null until their setters are called.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class GisLoginInfo extends BaseLoginInfo {
	private final String mConfigResponse;
	private final String mNetworkName;
	private final String mPassword;
	private final String mNai;
	private AuthService.Api mCaptchaRequestApi;
	private AuthService.Api mCaptchaValidateApi;

	public GisLoginInfo(String networkName, HttpResponse response, String configResponse, String nai, String password, ArrayList<AmIOnEntry> mobileAmIOnList) {
		super(response, mobileAmIOnList);
		mNetworkName = networkName;
		mConfigResponse = configResponse;
		mNai = nai;
		mPassword = password;
	}


	public AuthService.Api getCaptchaRequestApi() {
		return mCaptchaRequestApi;
	}

	public AuthService.Api getCaptchaValidateApi() {
		return mCaptchaValidateApi;
	}

	/**
	 * GISAuthenticator.login() passes this value, together with the base class's response, into
	 * the LookupEvt that starts authentication.
	 */
	public String getConfigResponse() {
		return mConfigResponse;
	}

	public String getNaiString() {
		return mNai;
	}
	
	public String getNetworkName() {
		return mNetworkName;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * The captcha APIs are the only mutable fields, so they can be attached after the object is
	 * built.
	 */
	public void setCaptchaRequestApi(AuthService.Api captchaRequestApi) {
		mCaptchaRequestApi = captchaRequestApi;
	}

	public void setCaptchaValidateApi(AuthService.Api captchaValidateApi) {
		mCaptchaValidateApi = captchaValidateApi;
	}
}
