/*
 * Keeps the app's default SharedPreferences behind one process-wide UserPref, holding account
 * credentials, feature flags, counters and timestamps under fixed string keys. getInstance must
 * first be called with a non-null Context, because the private constructor reads that static
 * context to open the store. The constructor caches the debug, test, VPN and ranking values in
 * fields and converts the old boolean auto-connect key into a three-state int once. Credential
 * getters check Config's AccountsXml and return the configured defaults for values the
 * configuration locks; some of them also overwrite the stored value while doing so. Passwords and
 * ACA secrets are delegated to UserOptionPref, and GCM transaction ids are kept in a separate
 * preference file.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.constants.EnumCredentialType;
import com.sollevel.util.Base16;
import com.sollevel.util.Log;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Usid;
import com.sollevel.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every instance shares the static mPrefs and mContext fields, so all reads and writes go to the
 * one default preference file, apart from the GCM transaction ids.
 */
public class UserPref
{

	public static final String PREFIX = "prefix";
	public static final String USER_NAME = "username";
	public static final String USER_DOMAIN = "domain";
	public static final String USER_PWD = "passwd";
	/**
	 * Holds the encrypted password written by setPasswordOld and read by getPasswordOld; it is
	 * only meaningful together with ENCRYPTION_KEY.
	 */
	private static final String ENC_USER_PWD = "counterValue";
	/**
	 * The remember-password flag lives under a single key that both setCredentials and
	 * setUnverifiedCredentials write, so saving unverified credentials also changes the verified
	 * flag.
	 */
	public static final String SAVE_PWD = "savepwd";
	private static final String ENCRYPTION_KEY = "hashValue";
	public static final String PROFILE = "profile_id";
	public static final String PIN = "pin";
	public static final String TEMP_PREFIX = "temp_prefix";
	public static final String TEMP_USER_NAME = "temp_username";
	public static final String TEMP_USER_DOMAIN = "temp_domain";
	public static final String TEMP_USER_PWD = "temp_passwd";
	public static final String USAGE_START_DATE = "usage_start_date";
	public static final String MDS_USAGE_LIMIT = "mds_usage_limit";
	public static final String DIALER_COUNTER = "dialerCounter";
	public static final String CONNECTED_SSID = "ConnectedSSID";
	public static final String CONNECTED_TIME = "Connecttime";
	public static final String INTERNET_DETECTION = "internet_detection";
	public static final String AUTO_CONNECT_NEW = "auto_connect_new";
	public static final String WHITELIST_DB = "white_list_db";
	public static final String REPORT_INTERVAL = "report_interval";
	public static final String LAST_UPDATE = "lastupdate";
	public static final String CLIENT_ID_TIME_STAMP = "timestamp";
	public static final String AUTH_CHECK_RESULT = "auth_check_result";
	public static final String PREVIOUS_AUTH_CHECK_RESULT = "previous_auth_check_result";
	public static final String PREVIOUS_AUTH_CHECK_NAI = "previous_auth_check_NAI";
	public static final String HSF_SITE_TYPE_FILTER = "hsf_site_type_filter";
	public static final String NEXT_SCAN_NOTIFICATION_TIME = "next_scan_notify_time";
	public static final String SCAN_NOTIFICATION_ENABLE_STATE = "scan_notify_enable_state";
	public static final String SCAN_NOTIFICATION_SNOOZE_STATE = "scan_notify_snooze_state";
	public static final String LAST_SEARCH_HSF_PREVIEW_TIME = "last_search_hsf_preview_time";
	public static final String MDS_USAGE_UNIT = "mds_usage_unit";
	public static final String MDS_USAGE_WARNING = "mds_usage_warning";
	public static final String OFFLINE_DL_STATUS = "offline_download_status";
	public static final String AUTO_ASSIGNED = "AutoAssigned";
	public static final String ACA_MIGRATED = "ACAMigrated";
	public static final String USER_SELECTED = "UserSelected";
	private static final String GCM_PREFERENCE_NAME = "gcmPreference";
	private static final String GCM_TRANSID_NAME = "transId";
	public static final String GCM_REG_ID = "registration_id";
	/* auto connect with true and false, used during the first launch of the app after an upgrade. */
	public static final String AUTO_CONNECT = "auto_connect";
	public static final String OFFLINE_DL_FINISH_PERCENTAGE = "offline_dl_finish_percentage";
	public static final String FIRST_OFFLINE_DL_AFTER_POWER_ON = "first_offline_dl_after_power_on";
	public static final String LAST_OFFLINE_DL_STATUS = "last_offline_download_status";
	public static final String LAST_OFFLINE_DL_TIME = "last_offline_download_time";
	public static final String OFFLINE_DL_UPGRADE_STATUS = "offline_dl_upgrade_status";
	public static final String LAST_OFFLINE_DL_MD5SUM = "last_offline_dl_md5sum";

    private static final String TAG = "OM.UserPref";

	public static final String CRED_STATE = "cred_state";
	static final String CRED_VERIFIED = "cred_verified";
	static final String CRED_TYPE = "CRED_TYPE";
	static final String CREDENTIALS_CHECKED = "credentials_checked";
	static final String CREDENTIALS_CHECKED_REMAINING_RETRY = "credentials_checked_remaining_retry";
	static final String CREDENTIALS_VERIFIED_TIME = "credentials_verified_time";
	static final String ACTIVATION_EMAIL = "ACTIVATION_EMAIL";
	public static final String VPN_PREF = "vpn_pref";
	public static final String OFFLINE_REGIONS_STATUS = "offline_regions_status";
	public static final String OFFLINE_UPDATE_RETRY_HOURS = "offline_update_retry_hours";

	public static final String APPLICATION_VERSION = "app_version";
	static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String EMAIL = "email";

	static final String DEBUG = "debugging";
	static final String USING_FPNWRK_DB_A = "using false_networks_a.db";
	static final String USING_BLNWRK_DB_A = "using blnwrk_a.db";
	static final String USING_WIFI_A = "using wifi_a.db";
	static final String USING_HSF_DB_A = "using hotspot_a.db";
	/**
	 * Assigned in the constructor and used by every getter and setter afterwards.
	 */
	private static SharedPreferences mPrefs;
	private static UserPref mInstance;
	private boolean mDebug;
	/**
	 * Overwritten on every getInstance call, so later Config lookups and the locale check use the
	 * most recently passed context, even if that context was null.
	 */
	private static Context mContext;
	/**
	 * The literal text "null" stored as a sentinel meaning that no client-id timestamp has been
	 * fixed yet.
	 */
	static final String NULL = "null";
	/**
	 * Three-state values stored under AUTO_CONNECT_NEW: 0 is off, 1 is on, 2 is unset. Only 1
	 * makes isAutoconnect true.
	 */
	private static final int AUTOCONNECT_PREF_SET_FALSE = 0;
	private static final int AUTOCONNECT_PREF_SET_TRUE = 1;
	private static final int AUTOCONNECT_PREF_NOT_SET = 2;  // for users, who were there before, but their pref on auto-connect doesn't exist yet

