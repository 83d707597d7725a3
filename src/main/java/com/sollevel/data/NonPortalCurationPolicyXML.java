package com.sollevel.data;

import com.sollevel.util.NumberUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the non-portal curation policy of the global CM policy: the distance, in meters, within
 * which a network's past non-portal login counts for the current location, e.g.
 * {@code <CMPolicy><NonPortalCurationPolicy><VicinityDistance>200</VicinityDistance>...}.
 */
public class NonPortalCurationPolicyXML extends XmlConfig
{
	private final String[] VICINITY_DISTANCE_PATH = {"CMPolicy", "NonPortalCurationPolicy", "VicinityDistance"};

	private double mVicinityDistance = 0;

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.END_TAG && isCurrentPath(VICINITY_DISTANCE_PATH))
		{
			mVicinityDistance = NumberUtil.getFloat(getText());
		}
		return true;
	}

	/**
	 * @return the vicinity distance in meters, 0 when the policy gives none
	 */
	public double getVicinityDistance()
	{
		return mVicinityDistance;
	}
}
