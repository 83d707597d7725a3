package com.sollevel.auth.gis.util;

/**
 * Parses a CG reply (a PreLogin or PreLoginStatusReply message inside WISPAccessGatewayParam)
 * into a CGMessage. The GIS tags are handled by the GIS parser.
 */
public class CGMessageParser extends GISMessageParser
{
	public CGMessage GetCGMessage()
	{
		return (CGMessage) mMessage;
	}

	@Override
	protected void initialize()
	{
		mMessage = new CGMessage();
	}

	@Override
	protected void setGISTagValue(String tagName, String tagValue)
	{
		CGMessage message = (CGMessage) mMessage;
		if (tagName.equalsIgnoreCase("PreLoginURL"))
		{
			message.setPreLoginUrl(tagValue);
		}
		else if (tagName.equalsIgnoreCase("PreLoginResultsURL"))
		{
			message.setPreLoginResultsURL(tagValue);
		}
		else if (tagName.equalsIgnoreCase("PreLoginRetryCount"))
		{
			message.setPreLoginRetryCount(Integer.parseInt(tagValue.trim()));
		}
		else if (tagName.equalsIgnoreCase("PreLoginRetryLimit"))
		{
			message.setPreLoginRetryLimit(Integer.parseInt(tagValue.trim()));
		}
		else
		{
			super.setGISTagValue(tagName, tagValue);
		}
	}
}
