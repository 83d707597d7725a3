package com.sollevel.update;

import android.content.Context;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileManager;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.data.PreferenceProfilesXml;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SMCPreferenceProfileManager controls the preference profiles read from the PreferenceProfiles XML file
 *
 */
public class SMCPreferenceProfileManager implements PreferenceProfileManager, PreferenceProfilesXml.PreferenceProfilesCallBack
{
	private static final String PREFERENCE_PROFILES_FILE_NAME = "PreferenceProfiles";
	private static final String TAG = "SMCPreferenceProfileManager";
	private final Context mContext;
	private Config mConfig;
	// Which profile is current active profile
	private String mActiveID;
	private PreferenceProfilesXml mPreferenceProfilesXml;
	// PreferenceProfile table contains all profiles read from PreferenceProfiles.xml
	private Hashtable<String, PreferenceProfile> mSMCPreferenceProfilesTable;
	private boolean mIsAllowModify;
	private ApplicationPrefs mApplicationPrefs;


	/**
	 * Loads the profiles XML synchronously during construction. The active ID restored from
	 * ApplicationPrefs may name a profile that is not in the table.
	 */
	SMCPreferenceProfileManager(final Context context)
	{
		mContext = context;
		mConfig = Config.getInstance(mContext);
		mSMCPreferenceProfilesTable = new Hashtable<String, PreferenceProfile>();
		mApplicationPrefs = ApplicationPrefs.getInstance(context);
		mActiveID = mApplicationPrefs.getActivePreferenceProfileIdID();
		mPreferenceProfilesXml = new PreferenceProfilesXml(this);
		final Config.EnumFileLocation[] fileLocattions = new Config.EnumFileLocation[] {Config.EnumFileLocation.AppProfile_Custom, Config.EnumFileLocation.AppProfile  };
		load(fileLocattions, PREFERENCE_PROFILES_FILE_NAME);
	}

	private void postPreferenceProfileChangeEvent()
	{
		final int appActivatedState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
		// The change event is broadcast only in activated states 2 and 3. In any other state the
		// active ID changes without an event.
		if ((appActivatedState == 2) ||
			(appActivatedState == 3) ){
			EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
		}

	}

	/**
	 * Get active preference profile
	 * Get preference profile if previous default preference
	 * have been set, or already set active preference profile.
	 *
	 * @return null Non of preference profiles existed
	 */
	@Override
	public ISMCPreferenceProfile getActive()
	{
		// Also returns null when mActiveID names a profile that was not loaded, since the table
		// lookup misses.
		if ((mSMCPreferenceProfilesTable.isEmpty()) ||
			StringUtil.isNullOrEmpty(mActiveID))
		{
			return null;
		}

		return mSMCPreferenceProfilesTable.get(mActiveID);
	}

	/**
	 * Whether modification through the preference APIs is allowed
	 *
	 */
	public boolean getAllowModifyFlag()
	{
		return mIsAllowModify;
	}

	/**
	 * Get all loaded preference profiles
	 *
	 * @return list of preference profiles
	 */
	public ArrayList<ISMCPreferenceProfile> getPreferenceProfiles()
	{
		// Returns a fresh list, so callers cannot change the table through it. Hashtable gives no
		// defined order.
		final ArrayList<ISMCPreferenceProfile> profileList = new ArrayList<ISMCPreferenceProfile>(mSMCPreferenceProfilesTable.values());
		Log.i(TAG, "PreferenceProfile size  ", profileList.size());
		return profileList;
	}

	private void load(final Config.EnumFileLocation[] fileLocation, final String filename)
	{
		final File fileHandle = mConfig.findConfigFile(fileLocation, new OMFilename(filename, "XML"));
		// A missing file leaves the table empty. On a parse exception, profiles added before the
		// failure stay in the table.
		if ((fileHandle != null) && fileHandle.exists())
		{
			FileInputStream inStream = null;
			try
			{
				inStream = new FileInputStream(fileHandle);
				mPreferenceProfilesXml.readXML(inStream);
			} catch (final Exception exp)
			{
				Log.e(TAG, "Exception:", exp.getMessage());
			} finally
			{
				if (inStream != null)
				{
					try
					{
						inStream.close();
					} catch (final IOException e)
					{
						Log.e(TAG, "IOException:", e.getMessage());
					}
				}
			}
		}
	}

	// Called for each preference profile read from the XML file
	@Override
	public void addPreferenceProfile(final PreferenceProfile preferenceProfile)
	{
		// A repeated ID replaces the earlier profile. Hashtable rejects a null key, so a profile
		// without an ID throws NullPointerException.
		mSMCPreferenceProfilesTable.put(preferenceProfile.getID(), preferenceProfile);
	}

	/**
	 * Set access level when interact with preference APIs
	 *
	 * @param flag
	 */
	@Override
	public void setAllowModifyFlag(final boolean flag)
	{
		// Only stored here; the flag starts false.
		mIsAllowModify = flag;
	}

	/**
	 * Allow the user to set other preference profile, if preference
	 * framework already set active profile then this would be replaced
	 */
	public boolean setActive(final ISMCPreferenceProfile preferenceProfile)
	{
		if (preferenceProfile == null)
		{
			Log.e(TAG, "Provided preference profile is null");
			return false;
		}
		// Matched by ID only; the table keeps its own profile object, not the argument.
		final PreferenceProfile savedPrefernceProfile = mSMCPreferenceProfilesTable.get(preferenceProfile.getID());
		if (savedPrefernceProfile != null) {
			mActiveID = preferenceProfile.getID();
			// Persisted so the constructor restores it as the active ID when the manager is next
			// created.
			mApplicationPrefs.setActivePreferenceProfileIdID(mActiveID);
			postPreferenceProfileChangeEvent();
			return true;
		}

		Log.e(TAG, "Preference profile doesn't match with any exist profile");
		return false;
	}

	/**
	 * Set default preference profile, unless a known active
	 * preference profile has already been set
	 */
	@Override
	public boolean setDefaultPreferenceProfile(final String ID)
	{
		// Replaces the active profile only when none is set or the stored ID no longer names a
		// loaded profile. Otherwise it returns true and still posts the change event, though
		// nothing changed.
		if ((mActiveID == null) || (mSMCPreferenceProfilesTable.get(mActiveID) == null)) {
			final PreferenceProfile defaultPrefernceProfile = mSMCPreferenceProfilesTable.get(ID);

			if(defaultPrefernceProfile != null) {
				mActiveID = ID;
				mApplicationPrefs.setActivePreferenceProfileIdID(mActiveID);
				postPreferenceProfileChangeEvent();
				return true;
			}
			Log.e(TAG, "Default preference profile doesn't match with any exist profile");
			return false;
		}
		Log.w(TAG, "Default active profile already exist");
    	postPreferenceProfileChangeEvent();
    	return true;
	}

}
