/*
 * Loads the app's configuration from XML and JSON files in private app directories and serves it
 * through getters that other components call. The files come from the profile directory, its
 * Custom subfolder and the "bundle" directory. getInstance builds the live object over the
 * "Profile" directory, and getUpdateInstance builds a second one over "Profile_update";
 * swapInstances later promotes the second and moves its directory into place. loadConfig runs the
 * loaders in a fixed order and sets mValid only when it reaches the end; findConfigFile and
 * makeConfigPath turn location enums into paths and return the first file found. A locale-change
 * event reloads the localized strings, contact info and VPN settings, and most URL getters read
 * from the ServiceConfig singleton rather than from these files.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.fhis.data.FHIS2DBHelper;
import com.sollevel.auth.fhis.data.FHISDBHelper;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.CustomCMPolicy;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.conn.wlan.PasspointEntry;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.preauth.data.PreAuthCondition;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * mContext, mProfileDirHndl, mUpdateDirHndl and mThemisRecordMap are static, so the live and
 * update instances share them; everything else is per instance and is refilled by loadConfig.
 */
public class Config
{
	// raw resource types
	public enum EnumResLocation {
		/**
		 * findBundledResource resolves Res_Raw to the identifier prefix "<package>:raw/", Res_Xml
		 * to "<package>:xml/", and Assets to the AssetManager.
		 */
		Res_Raw,
		Res_Xml,
		Assets
	};

	/**
	 * Subscribed once per Config instance in the constructor, so the live and update instances
	 * each reload their own locale-dependent data when the device locale changes.
	 */
	private class LocaleChangeReceiver extends OMEventReceiver<OMLocaleEvent> {
		@Override
		public void onEvent(OMLocaleEvent e) {
			Log.i(TAG, "received local change");
			Config.this.loadLocalizeResource();
			Config.this.loadContactInfoConfig();
			Config.this.loadVpnConfig();
		}
	}

	private static final String TAG = "OM.Config";

	/**
	 * Bundled asset name that loadFeaturesConfig falls back to when no features file exists in the
	 * profile or Custom folders.
	 */
	private static final String FEATURES_CONFIG_FILENAME = "features.json";

	/**
	 * Live configuration; created on the first getInstance call and replaced by swapInstances or
	 * cleared by uninitialize.
	 */
	private static Config mInstance = null; // singleton

	/**
	 * Configuration read from Profile_update while an update is pending; it becomes mInstance in
	 * swapInstances.
	 */
	private static Config mUpdateInstance = null;

	 // need this to access application resource
	private static Context mContext = null;

	/**
	 * Lazily filled with three fixed records keyed by directory id; put overwrites by key, so
	 * refilling it keeps exactly three entries.
	 */
	private static HashMap<String, IpassDirectoryRecord>
		mThemisRecordMap = new HashMap<String, IpassDirectoryRecord>();

	private AccountsXml mAccountsXml;
	private EngineXml mEngineXml;
	private ProfileXml mProfileXml;
	private ProfileBuilder mProfileBuilder;
	private ServerConfig mCustomServerConfig; // custom server config file
	private ConnectionsProfilerXml mConnectionProfiler; // connections profiler
														// config
	private FeaturesConfig mFeaturesConfig;
	private EntitlementsXML mEntitlementXML; // Entitlement file
	private LocalizerXML mLocalizerXML;
	private UIConfigXml mUiconfigXml;
	private CMPolicyXml mCmPolicyXml;
	private SQMFiltersParser mSQMFiletrParser;
	private PreAuthXml mPreAuthXml;
	private CustomCMPolicy mCustomCMPolicy;
	/**
	 * False while loadConfig runs and after any early return or exception there; true only once
	 * every loading step has finished.
	 */
	private boolean mValid;
	private SignalThresholdConfig mSignalThresholdCfg;
	private ContactInfoConfig mContactInfoConfig;
	private String mConfigPath;
	private VpnConfig mVpnConfig;
	private ServiceInterfaceXml mServiceInterfaceXml;
	/**
	 * Cached result of getFHISDirectory; mIsFHISDirectoryRead marks it as computed, and loadConfig
	 * clears both so the scan reruns after a reload.
	 */
	private IpassDirectoryRecord mFhisDirectory;
	private boolean mIsFHISDirectoryRead;
	/**
	 * Set only through disableSessionAutoConnect and not reset by loadConfig, so it outlasts
	 * configuration reloads within the process.
	 */
	private boolean mSessionACDisabled;

	// beta customer ids, read lazily from resources
	private String[] mBetaCustomers = null;
	/**
	 * Resolved on first use and then kept; swapInstances relies on mProfileDirHndl having been set
	 * by getInstance.
	 */
	static File mProfileDirHndl;
	static File mUpdateDirHndl;
	/**
	 * Recreated empty at the start of each loadConfig, then filled either from parsed directory
	 * files or from WifiNetworkHelper.
	 */
	private ArrayList<DirectoryXml> mDirectoryXmlList;
	/**
	 * Base location for makeConfigPath: Custom is "<configPath>Custom/", Profile is the config
	 * path itself and ignores the sub-store, and Bundle is the app's private "bundle" directory.
	 */
	public enum EnumLocation {
		// app specific items. Custom items are put inside appProfile area
		Custom,
		// files directly in the profile directory
		Profile,
		// files in the bundle directory
		Bundle
	};

	/**
	 * Appended after the Custom or Bundle base path; it has no effect when the location is
	 * Profile.
	 */
	public enum EnumSubStore {    // per-app Config sub directory
		None,                     // no sub-folder
		OmClientConfig,           // sub folder is "omclientconfig"
		OmConfig,                 // sub-folder is "omconfig"
		PartnerConfig,            // sub-folder is "partnerconfig"
	};

	// app specific (profile/bundle), makeConfigPath() is needed to get
	// the proper file path names
	//
	public enum EnumFileLocation {
		/**
		 * findConfigFile maps each value to a directory path (empty file name) and searches them
		 * in the order given, so array order sets priority.
		 */
		AppProfile_PartnerConfig,      // appProfile/Custom/partnerconfig
		AppProfile_OmConfig,           // appProfile/Custom/omconfig
		AppProfile_Custom,             // appProfile/Custom
		AppProfile,                    // appProfile/
		AppBundle_PartnerConfig,       // bundle/partnerconfig
		AppBundle_OmConfig,            // bundle/omconfig
		AppBundle_OmClientConfig,      // bundle/omclientconfig
	};

