package com.sollevel.analytics.util;

import java.util.Map;

/**
 * Helpers for the analytics custom parameters.
 */
public class AnalyticUtil
{
	/**
	 * Joins the entries, in the map's iteration order, as key=value pairs separated by '&'; for
	 * example {typ=themis, dnsquerytime=12} gives "typ=themis&dnsquerytime=12".
	 */
	public static String getCustomParam(Map<String, String> params)
	{
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (builder.length() > 0)
				builder.append('&');
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return builder.toString();
	}
}
