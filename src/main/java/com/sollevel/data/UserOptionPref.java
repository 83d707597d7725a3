/*
 * Keeps four string values encrypted in one private SharedPreferences file: each setter encrypts
 * with SharedKeyCrypto before writing, and each getter decrypts after reading. Every getter and
 * setter first calls getPwdEncKeyBytes, which creates the key once and keeps it hex-encoded in the
 * same file. The single instance must come from getInstance with a non-null context, because the
 * constructor reads the static context that getInstance stores.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.Base16;
import com.sollevel.util.Log;
import com.sollevel.util.SharedKeyCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * <p>Description: store the user's password, unverified password, aca shared secret
 * and aca user auth token encrypted in preferences.</p>
 */

public class UserOptionPref
{
	private final static String TAG = "PasswordPref";
	private static UserOptionPref mInstance;
	private SharedPreferences mPrefs;
	public static final String USER_OPTION_PREF = "user_option_pref";
	private static final String ACA_USER_OPTION1 = "aca_user_option1";
	private static final String ACA_USER_OPTION2 = "aca_user_option2";
	private static final String ENC_USER_PWD = "counterValue";
	private static final String ENC_UNVERIFIED_USER_PWD = "unverifiedcounterValue";
	private static final String LAST_USER_OPTION = "last_user_option";
	private static Context mContext;

	private UserOptionPref()
	{
		// Relies on mContext already being set; getInstance only calls this after checking that it
		// is non-null.
		mPrefs = UserOptionPref.mContext.getSharedPreferences(USER_OPTION_PREF, Context.MODE_PRIVATE);
	}


	/**
	 * Every call stores the given context's application context, but preferences are opened only when the instance is
	 * first created; returns null until a non-null context arrives.
	 */
	public static synchronized UserOptionPref getInstance(Context context)
	{
		UserOptionPref.mContext = (context != null && context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		if ((UserOptionPref.mContext != null) && (mInstance == null))
		{
			mInstance = new UserOptionPref();
		}

		return mInstance;
	}

	// return the key that is used to encrypt and decrypt password.
	private byte[] getPwdEncKeyBytes()
	{
		byte[] keyBytes = null;

		// retrieve encryption key from preference if any
		String lastKeyString = mPrefs.getString(LAST_USER_OPTION, null);
		// With no stored key, a new one is made and saved, so the first call to any getter or
		// setter writes the key.
		if (lastKeyString == null)
		{
			String dataToDigest = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH);
			// A lowercased random UUID hashed with SHA-256 gives a 32-byte key.
			keyBytes = getSHA256Digest(dataToDigest);
			if (keyBytes != null)
			{
				lastKeyString = Base16.encode(keyBytes);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(LAST_USER_OPTION, lastKeyString);
				// commit writes synchronously, so later calls read the same key instead of
				// generating another.
				editor.commit();
			}
		}
		if (lastKeyString != null)
		{
			// The key is always decoded from its stored string, even just after being generated,
			// so both paths return the same bytes.
			keyBytes = Base16.decode(lastKeyString);
		}

		return keyBytes;
	}

	private byte[] getSHA256Digest(String dataToDigest)
	{
		byte[] digest = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			digest = md.digest(dataToDigest.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			// On failure the digest stays null, so no key is saved and callers skip decryption or
			// writing.
			Log.e(TAG, "getSHA256Digest: ", e.getMessage());
		}
		return digest;
	}


