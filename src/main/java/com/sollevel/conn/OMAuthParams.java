/*
 * Reads the user's stored authentication fields from the UserPref singleton, which is obtained
 * once at construction.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.util.StringUtil;

/**
 * This class retrieves authentication specific data
 */
public class OMAuthParams {
	private Context mContext;
	private UserPref mUserPref;

	public OMAuthParams(Context context) {
		mContext = context;
		mUserPref = UserPref.getInstance(mContext);
	}

	public String getDomain() {
		return mUserPref.getDomain();
	}

	public String getPassword() {
		return mUserPref.getPassword();
	}

	public String getPrefix() {
		// A null or empty stored prefix falls back to the customer auth prefix from Config.
		String prefix = mUserPref.getPrefix();
		if (StringUtil.isNullOrEmpty(prefix))
			prefix = Config.getInstance(mContext).getCustomerAuthPrefix();
		return prefix;
	}

	public String getUsername() {
		return mUserPref.getUserName();
	}
}