	static final String ISEEL_KEYS_VALID = "iseel_keys_valid";
	public static final String WHATS_NEW_DISPLAY_LAUNCH = "whats_new_display_launch";
	public static final String HOTSPOT_DISTANCE_UNIT = "hotspot_distance_unit";
	public static final String HOTSPOT_OFFLINE_DATA_ON = "hotspot_offline_data_on";

	static final String PROBE_DIALER_COUNTER = "probe_dialer_counter";
	public static final String THEMIS_MIN_THRESHOLD_PS = "themis_min_threshold_ps";
	/**
	 * Loaded from storage with a default of 0 and not clamped on load, so the getter can return 0
	 * until setMinimumRankingThreshold clamps a value into 2..66.
	 */
	private int mMinThesholdThemisPS = 0;

	private UserOptionPref mUserOptionPref;

	static final String TEST_PROFILE = "test_profile";
	private boolean mTest;

    /* VPN preferences */
    static final String VPN_MODE = "vpn_mode";
    static final String VPN_LOCATION = "vpn_location";
    static final String VPN_APP_PERMISSION = "vpn_app_permission";
    /**
     * Cached copy of the stored VPN mode, defaulting to 1 when nothing is stored; setVpnMode keeps
     * the cache and the store in step.
     */
    private int mVpnMode;
    private String mVpnHostName;
    private boolean mIsAllowAppToLaunchVpn;

	public static final String DEVICE_SETTINGS_LANGUAGE = "settings_language";

	static final String LAUNCH_TIME = "launch_time";

	static String REAL_IDENTITY = "realIdentity";

	static String IPASS_IDENTITY = "ipassIdentity";

	static String SESSION_IDENTIFIER_PREFIX = "SessionIdentifierPrefix";

	private static final int DEFAULT_TRANSACTION_ID = -1;

	/**
	 * Holds the array built by the most recent getGcmTransId call that found stored entries, and
	 * is returned again when a later call finds none.
	 */
	private String mGcmTransId[];

	/**
	 * Default remaining retries returned when no count has been stored.
	 */
	private static final int CHECK_CREDENTIALS_RETRY_LIMIT = 3;
	
	static final String LOG_LEVEL = "log_level";

    /**
     * Builds the instance lazily and only when a context is supplied, so a first call with null
     * returns null. Every call replaces the static context, including calls made after the
     * instance exists.
     */
    public static synchronized UserPref getInstance(Context context) {
        mContext = context;
        if (mContext != null && mInstance == null) {
            mInstance = new UserPref();
        }
        return mInstance;
    }

    /**
     * Reads the static mContext that getInstance set just before this runs, so it depends on that
     * ordering.
     */
    private UserPref() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUserOptionPref = UserOptionPref.getInstance(mContext);
        mDebug = mPrefs.getBoolean(DEBUG, false);
        mTest = mPrefs.getBoolean(TEST_PROFILE, false);

