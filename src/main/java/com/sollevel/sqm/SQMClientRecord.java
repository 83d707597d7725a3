/*
 * Holds client and host attributes in the inherited hashtable and turns them into one clientList
 * XML element for the client record file in the private SQM directory. getFormattedRecord builds
 * each child element from the stored attributes, with getEnvironmentString and addAttribute
 * supplying the environment part. Because appendFile returns false, SQMDataCollector truncates the
 * file on each write, so the file holds only the latest formatted record. Record type and sub type
 * are plain fields set by callers and read back through the SQMRecord getters.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.StringUtil;

import java.io.File;

/*
 * Client Record data structure, written to sqm_client.xml
 */
class SQMClientRecord extends SQMHashtable implements SQMRecord
{
	public static final String CLIENT_RECORD_TYPE = "client";
	
	public static final String CLIENT_ID = "clientId";
	public static final String CLIENT_ID_TIME_STAMP = "timestamp";

	public static final String COMPANY_ID = "companyId";
	
	public static final String INSTALL_ID = "installid";
	public static final String PRODUCT_INFO = "product";
	public static final String PRODUCT_COMPONENTS = "productcomponents";
	public static final String PROFILES_LIST = "profiles";
	public static final String BINARIES_LIST = "binarieslist";

	public static final String PROFILE_ID = "profileid";
	public static final String NETWORK_DIRECTORY_LIST = "networkDirectories"; 
	
	/**
	 * HOST_LOCALE, HOST_OS and HOST_OS_VERSION also serve as XML element names in the environment
	 * part, since addAttribute uses the key as the tag.
	 */
	public static final String HOST_DEVICE_TYPE = "hostDevice";
	public static final String HOST_LOCALE = "locale";
	public static final String HOST_OS = "os";
	public static final String HOST_OS_VERSION = "osVersion";
	
	/**
	 * Combined by getFileName; the directory name matches the one SQMDataCollector creates when it
	 * is first built.
	 */
	private static final String SQMDIR = "SQM";
	private static final String SQMFILE = "sqm_client.xml";
	
	private String mRecType;
	private String mRecSubType;
	
	public SQMClientRecord(){
		super();
	}
	
	// Add SQM Client Record Environment fields
	private String getEnvironmentString(){
		// Only non-empty values are written, one element per line, so with no host values set the
		// result is an empty string and the environment element is empty.
		StringBuffer stringBuffer = new StringBuffer(256);
		
		addAttribute(stringBuffer, HOST_LOCALE);
		addAttribute(stringBuffer, HOST_OS);
		addAttribute(stringBuffer, HOST_OS_VERSION);
		
		return stringBuffer.toString();
	}

	// Check if the value is null and add the attribute from the hashtable to the stringBuffer 
	// Created this method to avoid putting null values in the formatted string
	protected void addAttribute(StringBuffer buffer, String key)
	{		
		// Example: key os with value Android appends <os>Android</os> and a newline; a null or
		// empty value appends nothing.
		String value = getAttribute(key);
		if(value != null && value.length() > 0){
			buffer.append(String.format("<%s>%s</%s>\n", key, value, key));
		}
	}

	public boolean appendFile()
	{
		// False makes SQMDataCollector open the file without append, replacing the previous client
		// record.
		return false;
	}

	public boolean containsAttribute(String key)
	{
		return this.containsKey(key);
	}
	
	/**
	 * Two records are equal when their string forms match, so any non-null object with the same
	 * toString result counts as equal.
	 */
	public synchronized boolean equals(Object other){
		return other != null && this.toString().equals(other.toString());
	}

	public String getAtrributeValue(String key)
	{
		return this.get(key);
	}

	public String getFileName(Context context)
	{
		// getDir returns the SQM directory, creating it if needed, so the same context always
		// yields the same path.
		return (new File(context.getDir(SQMDIR, Context.MODE_PRIVATE), SQMFILE)).toString();
	}

	// <clientList><client>
	public String getFormattedRecord(Context context)
	{
		String clientId;
		String companyId;
		String environment;
		String installId;
		String products;
		String profiles;
		String networkDirectories;
		String hostDeviceType;

		// clientId and installId are always emitted, whatever their stored values.
		clientId = String.format("<clientId timestamp=\"%s\">%s</clientId>", getAttribute(CLIENT_ID_TIME_STAMP), getAttribute(CLIENT_ID)); 
		
		
		// companyId, networkDirectories and hostDevice are the optional parts: a null or empty
		// value becomes an empty string, so the tag is left out entirely.
		companyId = getAttribute(COMPANY_ID);
		if(!StringUtil.isNullOrEmpty(companyId))
			companyId = String.format("<companyId>%s</companyId>", companyId);
		else
			companyId = "";
		
		environment = String.format("<environment>%s</environment>", getEnvironmentString());
							
		installId = String.format("<installId>%s</installId>", getAttribute(INSTALL_ID)); 
		
		// Product info and components go into a single product element, separated by one space.
		products = String.format("<products><product>%s %s</product></products>", getRawAttribute(PRODUCT_INFO), getRawAttribute(PRODUCT_COMPONENTS));
		
		profiles = String.format("<profiles>%s</profiles>", getRawAttribute(PROFILES_LIST));
		
		// Note networkDirectories and hostDevice are optional, so if values are not present, the xml file will not have those tags at all
		networkDirectories = getRawAttribute(NETWORK_DIRECTORY_LIST);
		
		if(!StringUtil.isNullOrEmpty(networkDirectories))
			networkDirectories = String.format("<networkDirectories>%s</networkDirectories>", networkDirectories);
		else
			networkDirectories = "";
		
		hostDeviceType = getRawAttribute(HOST_DEVICE_TYPE);
		if(!StringUtil.isNullOrEmpty(hostDeviceType))
			hostDeviceType = String.format("<hostDevice>%s</hostDevice>", hostDeviceType);
		else
			hostDeviceType = "";
		
		// Parts are joined by single spaces, so an omitted optional part leaves two adjacent
		// spaces; for example, with no companyId the text reads </clientId>  <environment> with a
		// double gap.
		return String.format("<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>", clientId, companyId, environment, installId, products, profiles, networkDirectories, hostDeviceType);
	}


	public String getRecType()
	{
		return this.mRecType;
	}

	public String getSQMLogFileName(Context context)
	{
		return this.getFileName(context);
	}

	public String getSubRecType()
	{
		return this.mRecSubType;
	}

	public void setRecType(String recType)
	{
		this.mRecType = recType;
	}

	public void setSubRecType(String recSubType)
	{
		this.mRecSubType = recSubType;
	}
}
