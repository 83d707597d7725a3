package com.sollevel.auth.gis.util;

/**
 * Parses a GC reply into a GCMessage: the GIS tags, plus the CaptchaMessageType and
 * CaptchaResponseCode tags of the captcha reply.
 */
public class GCMessageParser extends GISMessageParser
{
	private static final String CAPTCHA_MESSAGE_TYPE_TAG = "CaptchaMessageType";
	private static final String CAPTCHA_RESPONSE_CODE_TAG = "CaptchaResponseCode";

	public GCMessage getGCMessage()
	{
		return (GCMessage) mMessage;
	}

	/**
	 * @return true if the text holds the captcha reply tags
	 */
	public boolean isCaptchaAvailable(String text)
	{
		return text != null && text.contains("<" + CAPTCHA_MESSAGE_TYPE_TAG) && text.contains("<" + CAPTCHA_RESPONSE_CODE_TAG);
	}

	@Override
	protected void initialize()
	{
		mMessage = new GCMessage();
	}

	@Override
	protected void setGISTagValue(String tagName, String tagValue)
	{
		GCMessage message = (GCMessage) mMessage;
		if (tagName.equalsIgnoreCase(CAPTCHA_MESSAGE_TYPE_TAG))
		{
			message.setCaptchaMessageType(Integer.parseInt(tagValue.trim()));
		}
		else if (tagName.equalsIgnoreCase(CAPTCHA_RESPONSE_CODE_TAG))
		{
			message.setCaptchaResponseCode(Integer.parseInt(tagValue.trim()));
		}
		else
		{
			super.setGISTagValue(tagName, tagValue);
		}
	}
}