        // update the auto-connect pref
        if (!mPrefs.contains(AUTO_CONNECT_NEW)) {
            // Runs only once per install, when the three-state key is absent. An old boolean value
            // maps to 1 or 0; with no old value the key becomes 2 (unset), so this branch is not
            // taken on later launches.
            SharedPreferences.Editor editor = mPrefs.edit();
            if (mPrefs.contains(AUTO_CONNECT)) {
                boolean pref = mPrefs.getBoolean(AUTO_CONNECT, false);
                int newPref;
                if (pref)
                    newPref = AUTOCONNECT_PREF_SET_TRUE;
                else
                    newPref = AUTOCONNECT_PREF_SET_FALSE;

                editor.putInt(AUTO_CONNECT_NEW, newPref);
            } else {
                editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_NOT_SET);
            }
            // Commits synchronously, so the migrated key is on disk before any getter reads it.
            editor.commit();
        }

        mMinThesholdThemisPS = mPrefs.getInt(THEMIS_MIN_THRESHOLD_PS, 0);
        mVpnMode = mPrefs.getInt(VPN_MODE, 1);
        mVpnHostName = mPrefs.getString(VPN_LOCATION, "");

        mIsAllowAppToLaunchVpn = mPrefs.getBoolean(VPN_APP_PERMISSION, false);
    }

	// this is a quick obfuscation trick, swap bytes 5 and 0
	private byte[] obfuscate(byte [] data) {
		// Swaps bytes 0 and 5 of the array in place and returns the same array. Applying it twice
		// restores the input. The array needs at least six bytes or an
		// ArrayIndexOutOfBoundsException is thrown.
		byte tmp = data[5];
		data[5] = data[0];
		data[0] = tmp;

		return data;
	}

	/**
	 * Each call returns a fresh editor, and nothing it holds is stored until commit or apply is
	 * called on it.
	 */
	public SharedPreferences.Editor getEditor() {
		return mPrefs.edit();
	}

	/**
	 * Removes every key in the default preference file, including the cached-field keys, but the
	 * fields already loaded (mDebug, mTest, mVpnMode and others) keep their values until the
	 * process restarts. The gcmPreference file is not touched.
	 */
	public void clearPrefs() {
		SharedPreferences.Editor editor = getEditor();
		editor.clear();
		editor.commit();
	}

	public void setLaunchTime() {
		// Records the time only while none is stored (0), so the first launch time is kept across
		// later calls.
		if (getLaunchTime() == 0) {
			SharedPreferences.Editor editor = getEditor();
			editor.putLong(LAUNCH_TIME, System.currentTimeMillis());
			editor.commit();
		}
	}
	public void setLogLevel(int logLevel) {
        SharedPreferences.Editor editor = getEditor();
		editor.putInt(LOG_LEVEL, logLevel);
		editor.commit();
	}
	
	/**
	 * Lets callers tell a stored level of 3 apart from the default 3 that getLogLevel returns when
	 * nothing is stored.
	 */
	public boolean isUserLogLevelDefined() {			
		return mPrefs.contains(LOG_LEVEL);
    }
	public int getLogLevel() {			
		// Falls back to 3 when no level has been stored.
		return mPrefs.getInt(LOG_LEVEL, 3);
    }
	public long getLaunchTime() {
		return mPrefs.getLong(LAUNCH_TIME, 0);
	}

	public void storeLanguage(String language) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(DEVICE_SETTINGS_LANGUAGE, language);
		editor.commit();
	}

	public String getLanguage() {
		return mPrefs.getString(DEVICE_SETTINGS_LANGUAGE, "");
	}

	public String getRealIdentity() {
		return mPrefs.getString(REAL_IDENTITY, "");
	}

	public void setRealIdentity(String realIdentity) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(REAL_IDENTITY, realIdentity);
		editor.commit();
	}

	public String getIpassIdentity() {
		return mPrefs.getString(IPASS_IDENTITY, "");
	}

	public void setIpassIdentity(String ipassIdentity) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(IPASS_IDENTITY, ipassIdentity);
		editor.commit();
	}

	public String getSessionIdentifierPrefix() {
		return mPrefs.getString(SESSION_IDENTIFIER_PREFIX, "");
	}

	public void setSessionIdentifierPrefix(String sessionIdentifierPrefix) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(SESSION_IDENTIFIER_PREFIX, sessionIdentifierPrefix);
		editor.commit();
	}

    /**
     * Get ACA user authentication token.
     */
    public String getAcaUserAuthToken() {
        return mUserOptionPref.getACAUserAuthToken();
    }

    /**
     * Get ACA secret.
     *
     */
    public String getAcaSecret() {
        return mUserOptionPref.getAcaSecret();
    }

    /**
     * When the configuration forbids editing the prefix, any stored prefix is wiped from storage
     * and the configured default is returned. Otherwise the stored prefix is returned, and the
     * default only when the stored one is empty. For example, with editing allowed and "abc"
     * stored, the result is "abc"; with editing forbidden, the result is the default and "abc" is
     * cleared.
     */
    public String getPrefix() {
        String ret = mPrefs.getString(PREFIX, "");

        Config config = Config.getInstance(mContext);
        String defaultPrefix = config.getCustomerAuthPrefix();

        AccountsXml accounts = config.getAccounts();

        // The clear has a side effect: reading the prefix while editing is locked permanently
        // replaces the stored value with an empty string.
        if (!accounts.allowModifyPrefix()) {
            // overwrite if not empty
            if (!StringUtil.isNullOrEmpty(ret)) {
                Log.i(TAG, ret + "prefix cleared");
                clearPrefix();
            }

            ret = defaultPrefix;
        } else {
            // overwrite if empty
            if (StringUtil.isNullOrEmpty(ret)) {
                ret = defaultPrefix;
            }
        }

        return ret;
    }

    /**
     * Applies the same rules as getPrefix(), but uses the Config the caller passes in.
     */
    public String getPrefix(Config config) {
        String ret = mPrefs.getString(PREFIX, "");
        String defaultPrefix = config.getCustomerAuthPrefix();

        AccountsXml accounts = config.getAccounts();

        if (!accounts.allowModifyPrefix()) {
            // overwrite if not empty
            if (!StringUtil.isNullOrEmpty(ret)) {
                Log.i(TAG, ret + "prefix cleared");
                clearPrefix();
            }
            ret = defaultPrefix;
        } else {
            // overwrite if empty
            if (StringUtil.isNullOrEmpty(ret)) {
                ret = defaultPrefix;
            }
        }
        return ret;
    }

    /**
     * Returns the raw temp value without applying any configuration rule.
     */
    public String getUnverifiedPrefix() {
        return mPrefs.getString(TEMP_PREFIX, "");
    }

	public String getUserName() {
		String username = mPrefs.getString(USER_NAME, "");

		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();

		// When username editing is locked, the stored name is ignored but not erased, unlike the
		// prefix and domain getters.
		if (accounts.allowModifyUsername() == true) {
			return username;
		} else {
            // always return hardcoded username
			return accounts.usernameDefaultValue();
		}
	}

    public String getUnverifiedUserName()
    {
        return mPrefs.getString(TEMP_USER_NAME, "");
    }

    /**
     * Return current username@domain.
     *
     * @return return current identity.
     */
    public String getDeviceIdentity() {
        // Uses the raw stored domain, not the domain checked by getDomain, so a domain the
        // configuration rejects can still appear here; for example stored user "u1" and domain
        // "d1" give "u1@d1".
        String username;

        Config config = Config.getInstance(mContext);
        AccountsXml accounts = config.getAccounts();

        if (accounts.allowModifyUsername()) {
            username = mPrefs.getString(USER_NAME, "");
        } else {
            username = accounts.usernameDefaultValue();
        }
        return username + "@" + mPrefs.getString(USER_DOMAIN, "");
    }

	/**
	 * Checks the stored domain against the configured list. If display is off, the first list
	 * entry is always returned. If display is on and editing is locked, a stored value that fails
	 * a case-insensitive match against the list is cleared and replaced by the first entry. If
	 * editing is allowed, only an empty stored value is replaced. For example, with list [corp,
	 * lab], locked editing and stored "LAB", "LAB" is returned; with stored "x", the stored value
	 * is cleared and "corp" is returned.
	 */
	public String getDomain() {
		String dom = mPrefs.getString(USER_DOMAIN, "");

		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();
		boolean isOk = true;
		if (accounts.showDomain() == true) {
			if (accounts.allowModifyDomain() == false)  {
				// check the hardcoded domain
				if (accounts.getDomainList().size() > 1) {
					// isOk ends true only if some entry matches before the loop ends; each
					// mismatch sets it to false until a match breaks out.
					for (String item : accounts.getDomainList()) {
						if (dom.compareToIgnoreCase(item) == 0) {
							isOk = true;
							break;
						} else {
							isOk = false;
						}
					}
				} else {
					// With an empty list, no check runs and isOk stays true, so the stored value
					// is returned as is.
					if (accounts.getDomainList().size() == 1) {
						if (dom.compareToIgnoreCase(accounts.getDomainList().get(0)) != 0) {
							isOk = false;
						}
					}
				}
				if (!isOk) {
					// Only the empty string is persisted here; the list entry is returned to the
					// caller but not saved.
					clearDomain();
					dom = accounts.getDomainList().get(0);
				}
			} else {
				// check if domain list was provided and hardcoded domain is valid and overwrite it if not
				if (accounts.getDomainList().size() >= 1) {
					if (StringUtil.isNullOrEmpty(dom)) {
						clearDomain();
						dom = accounts.getDomainList().get(0);
					}
				}
			}
		} else {
			// Expects at least one configured domain, since get(0) on an empty list throws
			// IndexOutOfBoundsException.
			dom = accounts.getDomainList().get(0);
		}
		return dom;
	}

    /**
     * Same domain rules as getDomain(), using the caller's Config instead of Config.getInstance.
     */
    public String getDomain(Config config) {
        String dom = mPrefs.getString(USER_DOMAIN, "");

        AccountsXml accounts = config.getAccounts();
        boolean isOk = true;
        if (accounts.showDomain() == true) {
            if (accounts.allowModifyDomain() == false) {
                // check the hardcoded domain
                if (accounts.getDomainList().size() > 1) {
                    for (String item : accounts.getDomainList()) {
                        if (dom.compareToIgnoreCase(item) == 0) {
                            isOk = true;
                            break;
                        } else {
                            isOk = false;
                        }
                    }
                } else {
                    if (accounts.getDomainList().size() == 1) {
                        if (dom.compareToIgnoreCase(accounts.getDomainList().get(0)) != 0) {
                            isOk = false;
                        }
                    }
                }
                if (!isOk) {
                    clearDomain();
                    dom = accounts.getDomainList().get(0);
                }
            } else {
                // check if domain list was provided and hardcoded domain is valid and overwrite it if not
                if (accounts.getDomainList().size() >= 1) {
                    if (StringUtil.isNullOrEmpty(dom)) {
                        clearDomain();
                        dom = accounts.getDomainList().get(0);
                    }
                }
            }
        } else {
            dom = accounts.getDomainList().get(0);
        }
        return dom;
    }

    public String getUnverifieddomain() {
        return mPrefs.getString(TEMP_USER_DOMAIN, "");
    }

	public void clearUserCredData() {
		// Removes only the encrypted password and its key; a plain-text USER_PWD value, if any,
		// stays in place.
		SharedPreferences.Editor editor = getEditor();
		editor.remove(ENCRYPTION_KEY);
		editor.remove(ENC_USER_PWD);
		editor.commit();
	}

	public void clearDomain() {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(USER_DOMAIN, "");
		editor.commit();
	}

	public String getPassword() {
		// When editing is allowed, a null from UserOptionPref falls back to the plain USER_PWD key
		// in this file, which yields "" if that key is absent too. When editing is locked, the
		// configured default is returned.
		String ret = null;
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();
		if (accounts.allowModifyPassword() == true) {
			ret = mUserOptionPref.getPassword();
			if (ret == null) {
				// mUserOptionPref didn't have the password, try our settings
				// saved in shared prefs
				ret = mPrefs.getString(USER_PWD, "");
			}
		} else {
			// always return hardcoded password
			ret = accounts.passwordDefaultValue();
		}

		return ret;
	}

	// if returns empty string, don't auth
	@Deprecated
	public String getPasswordOld() {
		// Decrypts only when both the ciphertext and the key are stored. With a usable key, a
		// failed decryption returns "" rather than falling back to plain text. If either value is
		// missing, or no secret key can be built, the plain USER_PWD value is returned.
		String ret = "";
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();
		if (accounts.allowModifyPassword() == true) {
			String encPwd = mPrefs.getString(ENC_USER_PWD, null);
			String encKey = mPrefs.getString(ENCRYPTION_KEY, null);
			if (encPwd != null && encKey != null) {
				// The stored key bytes were swapped before encoding, so swapping them again here
				// recovers the original key before SharedKeyCrypto uses it.
				byte [] keyBuffer = Base16.decode(encKey);
				SharedKeyCrypto crypto = new SharedKeyCrypto(obfuscate(keyBuffer));
				if (crypto.getSecretKey() != null) {
					String decryptedPassword = crypto.decrypt(encPwd);
					if (decryptedPassword != null) {
						ret = decryptedPassword;
					}
					// an empty string is returned if decryption failed
					return ret;
				}
			}
			// fallback to plain text if no encryption key is available
			ret = mPrefs.getString(USER_PWD, "");
		} else {
			// always return hardcoded password
			ret = accounts.passwordDefaultValue();
		}

		return ret;
	}

	public String getUnverifiedPassword() {
		// Mirrors getPassword, but reads the temp (unverified) password and falls back to
		// TEMP_USER_PWD.
		String ret = null;
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();

		if (accounts.allowModifyPassword() == true) {
			ret = mUserOptionPref.getUnverifiedPassword();
			if (ret == null) {
				// mUserOptionPref didn't have the password, try our settings
				// saved in shared prefs
				ret = mPrefs.getString(TEMP_USER_PWD, "");
			}
		} else {
			// always return hardcoded password
			ret = accounts.passwordDefaultValue();
		}

		return ret;
	}

	public boolean getUnverifiedRememberPassword() {
		// Reads the same SAVE_PWD key as getRememberpwd, but without the configuration check.
		return mPrefs.getBoolean(SAVE_PWD, false);
	}

	public boolean getRememberpwd() {

		// Always false when the configuration disallows editing the cache, whatever value is
		// stored.
		return (Config.getInstance(mContext).getAccounts().allowEditCache() == true ?
			mPrefs.getBoolean(SAVE_PWD, false) : false);
	}

	/**
	 * Raw stored prefix, without the configuration rules or the clearing side effect of getPrefix.
	 */
	String getSavedPrefix() {
		return mPrefs.getString(PREFIX, "");
	}

	String getSavedDomain() {
		return mPrefs.getString(USER_DOMAIN, "");
	}

	public String getPin() {
		return mPrefs.getString(PIN, "");
	}

	public String getProfileID() {
		return mPrefs.getString(PROFILE, "");
	}

	public String getEmail() {
		return mPrefs.getString(EMAIL, "");
	}

	public int getMdsUsageStartDate() {
		// Defaults to 1 when no start date is stored.
		return mPrefs.getInt(USAGE_START_DATE, 1);
	}

	public int getMdsUsageLimitInt() {
		// getInt throws ClassCastException if setMdsUsageLimit has stored the value as a float;
		// tryGetMdsUsageLimit handles both types.
		return mPrefs.getInt(MDS_USAGE_LIMIT, 4);
	}

	public float getMdsUsageLimit() {
		return tryGetMdsUsageLimit();
	}

	/**
	 * The limit may be stored as an int or as a float. getFloat throws ClassCastException on an
	 * int, so the code retries with getInt. If both reads fail, the default of 4 is kept.
	 */
	private float tryGetMdsUsageLimit() {

		float usageLimit = 4;
		try {
			usageLimit = mPrefs.getFloat(MDS_USAGE_LIMIT, 4);
		}
        catch (ClassCastException cce) {
			Log.e(TAG, cce.getMessage());
			try {
				usageLimit =  mPrefs.getInt(MDS_USAGE_LIMIT, 4);
			}
            catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
        return usageLimit;
	}

	public long getMdsUsageLimitBytes() {
		// Multiplies the limit by the unit in float arithmetic and truncates to long. With
		// defaults this gives 4 × 1073741824 = 4294967296 bytes; a limit of 2.5 gives 2684354560.
		return (long) (getMdsUsageLimit() * getMdsUsageUnit());
	}

	public long getDialerCounterNumeric() {
		return mPrefs.getLong(DIALER_COUNTER, 0);
	}

	public String getDialerCounter() {
		// Passes the stored counter (0 when absent) and the fixed argument 3 to
		// Usid.getEncodedCounter.
		return Usid.getEncodedCounter(mPrefs.getLong(DIALER_COUNTER, 0), 3);
	}

	public void resetClientIDTimestamp()
	{
		// Stores the "null" sentinel, so the next getClientIDTimestamp call generates and saves a
		// fresh time.
		setClientIDTimestamp(NULL);
	}

	public void setClientIDTimestamp(String aTime) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(CLIENT_ID_TIME_STAMP, aTime);
		editor.commit();
	}

	public String getClientIDTimestamp() {
		// When the key is missing or holds the sentinel, the current time in milliseconds is used.
		// The value is written back on every call, so the first generated time stays fixed until
		// the next reset.
		String ret = mPrefs.getString(CLIENT_ID_TIME_STAMP, NULL);
		if(ret.equals(NULL)) 
			ret = String.valueOf(System.currentTimeMillis());
		setClientIDTimestamp(ret);
		return ret;
	}


    public long getConnectedTime() {
        // -1 means no connection time has been stored.
        return mPrefs.getLong(CONNECTED_TIME, -1);
    }

	public String getConnectedSSID() {
		return mPrefs.getString(CONNECTED_SSID, "");
	}

	public String getAuthCheckResult() {
		return mPrefs.getString(AUTH_CHECK_RESULT, "");
	}

	public void setAuthCheckResult(String result) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(AUTH_CHECK_RESULT, result);
		editor.commit();
	}

	public void setPreviousAuthCheck(String result) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PREVIOUS_AUTH_CHECK_RESULT, result);
		editor.commit();
	}

	public String getPreviousAuthCheck() {
		return mPrefs.getString(PREVIOUS_AUTH_CHECK_RESULT, "");
	}

	public void setPreviousNAIForAuthCheck(String result) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PREVIOUS_AUTH_CHECK_NAI, result);
		editor.commit();
	}

	public String getPreviousNAIForAuthCheck() {
		return mPrefs.getString(PREVIOUS_AUTH_CHECK_NAI, "");
	}

	public boolean isTestMode() {
		// Returns the cached flag read at construction; clearPrefs does not reset it.
		return mTest;
	}

	public void setTestProfileMode(boolean val) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(TEST_PROFILE, val);
		editor.commit();
		// The field is updated after the commit, so it matches what is on disk.
		mTest = val;
	}

	public boolean isDebugging() {
		return mDebug;
	}

	public void setDebug(boolean val) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(DEBUG, val);
		editor.commit();
		mDebug = val;
	}

	public boolean isUsingFalsePositiveDbA() {
		// Each A/B database flag defaults to true until a value is stored.
		return mPrefs.getBoolean(USING_FPNWRK_DB_A, true);
	}

	public boolean isUsingBlacklistDbA() {
		return mPrefs.getBoolean(USING_BLNWRK_DB_A, true);
	}

	public boolean isUsingWifiA() {
		return mPrefs.getBoolean(USING_WIFI_A, true);
	}

	public boolean isUsingHotspotDbA() {
		return mPrefs.getBoolean(USING_HSF_DB_A, true);
	}

	public void setUsingFalsePositiveDbA(boolean aUsingFalsePositiveDbA) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(USING_FPNWRK_DB_A, aUsingFalsePositiveDbA);
		editor.commit();
	}

	public void setUsingBlacklistDbA(boolean aUsingBlacklistDbA) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(USING_BLNWRK_DB_A, aUsingBlacklistDbA);
		editor.commit();
	}

	public void setUsingWifiA(boolean aUsingWifiDbA) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(USING_WIFI_A, aUsingWifiDbA);
		editor.commit();
	}

	public void setUsingHotspotDbA(boolean aUsingHotspotDbA) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(USING_HSF_DB_A, aUsingHotspotDbA);
		editor.commit();
	}

	public boolean isVpnEnabled()
	{
		// Defaults to true when the key has never been written.
		return mPrefs.getBoolean(VPN_PREF, true);
	}

	public int getReportInterval() {
		return mPrefs.getInt(REPORT_INTERVAL, 0);
	}

	public void setReportInterval(int val) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(REPORT_INTERVAL, val);
		editor.commit();
	}

	public void setUnverifiedCredentials(
		String aPrefix, String aUserName,
		String aDomain, String aPassword, boolean aSaveStatus) {
		// The password goes through UserOptionPref and is dropped when the configuration locks it.
		// The other fields go to the temp keys, except the remember flag, which shares the
		// verified SAVE_PWD key.
		setUnverifiedPassword(aPassword);
		SharedPreferences.Editor editor = getEditor();
		editor.putString(TEMP_PREFIX, aPrefix);
		editor.putString(TEMP_USER_NAME, aUserName);
		editor.putString(TEMP_USER_DOMAIN, aDomain);
		editor.putBoolean(SAVE_PWD, aSaveStatus);
		editor.commit();
	}

	public void setCredentials(String aPrefix, String aUserName, String aDomain, 
		boolean aSaveStatus) {
		// The password is not part of this write; callers must store it separately with
		// setPassword.
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PREFIX, aPrefix);
		editor.putString(USER_NAME, aUserName);
		editor.putString(USER_DOMAIN, aDomain);
		editor.putBoolean(SAVE_PWD, aSaveStatus);
		editor.commit();
	}

	public void setPassword(String aPassword) {
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();
		// Does nothing when the configuration locks the password, so setting a password has no
		// effect in that case.
		if (accounts.allowModifyPassword() == true) {
			mUserOptionPref.setPassword(aPassword);
		}
	}

	@Deprecated
	public void setPasswordOld(String aPassword) {
		// Reuses a stored key when there is one and generates a new key otherwise, then encrypts
		// the password. On success the key and ciphertext are stored; if no key or ciphertext
		// could be made, the password is written under USER_PWD instead.
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();

		if (accounts.allowModifyPassword() == true) {
			String encPwd = null;
			String encKey = mPrefs.getString(ENCRYPTION_KEY, null);
			SharedKeyCrypto newCrypto;

			if (encKey == null) {
				newCrypto = new SharedKeyCrypto();
			} else {
				byte [] keyBuffer = Base16.decode(encKey);
				newCrypto = new SharedKeyCrypto(keyBuffer);
			}

			if (newCrypto.getSecretKey() != null) {
				encPwd = newCrypto.encrypt(aPassword);
			}

			SharedPreferences.Editor editor = getEditor();
			if (encPwd != null) {
				// Saves the key with bytes 0 and 5 swapped, which getPasswordOld reverses before
				// decrypting.
				editor.putString(ENCRYPTION_KEY, Base16.encode(obfuscate(newCrypto.getSecretKey())));
				editor.putString(ENC_USER_PWD, encPwd);
			} else {
				Log.e(TAG, "failed to generate encryption key");
				// fallback to plain text storage
				editor.putString(USER_PWD, aPassword);
			}
			editor.commit();
		}
	}

	public void setUnverifiedPassword(String aPassword) {
		Config config = Config.getInstance(mContext);
		AccountsXml accounts = config.getAccounts();

		if (accounts.allowModifyPassword() == true) {
			// Ignored when the configuration locks the password, the same rule setPassword
			// follows.
			mUserOptionPref.setUnverifiedPassword(aPassword);
		}
	}

	public void setPin(String aPin) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PIN, aPin);
		editor.commit();
	}

	public void setProfileID(String aProfileID) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PROFILE, aProfileID);
		editor.commit();
	}

	public void setEmail(String aEmail) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(EMAIL, aEmail);
		editor.commit();
	}

	public void setMdsUsageLimit(Float aMdsUsageLimit) {
		SharedPreferences.Editor editor = getEditor();
		// Stores the limit as a float, after which getMdsUsageLimitInt throws ClassCastException
		// for this key.
		editor.putFloat(MDS_USAGE_LIMIT, aMdsUsageLimit);
		editor.commit();
	}

	public void setUsageStartDate(int aUsageStartDate) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(USAGE_START_DATE, aUsageStartDate);
		editor.commit();
	}

	public void setProbeDialerCounter(long counter) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(PROBE_DIALER_COUNTER, counter);
		editor.commit();
	}
	public long getProbeDialerCounter() {
		return mPrefs.getLong(PROBE_DIALER_COUNTER, 0);
	}

	public void clearPassword() {
		// Routed through setPassword, so it has no effect while the configuration locks the
		// password.
		setPassword("");
	}

	public void clearPrefix() {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(PREFIX, "");
		editor.commit();
	}

	public boolean isDbSelectorExists() {
		// The two reads return the same value only when the key is actually stored, because their
		// defaults differ; so this is true exactly when a Wi-Fi A/B choice has been saved.
		if (mPrefs.getBoolean(USING_WIFI_A, true) == 
				mPrefs.getBoolean(USING_WIFI_A, false)) {
			return true;
		} else {
			return false;
		}
	}

	public void setWhiteListcopied(boolean aStatus) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(WHITELIST_DB, aStatus);
		editor.commit();
	}

	public Boolean isWhiteListDbCopied() {
		// Returns a boxed Boolean that wraps the stored flag, false by default.
		return mPrefs.getBoolean(WHITELIST_DB, false);
	}

    public void saveAllowAppToLaunchVpn(boolean isAllowed) {
        // The field is updated before the commit, so the getter reflects the new value
        // immediately.
        this.mIsAllowAppToLaunchVpn = isAllowed;
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(VPN_APP_PERMISSION, isAllowed);
        editor.commit();
    }

    public boolean allowAppToLaunchVpn() {
        return this.mIsAllowAppToLaunchVpn;
    }

    public void setVpnMode(int mode) {
        // Writes to the cache first, then persists it, so getVpnMode returns the cached value
        // without re-reading storage.
        this.mVpnMode = mode;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(VPN_MODE, mVpnMode);
        editor.commit();
    }

    public int getVpnMode() {
        return this.mVpnMode;
    }

    public void setVpnHostName(String hostName)
    {
        // Lower-cases with the English locale so that the device language cannot change how
        // letters such as 'I' are mapped; a null hostName throws NullPointerException here.
        mVpnHostName = hostName.toLowerCase(Locale.ENGLISH);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(VPN_LOCATION, mVpnHostName);
        editor.commit();
    }

    public String getVpnHostName()
    {
        // Fills the cache from the VPN configuration's default only when nothing is cached. The
        // filled value is not persisted, so it is looked up again after a restart if storage is
        // still empty.
        if (StringUtil.isNullOrEmpty(mVpnHostName)) {
            VpnConfig vpnConfig = Config.getInstance(mContext).getVpnConfig();
            if (vpnConfig != null) {
                mVpnHostName = vpnConfig.getDefaultHostName();
            }
        }

        return mVpnHostName;
    }

    public boolean isScanNotificationsEnabled() {
		return mPrefs.getBoolean(SCAN_NOTIFICATION_ENABLE_STATE, true);
	}

	public boolean isScanNotificationsPrefPresent() {
		return mPrefs.contains(SCAN_NOTIFICATION_ENABLE_STATE);
	}

	public void removeScanNotificationsEnabled() {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(UserPref.SCAN_NOTIFICATION_ENABLE_STATE);
		editor.commit();
	}

	/**
	 * Migrate the notification disabled preference from old format to the new one.
	 */
	public void migrateNotificationPrefs(){
		boolean oldPref = false;		
		// Reads the old enable flag for logging and then deletes the key, so a second call finds
		// nothing and takes the else branch.
		if (isScanNotificationsPrefPresent()) {		
			oldPref = isScanNotificationsEnabled();
			removeScanNotificationsEnabled();
			Log.i(TAG, "Migrated notification preferences... NotificationsEnabled = ", oldPref); 
		} else {
			Log.i(TAG, "Migration of notification preferences not required..."); 
		}	
	}

	public void setNextNotificationtime(long time) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(NEXT_SCAN_NOTIFICATION_TIME, time);
		editor.commit();
	}

	public long getNextNotificationtime() {
		return mPrefs.getLong(NEXT_SCAN_NOTIFICATION_TIME,0);
	}

	public void setRegionLastOfflineDlMd5sum(String regionName, String md5sum) {
		SharedPreferences.Editor editor = getEditor();
		// Each region gets its own key, made by appending "-md5sum" to the region name; for
		// example "west" becomes "west-md5sum".
		editor.putString(regionName+"-md5sum", md5sum);
		editor.commit();
	}

	public String getRegionLastOfflineDlMd5sum(String regionName) {
		return mPrefs.getString(regionName+"-md5sum", "");
	}
	
	public void setScanNotificationSnoozeState(boolean state) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(UserPref.SCAN_NOTIFICATION_SNOOZE_STATE, state);
		editor.commit();
	}

	public boolean getNotificationSnoozeState() {
		return mPrefs.getBoolean(SCAN_NOTIFICATION_SNOOZE_STATE, false);
	}
	
	public void setLastSearchHSFPreviewTime(long time) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(UserPref.LAST_SEARCH_HSF_PREVIEW_TIME, time);
		editor.commit();
	}

	public long getLastSearchHSFPreviewTime() {
		return mPrefs.getLong(LAST_SEARCH_HSF_PREVIEW_TIME,0);
	}

	public void setMdsUsageUnit(long bytes) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(MDS_USAGE_UNIT, bytes);
		editor.commit();
	}

	public long getMdsUsageUnit() {
		// Default unit is 1024 × 1024 × 1024 = 1073741824 bytes, which fits in an int before it is
		// widened to long.
		return mPrefs.getLong(MDS_USAGE_UNIT, 1024 * 1024 * 1024);
	}

	public void setMdsUsageWarningEnabled(boolean isEnable) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(MDS_USAGE_WARNING, isEnable);
		editor.commit();
	}

	public boolean isMdsUsageWarningEnabled() {
		return mPrefs.getBoolean(MDS_USAGE_WARNING, false);
	}

	public void setOfflineDLStatus(int status) {
		// Logs under a separate tag, not TAG, with the status value passed as an extra argument.
		Log.d("OM.HotspotDownload", "setOfflineDLStatus(int status):", status);
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(OFFLINE_DL_STATUS, status);
		editor.commit();
	}

	public int getOfflineDLStatus() {
		return mPrefs.getInt(OFFLINE_DL_STATUS, 0);
	}

	public void removeAutoconnectPref() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Writes the unset value rather than removing the key, so the constructor's one-time
		// migration does not run again.
		editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_NOT_SET);
		editor.commit();
	}

	public void setAutoconnect(boolean autoConnect) {
		SharedPreferences.Editor editor = getEditor();
		if (autoConnect)
			editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_SET_TRUE);
		else
			editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_SET_FALSE);

		editor.commit();
	}

	public boolean isAutoconnect() {
		// The unset state (2) counts as off, just like an explicit false (0).
		return mPrefs.getInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_NOT_SET) == AUTOCONNECT_PREF_SET_TRUE;
	}

	public void migrateAutoConnectPref() {
		// Unlike the constructor, this overwrites any existing three-state value, resetting it
		// from the old boolean key or to unset.
		SharedPreferences.Editor editor = mPrefs.edit();
		if (mPrefs.contains(AUTO_CONNECT)) {
			if (mPrefs.getBoolean(AUTO_CONNECT, false)) {
				editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_SET_TRUE);
			} else {
				editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_SET_FALSE);
			}
			editor.commit();
		} else { // if the old pref is absent, mark the new one as not set
			editor.putInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_NOT_SET);
			editor.commit();
		}
	}

	public boolean autoConnectPrefExists() {
		// True only after an explicit true or false has been stored; a missing key reads as unset.
		return (mPrefs.getInt(AUTO_CONNECT_NEW, AUTOCONNECT_PREF_NOT_SET) != AUTOCONNECT_PREF_NOT_SET);
	}

	public String getRegistrationId() {
		String registrationId = mPrefs.getString(GCM_REG_ID, "");
		// Normalises a missing or empty ID to "" and logs that none was found.
		if (StringUtil.isNullOrEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and the app version in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 * @param appVersion app version
	 */
	public void storeRegistrationId(String regId, int appVersion) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(GCM_REG_ID, regId);
		// Saves the app version alongside the ID in the same commit, so the two are stored
		// together.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	public int getAppVersion() {
		// Integer.MIN_VALUE means no version has been stored.
		return mPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	}

	public void storeGcmTransId(String transactionId) {
		// Transaction ids are kept in the separate private "gcmPreference" file, as slots
		// "transId_0", "transId_1" and so on, with "transId_size" holding the count.
		SharedPreferences savePreferences = mContext.getSharedPreferences(GCM_PREFERENCE_NAME, Context.MODE_PRIVATE);
		int indexVal = savePreferences.getInt(GCM_TRANSID_NAME+"_size", DEFAULT_TRANSACTION_ID);
		SharedPreferences.Editor editor = savePreferences.edit();
		// the stored size is the index of the next free slot
		if (indexVal == -1) {
			indexVal = 0;
		}
		editor.putString(GCM_TRANSID_NAME + "_" + indexVal, transactionId);
		editor.putInt(GCM_TRANSID_NAME+"_size", indexVal+1);
		editor.commit();
	}

	public String[] getGcmTransId() {
		SharedPreferences savePreferences = mContext.getSharedPreferences(GCM_PREFERENCE_NAME, Context.MODE_PRIVATE);
		int indexVal = savePreferences.getInt(GCM_TRANSID_NAME+"_size", DEFAULT_TRANSACTION_ID);
		// When no entries are stored, the field is returned unchanged: null before any successful
		// read, otherwise the array from an earlier call.
		if (indexVal > 0) {
			mGcmTransId = new String[indexVal];
			for (int i = 0; i < indexVal; i++) {
				// A missing slot gives a null entry in the array.
				mGcmTransId[i] = savePreferences.getString(GCM_TRANSID_NAME+"_"+i, null);
			}
		}
		return mGcmTransId;
	}

	public void clearGcmTransIdStore() {
		SharedPreferences savePreferences = mContext.getSharedPreferences(GCM_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Reads the size with a default of 0, so an absent count skips the loop.
		int indexVal = savePreferences.getInt(GCM_TRANSID_NAME+"_size", 0);
		if (indexVal > 0) {
			for (int i = 0; i < indexVal; i++) {
				// Each slot removal is committed on its own editor, so the file is rewritten once
				// per entry before the count is removed.
				savePreferences.edit().remove(GCM_TRANSID_NAME+"_"+i).commit();
			}
		}
		savePreferences.edit().remove(GCM_TRANSID_NAME+"_size").commit();
	}

	public boolean isWhatsNewDisplayed() {
		return mPrefs.getBoolean(WHATS_NEW_DISPLAY_LAUNCH, false);
	}

	public void setWhatsNewDisplayLaunchPreference(boolean val) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(WHATS_NEW_DISPLAY_LAUNCH, val);
		editor.commit();
	}

    public void setHotspotDistanceKMUnit(boolean isKM) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(HOTSPOT_DISTANCE_UNIT, isKM);
        editor.commit();
    }

    public boolean isHotspotDistanceKMUnit() {
        // kilometres are the default everywhere except for the US locale
        boolean isKMDefault = !mContext.getResources().getConfiguration().locale.equals(Locale.US);
        return mPrefs.getBoolean(HOTSPOT_DISTANCE_UNIT, isKMDefault);
    }

	public boolean isISEELKeysValid() {
		return mPrefs.getBoolean(ISEEL_KEYS_VALID, false);
	}

	public void setISEELKeysValid(boolean iseel_keys_valid) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(ISEEL_KEYS_VALID, iseel_keys_valid);
		editor.commit();
	}

	public int getOfflineUpdateRetryHours() {
		// Defaults to 1 hour when nothing is stored.
		return mPrefs.getInt(OFFLINE_UPDATE_RETRY_HOURS, 1);
	}

	public void setOfflineUpdateRetryHours(int hours) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(OFFLINE_UPDATE_RETRY_HOURS, hours);
		editor.commit();
	}

	public void setHotspotOfflineDataOn(boolean b) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(HOTSPOT_OFFLINE_DATA_ON, b);
		editor.commit();
	}

	public boolean isHotspotOfflineDataOn() {
		return mPrefs.getBoolean(HOTSPOT_OFFLINE_DATA_ON, false);
	}

	public String getOfflineRegionsStatus() {
		return mPrefs.getString(OFFLINE_REGIONS_STATUS, "");
	}

	public void setOfflineRegionsStatus(String status) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(OFFLINE_REGIONS_STATUS, status);
		editor.commit();
	}

	public void setMinimumRankingThreshold(int ranking) {
		mMinThesholdThemisPS = ranking;
		// Clamps the value into 2..66 before caching and storing it; for example 0 becomes 2, 70
		// becomes 66, and 30 stays 30.
		if(mMinThesholdThemisPS < 2)
		{
			mMinThesholdThemisPS = 2;
		}
		else if(mMinThesholdThemisPS > 66)
		{
			mMinThesholdThemisPS = 66;
		}    	SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(THEMIS_MIN_THRESHOLD_PS, mMinThesholdThemisPS);
		editor.commit();
	}

	public int getMinimumRankingThreshold() {
		// Returns the cached field, which is 0 on a fresh install until a value has been set.
		return mMinThesholdThemisPS;
	}

    public Map<String,Boolean> getHSFSiteTypeFilter() {
        // Reads four fixed category keys, each defaulting to true. The keys are plain words in the
        // shared default file, not the HSF_SITE_TYPE_FILTER constant.
        Map<String, Boolean> filter = new HashMap<String, Boolean>();
        filter.put("RESTAURANT",mPrefs.getBoolean("RESTAURANT", true));
        filter.put("HOTEL",mPrefs.getBoolean("HOTEL", true));
        filter.put("AIRPORT",mPrefs.getBoolean("AIRPORT", true));
        filter.put("OTHER",mPrefs.getBoolean("OTHER", true));
        return filter;
    }

    public void setHSFSiteTypeFilter(Map<String, Boolean> hsfSiteTypeFilter) {
        SharedPreferences.Editor editor = getEditor();
        // Writes every map key directly as a preference key, so keys outside the four that the
        // getter reads are stored but never read back. A null value throws NullPointerException
        // when it is unboxed.
        for(String key:hsfSiteTypeFilter.keySet()) {
            editor.putBoolean(key, hsfSiteTypeFilter.get(key));
        }
        editor.commit();
    }


    @Override
    public String toString() {
	    // Masks sensitive values: the password and PIN appear only as empty or not empty, and the
	    // username passes through Util.getLogFilteredString with level 2.
	    StringBuilder sb = new StringBuilder();
    	sb.append("### UserPref").append("\n");
		sb.append("getClientID=").append(ApplicationPrefs.getInstance(mContext).getClientID()).append("\n");
		// Calling getPrefix and getDomain here can clear stored values as a side effect when the
		// configuration locks them.
		sb.append("getPrefix=").append(getPrefix()).append("\n");
		sb.append("getUsername=").append(Util.getLogFilteredString(StringUtil.null2Empty(getUserName()), 2)).append("\n");
		sb.append("getDomain=").append(getDomain()).append("\n");
		sb.append("getPassword=").append(getPassword().length() > 0 ? "not empty" : "empty").append("\n");
		sb.append("getRememberpwd=").append(getRememberpwd()).append("\n");
		sb.append("getprofileID=").append(getProfileID()).append("\n");
		sb.append("getPin=").append((StringUtil.isNullOrEmpty(getPin()) ? "empty" : "not empty")).append("\n");
    	return sb.toString();
    }

	public void setCredentialsCheckState(boolean credentialsChecked) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(CREDENTIALS_CHECKED, credentialsChecked);
		editor.commit();
	}

	/**
	 * @return true - if credentials were checked;
	 * 			false - if credentials weren't checked
	 */
	public boolean areCredentialsChecked() {
		// Defaults to true, so a fresh install counts as already checked.
		return mPrefs.getBoolean(CREDENTIALS_CHECKED, true);
	}

	public void setCredentialSavedState(boolean state) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(CRED_STATE, state);
		editor.commit();
	}

	public boolean areCredentialsSaved() {
		// Defaults to true when no saved state has been written.
		return mPrefs.getBoolean(CRED_STATE, true);
	}

	public void setCredentialsAreIncorrect(boolean state) {
		SharedPreferences.Editor editor = getEditor();
		// Stored under the CRED_VERIFIED key; true means the credentials were found to be
		// incorrect.
		editor.putBoolean(CRED_VERIFIED, state);
		editor.commit();
	}

	public boolean areCredentialsIncorrect() {
		return mPrefs.getBoolean(CRED_VERIFIED, false);
	}

	public EnumCredentialType getCredType() {
		// Defaults to MANUAL_ASSIGNED. The auto-assigned and ACA-migrated names are matched
		// case-insensitively; any other stored text also yields MANUAL_ASSIGNED.
		EnumCredentialType type = EnumCredentialType.MANUAL_ASSIGNED;
		String typeStr = mPrefs.getString(CRED_TYPE, null);
		if (!StringUtil.isNullOrEmpty(typeStr)) {
			if (typeStr.equalsIgnoreCase(AUTO_ASSIGNED)) {
				type = EnumCredentialType.AUTO_ASSIGNED;
			}
			else if (typeStr.equalsIgnoreCase(ACA_MIGRATED)) {
				type = EnumCredentialType.ACA_MIGRATED;
			}
			else if (typeStr.equals(USER_SELECTED)){
				type = EnumCredentialType.MANUAL_ASSIGNED;
			}
		}
		return type;
	}

	public boolean isAutoAssignedCredentials() {
		EnumCredentialType type = getCredType();
		if (type == EnumCredentialType.AUTO_ASSIGNED || type == EnumCredentialType.ACA_MIGRATED) {
			return true;
		}
		return false;
	}

	public boolean canDoDynamicPasswordAuth() {
		// Requires auto-assigned or ACA-migrated credentials, plus a non-empty ACA token and
		// secret from UserOptionPref; if any of these is missing, the result is false.
		boolean canDoDynamicPassword = isAutoAssignedCredentials();
		if (canDoDynamicPassword) {
			// check if both the ACA token and secret are available
			String acaToken = getAcaUserAuthToken();
			String acaSecret = getAcaSecret();

			return (!(StringUtil.isNullOrEmpty(acaToken) || StringUtil.isNullOrEmpty(acaSecret)));
		}

		return false;
	}

	public void setCredVerifiedTime(long time) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(CREDENTIALS_VERIFIED_TIME, time);
		editor.commit();
	}

	public long getCredVerifiedTime() {
		return mPrefs.getLong(CREDENTIALS_VERIFIED_TIME, 0);
	}

	public void setDynamicCredData(String credType, String activationEmail, String aCASecret, String aCAUserToken) {
		SharedPreferences.Editor editor = getEditor();
		// The type and activation email are always overwritten, even with null.
		editor.putString(CRED_TYPE, credType);
		editor.putString(ACTIVATION_EMAIL, activationEmail);
		editor.commit();

		// The ACA secret and token are replaced only as a pair; if either argument is empty, both
		// stored values are kept.
		if (!StringUtil.isNullOrEmpty(aCASecret) && !StringUtil.isNullOrEmpty(aCAUserToken)) {
			mUserOptionPref.setACASecret(aCASecret);
			mUserOptionPref.setACAUserAuthToken(aCAUserToken);
		}
	}

	public String getActivationEmail() {
		return mPrefs.getString(ACTIVATION_EMAIL, "");
	}

	public void setCredentialsCheckRemainingRetry(int remainingRetry) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(CREDENTIALS_CHECKED_REMAINING_RETRY, remainingRetry);
		editor.commit();
	}

	public int getCredentialsCheckRemainingRetry() {
		// Falls back to CHECK_CREDENTIALS_RETRY_LIMIT (3) when no count has been stored.
		return mPrefs.getInt(CREDENTIALS_CHECKED_REMAINING_RETRY, CHECK_CREDENTIALS_RETRY_LIMIT);
	}

	public void removeObsoletePreferences() {
		// Removes six legacy offline-download keys in a single commit; removing keys that are
		// absent is harmless.
		SharedPreferences.Editor editor = getEditor();
		editor.remove(UserPref.FIRST_OFFLINE_DL_AFTER_POWER_ON);
		editor.remove(UserPref.OFFLINE_DL_FINISH_PERCENTAGE);
		editor.remove(UserPref.LAST_OFFLINE_DL_STATUS);
		editor.remove(LAST_OFFLINE_DL_TIME);
		editor.remove(OFFLINE_DL_UPGRADE_STATUS);
		editor.remove(LAST_OFFLINE_DL_MD5SUM);
		editor.commit();
	}
}
