/*
 * Runs one ACA credential check against the configured check URL and turns the JSON reply into a
 * status string. performAcaCredentialCheck first requires activation state 2, auto-assigned
 * credentials and non-empty ACA credentials, and returns an empty string otherwise. If eligible,
 * it builds a dynamic password from the stored ACA token and secret through AcaDynamicPasswordJni.
 * It also builds an NAI username from the session prefix and client ID, then posts both as JSON
 * with a key header. One shared OMHttpClient carries the request, and the reply is read back from
 * it after sending. Synchronized methods keep one check at a time on that client.
 */
package com.sollevel.aca;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.R;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.NaiString;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AcaCredentialCheck implements HttpCallBack
{
	private static final String TAG = "SMC.AcaCredentialCheck";
	
	/**
	 * The "status" values that AcaController switches on; the server's string is returned
	 * unchanged, so any other value is also possible.
	 */
	public static final String CHECK_CREDENTIALS_AUTHENTICATED = "AUTHENTICATED";
	public static final String CHECK_CREDENTIALS_REJECTED = "REJECTED";
	public static final String CHECK_CREDENTIALS_UNRESOLVED = "UNRESOLVED";
	
	private static final String CHECK_CREDENTIALS_STATUS = "status";
	private static final String X_OM_ACA_KEY = "X-OM-ACA-Key";
	/**
	 * Read from a string resource in the constructor and sent as the X-OM-ACA-Key header on every
	 * check.
	 */
	private final String X_OM_ACA_KEY_VAL;
	/**
	 * Used both as the tail of the session ID and as the counter argument of the password
	 * generator, so the two stay in step.
	 */
	private static final String DIALER_COUNTER = "999";
	private static final int HTTP_TIMEOUT = 20;
	
	/**
	 * Session ID prefixes: identifier "1M" becomes "1N", "0I" becomes "0Y", and anything else,
	 * empty included, uses "0X".
	 */
	private static final String SESSION_ID_PREFIX = "0X";
	private static final String SESSION_ID_PREFIX_DTAG = "1M";
	private static final String SESSION_ID_PREFIX_DTAG_1M_TO_1N = "1N";
	
	private static final String SESSION_ID_PREFIX_IDM = "0I";
	private static final String SESSION_ID_PREFIX_IDM_0I_TO_0Y = "0Y";
	
	/**
	 * One client for all checks; sendHttpRequest leaves its status and body on this object, and
	 * getCredentialStatus reads them back.
	 */
	private OMHttpClient mHttpMgr = null;
	private static AcaCredentialCheck mSingleton = null;
	private Context mContext = null;
	
	private AcaCredentialCheck(Context context)
	{
		mContext = context;
		mHttpMgr = new OMHttpClient(this,Constants.USER_AGENT);
		X_OM_ACA_KEY_VAL = context.getResources().getString(R.string.aca_key_value);
	}
	
	public static AcaCredentialCheck getInstance(Context context)
	{
		// The context from the first call is kept for resources and prefs; later callers get the
		// same instance.
		if( mSingleton == null)
			mSingleton = new AcaCredentialCheck(context);
		
		return mSingleton;
	}
	

	/**
	 * Left empty because the result is read from mHttpMgr right after sendHttpRequest inside
	 * performAcaCredentialCheck.
	 */
	@Override
	public void httpInterfaceCallback(UserRequest userRequest)
	{
		// DO NOTHING
	}

	/**
	 * Returns an empty string for a null body, bad JSON or a missing "status" key, since getString
	 * throws JSONException then; for example, {"status":"REJECTED"} gives "REJECTED".
	 */
	private String processHttpResponse(String response)
	{
		String status = "";
		if (response != null)
		{
			JSONObject jsonResponse = null;
			try
			{
				jsonResponse = new JSONObject(response);
				status = jsonResponse.getString(CHECK_CREDENTIALS_STATUS);
			}
			catch (JSONException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		else
		{
			Log.e(TAG, "Response is empty");
		}
		return status;
	}

	// Get the Aca Credential  status as string
	private String getCredentialStatus()
	{
		// Locks on this, the same monitor as the synchronized performAcaCredentialCheck, so
		// response fields are not read while another check sends.
		synchronized (this)
		{
			String returnString = "";
			int status = mHttpMgr.getStatusCode();

			// Any non-200 code yields an empty string, which AcaController ignores.
			if (status != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG,"http error code " + status);
			}
			else
			{
				Log.i(TAG,"processing authentication resposne stream");
				returnString = processHttpResponse(mHttpMgr.getResponseData());
			}
			return returnString;
		}

	}
	
	private String getJsonData(final String target_class, final String target_plateform, 
			final String prod_name, final String prod_version, final String naiString, final String password)
	{
		// JSONObject.put drops a key whose value is null, so a null password or username is left
		// out of the body rather than sent as null.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("username", naiString);
			obj.put("password", password);
			obj.put("targetclass", target_class);
			obj.put("targetplatform", target_plateform);
			obj.put("prodname", prod_name);
			obj.put("prodversion", prod_version);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
		}
		return obj.toString();
	}
	
	
	private String getNaiString(String identifier, String guid)
	{
		UserPref userPref = UserPref.getInstance(mContext);
		String sessionId = null;
		// Example: identifier "0I" and client ID "abc" give session ID "0Yabc999"; with identifier
		// "1M" it would be "1Nabc999".
		if(!StringUtil.isNullOrEmpty(identifier) && identifier.equals(SESSION_ID_PREFIX_DTAG))
			sessionId = SESSION_ID_PREFIX_DTAG_1M_TO_1N + guid + DIALER_COUNTER;
		else if(!StringUtil.isNullOrEmpty(identifier) && identifier.equals(SESSION_ID_PREFIX_IDM))
			sessionId = SESSION_ID_PREFIX_IDM_0I_TO_0Y + guid + DIALER_COUNTER;
		else
			sessionId = SESSION_ID_PREFIX + guid + DIALER_COUNTER;
		
		NaiString objNaiString = new NaiString();
		objNaiString.setAuthFormat(AccountUtil.getAuthFormat(mContext));
		objNaiString.setDomain(userPref.getDomain());
		objNaiString.setUserName(userPref.getUserName());
		objNaiString.setUniqueSID(sessionId);
		// Dynamic-password and network USID flags are always set, so the NAI built here always
		// carries those options along with the domain, user name and customer prefix.
		objNaiString.setDynPasswordAuthEnabled(true);
		objNaiString.setNetworkUSIDEnabled(true);
		String customerPrefix = AccountUtil.getPrefix(mContext);
		objNaiString.setCustomerPrefix(customerPrefix);
		String naiString = objNaiString.naiString(Config.getInstance(mContext));
		return naiString;
	}
	
	public synchronized String performAcaCredentialCheck()
	{
		ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(mContext);
		// All three conditions must hold; any one failing skips the request entirely.
		boolean isActivated = applicationPrefs.getAppActivatedState() == 2;
		boolean isAutoProvisioned = UserPref.getInstance(mContext).isAutoAssignedCredentials();
		boolean isCredentialEmpty = AcaUtil.areACACredEmpty(mContext);
		
		boolean isCheckCredentialEligible = isActivated && isAutoProvisioned && !(isCredentialEmpty);
		
		if(!isCheckCredentialEligible)
		{
			Log.i(TAG,String.format("Skipping Aca Credential check as Activation State=%s Auto Assigned=%s Credential Empty=%s",isActivated,isAutoProvisioned,isCredentialEmpty));
			// The empty string tells handleStatus to do nothing.
			return "";
		}
		else
		{
			Log.i(TAG,"Performing Aca credential Check");
			UserPref pref = UserPref.getInstance(mContext);
			String acaSecret = pref.getAcaSecret();
			String acaUserAuthToken = pref.getAcaUserAuthToken();
			AcaDynamicPasswordJni.PLATFORM_IDENTIFIER icsDeviceIdentifier = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
			String guid = ApplicationPrefs.getInstance(mContext).getClientID();
			
			String dynamicPassword = null;
			String identifier = UserPref.getInstance(mContext).getSessionIdentifierPrefix();
			// Only the "1M" identifier uses getOTPPassword; every other identifier uses
			// getDynamicPassword with the same arguments.
			if(!StringUtil.isNullOrEmpty(identifier) && identifier.equals(SESSION_ID_PREFIX_DTAG))
				dynamicPassword = new AcaDynamicPasswordJni().getOTPPassword(acaUserAuthToken,acaSecret,icsDeviceIdentifier.getValue(),DIALER_COUNTER, guid);
			else
				dynamicPassword = new AcaDynamicPasswordJni().getDynamicPassword(acaUserAuthToken,acaSecret,icsDeviceIdentifier.getValue(),DIALER_COUNTER, guid);

			String naiString = getNaiString(identifier,guid);
			String url = Config.getInstance(mContext).getCredentialsCheckURL();
			String postData = getJsonData(mContext.getString(R.string.target_class),"Android", mContext.getString(R.string.entity_name), mContext.getString(R.string.ipass_internal_version_number),naiString,dynamicPassword);
			
			// Content type and header must be set before sendHttpRequest so they go out with this
			// request.
			mHttpMgr.setContentType("application/json");
			mHttpMgr.setHeader(X_OM_ACA_KEY,X_OM_ACA_KEY_VAL);
			mHttpMgr.sendHttpRequest(url, 1, postData,true,HTTP_TIMEOUT);

		}
		// Reached only after a request was sent, since the ineligible branch has already returned.
		return getCredentialStatus();
	}

	
}