	/**
	 * Each construction adds a new locale subscription.
	 */
	private Config() {
		EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleChangeReceiver());
	}

	/**
	 * Consumes the HelpXml queue two entries at a time, the first as question and the second as
	 * answer. With an odd count, for example [q1, a1, q2], one FAQ is added, then the second
	 * remove throws NoSuchElementException, which is caught, so the unpaired last entry is
	 * dropped.
	 */
	private void addHelpToQueue(List<FAQ> helpContent, HelpXml mHelpXml) {
		if (mHelpXml == null || helpContent == null) {
			Log.e(TAG, "Could not find file : " + mHelpXml);
			return;
		}
		else {
			Queue<String> queAnsQueue = new LinkedList<String>();
			queAnsQueue = mHelpXml.getQueAnsQueue();
			try {
				while(!queAnsQueue.isEmpty()) {
					FAQ faq = new FAQ(queAnsQueue.remove(), queAnsQueue.remove());
					helpContent.add(faq);
				}
			}
			catch(NoSuchElementException ne) {
				Log.e(TAG, "No such element found in queue : " + ne.getMessage());
			}
		}
	}

	/**
	 * Works on the live instance, so getInstance must have run first.
	 */
	public static synchronized void clearDirectories() {
		mInstance.mEngineXml.clearDirectories();
	}

	/**
	 * Null-tolerant and logs instead of throwing, which lets every finally block below call it
	 * unconditionally.
	 */
	public static void close(InputStream input)
	{
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (IOException e)
			{
				Log.e(TAG,"IOException: ",e.getMessage());
			}
		}
	}


	/**
	 *     Creates Themis directory IpassDirectoryRecord objects
	 *     for the directory ids -108, -109 and -111, all with
	 *     auto-connect enabled.
	 */
	private static void createThemisDirectoryNetworkRecord() {
		final String emptyStr = "";

		IpassDirectoryRecord themisRecord;
		themisRecord = new IpassDirectoryRecord(
				"-108",
				emptyStr,
				emptyStr,
				emptyStr,
				"themis_unknown_icon",
				true,
				emptyStr,
				false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		// The other two records below are built the same way and differ only in id.
		mThemisRecordMap.put("-108", themisRecord);

		themisRecord = new IpassDirectoryRecord(
				"-109",
				emptyStr,
				emptyStr,
				emptyStr,
				"themis_unknown_icon",
				true,
				emptyStr,
				false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		mThemisRecordMap.put("-109", themisRecord);

		themisRecord = new IpassDirectoryRecord(
				"-111",
				emptyStr,
				emptyStr,
				emptyStr,
				"themis_unknown_icon",
				true,
				emptyStr,
				false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		mThemisRecordMap.put("-111", themisRecord);
	}

	// This is actually a file in the update directory, in the form
	// <dirFilename>.zip which needs to be unzipped

	private boolean extractZipedDirectory(Context context, String dirFilename) {
		// Looks for "<dirFilename>.zip" in Profile_update; for "dir1" that is "dir1.zip". It
		// returns true when no zip exists (nothing to extract) or extraction succeeds, and false
		// only when extraction fails. The zip is deleted after either extraction outcome.
		boolean success = false;
		String aFilename = "";
		// extract directory zip file only if exists

		aFilename = String.format("%s.zip", dirFilename);

		File tmpFile = new File(context.getDir("Profile_update", Context.MODE_PRIVATE), aFilename);
		// see if this file exists

		if (tmpFile.exists()) {
			Log.d(TAG, String.format("%s file found", aFilename));

			success = false;
			Log.d(TAG, String.format("extracting file %s", aFilename));

			// extract to update directory

			if (!ZipUtil.extractZipFile(context, "Profile_update", aFilename, "Profile_update")) {
			// fail to extract zip file
				Log.i(TAG, String.format("failed to unzip %s", aFilename));
			}
			else {
			// zip file extracted
				Log.i(TAG, String.format("successfully unzipped %s", aFilename));
				success = true;
			}
			// delete the temporary zip file
			tmpFile.delete();
		}
		else {
			Log.i(TAG, String.format("%s not found", aFilename));
			// this is ok, maybe no update file, just search in current location
			success = true;
		}
		return success;
	}

	/**
	 * Tries the locations in array order and returns the first stream found, or null; the caller
	 * must close the returned stream. It uses the static context, so getInstance must already have
	 * set it.
	 */
	public static InputStream findBundledResource(EnumResLocation []locs, OMFilename filename)
	{
		InputStream inStream = null;
		Resources rez = mContext.getResources();

		// find a resource with the given name inside the given locations;
		// resPath has the form <package>:raw/ or <package>:xml/

		String resPath;
		String mPackageName = mContext.getPackageName();
		for (EnumResLocation loc : locs) {
			switch (loc) {
				case Res_Raw:
					resPath = String.format("%s:raw/", mPackageName);
					inStream = findResource(rez, resPath, filename);
					break;
				case Res_Xml:
					resPath = String.format("%s:xml/", mPackageName);
					inStream = findResource(rez, resPath, filename);
					break;
				case Assets:
					inStream = findInAssets(rez, filename);
					break;
				default:
					break;
			}
			if (inStream != null) {
				break;
			}
		}
		return inStream;
	}

	/**
	 * Tries each candidate name from getFileNamesWithVariedExtn; an IOException from open only
	 * means that name is absent, so the loop moves to the next one.
	 */
	private static InputStream findInAssets(Resources rez, OMFilename filename) {
		InputStream inStream = null;
		if (rez != null) {
			for (String aName : filename.getFileNamesWithVariedExtn()) {
				try {
					inStream = rez.getAssets().open(aName);
				}
				catch (final IOException e) {
				}
				if (inStream != null) {
					break;
				}
			}
		}
		return inStream;
	}

	/**
	 * getIdentifier receives the fully qualified "package:type/name" string with null type and
	 * package and returns 0 when the resource does not exist; the first name that resolves is
	 * opened.
	 */
	private static InputStream findResource(Resources rez,
									 String resPath,
									 OMFilename filename) {
		InputStream inStream = null;
		for (String aName : filename.getFileNamesWithVariedExtn()) {
			int res = rez.getIdentifier(resPath + aName, null, null);
			if (res != 0) {
				inStream = rez.openRawResource(res);
				break;
			}
		}
		return inStream;
	}

	/**
	 * Builds an AmIOn entry from the AmIOn URL and response string in AppParams.
	 *
	 * @return
	 */
	private AmIOnEntry getAmIOnFromAppParams() {
		AmIOnEntry entry = null;
		String url= AppParams.getAmIOnUrl();
		String resp= AppParams.getAmIOnResponse();
		entry = new AmIOnEntry(url, resp, Constants.USER_AGENT);
		return entry;
	}

	/**
	 * Only the first call uses cntxt: it stores it as the shared context, resolves the "Profile"
	 * directory and loads with isProfileDir true and extractZip false. Later calls return the
	 * cached instance.
	 */
	public static synchronized Config getInstance(Context cntxt) {
		if (mInstance == null) {
			mContext = cntxt;
			mInstance = new Config();
			if (mProfileDirHndl == null) {
				mProfileDirHndl = cntxt.getDir("Profile", Context.MODE_PRIVATE);
			}
			mInstance.mConfigPath = mProfileDirHndl.toString() + "/";
			mInstance.loadConfig(true, false);
		}
		return mInstance;
	}

	/**
	 * Example: "ContactInformation" with Locale ja_JP becomes "ContactInformation-ja-JP" with
	 * extension XML; a null locale keeps the bare name, which is the older file naming.
	 */
	private OMFilename getLocalizedXMLFile(String fileName, Locale req_locale) {
		String file = fileName;
		if (req_locale != null) {
			file = fileName + "-" + req_locale.toString().replace("_", "-");
		}
		OMFilename filename = new OMFilename(file, "XML");
		return filename;
	}

	/**
	 * Runs two searches into one HelpXml: first Help in Custom and then the profile root, then
	 * PartnerHelp/GlobalHelp candidates chosen by branding. Each search stops at the first
	 * existing file. If neither search finds a file under localized names, it calls itself once
	 * with canUseDefaultFile true to use "-en-US.xml" names; that call cannot recurse again.
	 */
	private List<FAQ> getParsedHelpContent(Context context, boolean canUseDefaultFile) {
		boolean pathFound = false;
		HelpXml mHelpXml = new HelpXml();
		List<FAQ> helpContent = new ArrayList<>();
		ArrayList<String> pathArray = new ArrayList<>();
		String filePath = null;

		pathArray.add(makeConfigPath(
						EnumLocation.Custom, EnumSubStore.None, "Help"));
		pathArray.add(makeConfigPath(
						EnumLocation.Profile, EnumSubStore.None, "Help"));

		for (String path : pathArray) {
			if (canUseDefaultFile) {
				filePath = loadDefaultHelpResource(path);
			}
			else {
				filePath = getLocalizedResource(path);
			}
			if (filePath != null) {
				File temp = new File(filePath);
				if (temp.exists()) {
					pathFound = true;
					parseFile(filePath, mHelpXml);
					break;
				}
			}
		}
		// Adds the pairs from the first search before the second list is built, so Help entries
		// come ahead of partner or global entries.
		addHelpToQueue(helpContent, mHelpXml);
		pathArray.clear();

		pathArray.add(makeConfigPath(
				EnumLocation.Custom, EnumSubStore.PartnerConfig, "PartnerHelp"));
		pathArray.add(makeConfigPath(
				EnumLocation.Bundle, EnumSubStore.PartnerConfig, "PartnerHelp"));

		// Unbranded builds also search omconfig and omclientconfig GlobalHelp; branded builds add
		// only the bundle omclientconfig GlobalHelp, and only when the iscore_brand resource is
		// true.
		if (!Util.isBranded(context)) {
			pathArray.add(makeConfigPath(
					EnumLocation.Custom, EnumSubStore.OmConfig, "PartnerHelp"));
			pathArray.add(makeConfigPath(
					EnumLocation.Custom, EnumSubStore.OmConfig, "GlobalHelp"));
			pathArray.add(makeConfigPath(
					EnumLocation.Bundle, EnumSubStore.OmConfig, "GlobalHelp"));
			pathArray.add(makeConfigPath(
					EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
		}
		else {
			if (mContext.getResources().getBoolean(R.bool.iscore_brand)) {
				pathArray.add(makeConfigPath(
					EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
			}
		}

		for (String path: pathArray) {
			if (canUseDefaultFile) {
				filePath = loadDefaultHelpResource(path);
			}
			else {
				filePath = getLocalizedResource(path);
			}
			File temp = new File(filePath);
			if (temp.exists()) {
				pathFound = true;
				parseFile(filePath, mHelpXml);
				break;
			}
		}

		// nothing localized found, retry with the default en-US files
		if (!pathFound && !canUseDefaultFile) {
			// pathFound is false here, so this passes true and switches to the default-language
			// names.
			return getParsedHelpContent(context, !pathFound);
		}
		else {
			addHelpToQueue(helpContent, mHelpXml);
		}

		return helpContent;
	}

	/**
	 * Null until getInstance has resolved the Profile directory.
	 */
	public static String getProfilePath() {
		if (mProfileDirHndl!=null) {
			return mProfileDirHndl.toString();
		}
		return null;
	}

	/**
	 * Builds the map on first use; ids other than the three created there return null.
	 */
	private IpassDirectoryRecord getThemisDirectoryNetworkRecord(String dirID) {
		if (mThemisRecordMap.size() == 0) {
			createThemisDirectoryNetworkRecord();
		}

		return mThemisRecordMap.get(dirID);
	}

	/**
	 * Builds a separate Config over Profile_update and loads it with the same flags as
	 * getInstance. It does not store cntxt as the shared context, so getInstance must have run
	 * earlier. The instance stays cached until swapInstances or uninitialize clears it.
	 */
	public static synchronized Config getUpdateInstance(Context cntxt) {
		if (  mUpdateInstance == null) {
			 mUpdateInstance = new Config();
			 if (mUpdateDirHndl == null) {
				 mUpdateDirHndl = cntxt.getDir("Profile_update", Context.MODE_PRIVATE);
			 }
			 mUpdateInstance.mConfigPath = mUpdateDirHndl.toString() + "/";
			mUpdateInstance.loadConfig(true, false);
			Log.i(TAG, "PATH: " + mUpdateDirHndl.toString());
		}
		return mUpdateInstance;
	}

	/**
	 * Example: updateUrl "U", companyId "c1", profileId "p 1", version "3", testProfile false
	 * gives "U?id=c1&profileid=p+1.V3&test=false". URLEncoder turns the space into '+', and the
	 * version is appended without encoding.
	 */
	private String getUpdateUrl(String updateUrl,
						String companyId,
						String profileId,
						String version,
						boolean testProfile) {

		StringBuilder updateUrlBuilder = new StringBuilder();
		updateUrlBuilder.append(updateUrl);
		updateUrlBuilder.append("?");
		updateUrlBuilder.append("id=");
		updateUrlBuilder.append(URLEncoder.encode(companyId));
		updateUrlBuilder.append("&profileid=");
		updateUrlBuilder.append(URLEncoder.encode(profileId));
		updateUrlBuilder.append(".V");
		updateUrlBuilder.append(version);
		updateUrlBuilder.append("&");

		updateUrlBuilder.append("test=");
		updateUrlBuilder.append((testProfile ? "true" : "false"));
		return updateUrlBuilder.toString();
	}

	/**
	 * Checks only the "-en-US.xml" forms of the help candidates and returns true at the first one
	 * that exists. loadDefaultHelpResource returns "" rather than null, so File is never built
	 * from null here.
	 */
	private boolean isDefaultHelpExists(Context context) {
		/*
		 * checks whether a default (en-US) help file exists
		 */
		boolean exists = false;
		ArrayList<String> pathArray = new ArrayList<>();
		String filePath;

		pathArray.add(makeConfigPath(EnumLocation.Custom, EnumSubStore.None, "Help"));
		pathArray.add(makeConfigPath(EnumLocation.Profile, EnumSubStore.None, "Help"));
		pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.PartnerConfig, "PartnerHelp"));

		if (!Util.isBranded(mContext)) {
			pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmConfig, "GlobalHelp"));
			pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
		}
		else {
			if (mContext.getResources().getBoolean(R.bool.iscore_brand)) {
				pathArray.add(makeConfigPath(
						EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
			}
		}

		for (String path : pathArray) {
			filePath = loadDefaultHelpResource(path);
			File temp = new File(filePath);
			if (temp.exists()) {
				exists = true;
				break;
			}
		}

		return exists;

	}

	/**
	 * Always parses accounts.xml into a new object. With auto-assigned credentials the existing
	 * mAccountsXml is kept and only selected values are pushed into it: the file's prefix, whether
	 * a saved domain exists, datapass (taken from the file only for ACA_MIGRATED credentials),
	 * pre-auth validation, auth format and resource filename. Otherwise the parsed object replaces
	 * mAccountsXml. The caller must have set mAccountsXml first.
	 */
	private void loadAccounts() throws Exception {
		AccountsXml accountsFileObject = readAccountsXml();
		boolean isAutoAssignedCreds = UserPref.getInstance(mContext).isAutoAssignedCredentials();
		if (isAutoAssignedCreds) {
			Log.i(TAG, "AutoAssigned credentials, skipping reading of accounts xml");
			UserPref userPref = UserPref.getInstance(mContext);

			//Set the Prefix, Domain and Datapass fields....equivalent to accounts.xml tags

			String prefix = accountsFileObject.getPrefix();
			boolean isPrefixConfigSet = (!StringUtil.isNullOrEmpty(prefix))
					? true: false;

			// The saved domain comes from user preferences, not from the accounts file.
			String savedDomain = userPref.getSavedDomain().trim();
			boolean isDomainConfigSet = (!StringUtil.isNullOrEmpty(savedDomain))
					? true: false;

			boolean usesDataPass = false;
			if (UserPref.getInstance(mContext).getCredType() == EnumCredentialType.ACA_MIGRATED) {
				usesDataPass = accountsFileObject.getIsAcaEnabled();
			}

			boolean isPreAuthEnabled = accountsFileObject.getIsPreAuthValidationEnabled();

			String authFormat = accountsFileObject.getAuthFormat();

			String resourceFilename = accountsFileObject.getResourceFilename();

			mAccountsXml.setUpAutoAssignedAccounts(isPrefixConfigSet, prefix, isDomainConfigSet,
					usesDataPass, isPreAuthEnabled, authFormat, resourceFilename);
		}
		else {
			mAccountsXml = accountsFileObject;
		}
	}

	/**
	 * The ProfileBuilder must exist before loadCustomServerConfig, which passes the server config
	 * to it. The loaders in the try block run in order, and the first one that throws skips all
	 * later ones. That exception is logged and not rethrown, so loadConfig carries on and can
	 * still reach mValid = true.
	 */
	private void loadBasicConfig() {
		// initialize
		mEngineXml = new EngineXml();
		mProfileXml = new ProfileXml();
		mAccountsXml = new AccountsXml();
		mProfileBuilder = new ProfileBuilder(mContext);
		loadCustomServerConfig(mContext);
		mConnectionProfiler = new ConnectionsProfilerXml();
		mServiceInterfaceXml = new ServiceInterfaceXml();
		mFeaturesConfig = new FeaturesConfig();
		try {
			loadProfile();
			loadEngineConfig();
			loadAccounts();
			loadConnectionsProfilerConfig();
			loadFeaturesConfig();
			loadEntitlementXml();
		} catch (FileNotFoundException fnf) {
			Log.e(TAG, "File not found: " + fnf.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "failed to load XML configuration files: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads only from the profile root; when the file is absent the policy object is reset, and
	 * parse errors are logged as a warning.
	 */
	private void loadCMPolicy() {
		FileInputStream in2 = null;
		File mFile = null;
		try {

			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, CMPolicyXml.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = " + CMPolicyXml.FILENAME);
				mCmPolicyXml.reset();
				return;
			}
			in2 = new FileInputStream(mFile);
			mCmPolicyXml.readXML(in2);

		} catch (Exception e) {
			Log.w(TAG, String.format("%s not included in profile", CMPolicyXml.FILENAME));
		} finally {
			close(in2);
		}
	}

	/**
	 * Search order is Custom, profile root, then bundle omclientconfig, so a customised file takes
	 * precedence over the bundled default.
	 */
	private void loadConnectionsProfilerConfig() {
		FileInputStream in = null;
		File mFile = null;
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile_Custom,
					EnumFileLocation.AppProfile,
					EnumFileLocation.AppBundle_OmClientConfig
			};
			mFile = findConfigFile(locations, ConnectionsProfilerXml.FILENAME);
			if (mFile == null)	{
				Log.i(TAG, "File not found, fileName = " + ConnectionsProfilerXml.FILENAME);
				return;
			}
			Log.i(TAG, "Loading from path = " + mFile.getPath());
			in = new FileInputStream(mFile);
			mConnectionProfiler.readXML(in);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to load connections profiler: ", e.getMessage());
		}
		finally {
			close(in);
		}
	}

	/**
	 * The stream opened here is assigned to the parameter, so the caller's variable stays null and
	 * this method closes the stream itself. Availability is set only after readXML returns
	 * normally.
	 */
	private void loadContactInfo(File file, FileInputStream in) throws Exception {

		in = new FileInputStream(file);
		try {
			mContactInfoConfig.readXML(in);
			mContactInfoConfig.setContactInfoAvailable(true);
		} finally {
			close(in);
		}
	}

	/**
	 * Tries three file names in turn, stopping at the first that loads. For a French device they
	 * are "ContactInformation-fr-FR", then "-en-US", then plain "ContactInformation". Each attempt
	 * installs a fresh ContactInfoConfig, so after a total failure the unavailable flag is set on
	 * an empty object.
	 */
	private void loadContactInfoConfig()
	{
		Log.i(TAG, "Loading ContactInformation file for current locale");

		if (loadContactInfoConfig(Locale.getDefault())){
			Log.i(TAG, "ContactInformation file successfully loaded for "
							+ Locale.getDefault().toString());
			return;
		}

		Log.i(TAG, "Loading ContactInformation file for default locale");
		if (loadContactInfoConfig(Locale.US)) {
			Log.i(TAG, "Default ContactInformation file successfully loaded");
			return;
		}

		Log.i(TAG, "Loading old ContactInformation file");
		if (loadContactInfoConfig(null)) {
			Log.i(TAG, "Old ContactInformation file successfully loaded");
			return;
		}

		Log.i(TAG, "ContactInformation file not loaded");
		mContactInfoConfig.setContactInfoAvailable(false);
	}

	/**
	 * Unlike most loaders, the profile root is searched before Custom here. The method returns
	 * false when no file is found or when parsing throws.
	 */
	private boolean loadContactInfoConfig(Locale req_locale) {
		FileInputStream in = null;
		boolean loadedSuccessfully = true;
		mContactInfoConfig = new ContactInfoConfig();
		try {
			OMFilename filename = getLocalizedXMLFile("ContactInformation", req_locale);

			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile,
					EnumFileLocation.AppProfile_Custom,
					EnumFileLocation.AppBundle_OmClientConfig
			};
			File mFile = findConfigFile(locations, filename);
			if (mFile != null) {
				Log.i(TAG, "Loading from path = " + mFile.getPath());
				loadContactInfo(mFile, in);
			}
			else {
				loadedSuccessfully = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to load ContactInfoConfig " + e.getMessage());
			mContactInfoConfig.setContactInfoAvailable(false);
			loadedSuccessfully = false;
		} finally {
			close(in);
		}
		return loadedSuccessfully;
	}

	/**
	 * Reads only from the Custom folder; when the file is absent the policy is reset, and errors
	 * leave a warning in the log.
	 */
	private void loadCustomCMPolicy() {
		FileInputStream in = null;
		File mFile = null;
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile_Custom
			};
			mFile = findConfigFile(locations, CustomCMPolicy.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = " + CustomCMPolicy.FILENAME);
				mCustomCMPolicy.reset();
				return;
			}
			in = new FileInputStream(mFile);
			mCustomCMPolicy.readXML(in);
		} catch (Exception e) {
			Log.w(TAG, String.format("%s not included in profile", CustomCMPolicy.FILENAME));
		} finally {
			close(in);
		}
	}

	/**
	 * When no ServerConfig file exists in Custom, the builder is given null, so no custom server
	 * config remains attached to it. mProfileBuilder must already exist.
	 */
	private void loadCustomServerConfig(Context context) {
		FileInputStream in = null;
		File mFile = null;
		try {
				EnumFileLocation[] locations = new EnumFileLocation[] {
				EnumFileLocation.AppProfile_Custom
			};
			mFile = findConfigFile(locations, new OMFilename("ServerConfig", "XML"));
			if (mFile == null)	{
				mProfileBuilder.setCustomServerConfig(null);
				return;
			}
			in = new FileInputStream(mFile);
			mCustomServerConfig = new ServerConfig();
			mCustomServerConfig.readXML(in);
			mProfileBuilder.setCustomServerConfig(mCustomServerConfig);
		} catch (Exception e) {
			Log.e(TAG, "Exception: ", e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Example: ".../Help" becomes ".../Help-en-US.xml"; a null or empty name yields "".
	 */
	private String loadDefaultHelpResource(String aFilename) {
		String file = "";
		if (!StringUtil.isNullOrEmpty(aFilename)) {
			file = aFilename + "-en-US.xml";
		}
		else {
			Log.i(TAG, "loadLocalizeResource: Resource file is Not specified");
		}
		return file;
	}

	/**
	 * Re-reads only the engine file of the live instance into a new EngineXml; mDirectoryXmlList
	 * is not rebuilt here.
	 */
	public static synchronized void loadDirectories() {
		try {
			mInstance.mEngineXml = new EngineXml();
			mInstance.loadEngineConfig();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * An engine config with no directories counts as success; any exception during loading yields
	 * false.
	 */
	private boolean loadDirectories(boolean extractZip) {

		boolean success = true;

		try {
			// if empty, nothing to load
			if (mEngineXml.getDirectoryList().size() != 0) {
				success = loadDirectoryXMLs(extractZip);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception:", e.getMessage());
			success = false;
		}
		return success;
	}

	private boolean loadDirectoryXMLs(boolean extractZip) {
		FileInputStream in = null;
		try {
			boolean success = true;
			Log.i(TAG, "Creating DirectoryXmlList...");

			for (IpassDirectoryRecord dir : mEngineXml.getDirectoryList()) {
				// get filename of this directory
				String dirFileName = dir.getDirFileName();
				DirectoryXml mDirectoryXml = new DirectoryXml(dirFileName);
				String mDirFileName = mConfigPath + mDirectoryXml.getFileName();
				Log.i(TAG, "Creating List directory id =" + dir.getDirectoryId()
								+ ", filename = " + mDirectoryXml.getFileName());
				if (extractZip) {
				// Directory files are stored as a ".zip" in Profile_update,
				// it needs to be extracted before it is read.

					if (!extractZipedDirectory(mContext, dirFileName)) {
					// cannot find the directory file.
						Log.e(TAG, "Invalid directory file : ", dirFileName);
						// absolutely must have this zip file, return false
						success = false;
						break;
					}
				}

				try {
					in = null;
					in = new FileInputStream(mDirFileName);
					mDirectoryXml.readXML(in);
					if (mDirectoryXml.isValid()) {
						mDirectoryXmlList.add(mDirectoryXml);
						continue;
					}
					Log.e(TAG, "Invalid directory entry : ", mDirectoryXml.getFileName());
				} catch (final FileNotFoundException fnf) {
					Log.e(TAG, "File not found: ", mDirectoryXml.getFileName(), fnf.getMessage());
					success = false;
					break;
				} catch (final Exception e) {
					Log.e(TAG, "Exception for file: ", mDirectoryXml.getFileName(), e.getMessage());
					success = false;
					break;
				} finally {
					close(in);
				}
			}
			return success;
		} catch (final Exception ex) {
			Log.e(TAG, "Exception: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Reads only from the profile root; a missing file leaves the fresh EngineXml empty, and parse
	 * errors propagate to the caller.
	 */
	private void loadEngineConfig() throws Exception {
		FileInputStream in = null;
		File mFile = null;
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
				EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, EngineXml.FILENAME);
			if (mFile == null) {
				Log.e(TAG, "File not found, fileName = " + EngineXml.FILENAME);
				return;
			}
			in = new FileInputStream(mFile);
			mEngineXml.readXML(in);
		} catch (Exception exc) {
			throw exc;
		} finally {
			close(in);
		}
	}

	/**
	 * A new EntitlementsXML is created even when the file is missing, so isEntitlementEnabled then
	 * sees no data and reports false.
	 */
	private void loadEntitlementXml() {
		FileInputStream iStream = null;
		File mFile = null;
		try {
			mEntitlementXML = new EntitlementsXML();
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, EntitlementsXML.FILENAME);
			if (mFile == null) {
				Log.e(TAG, "File not found, fileName = " + EntitlementsXML.FILENAME);
				return;
			}
			iStream = new FileInputStream(mFile);
			mEntitlementXML.readXML(iStream);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			close(iStream);
		}
	}

	/**
	 * Profile root is searched before Custom; if neither has the file, the bundled features.json
	 * asset is read instead. Only one of the two streams is ever opened, and both are closed in
	 * finally.
	 */
	private void loadFeaturesConfig() {
		InputStream in = null;
		FileInputStream fin = null;
		File mFile = null;

		try {
			EnumFileLocation[] locations = new EnumFileLocation[]{
					EnumFileLocation.AppProfile,
					EnumFileLocation.AppProfile_Custom
			};
			mFile = findConfigFile(locations, FeaturesConfig.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found in Custom Attachment = " + FeaturesConfig.FILENAME);
				//Fallback to default feature config file.
				in = mContext.getResources().getAssets().open(FEATURES_CONFIG_FILENAME,
						AssetManager.ACCESS_UNKNOWN);
				if (in != null) {
					mFeaturesConfig.readFeaturesConfig(in);
				}
				return;
			}

			fin = new FileInputStream(mFile);
			mFeaturesConfig.readFeaturesConfig(fin);
		}
		catch (Exception e) {
			Log.w(TAG, String.format("%s not found", FeaturesConfig.FILENAME));
		}
		finally {
			close(in);
			close(fin);
		}
	}

	/**
	 * Custom is searched before the profile root; the parsed data goes into the PreAuthXml that
	 * loadConfig created.
	 */
	private void loadPreAuthConfig() {

		FileInputStream in = null;
		File mFile = null;
		try {

			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile_Custom,
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, PreAuthXml.PREAUTH_CONFIG_FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = ", PreAuthXml.PREAUTH_CONFIG_FILENAME);
				return;
			}
			Log.i(TAG, "Loading...", PreAuthXml.PREAUTH_CONFIG_FILENAME);
			in = new FileInputStream(mFile);
			mPreAuthXml.readXML(in);
		} catch (Exception e) {
			Log.e(TAG, "Error while Pre auth XML");
		} finally {
			close(in);
		}
	}

	/**
	 * Besides parsing, this copies the profile id and the account id (as company id) into the
	 * ProfileBuilder, which backs getProfileID and getCompanyID. A missing file leaves both unset;
	 * parse errors propagate.
	 */
	private void loadProfile() throws Exception {
		FileInputStream in = null;
		File mFile = null;
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, ProfileXml.FILENAME);
			if (mFile == null) {
				Log.e(TAG, "File not found, fileName = " + ProfileXml.FILENAME);
				return;
			}
			in = new FileInputStream(mFile);
			mProfileXml.readXML(in);
			mProfileBuilder.setProfileId(mProfileXml.getProfileId());
			mProfileBuilder.setCompanyId(mProfileXml.getAccountId());
		} catch (Exception exc) {
			throw exc;
		} finally {
			close(in);
		}
	}

	/**
	 * Reads from Custom only; when the file is absent or fails to parse, the filter records are
	 * cleared so no partial filters remain.
	 */
	private void loadSQMFilterConfig() {
		FileInputStream in = null;
		File mFile = null;
		mSQMFiletrParser = new SQMFiltersParser();
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile_Custom
			};
			mFile = findConfigFile(locations, SQMFiltersParser.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = " + SQMFiltersParser.FILENAME);
				mSQMFiletrParser.clearFilterRecord();
				return;
			}
			in = new FileInputStream(mFile);
			mSQMFiletrParser.readXML(in);

		} catch (Exception e) {
			Log.e(TAG, "failed to load XML SQMFilters " + e.getMessage());
			mSQMFiletrParser.clearFilterRecord();
		} finally {
			close(in);
		}
	}

	/**
	 * A new SignalThresholdConfig is created before the search, so whatever it holds by default
	 * stays in effect when no file is found in Custom, profile root or bundle omclientconfig.
	 */
	private void loadSignalThresholdConfig() {
		FileInputStream in = null;
		File mFile = null;
		mSignalThresholdCfg = new SignalThresholdConfig();
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile_Custom,
					EnumFileLocation.AppProfile,
					EnumFileLocation.AppBundle_OmClientConfig
			};
			mFile = findConfigFile(locations, SignalThresholdConfig.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = " + SignalThresholdConfig.FILENAME);
				return;
			}
			Log.i(TAG, "Loading from path = " + mFile.getPath());
			in = new FileInputStream(mFile);
			mSignalThresholdCfg.readXML(in);

		} catch (Exception e) {
			Log.e(TAG, "failed to load XML configuration files: " + e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Reads only from the profile root into the UIConfigXml created by loadConfig; a missing or
	 * unreadable file leaves it unfilled.
	 */
	private void loadUIConfig() {
		FileInputStream in2 = null;
		File mFile = null;
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, UIConfigXml.FILENAME);
			if (mFile == null) {
				Log.i(TAG, "File not found, fileName = " + UIConfigXml.FILENAME);
				return;
			}
			in2 = new FileInputStream(mFile);
			mUiconfigXml.readXML(in2);
		} catch (Exception e) {
			Log.w(TAG, String.format("%s does not exist", UIConfigXml.FILENAME));
		} finally {
			close(in2);
		}
	}

	/**
	 * Gives the HelpXml the file name before reading; any error is logged and the HelpXml keeps
	 * whatever it already held.
	 */
	private void parseFile (String filename, HelpXml mHelpXml) {
		FileInputStream in = null;
		try {
			if (filename != null) {
				in = new FileInputStream(filename);
				if (mHelpXml != null) {
					mHelpXml.setFileName(filename);
					mHelpXml.readXML(in);
				}
				else {
					Log.e(TAG, mHelpXml + "file not defined");
				}
			}
			else {
				Log.e(TAG, "file not defined: " + filename);
			}
		} catch (final Exception e) {
			Log.e(TAG, "failed to load: " + filename + e.getMessage());
		}
		finally {
			close(in);
		}
	}

	/**
	 * The local variable shadows the field. The result is never null: it is empty when the file is
	 * missing or parsing fails.
	 */
	private AccountsXml readAccountsXml() {
		FileInputStream in = null;
		File mFile = null;
		AccountsXml mAccountsXml = new AccountsXml();
		try {
			EnumFileLocation[] locations = new EnumFileLocation[] {
					EnumFileLocation.AppProfile
			};
			mFile = findConfigFile(locations, AccountsXml.FILENAME);
			if (mFile == null) {
				Log.e(TAG, "File not found, fileName = " + AccountsXml.FILENAME);
				return mAccountsXml;
			}
			in = new FileInputStream(mFile);
			mAccountsXml.readXML(in);
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage());
		} finally {
			close(in);
		}
		return mAccountsXml;
	}

	/**
	 * Makes the update instance live and points its config path at the Profile directory. It then
	 * deletes Profile and renames Profile_update onto it, so files read during the update are
	 * found at the new path. Themis records and the custom server config are rebuilt for the moved
	 * files. getUpdateInstance must have run first; otherwise the exception is only logged and
	 * mInstance is left null.
	 */
	public static synchronized void swapInstances(Context cntxt) {

		Log.i(TAG, "Swapping instances");

		try {
			mInstance = mUpdateInstance;
			mInstance.mConfigPath = mProfileDirHndl.toString() + "/";
			File updateDir = cntxt.getDir("Profile_update", Context.MODE_PRIVATE);
			File appProfileDir = new iPassFile(cntxt.getDir("Profile", Context.MODE_PRIVATE).toString());
			appProfileDir.delete();
			updateDir.renameTo(appProfileDir);
			mUpdateInstance = null;
			createThemisDirectoryNetworkRecord();
			mInstance.loadCustomServerConfig(cntxt);
		} catch (Exception ex) {
			Log.e(TAG, "Exception: " + ex.getMessage());
		}
	}

	/**
	 * The next getInstance call builds and loads a new instance; the static directory handles,
	 * context and Themis map are kept.
	 */
	public static synchronized void uninitialize() {
		// make sure we reset the data and start over
		mInstance = null;
		mUpdateInstance = null;
	}
	/**
	 * The custom policy is reset when its file is missing.
	 */
	public boolean allowedInSecureLogin(String aMsg) {
		return  mCustomCMPolicy.allowedInSecureLogin(aMsg);
	}

	public void createAccounts() {
		try {
			// A fresh object is needed because the auto-assigned path in loadAccounts writes into
			// the existing mAccountsXml instead of replacing it.
			mAccountsXml = new AccountsXml();
			loadAccounts();
		} catch (Exception e) {
			Log.e(TAG, "createAccounts: exception while creating accounts", e.getMessage());
		}
	}

	public void disableSessionAutoConnect(boolean disable) {
		mSessionACDisabled = disable;
	}

	/**
	 * Each location becomes a directory path, because makeConfigPath receives an empty file name.
	 * With mConfigPath ".../app_Profile/" and {AppProfile_Custom, AppProfile}, it searches
	 * ".../app_Profile/Custom/" and then ".../app_Profile/". searchIgnoringExtnCase is called per
	 * path, and the first hit is returned; null means no location had the file.
	 */
	public File findConfigFile(EnumFileLocation[] locs, OMFilename filename) {
		File resFile = null;
		// app specific file paths
		LinkedList<String> pathList = new LinkedList<String>();
		for (EnumFileLocation loc : locs) {
			String path = "";
			switch (loc) {
				case AppProfile_Custom:
					path = makeConfigPath(EnumLocation.Custom, EnumSubStore.None, "");
					break;
				case AppProfile_OmConfig:
					path = makeConfigPath(EnumLocation.Custom, EnumSubStore.OmConfig, "");
					break;
				case AppProfile_PartnerConfig:
					path = makeConfigPath(EnumLocation.Custom, EnumSubStore.PartnerConfig, "");
					break;
				case AppProfile:
					path = makeConfigPath(EnumLocation.Profile, EnumSubStore.None, "");
					break;
				case AppBundle_PartnerConfig:
					path = makeConfigPath(EnumLocation.Bundle, EnumSubStore.PartnerConfig, "");
					break;
				case AppBundle_OmConfig:
					path = makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmConfig, "");
					break;
				case AppBundle_OmClientConfig:
					path = makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, "");
					break;
				default:
					break;
			}
			pathList.add(path);
		}

		for (String path : pathList) {
			resFile = filename.searchIgnoringExtnCase(path);
			if (resFile != null) {
				Log.i(TAG, "File found: " + filename + " at: " + resFile.getPath());
				break;
			}
		}
		return resFile;
	}

	/**
	 * This and the other ServiceConfig-backed getters read that singleton on each call, not this
	 * instance's profile files.
	 */
	public String getACAMigrationURL() {
			return ServiceConfig.getInstance(mContext).getAcaMigrationUrl();
	}

	public String getAcaReissueURL() {
		return ServiceConfig.getInstance(mContext).getAcaCredentialReissueUrl();
	}

	public AccountsXml getAccounts() {
		return mAccountsXml;
	}

	public String getActivationConfirmURL() {
		return ServiceConfig.getInstance(mContext).getActivationConfirmationUrl();
	}

	public String getAidFeedUrl() {
		return ServiceConfig.getInstance(mContext).getAidFeedUrl();
	}

	/**
	 * Returns the engine's entries when there are any. Otherwise one entry built from AppParams is
	 * added to the list obtained from the engine, or to a new list when the engine gives null.
	 */
	public ArrayList<AmIOnEntry> getAmIOnList() {
		ArrayList<AmIOnEntry> entries = mEngineXml.getAmIOnList();
		if (entries == null) {
			entries = new ArrayList<AmIOnEntry>();
		}
		if (entries != null && entries.size() != 0) {
			return entries;
		}
		// no AmIOn entries configured, fall back to the entry from AppParams
		entries.add(getAmIOnFromAppParams());
		return entries;
	}

	public String getAmIOnUrl() {
		return AppParams.getAmIOnUrl();
	}

	public String getAppName() {
		return mUiconfigXml.getTitle();
	}

	/**
	 * A non-empty auth format on the directory record wins; for an unknown id or an empty value,
	 * the accounts-level format is used.
	 */
	public String getAuthFormat(String dirID) {
		IpassDirectoryRecord dir = mEngineXml.getDirInfo(dirID);
		String authFormat = "";
		if (dir != null && dir.getAuthFormat() != null && dir.getAuthFormat().length()>0) {
			authFormat = dir.getAuthFormat();
		}
		else {
			authFormat = mAccountsXml.getAuthFormat();
		}
		return authFormat;
	}

	public String getAuthorizationUrl() {
		return ServiceConfig.getInstance(mContext).getUserAuthorizationUrl();
	}

	public CMPolicyXml.CMPolicy getCMPolicy(String network) {
		return  mCmPolicyXml.getCMPolicy(network);
	}

	public String getCncAckUrl() {
		return mProfileBuilder.getCncAckUrl();
	}

	public String getCncHelloUrl() {
		return mProfileBuilder.getCncHelloUrl();
	}

	public String getCompanyID() {
		return mProfileBuilder.getCompanyID();
	}

	public ConnectionsProfilerXml getConnectionProfiler() {
		return mConnectionProfiler;
	}

	public ContactInfoConfig getContactInfoConfig() {
		return mContactInfoConfig;
	}

	public String getCredentialsCheckURL() {
		return ServiceConfig.getInstance(mContext).getAcaCredentialCheckUrl();
	}

	public String getCustomerAuthPrefix() {
		return mAccountsXml.getPrefix();
	}

	/**
	 * Returns the DS registration URL.
	 */
	public String getDSRegistrationUrl() {
		return ServiceConfig.getInstance(mContext).getDsRegistrationUrl();
	}

	public String getDialerIdUrl() {
		return ServiceConfig.getInstance(mContext).getDialerIdUrl();
	}

	public ArrayList<IpassDirectoryRecord> getDirectoryList() {
		return mEngineXml.getDirectoryList();
	}

	/**
	 * Null or empty ids and ids that ThemisUtil does not treat as Themis directories are looked up
	 * in the engine list; Themis ids come from the static map.
	 */
	public IpassDirectoryRecord getDirectoryRecord(String dirID) {
		IpassDirectoryRecord directoryRec;
		if (StringUtil.isNullOrEmpty(dirID) || !ThemisUtil.isThemisAuthDirectoryId(dirID) ) {
			directoryRec = mEngineXml.getDirInfo(dirID);
		}
		else {
			directoryRec = getThemisDirectoryNetworkRecord(dirID);
		}
		return directoryRec;
	}

	public ArrayList<DirectoryXml> getDirectoryXmlList() {
		return mDirectoryXmlList;
	}

	public String getEmailSendTo() {
		return mEngineXml.getEmailSendTo();
	}

	public String getEmailText() {
		return mEngineXml.getEmailText();
	}

	public String getEmailTextResourceId() {
		return mEngineXml.getEmailTextResourceId();
	}

	/**
	 * Computed once per load: every engine directory whose file name contains any entry of the
	 * fhis_directories resource is matched, and the last match wins because neither loop breaks. A
	 * null result is cached too, until loadConfig clears the flag.
	 */
	public synchronized IpassDirectoryRecord getFHISDirectory() {

		if (mIsFHISDirectoryRead) {
			return mFhisDirectory;
		}

		mFhisDirectory = null;
		String[] fhis_directories = mContext.getResources().getStringArray(R.array.fhis_directories);
		for (IpassDirectoryRecord dir : getDirectoryList()) {
			for (String iPassDir : fhis_directories) {
				if (dir.getDirFileName().contains(iPassDir)) {
					mFhisDirectory = dir;
				}
			}
		}

		if (mFhisDirectory == null) {
			Log.e(TAG,"FHIS directory not present. Will not read FHIS2 DB");
		}

		mIsFHISDirectoryRead = true;
		return mFhisDirectory;
	}

	public String getGcmAcknowledgmentURL() {
		return ServiceConfig.getInstance(mContext).getPushRegistrationAckUrl();
	}

	public String getGcmRegistrationURL() {
		return ServiceConfig.getInstance(mContext).getPushRegistrationUrl();
	}

	/**
	 * Linear scan of the parsed directory files; returns "" when no id matches. directoryId must
	 * not be null.
	 */
	public String getGeoregion(String directoryId) {

		for (DirectoryXml dir : mDirectoryXmlList) {
			if (directoryId.equals(dir.getId())) {
				return dir.getGeoRegion();
			}
		}
		return "";
	}

	public String getHotspotFinderUrl() {
		return mEngineXml.getHotspotFinderUrl();
	}

	public String getHotspotHostname() {
		return mEngineXml.getHotspotHostname();
	}

	public String getHotspotWebBasedUrl() {
		return mEngineXml.getHotspotWebBasedUrl();
	}

	public String getISEELAlgorithm() {
		return mEngineXml.getISEELAlgorithm();
	}

	public String getISEELKeyVersion() {
		return mEngineXml.getISEELKeyVersion();
	}

	public String getISEELPublicKey() {
		return mEngineXml.getISEELPublicKey();
	}

	public String getISEELVerificationURL() {
		return ServiceConfig.getInstance(mContext).getIseelVerification();
	}

	public boolean getIsPreAuthValidationEnabled() {
		return mAccountsXml.getIsPreAuthValidationEnabled();
	}

	public String getKronosDnsHostNameSuffix() {
		return  ServiceConfig.getInstance(mContext).getKronosDns();
	}

	public String getKronosEcdhKeyExchangeUrl() {
		return ServiceConfig.getInstance(mContext).getKronosKeyExchangesUrl();
	}

	public String getKronosRestAPQueryApi() {
		return ServiceConfig.getInstance(mContext).getKronosRestApQueryUrl();
	}

	public LocalizerXML getLocalize() {
		return mLocalizerXML;
	}

	/**
	 * Builds "<name>-<locale>.xml" from the default locale. If that file is missing, the language
	 * is mapped to a default region: en to en-US, ja to ja-JP, zh to zh-CN or zh-TW by script or
	 * country, and any other language doubled, e.g. de_AT gives "Help-de-DE.xml". A zh locale
	 * matching neither test keeps its own tag, e.g. "zh-HK". The fallback name is returned without
	 * checking that it exists, and an empty name returns null.
	 */
	public String getLocalizedResource(String aFilename) {
		String file = null;
		try {
			// result is in the form aFilename + "-en-US.xml"

			if (!StringUtil.isNullOrEmpty(aFilename)) {
				String tmpLocale = Locale.getDefault().toString();
				String locale = tmpLocale.replace("_", "-");   // change to en_US -> en-US

				file = aFilename + "-" + locale + ".xml";
				File mFile = new File(file);
				if (!mFile.exists()) {
					Log.i(TAG,  file + " Not present");

					// if file not exists, fallback to language
					// Locale.getDefault().getLanguage() returns language
					// "en_US" => "en" etc.
					//
					String tmpLanguage = Locale.getDefault().getLanguage();
					if (tmpLanguage.equalsIgnoreCase("en")) {
						locale = tmpLanguage + "-US";
					}
					else if (tmpLanguage.equalsIgnoreCase("ja")) {
						locale = tmpLanguage + "-JP";
					}
					else if (tmpLanguage.equalsIgnoreCase("zh")) {
						if (tmpLocale.contains("Hans") || tmpLocale.contains("CN")) {
							locale = tmpLanguage + "-CN";
						} else if (tmpLocale.contains("Hant") || tmpLocale.contains("TW")) {
							locale = tmpLanguage + "-TW";
						}
					}
					else {
						locale = tmpLanguage + "-" + tmpLanguage.toUpperCase(Locale.ENGLISH);
					}
					file = aFilename + "-" + locale + ".xml";
				}
			} else {
				Log.i(TAG, "loadLocalizeResource: Resource file is Not specified");
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to find device's localdata: " + e.getMessage());
			file = null;
		}
		return file;
	}

	/**
	 * ServiceConfig's value wins; the profile builder's URL is used only when that is null or
	 * empty.
	 */
	public String getLogServiceUrl()
	{
		String logServiceUrl = ServiceConfig.getInstance(mContext).getLogServiceUrl();
		if (StringUtil.isNullOrEmpty(logServiceUrl))
		{
			logServiceUrl = mProfileBuilder.getLogServiceUrl();
		}
		return logServiceUrl;
	}

	public String getLogoImage() {
		if (mUiconfigXml != null) {
			return mUiconfigXml.getLogoImage();
		}
		else {
			return "";
		}
	}

	public String getMasterAccount() {
		return mAccountsXml.getAccountName();
	}

	public String getNetworkAlertMessage() {
		return mUiconfigXml.getNetworkAvailableMessage();
	}

	public String getOaaAuthRequestURL() {
		return ServiceConfig.getInstance(mContext).getOaaAuthRequestUrl();
	}

	public String getOaaSessionStopURL() {
		return ServiceConfig.getInstance(mContext).getOaaSessionStopURL();
	}

	/**
	 * Starts with locale-specific file names; the en-US fallback happens inside the private
	 * overload.
	 */
	public List<FAQ> getParsedHelpContent(Context context) {
		return getParsedHelpContent(context, false);
	}

	public String getPlatform() {
		return mProfileXml.getPlatform();
	}

	public String getPlatformVersion() {
		return mProfileXml.getPlatformVersion();
	}

	public List<String> getPolicyFilesList() {
		return mEngineXml.getPolicyFilesList();
	}

    public PreAuthCondition getPreAuthCondition(String SSID) {
	    return mPreAuthXml.getPreAuthCondition(SSID);
    }

    public PreAuthNetwork getPreAuthNetwork(String SSID) {
	    return mPreAuthXml.getPreAuthNetwork(SSID);
    }

    public String getProfileID() {
		return mProfileBuilder.getProfileID();
	}

	public boolean getProfileISEELSupported() {
		return mEngineXml.getProfileISEELSupported();
	}

	public boolean getProfileUSIDEnabled() {
		return mEngineXml.getProfileUSIDEnabled();
	}

	public String getProfileVersion() {
		return mProfileXml.getVersion();
	}

	/**
	 * With no accounts object this reports true.
	 */
	public boolean getRememberPassword() {
		AccountsXml mAccount = getAccounts();
		return (mAccount != null ) ? mAccount.allowEditCache() : true;
	}

	public SQMFiltersParser getSQMFilterConfig() {
		return mSQMFiletrParser;
	}

	public SignalThresholdConfig getSignalThresholdConfig() {
		return mSignalThresholdCfg;
	}

	public String getSplashScreen() {
		return mUiconfigXml.getSplashScreen();
	}

	public String getSqmClientUrl() {
		return ServiceConfig.getInstance(mContext).getSqmClientUrl();
	}

	public String getSqmConnectionQualityUrl() {
		return ServiceConfig.getInstance(mContext).getSqmConnectionQualityUrl();
	}

	public String getSqmConnectionUrl() {
		return ServiceConfig.getInstance(mContext).getSqmConnectionUrl();
	}

	public String getSqmFhisUrl() {return ServiceConfig.getInstance(mContext).getSqmUrl();}

	public String getTitle() {
		return mUiconfigXml.getTitle();
	}


	/**
	 * Appends "&phonebookid=<id>.V<version>" for each parsed directory; for ids 7 and 9 at
	 * versions 2 and 5 that is "&phonebookid=7.V2&phonebookid=9.V5". Policy ids, contract id,
	 * notifications version, pre-auth version and then the FHIS and FHIS2 versions follow, each
	 * appended exactly as returned with no separator added here. Any exception makes the method
	 * return the bare updateUrl.
	 */
	public String getUpdateUrl(String updateUrl, String id, ICoreCallback callBack) {
		String retUrl = "";
		try {
			/**
			 * Build the update URL: base part followed by the versions of the
			 * directories, policies, contract, notifications, pre-auth config
			 * and the FHIS/FHIS2 databases.
			 */
			StringBuilder otherConfigBuilder = new StringBuilder();

			if (mDirectoryXmlList != null) {
				for (DirectoryXml dir : mDirectoryXmlList) {
					otherConfigBuilder.append("&phonebookid=")
							.append(dir.getId())
							.append(".V")
							.append(dir.getVersion());
				}
			} else {
				Log.e(TAG, "mDirectoryXmlList is null");
			}

			otherConfigBuilder.append(CMPolicyManager.getInstance().getPolicyIds());

			otherConfigBuilder.append(AuthNetworkRecordBuilder.getInstance().getContractId());

			String notifications = "";
			if (callBack != null) {
				notifications = callBack.getNotificationsVersion();
			}

			otherConfigBuilder.append(notifications);
			String preAuthConfig = PreAuthXml.getVersion(mContext, EnumFileLocation.AppProfile);

			otherConfigBuilder.append(preAuthConfig);

			String version2 = FHIS2DBHelper.getInstance(mContext).getVersion();
			Log.i(TAG, "FHIS2 DB version = ", version2);

			String version = FHISDBHelper.getInstance(mContext).getVersion();
			Log.i(TAG, "FHIS DB version = ", version);
			otherConfigBuilder.append(version);

			//Add FHIS2 DB version in the update url
			otherConfigBuilder.append(version2);

			retUrl = getUpdateUrl(updateUrl,
						id,
						mProfileXml.getProfileId(),
						mProfileXml.getVersion(),
						mProfileXml.isTestProfile()) +
						otherConfigBuilder.toString();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception occured in getUpdateUrl " + e);
			retUrl = updateUrl;
		}
		return retUrl;
	}

	public VpnConfig getVpnConfig()
	{
		return mVpnConfig;
	}

	/**
	 * Returns the file name of the network icon only.
	 */
	public String getiPassNetworkIcon() {
		// Fixed name that does not depend on any loaded configuration.
		return "ipass.png";
	}

	public String getmAmiPassEnabledAction() {
		return mFeaturesConfig.getmAmiPassEnabledAction();
	}

	public boolean hasForceAutoConnectDir() {
		return mEngineXml.hasForceAutoConnectDirectory();
	}

	/**
	 * Checks the locale-specific help names first and falls back to the en-US names only when none
	 * of them exists.
	 */
	public boolean helpFileExists() {
		boolean exists = false;
		String filePath;
		ArrayList<String> pathArray = new ArrayList<>();

		pathArray.add(makeConfigPath(EnumLocation.Custom, EnumSubStore.None, "Help"));
		pathArray.add(makeConfigPath(EnumLocation.Profile, EnumSubStore.None, "Help"));
		pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.PartnerConfig, "PartnerHelp"));

		if (!Util.isBranded(mContext)) {
			pathArray.add(makeConfigPath(EnumLocation.Custom, EnumSubStore.OmConfig, "GlobalHelp"));
			pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmConfig, "GlobalHelp"));
			pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
		} else {
			if (mContext.getResources().getBoolean(R.bool.iscore_brand)) {
				pathArray.add(makeConfigPath(EnumLocation.Bundle, EnumSubStore.OmClientConfig, "GlobalHelp"));
			}
		}

		for (String path : pathArray) {
			filePath = getLocalizedResource(path);
			File mFile = new File(filePath);
			if (mFile.exists()) {
				exists = true;
				break;
			}
		}
		// if we have not got any xml till this point, search for the default xml
		if (!exists) {
			exists = isDefaultHelpExists(mContext);
		}

		return exists;
	}

	public boolean isACAEnaledInAccounts() {
		return mAccountsXml.getIsAcaEnabled();
	}

	public boolean isAdminControlledAutoConnect() {
		return mEngineXml.isAutoConnectAdminCotrolled();
	}

	/**
	 * Whether a default Email body text is allowed by the engine config
	 */
	public boolean isAllowDefaultEmailText () {
		return mEngineXml.isAllowDefaultEmailText();
	}

	/**
	 * A session-level disable always returns false. Without admin control, the user preference
	 * decides. With admin control, the engine's WiFi auto-connect value is the default; if the
	 * control is hidden, the stored user preference is removed, otherwise an existing preference
	 * overrides the default. Example: admin-controlled, engine enabled, control shown, user stored
	 * false gives false.
	 */
	public boolean isAutoConnect() {

		UserPref prefs = UserPref.getInstance(mContext);

		// if auto-connect is disabled for this session, do not auto-connect
		if (isSessionAutoConnectDisabled()) return false;

		// if auto-connect is not admin-controlled, user should be able to set it
		// regardless whether it is show the first time user-launches application.
		boolean autoconnect = false;
		if (!mEngineXml.isAutoConnectAdminCotrolled()) {
			autoconnect = prefs.isAutoconnect();
		}

		// if auto-connect is admin-controlled, user's preference for auto connect can exist
		// and auto-connect should be done; otherwise it is not.
		else {

			autoconnect = mEngineXml.isWifiAutoConnectEnabled();

			// if no need to show auto-connect for WiFi, then user is not allowed to set it.
			if (!mEngineXml.showAutoConnectForWiFi()) {
				prefs.removeAutoconnectPref();

			// auto-connect preference exists, and auto-connect should be done.
			} else if (prefs.autoConnectPrefExists()) {
				autoconnect = prefs.isAutoconnect();
			}
		}

		return autoconnect;
	}

	public boolean isAutoConnectEnabledinDir(String dirId) {

		// Goes through the live singleton rather than this object, so on the update instance it
		// still consults the live configuration. Only DIR_AC_ENABLED counts as enabled.
		IpassDirectoryRecord dir = Config.getInstance(mContext).getDirectoryRecord(dirId);
		if (dir != null) {
			return (dir.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_AC_ENABLED));
		}
		return false;
	}

	public boolean isAutoSpeedTestEnabled() {
		return mFeaturesConfig.isAutoSpeedTestEnabled();
	}

	public boolean isBetaCustomer() {
		String companyID = mProfileXml.getAccountId();

		// The resource array is read once per instance and then reused; matching is an exact
		// comparison with the profile's account id.
		if (mBetaCustomers == null) {
			mBetaCustomers = mContext.getResources().getStringArray(R.array.beta_customer);
		}

		if (!StringUtil.isNullOrEmpty(companyID) && mBetaCustomers != null) {
			for (String betaCustomer : mBetaCustomers) {
				if (betaCustomer.equals(companyID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both the engine setting and the accounts' permission to cache credentials must be true.
	 */
	public boolean isCheckCredEnabled() {
		boolean isEnabled = mEngineXml.getCredentialsCheck();

		// no query if not remembering credentials
		return getAccounts().allowEditCache() && isEnabled;
	}

	/**
	 * Any value other than DIR_NO_AUTOCONNECT, including DIR_AC_ENABLED, counts as defined; an
	 * unknown directory counts as not defined.
	 */
	public boolean isDirAutoConnectDefined(PasspointEntry entry) {
		IpassDirectoryRecord dirRec = Config.getInstance(mContext).getDirectoryRecord(entry.getDirID());
		if (dirRec != null) {
			Log.i(TAG,  "Directory auto connect type is " + dirRec.getDirAutoConnect());
			if (!dirRec.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_NO_AUTOCONNECT)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Same rule as the PasspointEntry overload, keyed by the WiFi network's directory id.
	 */
	public boolean isDirAutoConnectDefined(WiFiNetwork aWifiEntry) {
		IpassDirectoryRecord dirRec = Config.getInstance(mContext).getDirectoryRecord(aWifiEntry.getDirID());
		if (dirRec != null) {
			Log.i(TAG, "Directory auto connect type is " + dirRec.getDirAutoConnect());
			if (!dirRec.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_NO_AUTOCONNECT)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDirAutoConnectEnabled() {
		return mEngineXml.isWifiAutoConnectEnabled();
	}

	public boolean isDirUsidEnabled(String dirID) {

		boolean isEnabled = false;
		IpassDirectoryRecord dir = mEngineXml.getDirInfo(dirID);
		if (dir != null) {
			isEnabled = dir.isUsidEnabled();
		}

		return isEnabled;

	}

	/**
	 * Only a case-insensitive "true" in the entitlements file enables it; a missing file or empty
	 * value gives false.
	 */
	public boolean isEntitlementEnabled() {

		boolean isEnabled = false;

		// make sure entitlement file exists
		if (mEntitlementXML != null) {
			String data = mEntitlementXML.getEnabled();
			if (!StringUtil.isNullOrEmpty(data)) {
				if (data.equalsIgnoreCase("true")) {
					isEnabled = true;
				}
			}
		}
		return isEnabled;
	}

	public boolean isManualQualityTestAllowed() {
		return mConnectionProfiler.isManualTestEnabled();
	}

	public boolean isMobileSQMEnabled() {
		return mEngineXml.getMobileSQMEnabled();
	}

	public boolean isRebranded() {
		return mUiconfigXml.isRebranded();
	}

	public boolean isReplaceProfileEnabled() {
		return mProfileXml.isReplaceProfileEnabled();
	}

	public boolean isSessionAutoConnectDisabled() {
		return mSessionACDisabled;
	}

	public boolean isTestProfile() {
		return mProfileXml.isTestProfile();
	}

	public boolean isValid() {
		return mValid;
	}

	/* Only profiles for the 'Android' platform are accepted,
	 * others are rejected.
	 */
	public boolean isValidPlatform() {
		// Only a platform string equal to "Android" (ignoring case) passes; a missing profile or
		// empty platform fails.
		boolean status = false;
		String platform = null;
		if (mProfileXml != null) {
			platform = mProfileXml.getPlatform();
		}
		if (StringUtil.isNullOrEmpty(platform) || !platform.equalsIgnoreCase("Android")) {
			Log.e(TAG, platform + " profile request is invalid");
			return status;
		}
		return true;
	}

	public boolean ismAmiPassEnabled() {
		return mFeaturesConfig.ismAmiPassEnabled();
	}

	/**
	 * Load config files
	 * 		- From profile directory or Profile_update directory
	 */
	public void loadConfig(boolean isProfileDir, boolean extractZip) {

		Log.d(TAG, "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
		// The flags and holders are reset first so a failed or partial load never leaves values
		// from the previous load marked valid.
		mValid = false;
		mFhisDirectory = null;
		mIsFHISDirectoryRead = false;
		// These objects must exist before the loaders run, because the loaders read into them
		// instead of creating them.
		mUiconfigXml = new UIConfigXml();
		mCmPolicyXml = new CMPolicyXml(mContext);
		mDirectoryXmlList = new ArrayList<DirectoryXml>();
		mPreAuthXml = new PreAuthXml();
		mCustomCMPolicy = new CustomCMPolicy();

		try {
			// loadLocalizeResource depends on the resource filename in mAccountsXml, so it must
			// run after loadBasicConfig. Most loaders catch their own errors, so the catch below
			// mainly sees errors from the remaining steps.
			loadBasicConfig();
			loadLocalizeResource();
			loadSignalThresholdConfig();
			loadContactInfoConfig();
			loadSQMFilterConfig();
			loadCMPolicy();
			loadUIConfig();
			loadCustomCMPolicy();
			// With isProfileDir true, directory files are parsed and a failure returns early with
			// mValid still false; otherwise the directory list comes from WifiNetworkHelper.
			if (isProfileDir) {
				if (!loadDirectories(extractZip)) {
					// we failed the update due to
					// corrupt directory file
					return;
				}
			} else {
				mDirectoryXmlList.addAll(WifiNetworkHelper.getInstance(mContext).getDirectoryXmlList());
			}
			loadPreAuthConfig();
			// Receives the same config path this instance reads from, so the update and live
			// instances use their own directories.
			AuthNetworkRecordBuilder.init(mConfigPath);
			loadVpnConfig();

			mValid = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to load XML configuration files: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Looks in mConfigPath for "<resource>-<locale>.XML" at three levels: the exact locale, then
	 * the language with a default region (en-US, ja-JP, else doubled as in fr-FR), then en-US.
	 * Example: with pt_BR and only the en-US file present, it tries pt-BR, then pt-PT, then en-US.
	 * If none exists, opening the stream throws; the exception is caught and leaves an empty
	 * LocalizerXML.
	 */
	public void loadLocalizeResource()
	{
		FileInputStream in = null;
		try {
			mLocalizerXML = new LocalizerXML();
			if (!StringUtil.isNullOrEmpty(mAccountsXml.getResourceFilename()) ) {
				// instantiate the resource file for localized error codes etc
				String tmpLocale = Locale.getDefault().toString();
				String locale = tmpLocale.replace("_", "-");   // change to en_US -> en-US
				String resName = mAccountsXml.getResourceFilename() + "-" + locale;
				OMFilename filename = new OMFilename(resName, "XML");
				File mFile = filename.searchIgnoringExtnCase(mConfigPath);
				if (mFile == null) {
					Log.i(TAG, filename + " Not present");

					// if file not exists, fallback to language
					// Locale.getDefault().getLanguage() returns language
					// "en_US" => "en" etc.
					//
					String tmpLanguage = Locale.getDefault().getLanguage();
					if (tmpLanguage.equalsIgnoreCase("en")) {
						locale = tmpLanguage + "-US";
					} else if (tmpLanguage.equalsIgnoreCase("ja")) {
						locale = tmpLanguage + "-JP";
					} else {
						locale = tmpLanguage + "-" + tmpLanguage.toUpperCase(Locale.ENGLISH);
					}
					resName = mAccountsXml.getResourceFilename() + "-" + locale;
				}
				Log.i(TAG, filename);

				filename = new OMFilename(resName, "XML");
				mFile = filename.searchIgnoringExtnCase(mConfigPath);
				if (mFile == null) {
					// fallback to use default 'en-US' locale
					resName = mAccountsXml.getResourceFilename() + "-en-US";
				}
				filename = new OMFilename(resName, "XML");
				mFile = filename.searchIgnoringExtnCase(mConfigPath);
				in = new FileInputStream(mFile);
				mLocalizerXML.readXML(in);
			} else {
				Log.i(TAG, "loadLocalizeResource: Resource file is Not specified");
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to load XML configuration files: " + e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Reloads only the profile file and custom server config into fresh objects; other loaded data
	 * is untouched.
	 */
	public void loadProfileFile() {
		mProfileXml = new ProfileXml();
		mProfileBuilder = new ProfileBuilder(mContext);
		loadCustomServerConfig(mContext);
		try {
			loadProfile();

		} catch (FileNotFoundException fnf) {
			Log.e(TAG, "File not found: " + fnf.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "failed to load XML configuration files: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void loadVpnConfig() {
		Log.i(TAG, "loadVpnConfig");
		// The VpnConfig receives this instance, so it reads this instance's loaded values rather
		// than the singleton.
		mVpnConfig = new VpnConfig(mContext, this);
	}

	/**
	 * Examples: (Custom, OmConfig, "Help") gives "<configPath>Custom/omconfig/Help"; (Profile, any
	 * store, "Help") gives "<configPath>Help"; Bundle starts from the app's "bundle" directory,
	 * which Context.getDir creates if needed.
	 */
	public String makeConfigPath(EnumLocation loc, EnumSubStore store, String filename) {

		String path = "";
		String basePath = "";
		switch (loc) {
			case Custom:
				basePath = mConfigPath + "Custom" + File.separatorChar;
				break;

			case Profile:
				path = mConfigPath + filename;
				return path;

			case Bundle:
				basePath = mContext.getDir("bundle", Context.MODE_PRIVATE).getPath()
							+ File.separatorChar;
				break;

			default:
				break;
		}

		switch (store) {
			case None:
				path = basePath + filename;
				break;

			case OmClientConfig:
				path = basePath + "omclientconfig" + File.separatorChar + filename;
				break;

			case OmConfig:
				path = basePath + "omconfig" + File.separatorChar + filename;
				break;

			case PartnerConfig:
				path = basePath + "partnerconfig" + File.separatorChar + filename;
				break;

			default:
					break;
		}

		return path;
	}

	public void setAccounts(AccountsXml om_account) {
		// Takes effect only when no accounts object exists yet; once loadBasicConfig has run, the
		// call changes nothing.
		if (mAccountsXml == null) {
			mAccountsXml = new AccountsXml();
			mAccountsXml = om_account;
		}
	}

	public void setProfileISEELSupported(boolean iSEELSupport) {
		mEngineXml.setProfileISEELSupported(iSEELSupport);
	}

	public boolean showAutoConnect() {
		// Both the build resource flag and the engine's WiFi setting must allow the control.
		return mContext.getResources().getBoolean(R.bool.show_auto_connect_control)
				&&  mEngineXml.showAutoConnectForWiFi();
	}

	@Override
	public String toString() {
		StringBuilder configBuilder = new StringBuilder();

		if (!mValid) {
			return "### Config (not valid)\n";
		} else {
			configBuilder.append("### Config\ngetCompanyID=")
						.append((StringUtil.isNullOrEmpty(getCompanyID())
								?
								""
								:
								getCompanyID().toString())
						)
						.append("\ngetAmIOnList=").append(getAmIOnList().toString())
						.append("\ngetAppName=").append(getAppName())
						.append("\ngetCustomerAuthPrefix=").append(getCustomerAuthPrefix())
						.append("\ngetDialerIdUrl=").append(getDialerIdUrl())
						.append("\ngetDSRegistrationUrl=").append(getDSRegistrationUrl())
						.append("\ngetHotspotFinderUrl=").append(getHotspotFinderUrl())
						.append("\ngetiPassNetworkIcon=").append(getiPassNetworkIcon())
						.append("\ngetSplashScreen=")
						.append(getSplashScreen())
						.append("\ngetSqmClientUrl=")
						.append(getSqmClientUrl())
						.append("\ngetSqmConnectionUrl=")
						.append(getSqmConnectionUrl())
						.append("\ngetTitle=")
						.append(getTitle())
						.append("\nisTestProfie=")
						.append((isTestProfile() ? "true" : "false"))
						.append("\n"
								+ "isValid=")
						.append((!isValid() ? "false" : "true"))
						.append("\n");
		}
		return configBuilder.toString();
	}
}
