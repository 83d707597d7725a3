package com.sollevel.auth.gis.util;

/**
 * Holds a GC (GIS with captcha) message: the GIS fields plus the message type and response code
 * of the captcha reply.
 */
public class GCMessage extends GISMessage
{
	private int mCaptchaMessageType;
	private int mCaptchaResponseCode;

	public int getCaptchaMessageType()
	{
		return mCaptchaMessageType;
	}

	public int getCaptchaResponseCode()
	{
		return mCaptchaResponseCode;
	}

	public void setCaptchaMessageType(int captchaMessageType)
	{
		mCaptchaMessageType = captchaMessageType;
	}

	public void setCaptchaResponseCode(int captchaResponseCode)
	{
		mCaptchaResponseCode = captchaResponseCode;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\n   CaptchaMessageType  = ");
		sb.append(mCaptchaMessageType);
		sb.append("\n   CaptchaResponseCode = ");
		sb.append(mCaptchaResponseCode);
		return sb.toString();
	}
}
