/*
 * Parses signal-threshold XML into lists of SignalLevel bands keyed by connection phase, then
 * answers which band holds a given signal value. Each WiFi SignalNotification start tag picks the
 * PreConnect or PostConnectFail list by its Type attribute. Nested Level, Notification and Error
 * elements then fill the band most recently created in that list, and tmpValue, sl and mLevels
 * carry this state between parser events. getPreSignalLevel and getPostSignalLevel search the
 * filled lists afterwards.
 */
package com.sollevel.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdConfig extends XmlConfig {
	public static final OMFilename FILENAME = new OMFilename("SignalThreshold", "XML");
	private final String SIGNAL_THRESHOLD = "SignalThreashold";
	private final String WIFI = "WiFi";
	private final String SIGNAL_NOTIFICATIONS = "SignalNotifications";
	private final String SIGNAL_NOTIFICATION = "SignalNotification";
	private final String SIGNAL_LEVELS = "SignalLevels";
	private final String LEVEL = "Level";
	private final String PRECONNECT = "PreConnect";
	private final String ID = "Id";
	private final String POSTCONNECTFAIL = "PostConnectFail";
	private final String INCLUDE_ERRORS = "IncludeErrors";
	private final String ERROR = "Error";
	private final String MIN = "Min";
	private final String MAX = "Max";
	private final String TYPE = "Type";
	private final String NOTIFICATION = "Notification";
	private final String MESSAGE_ID = "MessageId";
	String tmpValue;
	SignalLevel sl;
			
	private final String[] WIFI_SIGNAL_NOTIFICATIONPATH_PATH =
		{SIGNAL_THRESHOLD, WIFI, SIGNAL_NOTIFICATIONS, SIGNAL_NOTIFICATION };
	
	private final String[] WIFI_SIGNAL_LEVEL_PATH =
		{SIGNAL_THRESHOLD, WIFI, SIGNAL_NOTIFICATIONS, SIGNAL_NOTIFICATION, SIGNAL_LEVELS, LEVEL };
		
	private final String[] WIFI_SIGNAL_LEVEL_NOTIFICATION_PATH =
		{SIGNAL_THRESHOLD, WIFI, SIGNAL_NOTIFICATIONS, SIGNAL_NOTIFICATION, SIGNAL_LEVELS, LEVEL, NOTIFICATION};
		
	private final String[] WIFI_SIGNAL_LEVEL_EX_ERRS_ERR_PATH =
		{SIGNAL_THRESHOLD, WIFI, SIGNAL_NOTIFICATIONS, SIGNAL_NOTIFICATION, SIGNAL_LEVELS, LEVEL, NOTIFICATION, INCLUDE_ERRORS, ERROR};
	
	private ArrayList<SignalLevel> mLevels;
	/**
	 * Keys are the PRECONNECT and POSTCONNECTFAIL constants rather than the attribute text as
	 * written, so case variants in the XML still match the lookups.
	 */
	Map<String,ArrayList<SignalLevel>> mMapConTypeSignalLevels = new HashMap<String,ArrayList<SignalLevel>>();
	
	public SignalThresholdConfig()
	{
		
	}
	
	private String getAttributeValue(XmlPullParser xpp, String attr)
	{
		return xpp.getAttributeValue(null, attr);
	}

	/**
	 * Scans bands in document order and returns the first whose Min and Max, parsed as ints,
	 * contain level inclusively. With bands -100..-80 and -80..-60, level -80 returns the first
	 * band. Returns null if no list was parsed or no band matches, and a Min or Max that is not an
	 * integer makes parseInt throw NumberFormatException.
	 */
	public SignalLevel getPostSignalLevel(int level)
	{
		mLevels = mMapConTypeSignalLevels.get(POSTCONNECTFAIL);
		if(mLevels == null)
			return null;
		
		for(int i=0; i< mLevels.size(); i++)
		{
			SignalLevel sl = mLevels.get(i);
			
			int min = Integer.parseInt(sl.getMin());
			int max = Integer.parseInt(sl.getMax());
			
			if(level >= min && level <= max)
			{
				return sl;
			}			
		}
		return null;
	}
	
	/**
	 * Same inclusive first-match scan as getPostSignalLevel, over the PreConnect list.
	 */
	public SignalLevel getPreSignalLevel(int level)
	{
		mLevels = mMapConTypeSignalLevels.get(PRECONNECT);
		if(mLevels == null)
			return null;
		
		for(int i=0; i< mLevels.size(); i++)
		{
			SignalLevel sl = mLevels.get(i);
			
			int min = Integer.parseInt(sl.getMin());
			int max = Integer.parseInt(sl.getMax());
			
			if(level >= min && level <= max)
			{
				return sl;
			}			
		}
		return null;
	}
	
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException 
	{
		switch(xpp.getEventType())
		{
			case XmlPullParser.START_TAG:
			
				if(isCurrentPath(WIFI_SIGNAL_NOTIFICATIONPATH_PATH))
				{
					tmpValue = getAttributeValue(xpp, TYPE);
					
					// Type is compared ignoring case. A new list replaces any earlier one under
					// the same key, so a repeated Type keeps only the last notification's levels,
					// and any other Type leaves mLevels unchanged.
					if(tmpValue.equalsIgnoreCase(PRECONNECT))
					{
						mLevels =  new ArrayList<SignalLevel>();
						mMapConTypeSignalLevels.put(PRECONNECT, mLevels);
					}
					else if (tmpValue.equalsIgnoreCase(POSTCONNECTFAIL))
					{
						mLevels =  new ArrayList<SignalLevel>();
						mMapConTypeSignalLevels.put(POSTCONNECTFAIL, mLevels);
					}
					
				}
				
				if(isCurrentPath(WIFI_SIGNAL_LEVEL_PATH))
				{
					// Each Level appends a fresh band to the current list, so it must sit inside a
					// SignalNotification whose Type was recognised.
					sl = new SignalLevel();
					mLevels.add(sl);
					
					tmpValue = getAttributeValue(xpp, MIN);
					sl.setMin(tmpValue);
					
					tmpValue = getAttributeValue(xpp, MAX);
					sl.setMax(tmpValue);	
				}
				else if(isCurrentPath(WIFI_SIGNAL_LEVEL_NOTIFICATION_PATH))
				{
					// Notification attributes go to the band created by the enclosing Level start
					// tag.
					tmpValue = getAttributeValue(xpp, ID);
					sl.setNotificationId(tmpValue);
					tmpValue = getAttributeValue(xpp, MESSAGE_ID);
					sl.setMessageId(tmpValue);
				}					
						
			break;
			
			case XmlPullParser.END_TAG:
				
				if(isCurrentPath(WIFI_SIGNAL_LEVEL_EX_ERRS_ERR_PATH))
				{
					// Each Error's text is added at its end tag to the current band's list, which
					// errorIncludeList checks later.
					tmpValue = getText();
					sl.mPostErrorExcludeList.add(tmpValue);
					
				}
			break;
			
		} //switch
		
		
		return true;
	}

}
