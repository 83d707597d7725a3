/*
 * Supplies authentication fields from one of two sources chosen at construction: an
 * ActivationConfig credential, or the UserPref singleton when no credential is given. Each getter
 * checks the credential first, so exactly one source is used. getCredentials bundles the four
 * fields with a flag that is true only for the credential source.
 */
package com.sollevel.conn;

import android.content.Context;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.util.StringUtil;

class OMAuthParamsHelper {
	private Context mContext;
	private UserPref mUserPref;
	private ActivationConfig mCredential;

	OMAuthParamsHelper(Context context) {
		mContext = context;
		mUserPref = UserPref.getInstance(mContext);
		mCredential = null;
	}
	
	OMAuthParamsHelper(Context context, ActivationConfig credential) {
		mContext = context;
		mUserPref = null;
		mCredential = credential;
	}

    public Credentials getCredentials(boolean endSession) {
        if (mCredential != null)
            return new Credentials(getPrefix(), getUsername(), getPassword(endSession), getDomain(), true);
        else
            return new Credentials(getPrefix(), getUsername(), getPassword(endSession), getDomain(), false);
    }
	
	String getDomain() {
		if (mCredential != null)
			return mCredential.getDomain();
		else
			return mUserPref.getDomain();
	}

	String getPassword(boolean disconnecting) {
		String pwd;
		
		if (mCredential != null)
			pwd = mCredential.getPassword();
		else {
			// The password is read before any clearing, so a disconnecting call still returns it
			// while later reads find it cleared.
			pwd = mUserPref.getPassword();
	
			// When disconnecting, if user didn't ask to store password, then password should be cleared
			if (disconnecting && !mUserPref.getRememberpwd())
				mUserPref.clearPassword();
		}
		return pwd;
	}

	String getPrefix() {
		String prefix;
		
		if (mCredential != null)
			prefix = mCredential.getPrefix();
		else {
			prefix = mUserPref.getPrefix();
			// Only the UserPref source has this fallback: an empty stored prefix takes the
			// customer prefix from Config, while a credential prefix is returned as is.
			if (StringUtil.isNullOrEmpty(prefix))
				prefix = Config.getInstance(mContext).getCustomerAuthPrefix();
		}
		return prefix;
	}

	String getUsername() {
		if (mCredential != null)
			return mCredential.getUserName();
		else
			return mUserPref.getUserName();
	}
	
	public boolean isAutoConnectEnabled(){
		return Config.getInstance(mContext).isAutoConnect();
	}
}
