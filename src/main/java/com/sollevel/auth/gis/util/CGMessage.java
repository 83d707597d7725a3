package com.sollevel.auth.gis.util;

/**
 * Holds a CG (captcha gateway) pre-login message: the GIS fields plus the captcha page URL, the
 * URL to poll for its result and the gateway's retry count and limit.
 */
public class CGMessage extends GISMessage
{
	private String mPreLoginUrl;
	private String mPreLoginResultsURL;
	private int mPreLoginRetryCount;
	private int mPreLoginRetryLimit;

	public String getPreLoginResultsURL()
	{
		return mPreLoginResultsURL;
	}

	public int getPreLoginRetryCount()
	{
		return mPreLoginRetryCount;
	}

	public int getPreLoginRetryLimit()
	{
		return mPreLoginRetryLimit;
	}

	public String getPreLoginUrl()
	{
		return mPreLoginUrl;
	}

	public void setPreLoginResultsURL(String preLoginResultsURL)
	{
		mPreLoginResultsURL = preLoginResultsURL;
	}

	public void setPreLoginRetryCount(int preLoginRetryCount)
	{
		mPreLoginRetryCount = preLoginRetryCount;
	}

	public void setPreLoginRetryLimit(int preLoginRetryLimit)
	{
		mPreLoginRetryLimit = preLoginRetryLimit;
	}

	public void setPreLoginUrl(String preLoginUrl)
	{
		mPreLoginUrl = preLoginUrl;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n   PreLoginURL        = ");
		sb.append(mPreLoginUrl);
		sb.append("\n   PreLoginResultsURL = ");
		sb.append(mPreLoginResultsURL);
		sb.append("\n   PreLoginRetryCount = ");
		sb.append(mPreLoginRetryCount);
		sb.append("\n   PreLoginRetryLimit = ");
		sb.append(mPreLoginRetryLimit);
		return sb.toString();
	}
}
