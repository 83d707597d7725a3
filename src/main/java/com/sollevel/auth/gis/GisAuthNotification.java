/*
 * Carries the outcome of a GIS lookup, login or logoff as a numeric response code, optionally with
 * credentials, a redirection URL and a post-authentication AmIOn flag. The authenticator builds
 * these and broadcasts them. The static isFailure() classifies codes, and only the
 * already-logged-in and connection-success codes count as success.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

public class GisAuthNotification extends AuthNotification {

	public static final int GIS_ALREADY_LOGGED_IN = 14407;
	public static final int GIS_CONNECTION_SUCCESS = 17050;
	public static final int GIS_LOCATION_NOT_GIS_CAPABLE = 17103;
	public static final int GIS_AUTHENICATION_TIMEOUT = 17102;
	public static final int GIS_SERVER_DISABLED = 17105;
	public static final int GIS_ACA_LOGIN_FAILED = 17505;
	public static final int GIS_INSECURE_LOGIN = 17503;

	public static final int GIS_LOGIN_FAILED = 17100;
	public static final int GIS_CAPTCHA_FAILED_MAX_RETRIES = 20003;

	private NaiParams mNaiParams = null; // NAI and password
	private boolean mPerformPostAuthAmIOn = false;
    private String mRedirectionUrl;
    public static final int GIS_LOGOFF_SUCCESS = 150;

	public GisAuthNotification(int responseCode) {
		super(responseCode);
	}

	/**
	 * For example, 14407 or 17050 returns false, while 17100, 150 or any other value returns true.
	 */
	public static boolean isFailure(int responseCode) {
		if (responseCode != GIS_ALREADY_LOGGED_IN && responseCode != GIS_CONNECTION_SUCCESS) {
			return true;
        }
        return false;
    }
		
	/**
	 * Both credential getters return null until setCreds() has been called.
	 */
	public String getNAIString() {
		if (mNaiParams != null) {
			return mNaiParams.NAIString;
		}

		return null;
	}

	public String getPassword() {
		if (mNaiParams != null) {
			return mNaiParams.Password;
		}

		return null;
	}

	public String getRedirectionUrl() {
		return mRedirectionUrl;
	}

	public boolean isPerformPostAuthAmIOn() {
		return mPerformPostAuthAmIOn;
	}

	/**
	 * User and password are captured together in one NaiParams, so later calls cannot change
	 * either value, even when the first call passed nulls.
	 */
	public void setCreds(String user, String password) {
		// Credentials are only set once
		if (mNaiParams == null) {
			mNaiParams = new NaiParams(user, password);
		}
	}

	public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn) {
		mPerformPostAuthAmIOn = performPostAuthAmIOn;
	}

	public void setRedirectionUrl(String aUrl) {
		mRedirectionUrl = aUrl;
	}
	
	/**
	 * Class that encapsulates the authentication parameters
	 */
	private class NaiParams {
		final String NAIString;
		final String Password;

		NaiParams(String naiStr, String password) {
			NAIString = naiStr;
			Password = password;
		}
	}

}
