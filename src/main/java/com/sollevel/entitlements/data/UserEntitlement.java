/*
 * Holds the entitlement data Gson fills from a server JSON body. Each field is bound to its JSON
 * key by @SerializedName, so renaming a Java field leaves the key it reads unchanged. The outer
 * object holds a company id, a user name and an array of nested Entitlement records, which are
 * read through IEntitlementData. No setters exist; values are only read back through the getters.
 */
package com.sollevel.entitlements.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

/**
 * Represents the JSON strings downloaded from the server, and converted into JAVA object
 * of the user entitlement types that this client supports.
 * 
 */
public class UserEntitlement implements NonObfuscateable {

	@SerializedName("companyId")
	private String companyId;

	@SerializedName("userName")
	private String userName;

	/**
	 * Stays null when the JSON has no "entitlements" key, so callers of getEntitlement must handle
	 * null.
	 */
	@SerializedName("entitlements")
	private Entitlement[] entitlements;

	public UserEntitlement() {
	};

	public String getCompanyId() {
		return this.companyId;
	}

	/**
	 * Returns the stored array itself, not a copy, so element changes made by one caller are seen
	 * by every other holder.
	 */
	public Entitlement[] getEntitlement() {
		return this.entitlements;
	}

	public String getUsername() {
		return this.userName;
	}

	/**
	 * Gson builds one of these for each element of the "entitlements" array.
	 */
	public class Entitlement implements IEntitlementData {

		@SerializedName("userEntitlementId")
		private String userEntitlementId;

		@SerializedName("companyId")
		private String companyId;

		@SerializedName("token")
		private String token;

		@SerializedName("title")
		private String title;

		@SerializedName("expireOn")
		private String expireOn;

		@SerializedName("startedAt")
		private String startedAt;

		@SerializedName("description")
		private String description;

		/**
		 * The primitive long fields read as 0 when their key is absent, while the String fields
		 * stay null.
		 */
		@SerializedName("networkPacksValue")
		private long networkPacksValue;

		@SerializedName("duration")
		private long duration;

		@SerializedName("validityType")
		private String validityType;

		@SerializedName("balance")
		private String balance;

		public Entitlement() {
		};

		@Override
		public String getStartedAt() {
			return this.startedAt;
		}

		@Override
		public long getNetworkPacksValue() {
			return this.networkPacksValue;
		}

		@Override
		public long getDuration() {
			return this.duration;
		}

		public String getBalance() {
			return this.balance;
		}

		@Override
		public String getTitle() {
			return this.title;
		}

		@Override
		public String getUserEntitlementId() {
			return this.userEntitlementId;
		}

		public String getCompanyId() {
			return this.companyId;
		}

		@Override
		public String getToken() {
			return this.token;
		}

		@Override
		public String getExpireOn() {
			return this.expireOn;
		}

		@Override
		public String getDescription() {
			return this.description;
		}

		@Override
		public String getValidityType() {
			return this.validityType;
		}

	}
}
