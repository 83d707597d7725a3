/*
 * Holds the Devicescape registration values of this device. The constructor assigns its ten
 * arguments to public final fields, so every value is fixed at construction and read directly.
 */
package com.sollevel.auth.devicescape;

/**
 * The Devicescape registration data of this device, with the email and password it registers
 * under.
 */
public class DSRegData
{
	public final String mType;
	public final String muuid;
	public final String mEnckey;
	public final String mKey;
	public final String mLocale;
	public final String mModel;
	public final String mCountryCode;
	public final String mEmail;
	public final String mPassword;
	public final String mSig;

	/**
	 * No argument is checked, so a null passes straight through to the field its readers get.
	 */
	public DSRegData(String type, String uuid, String enckey, String key, String locale, String model, String countryCode,
			String email, String password, String sig)
	{
		mType = type;
		muuid = uuid;
		mEnckey = enckey;
		mKey = key;
		mLocale = locale;
		mModel = model;
		mCountryCode = countryCode;
		mEmail = email;
		mPassword = password;
		mSig = sig;
	}
}
