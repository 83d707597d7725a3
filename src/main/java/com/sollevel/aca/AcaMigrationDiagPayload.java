/*
 * Holds the request and response fields of an ACA migration diagnostic as two inner classes, one
 * instance of each created with every payload. All string fields start as empty strings and
 * requestType starts as Undefined. Most setters ignore null so the prior value stays.
 * setSessionIdentifierPrefix also ignores empty strings. ResponseParams.setTimestamp and
 * setUsername store any value, null included. OMAcaStateChangeEvent carries an instance of this
 * class.
 */
package com.sollevel.aca;

import com.sollevel.util.StringUtil;

public class AcaMigrationDiagPayload
{

	public AcaMigrationDiagPayload() {}
	
	/**
	 * A non-static inner class, so a separate instance needs an outer payload, as in payload.new
	 * RequestParams(); mRequestParams is the one made with the payload.
	 */
	public class RequestParams
	{
		private String lang;
		private String targetplatform;
		private String targetclass;
		private String productname;
		private String productversion;
		private String guid;
		private String manufacturer;
		private String model;
		private String username;
		private String passwordpresent;
		private String profileid;
		private String customerid;
		private String timestamp;
		private String emailaddress;
		private String dialerID;
		private ACARequestType requestType;
		private String sessionIdentifierPrefix;

		// request parameters
		public RequestParams()
		{
			// Every field starts non-null, so a getter returns an empty string for a field never
			// set.
			lang                    = "";
			targetplatform          = "";
			targetclass             = "";
			productname             = "";
			productversion          = "";
			guid                    = "";
			manufacturer            = "";
			model                   = "";
			username                = "";
			passwordpresent         = "";
			profileid               = "";
			customerid              = "";
			timestamp               = "";
			emailaddress            = "";
            dialerID                = "";
            sessionIdentifierPrefix = "";
			// Stays Undefined until setRequestType is given a non-null type.
			requestType = ACARequestType.Undefined;
		}

		public String getCustomerid()
		{
			return customerid;
		}

		public String getDialerId()
		{
			return dialerID;
		}

		public String getEmailaddress()
		{
			return emailaddress;
		}

		public String getGuid()
		{
			return guid;
		}

		public String getLang()
		{
			return lang;
		}

		public String getManufacturer()
		{
			return manufacturer;
		}

		public String getModel()
		{
			return model;
		}

		public String getPasswordpresent()
		{
			return passwordpresent;
		}

		public String getProductname()
		{
			return productname;
		}

		public String getProductversion()
		{
			return productversion;
		}

		public String getProfileid()
		{
			return profileid;
		}

		public ACARequestType getRequestType()
		{
			return requestType;
		}

		public String getSessionIdentifierPrefix()
		{
			return sessionIdentifierPrefix;
		}

		public String getTargetclass()
		{
			return targetclass;
		}

		public String getTargetplatform()
		{
			return targetplatform;
		}

		public String getTimestamp()
		{
			return timestamp;
		}

		public String getUsername()
		{
			return username;
		}

		public void setCustomerid(String customerId)
		{
			// Null is ignored and the earlier value kept; for example, setCustomerid("x") then
			// setCustomerid(null) leaves "x". The other null-guarded setters below follow the same
			// rule.
			if (customerId != null) {
				customerid = customerId;
			}
		}

		public void setDialerid(String dialerId)
		{
			if (dialerId != null) {
				dialerID = dialerId;
			}
		}

		public void setEmailaddress(String emailAddress)
		{
			if (emailAddress != null) {
				emailaddress = emailAddress;
			}
		}

		public void setGuid(String guid)
		{
			if (guid != null) {
				this.guid = guid;
			}
		}

		public void setLang(String lang)
		{
			if (lang != null) {
				this.lang = lang;
			}
		}

		public void setManufacturer(String manufacturer)
		{
			if (manufacturer != null) {
				this.manufacturer = manufacturer;
			}
		}

		public void setModel(String model)
		{
			if (model != null) {
				this.model = model;
			}
		}

		public void setPasswordpresent(String passwordPresent)
		{
			if (passwordPresent != null) {
				passwordpresent = passwordPresent;
			}
		}

		public void setProductname(String name)
		{
			if (name != null) {
				productname = name;
			}
		}

		public void setProductversion(String version)
		{
			if (version != null) {
				productversion = version;
			}
		}

		public void setProfileid(String profileId)
		{
			if (profileId != null) {
				profileid = profileId;
			}
		}

		public void setRequestType(ACARequestType type)
		{
			if (type != null) {
				requestType = type;
			}
		}

		public void setSessionIdentifierPrefix(String prefix)
		{
			// Unlike the other setters, an empty string is also ignored here, so
			// setSessionIdentifierPrefix("") keeps the previous prefix.
			if(!StringUtil.isNullOrEmpty(prefix)) {
				sessionIdentifierPrefix = prefix;
			}
		}

		public void setTargetclass(String targetClass)
		{
			if (targetClass != null) {
				targetclass = targetClass;
			}
		}

		public void setTargetplatform(String targetPlatform)
		{
			if (targetPlatform != null) {
				targetplatform = targetPlatform;
			}
		}

		public void setTimestamp(String timeStamp)
		{
			if (timeStamp != null) {
				timestamp = timeStamp;
			}
		}

		public void setUsername(String username)
		{
			if (username != null) {
				this.username = username;
			}
		}
	}

	public class ResponseParams
	{
		/**
		 * All values, the HTTP response code included, are held as text and start as empty
		 * strings.
		 */
		private String httpResponseCode, error, acaMigarationResponseCode,  timestamp, username;


		public ResponseParams()
		{
			httpResponseCode               = "";
			error                          = "";
			acaMigarationResponseCode      = "";
			timestamp                      = "";
			username                       = "";
		}

		public String getAcaMigarationResponseCode()
		{
			return acaMigarationResponseCode;
		}

		public String getError()
		{
			return error;
		}

		public String getHttpResponseCode()
		{
			return httpResponseCode;
		}

		public String getTimestamp()
		{
			return timestamp;
		}

		public String getUsername()
		{
			return username;
		}

		public void setAcaMigarationResponseCode(String responseCode)
		{
			if (responseCode != null) {
				acaMigarationResponseCode = responseCode;
			}
		}

		public void setError(String error)
		{
			if (error != null) {
				this.error = error;
			}
		}

		public void setHttpResponseCode(String responseCode)
		{
			if (responseCode != null) {
				httpResponseCode = responseCode;
			}
		}

		public void setTimestamp(String timeStamp)
		{
			// No null guard here, so getTimestamp returns null after setTimestamp(null).
			timestamp = timeStamp;
		}

		public void setUsername(String username)
		{
			// Also unguarded, so getUsername can return null after setUsername(null).
			this.username = username;
		}
	}

	/**
	 * Created with every payload, so both parameter objects exist as soon as the payload is
	 * constructed.
	 */
	public RequestParams mRequestParams = new RequestParams();
	public ResponseParams mResponseParams = new ResponseParams();

}
