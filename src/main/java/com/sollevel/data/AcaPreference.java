package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;

/**
 * 
 * This class stores the ACA related information, and provides interface for access
 * 
 */
public class AcaPreference {
	private static final String TAG = "OM.AcaPreference";
	
	private static final String ACA_DOMAIN_LIST_SIZE = "aca_domain_list_size";
	
	private static final String PROFILE_ID = "profile_id";
	private static final String NON_ACA_PREFIX = "non_aca_prefix";
	private static final String NON_ACA_USERNAME = "non_aca_username";
	private static final String NON_ACA_USEROPTION = "non_aca_useroption";
	private static final String NON_ACA_DOMAIN = "non_aca_domain";
	private static final String NON_ACA_PWD_ENC_KEY = "non_aca_pwd_enc_key";
	private static final String CLIENT_BASE_VERSION = "client_base_version";
	private static final String ACA_DEACTIVATED = "aca_deactivated";
	private static final String ACA_UI_STATE = "aca_ui_state";
	/**
	 * All keys in this class share this one preferences file.
	 */
	public static final String ACA_STATE_PREF = "aca_state_pref";
		
	/**
	 * Clear the Access Control info
	 * @param context
	 */
	public static void clearPref(Context context) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		// This also removes the stored encryption key. The next save of credentials generates a
		// new one.
		editor.clear();
		// commit writes synchronously on the calling thread. Its result is ignored here.
		editor.commit();
	}

	private static String encryptNonAcaCred(Context context, String cleartext) {
		return EncryptionUtil.encryptDataUsingAES(getNonAcaSecretKey(context),cleartext);
	}
	
	private static String decryptNonAcaCred(Context context, String enc) {
		return EncryptionUtil.decryptDataUsingAES(Base64.decode(getNonAcaSecretKey(context), Base64.DEFAULT), enc);
	}
	
	/**
	 * Obtain the ACA SharedPreferences saved in the application context
	 * @param context the application context
	 * @return SharedPreferences save the information
	 */
	
	private static SharedPreferences getACAPref(Context context) {		
		return context.getSharedPreferences(ACA_STATE_PREF, Context.MODE_PRIVATE);
	}
	
	
	/**
	 *Get the client baseline version information
	 * @param context the application context
	 * @return client baseline version if it successfully grabbed from the shared preference, 0 otherwise
	 */
	public static int getClienBaseVersion(Context context) {		
		// Returns 0 when no version was ever saved.
		return getACAPref(context).getInt(CLIENT_BASE_VERSION, 0);
	}
	
	/**
	 * Store the client baseline version information into the shared preference
	 * @param context the application context
	 * @param clientBaseVersion client baseline version in ACA settings
	 */
	public static void saveClientBaseVersion(Context context, int clientBaseVersion) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		editor.putInt(CLIENT_BASE_VERSION, clientBaseVersion);
		editor.commit();
		return;
	}
	
	/**
	 * Set ACA deactivation information into the shared preference
	 * @param context the application context
	 * @param deactivated deactivated or not
	 */
	public static void setAcaDeactivated(Context context, boolean deactivated) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		editor.putBoolean(ACA_DEACTIVATED, deactivated);
		editor.commit();
		return;
	}
	
	public static boolean getAcaDeactivated(Context context) {
		return getACAPref(context).getBoolean(ACA_DEACTIVATED, false);
	}
	
	/**
	 * Store the ACA deactivation state and the client baseline version
	 * @param context
	 * @param deactivated deactivated or not
	 * @param clientBaseVersion client baseline version
	 */
	public static void setAcaDeactivationStateAndVersion(Context context, Boolean deactivated,
			int clientBaseVersion) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		// Both values are written in one commit, so they are stored together.
		editor.putBoolean(ACA_DEACTIVATED, deactivated);
		editor.putInt(CLIENT_BASE_VERSION, clientBaseVersion);
		editor.commit();
		return;
	}

	/**
	 * Obtain the ACA domains stored in the SharedPreference
	 * @param context the application context
	 * @return a list of stored domains
	 */
	public static ArrayList<String> getAcaDomainList(Context context) {
		ArrayList<String> acaDomainList = new ArrayList<String>();
		SharedPreferences preference = getACAPref(context);
		// The stored size decides how many entries are read. For example, size 3 reads
		// domainList_0 to domainList_2. A missing entry adds null to the list.
		int domainListSize = preference.getInt(ACA_DOMAIN_LIST_SIZE, 0);
		for(int i=0; i<domainListSize; i++){
			acaDomainList.add(preference.getString("domainList_"+i, null));
		}

		return acaDomainList;
	}
	
	/**
	 * Set the domain in the SharedPreference
	 * @param context the application context
	 * @param acaDomainList a list of domains to store
	 */
	public static void setAcaDomainList(Context context, ArrayList<String> acaDomainList) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		
		// Store the list size together with the entries
		if(acaDomainList!=null){
			// Shrinking the list, say from 5 to 2, leaves domainList_2 to domainList_4 in the
			// file. Reads ignore them because the size is now 2.
			editor.putInt(ACA_DOMAIN_LIST_SIZE, acaDomainList.size());
			for(int i=0; i<acaDomainList.size(); i++){
				editor.remove("domainList_"+i);
				editor.putString("domainList_"+i, acaDomainList.get(i));
			}
		}else{
			// A null list is stored as size 0, so a later read returns an empty list.
			editor.putInt(ACA_DOMAIN_LIST_SIZE, 0);
		}	
		editor.commit();	
	}
	
	/**
	 * Obtain existing non-ACA user name
	 * @param context the application context
	 * @return non-ACA user name if it is successfully obtained, blank otherwise
	 */
	public static String getNonAcaUserName(Context context) {
		return getACAPref(context).getString(NON_ACA_USERNAME, "");
	}
	
	/**
	 * Obtain existing non-ACA user option
	 * @param context the application context
	 * @return decrypted non-ACA user option
	 */
	public static String getNonAcaPwd(Context context) {
		// With nothing saved, the empty string is what goes to decryption.
		String userOption = getACAPref(context).getString(NON_ACA_USEROPTION, "");
		return decryptNonAcaCred(context, userOption);
	}
	
	/**
	 * Obtain existing non-ACA prefix
	 * @param context the application context
	 * @return non-ACA prefix in string format
	 */
	public static String getNonAcaPrefix(Context context) {
		return getACAPref(context).getString(NON_ACA_PREFIX, "");
	}
	
	/**
	 * Obtain existing non-ACA domain
	 * @param context the application context
	 * @return non-ACA domain in string format
	 */
	public static String getNonAcaDomain(Context context) {
		return getACAPref(context).getString(NON_ACA_DOMAIN, "");
	}
	
	/**
	 * Store the non-ACA credentials
	 * @param context the application context
	 * @param prefix non-ACA prefix
	 * @param userName non-ACA user name
	 * @param domain non-ACA domain
	 * @param userOpt user option, stored encrypted
	 */
	public static void saveNonAcaCredentials(Context context, String prefix, String userName,
			String domain, String userOpt) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		editor.putString(NON_ACA_PREFIX, prefix);
		editor.putString(NON_ACA_USERNAME, userName);
		editor.putString(NON_ACA_DOMAIN, domain);
		// Only the user option is encrypted. Prefix, user name and domain are stored as given.
		editor.putString(NON_ACA_USEROPTION, encryptNonAcaCred(context, userOpt));
		editor.commit();
		return;
	}
	
	/**
	 * Store the ACA UI state
	 * @param context
	 */

	public static void setAcaUIState(Context context, int uiState) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		editor.putInt(ACA_UI_STATE, uiState);
		editor.commit();
		return;
	}
	
	public static int getAcaUIState(Context context) {	
		// Returns 0 when no UI state was ever saved.
		return getACAPref(context).getInt(ACA_UI_STATE, 0);
	}
	
	public static void setProfileId(Context context, String profileId) {
		SharedPreferences.Editor editor = getACAPref(context).edit();
		editor.putString(PROFILE_ID, profileId);
		editor.commit();
		return;
	}
	
	public static String getProfileId(Context context) {
		return getACAPref(context).getString(PROFILE_ID, "");
	}

	/**
	 * The key is created on first use and written back on every call, even when unchanged.
	 */
	private static String getNonAcaSecretKey(Context context) {
		String skey = getACAPref(context).getString(NON_ACA_PWD_ENC_KEY, null);
		try {				
			if(StringUtil.isNullOrEmpty(skey)) {
				skey = EncryptionUtil.getAESKey();
			}			
		} catch (Exception e) {
			// If key generation throws, the error is logged, and the null or empty value is still
			// stored and returned.
			Log.e(TAG, e.getMessage());
		} finally {
			SharedPreferences.Editor editor = getACAPref(context).edit();
			editor.putString(NON_ACA_PWD_ENC_KEY, skey);
			editor.commit();
		}
		return skey;
	}
}