	public void clearPrefs()
	{
		if (mPrefs != null)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			// Removes the stored key along with every value, so the next access generates a fresh
			// key.
			editor.clear();
			editor.commit();
		}
	}



	public String getACAUserAuthToken()
	{
		// Returns null when no token was stored; reading still calls getPwdEncKeyBytes, which may
		// create and store a key.
		String encAcaPwd = mPrefs.getString(ACA_USER_OPTION2, null);

		// Decrypt token and return the decrypted string
		byte[] key = getPwdEncKeyBytes();
		if (encAcaPwd != null && key != null)
		{
			SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
			if (mcrypt.getSecretKey() != null)
			{
				encAcaPwd = mcrypt.decrypt(encAcaPwd);
				if (encAcaPwd == null)
				{
					// A failed decryption gives an empty string rather than null, so callers can
					// tell it apart from an absent value.
					encAcaPwd = "";
				}
			}

		}

		return encAcaPwd;
	}


	public String getAcaSecret()
	{
		// Same flow as the token getter, reading the value stored under ACA_USER_OPTION1.
		String encAcaSecret = mPrefs.getString(ACA_USER_OPTION1, null);

		// Decrypt secret and return the decrypted string
		byte[] key = getPwdEncKeyBytes();
		if (encAcaSecret != null && key != null)
		{
			SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
			if (mcrypt.getSecretKey() != null)
			{
				encAcaSecret = mcrypt.decrypt(encAcaSecret);
				if (encAcaSecret == null)
				{
					encAcaSecret = "";
				}
			}
		}

		return encAcaSecret;
	}


	public String getPassword()
	{
		// Same null and empty-string rules as the other getters, applied to the value under
		// ENC_USER_PWD.
		String encPwd = mPrefs.getString(ENC_USER_PWD, null);

		// Decrypt password and return the decrypted string
		byte[] key = getPwdEncKeyBytes();
		if (encPwd != null && key != null)
		{
			SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
			if (mcrypt.getSecretKey() != null)
			{
				encPwd = mcrypt.decrypt(encPwd);
				if (encPwd == null)
				{
					encPwd = "";
				}
			}

		}

		return encPwd;
	}

	public String getUnverifiedPassword()
	{
		// Kept under its own key, so reading or writing it leaves the value under ENC_USER_PWD
		// untouched.
		String encUnverifiedPwd = mPrefs.getString(ENC_UNVERIFIED_USER_PWD, null);

		// Decrypt password and return the decrypted string
		byte[] key = getPwdEncKeyBytes();
		if (encUnverifiedPwd != null && key != null)
		{
			SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
			if (mcrypt.getSecretKey() != null)
			{
				encUnverifiedPwd = mcrypt.decrypt(encUnverifiedPwd);
				if (encUnverifiedPwd == null)
				{
					encUnverifiedPwd = "";
				}
			}
		}

		return encUnverifiedPwd;
	}


	public void setACASecret(String acaSecret)
	{
		byte[] key = getPwdEncKeyBytes();
		SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
		String encAcaSecret = null;

		if (mcrypt.getSecretKey() != null)
		{
			encAcaSecret = mcrypt.encrypt(acaSecret);
		}
		// Save the encrypted secret into preferences file
		SharedPreferences.Editor editor = mPrefs.edit();
		// When encryption yields null, nothing is written and any earlier stored secret stays in
		// place.
		if (encAcaSecret != null)
		{
			editor.putString(ACA_USER_OPTION1, encAcaSecret);
			editor.commit();
		}
	}


	public void setACAUserAuthToken(String acaUserToken)
	{
		byte[] key = getPwdEncKeyBytes();
		SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
		String encAcaUserToken = null;

		if (mcrypt.getSecretKey() != null)
		{
			encAcaUserToken = mcrypt.encrypt(acaUserToken);
		}
		// Save the encrypted token into preferences file
		SharedPreferences.Editor editor = mPrefs.edit();
		// Writes only a non-null encrypted token; otherwise the previous token remains.
		if (encAcaUserToken != null)
		{
			editor.putString(ACA_USER_OPTION2, encAcaUserToken);
			editor.commit();
		}

	}


	public void setPassword(String password)
	{
		byte[] key = getPwdEncKeyBytes();
		SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
		String encPassword = null;

		if (mcrypt.getSecretKey() != null)
		{
			encPassword = mcrypt.encrypt(password);
		}
		// Save the encrypted password into preferences file
		SharedPreferences.Editor editor = mPrefs.edit();
		// A null result from encrypt leaves the previously stored password unchanged.
		if (encPassword != null)
		{
			editor.putString(ENC_USER_PWD, encPassword);
			editor.commit();
		}
	}

	public void setUnverifiedPassword(String unverifiedPwd)
	{
		byte[] key = getPwdEncKeyBytes();
		SharedKeyCrypto mcrypt = new SharedKeyCrypto(key);
		String encUnverifiedPwd = null;

		if (mcrypt.getSecretKey() != null)
		{
			encUnverifiedPwd = mcrypt.encrypt(unverifiedPwd);
		}
		// Save the unverified password into preferences file
		SharedPreferences.Editor editor = mPrefs.edit();
		if (encUnverifiedPwd != null)
		{
			// Committed immediately, so getUnverifiedPassword sees the new value on its next read.
			editor.putString(ENC_UNVERIFIED_USER_PWD, encUnverifiedPwd);
			editor.commit();
		}
	}
}
