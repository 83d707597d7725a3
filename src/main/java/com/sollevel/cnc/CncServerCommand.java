/*
 * Holds the command strings that C&C jobs carry. CncSequencer's lookup compares a job's
 * getCommand() with a query by exact equals, so spelling and case matter.
 */
package com.sollevel.cnc;

public class CncServerCommand
{
	public static final String ACTIVATION_COMMAND = "device-activate";
	
	public static final String DEVICE_SUSPEND = "device-suspend";
	
	public static final String ENTITLEMENT_APPLY = "entitlement-apply";
	
	public static final String DEVICE_RESUME = "device-resume";
	
	public static final String DEVICE_DEACTIVATE = "device-deactivate";
	
	public static final String SERVICE_CONFIG_COMMAND = "service-config";
	
	public static final String ENTITLEMENT_UPDATE = "entitlement-update";
	
	public static final String PROFILE_UPDATE = "profile-update";
	
	public static final String DIRECTORY_UPDATE = "directory-update";
	
}
