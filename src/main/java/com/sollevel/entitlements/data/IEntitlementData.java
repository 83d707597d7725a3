package com.sollevel.entitlements.data;

/**
 * An Entitlement interface giving the same set of api to access the data
 * of an entitlement, as implemented by {@link UserEntitlement.Entitlement}.
 * 
 */
public interface IEntitlementData {

	/**
	 * Every getter returns the downloaded value as is; dates and types stay strings and are not
	 * parsed here.
	 */
	public String getStartedAt();

	public long getNetworkPacksValue();

	public long getDuration();

	public String getTitle();

	public String getUserEntitlementId();

	public String getToken();

	public String getExpireOn();

	public String getDescription();

	public String getValidityType();

}
