/*
 * Saves a parsed activation response into the app's stored settings. It copies the credential and
 * identity fields into UserPref, and for the AutoAssigned credential type it also stores the
 * dynamic credential data, turns account settings off and creates the accounts. It then stores a
 * non-empty dialer id as the client id and sets the DS registration flag from the response's
 * status and code. A null response writes nothing.
 */
package com.sollevel.update;

import android.content.Context;

import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.data.WebActivationXml;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

public class ActivationDataWriter
{
	private final String TAG = "ActivationDataWriter";
	private Context mContext;
	
	
	public ActivationDataWriter(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Fields are written in a fixed order: credentials and identities first, then the optional
	 * password, the AutoAssigned data, the dialer id and finally the DS flag.
	 */
	public void save(WebActivationXml data)
	{
		if (data != null)
		{
			UserPref userPrefs = UserPref.getInstance(mContext);
	        
	        String password = data.getPassword();
			String username = data.getUsername();
			String prefix = data.getPrefix();
			String domain = data.getDomain();
			String credType = data.getCredType();
			String email = data.getActivationEmail();
			String clientSecret = data.getSecret();
			String authToken = data.getAuthToken();
			// update Settings with prefix, username, domain
			userPrefs.setCredentials(prefix, username, domain,true);
			userPrefs.setSessionIdentifierPrefix(data.getSessionIdentifierPrefix());
			userPrefs.setRealIdentity(data.getRealIdentity());
			userPrefs.setIpassIdentity(data.getIpassIdentity());
	        // update Settings with password
	        if (password != null)
	        {
	        	// Only a non-null password overwrites the stored one, while prefix, username and
	        	// domain are passed on even when null.
	        	userPrefs.setPassword(password);
	        }
	        // parse the different credentials types
	    	if (!StringUtil.isNullOrEmpty(credType) && credType.equalsIgnoreCase("AutoAssigned"))
	    	{
	    		// The type is matched case-insensitively, so "autoassigned" also qualifies; a
	    		// null, empty or other type skips this whole block.
	    		userPrefs.setDynamicCredData(credType,
	    									 email,
	    									 clientSecret,
	    									 authToken);
	    		ApplicationPrefs.getInstance(mContext).enableAccountSettings(false);
	    		// create the accounts
	    		Config.getInstance(mContext).createAccounts();
	    		Log.i(TAG, "Received AutoAssigned credentials, (CFC enabled client)");
	    	}
	        String dialerId = data.getDialerId();
	        // A null or empty dialer id leaves the stored client id unchanged.
	        if (!StringUtil.isNullOrEmpty(dialerId))
	        {
	        	ApplicationPrefs.setClientID(mContext,dialerId);
	        }
	        
	        String dsRespCode = data.getDSResponseCode();
	        String dsRespMsg = data.getDSResponseMsg();
	        String dsRespStatus = data.getDSResponseStatus();
	        
	        Log.i(TAG, "dsRegisterResponse: Status=",
	              dsRespStatus,
	              " Msg=", dsRespMsg,
	              " ,Code=", dsRespCode);
	        
	        if (StringUtil.isNullOrEmpty(dsRespCode) || StringUtil.isNullOrEmpty(dsRespStatus))
	        {
	        	// no DS registration info in the response: mark DS as not registered
	        	DSRegistrar registrar = new DSRegistrar(mContext); 
	        	registrar.setDSRegistered(false);
	        }
	        else
	        {
	        	// Only status "OK" with code "0" (case ignored) sets the flag. Any other non-empty
	        	// pair, such as "OK" with "5", leaves the stored flag as it was.
	        	if (dsRespStatus.compareToIgnoreCase("OK") == 0 &&
	        		dsRespCode.compareToIgnoreCase("0") == 0)
	        	{
	        		DSRegistrar registrar = new DSRegistrar(mContext);
	        		registrar.setDSRegistered(true);
	        	}
	        }
		}
	}
}
