/*
 * Carries the inputs for a login attempt as a connectivity event named "LoginEvent". The
 * constructor creates a LoginPayload from the connection mode, network and previous AmIOn result.
 * Each setter then casts the payload back to LoginPayload and stores one more piece of login data
 * in it. Callers therefore create the event first and fill it in before it is handled.
 */
package com.sollevel.conn.events;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class LoginEvent extends ConnectivityEvent {
	public LoginEvent(EnumConnectionMode connectionMode, WiFiNetwork network, AmIOnResult previousResult) {
		super("LoginEvent");
		mPayload = new LoginPayload(connectionMode, network, previousResult);
	}

	/**
	 * The cast relies on the constructor having stored a LoginPayload; any other payload type
	 * would throw ClassCastException here and in every setter below.
	 */
	public void setCredentials(Credentials credentials) {
		((LoginPayload) super.getPayload()).setCredentials(credentials);
	}
	
	public void setAmIOnList(ArrayList<AmIOnEntry> amIOnList) {
		((LoginPayload) super.getPayload()).setAmIonList(amIOnList);
	}
	
	public void setFhisData(FhisLoginData fhisLoginInfo) {
		((LoginPayload) super.getPayload()).setFhisLoginInfo(fhisLoginInfo);
	}

	public void setISEELAlgorithm(String algorithm) {
		((LoginPayload) super.getPayload()).setISEELAlgorithm(algorithm);
	}

	public void setISEELPublicKey(String key) {
		((LoginPayload) super.getPayload()).setISEELPublicKey(key);
	}

	public void setISEELKeyVersion(String version) {
		((LoginPayload) super.getPayload()).setISEELKeyVersion(version);
	}

	/**
	 * Sets two APIs in one call: authUrl goes to setAuthDeviceApi and statusUrl to
	 * setInflightAuthCheckApi.
	 */
	public void setInflightAuthUrl(AuthService.Api authUrl, AuthService.Api statusUrl) {
		LoginPayload payload = (LoginPayload) super.getPayload();
		payload.setAuthDeviceApi(authUrl);
		payload.setInflightAuthCheckApi(statusUrl);
	}

	/**
	 * Likewise pairs the captcha request API with the captcha validation API on the same payload.
	 */
	public void setInflightCaptchaUrl(AuthService.Api captchaUrl, AuthService.Api captchaValidateUrl) {
		LoginPayload payload = (LoginPayload) super.getPayload();
		payload.setCaptchaRequestApi(captchaUrl);
		payload.setCaptchaValidateApi(captchaValidateUrl);
	}

	public void setFlightInfoApi(AuthService.Api flightInfoApi) {
		LoginPayload payload = (LoginPayload) super.getPayload();
		payload.setFlightInfoApi(flightInfoApi);
	}
}
