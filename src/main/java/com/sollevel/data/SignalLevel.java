/*
 * Holds one signal-strength band read from configuration: Min and Max bounds and units as strings,
 * the notification and message ids to use, and a list of error names checked by errorIncludeList.
 * Fields start as empty strings, and the package-private constructor limits creation to this
 * package.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.util.ArrayList;

public class SignalLevel {
	private String min = "";
	private String max = "";
	private String units = "";
	private String notificationId = "";
	private String messageId = "";
	public  ArrayList<String> mPostErrorExcludeList = new ArrayList<String>();

	SignalLevel()
	{
	
	}
	
	/**
	 * Returns true when the list is null or empty, or when a non-empty entry equals error ignoring
	 * case. With ["AuthFail"], "authfail" gives true and "Timeout" gives false, while an empty
	 * list accepts every error.
	 */
	public boolean errorIncludeList(String error)
	{
		boolean inList = false;
		boolean isempty = false;
		if(mPostErrorExcludeList != null)
		{
			if(mPostErrorExcludeList.size() == 0)
				isempty = true;
			
			for(int i=0; i < mPostErrorExcludeList.size(); ++i)
			{
				String lerror = mPostErrorExcludeList.get(i);
				if(!StringUtil.isNullOrEmpty(lerror) && lerror.equalsIgnoreCase(error))
				{
					inList = true;
					break;
				}
			}
		}
		else
		{
			isempty = true;
			inList = false;
		}
		
		if(inList || isempty)
		  return true;
		
		return false;
	}
	
	public String geNotificationId()
	{
		return notificationId;
	}
	
	public String getMax()
	{
		return max;
	}
	public String getMessageId()
	{
		return messageId;
	}
	public String getMin()
	{
		return min;
	}
	public String getUnits()
	{
		return units;
	}
	public void setMax(String max)
	{
		this.max = max;
	}
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	public void setMin(String min)
	{
		this.min = min;
	}
	public void setNotificationId(String notificationId)
	{
		this.notificationId = notificationId;
	}
	public void setUnits(String units)
	{
		this.units = units;
	}
	
	
}
