/*
 * Keeps the last ActivationConfig credential set and writes it into the shared UserPref store. The
 * username and activation email getters read UserPref, not the held credential, so they return
 * whatever was last saved there.
 */
package com.sollevel.update;

import android.content.Context;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.data.UserPref;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

public class SMCCredentialManager
{
	private static final String TAG = "SMCCredentialManager";
	private final Context mContext;
	private static SMCCredentialManager sInstance;
	private ActivationConfig mSMCCredential;

	SMCCredentialManager(final Context context)
	{
		mContext = context;
	}

	/**
	 * Stores the given credential set in UserPref.
	 * Old credential set will be replaced
	 * @param credential See ActivationConfig for more details
	 */
	public void setDefaultCredentials(final ActivationConfig credential)
	{
		// Locks on this instance so that concurrent calls cannot interleave the field update with
		// the two UserPref writes.
		synchronized (this)
		{
			Log.i(TAG, "set default credentials entry");
			mSMCCredential = credential;
			final UserPref pref = UserPref.getInstance(mContext);
			String prefix = credential.getPrefix();

			// A null or empty prefix in the credential keeps the stored prefix. Username, domain
			// and password are passed through as given.
			if ( StringUtil.isNullOrEmpty(prefix) ) {
				prefix = pref.getPrefix();
			}

			pref.setCredentials(prefix, credential.getUserName(), credential.getDomain(), true /* allowEditCache */);
			pref.setPassword(credential.getPassword());
			Log.i(TAG, "set default credentials exit");
		}
	}

	public ActivationConfig getSMCCredential()
	{
		// Returns null until setDefaultCredentials has been called on this instance.
		return mSMCCredential;

	}

	public String getUserName()
	{
		return UserPref.getInstance(mContext).getUserName();
	}

	public String getActivationEmail()
	{
		return UserPref.getInstance(mContext).getActivationEmail();
	}
}
