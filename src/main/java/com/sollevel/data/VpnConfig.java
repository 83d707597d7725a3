package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Description: vpn client configuration such as: default connectivity level, default gateway list.
 * This information is retrieved from the 2 XMLs: GlobalHotspotProtection.xml and HotspotProtection.xml
 */

public class VpnConfig
{
	private Config mConfig = null;
	private static final String TAG = "OM.VpnConfig";
	private final static String GLOBALHOTSPOTPROTECTION = "GlobalHotspotProtection";
	private final static String HOTSPOTPROTECTION = "HotspotProtection";
	private boolean mIsEnabled;
	private boolean mAllowModify;
	private int mDefaultLevel;
	private List<Gateway> mGatewayList = new ArrayList<Gateway>();
	private Gateway mDefaultGateway;
	private static VpnConfig mInstance = null;
	private Context mContext = null;

	/**
	 * The global file is loaded first so HotspotProtection can replace its values or, with the
	 * override flag, clear its gateways.
	 */
	public VpnConfig(Context c, Config config)
	{
		mConfig = config;
		mContext = c;
		// Each load reads at most one file found among the given locations; a missing file only
		// skips parsing, and the saved host check still runs after the last file.
		load(new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile,
		    Config.EnumFileLocation.AppBundle_OmClientConfig }, GLOBALHOTSPOTPROTECTION);

		load(new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile,
		    Config.EnumFileLocation.AppProfile_Custom }, HOTSPOTPROTECTION);
	}


	private void load(Config.EnumFileLocation profilelocation[], String xmlFileName)
	{
		// Read the hotspot protection xml
		File xmlFile = mConfig.findConfigFile(profilelocation, new OMFilename(xmlFileName, "XML"));

		if (xmlFile != null && xmlFile.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(xmlFile);
				protectionXml.readXML(fis);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception:", e.getMessage());
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						Log.e(TAG, "IOException:", e.getMessage());
					}
				}
			}
		}

		//get user selected gateway
		UserPref userPref = UserPref.getInstance(mContext);
		String hostName = userPref.getVpnHostName();
		boolean foundGateway = false;
		// After the last file, a saved host name that is empty or not in the current gateway list is
		// replaced by the default gateway host name, or by the empty string when there is no
		// default.
		if (!StringUtil.isNullOrEmpty(hostName))
		{
			for (Gateway gateway : mGatewayList)
			{
				// Host names are compared exactly, including case.
				if (gateway.getHostName().equals(hostName))
				{
					foundGateway = true;
					break;
				}
			}
		}
		
		//if not user selected gateway or the gateway not in the list
		//then save the default gateway in to preference
		if (!foundGateway && HOTSPOTPROTECTION.equals(xmlFileName))
		{
			userPref.setVpnHostName(mDefaultGateway != null ? mDefaultGateway.getHostName() : "");
		}

	}

	/**
	 * Field initializers run before the constructor body, so this parser already exists when the
	 * constructor calls load.
	 */
	private HotspotProtectionXml protectionXml = new HotspotProtectionXml(new HotspotProtectionXml.IVpnConfig()
	{
		@Override
		public void onHotspotProtection(boolean enabled)
		{
			mIsEnabled = enabled;
		}


		@Override
		public void onOverrideGatewayList(boolean override)
		{
			Log.i(TAG, "override=", override);
			if (override)
			{
				// Only true clears the list; false keeps gateways from the earlier file and
				// appends the new ones.
				mGatewayList.clear();
				mDefaultGateway = null;
			}
		}


		@Override
		public void onDefaultConnectLevel(int level, boolean allowModify)
		{
			mDefaultLevel = level;
			mAllowModify = allowModify;
		}


		@Override
		public void addGateway(Gateway gateway)
		{
			if (gateway != null)
			{
				mGatewayList.add(gateway);
				if (gateway.isDefault())
				{
					// When several gateways are flagged default, the last one added wins.
					mDefaultGateway = gateway;
					Log.i(TAG, "Default gateway is:", gateway.getHostName());
				}
				//The gateway display text is retrieved from the locale resource file based on the resource id
				ResourceData resource = gateway.getResource();
				if (resource != null)
				{
					String resourceFileName = resource.getResourceFileName();
					String resourceId = resource.getResourceId();
					String lzPath = getLocaleResourceFilePath(resourceFileName, resourceId);
					LocalizerXML localizer = new LocalizerXML();
					FileInputStream fis = null;
					try
					{
						// An empty path from getLocaleResourceFilePath makes this throw, so fis
						// stays null and no display text is set.
						fis = new FileInputStream(lzPath);
						localizer.readXML(fis);
					}
					catch (Exception e)
					{
						Log.e(TAG, "Exception:", e.getMessage());
					}
					finally
					{
						Config.close(fis);
					}
					if (fis != null)
					{
						gateway.setDisplayText(localizer.getResourceValue(resourceId));
					}
				}
				else
				{
					Log.e(TAG, "resource cannot be null!");
				}
			}
			else
			{
				Log.e(TAG, "gateway cannot be null!");
			}
		}
	});


	/**
	 * Returns the empty string when either argument is null or no locale file is found.
	 */
	private String getLocaleResourceFilePath(String resourceFileName, String resourceId)
	{
		String filePath = "";
		if (resourceFileName != null && resourceId != null)
		{
			Locale currentLocale = Locale.getDefault();
			String resourcesStoreFileName = getResourcesStoreFileName(currentLocale, resourceFileName);

			Config.EnumFileLocation profilelocation[] = { Config.EnumFileLocation.AppProfile,
			    Config.EnumFileLocation.AppProfile_Custom,
			    Config.EnumFileLocation.AppBundle_OmClientConfig };

			File xmlFile =
			    mConfig.findConfigFile(profilelocation, new OMFilename(resourcesStoreFileName,
			        "XML"));

			if (xmlFile != null)
			{
				filePath = xmlFile.toString();
				Log.i(TAG, xmlFile.toString(), "found");
			}
		}
		return filePath;
	}


	/**
	 * Retrieve the filename for the associated locale file
	 *
	 */
	private String getResourcesStoreFileName(Locale currentLocale, String resourceFileName)
	{
		// For example, "Gateways" with fr_FR gives "Gateways-fr-FR"; any English locale gives
		// "Gateways-en-US" and any Spanish one "Gateways-es-ES".
		String fileName = resourceFileName;
		String localeStr = currentLocale.toString();

		localeStr = localeStr.replace("_", "-"); // en-US format
		String language = Locale.getDefault().getLanguage();

		if (language.equals("en"))
		{
			localeStr = language + "-US";
		}
		else if (language.equals("es"))
		{
			localeStr = language + "-ES";
		}
		fileName += "-" + localeStr;
		return fileName;
	}


	public boolean isFeatureEnabled()
	{
		return mIsEnabled;
	}


	public int getDefaultLevel()
	{
		return mDefaultLevel;
	}


	public boolean allowConnectLevelModify()
	{
		return mAllowModify;
	}


	public List<Gateway> getGatewayList()
	{
		return mGatewayList;
	}


	/**
	 * Falls back to the first gateway's host name when no default is set or its name is empty, and
	 * to the empty string when the list is empty.
	 */
	public String getDefaultHostName()
	{
		String defaultHostName = "";

		if (mDefaultGateway != null)
		{
			defaultHostName = mDefaultGateway.getHostName();
		}

		if (StringUtil.isNullOrEmpty(defaultHostName))
		{
			if (mGatewayList.size() > 0)
			{
				Gateway firstGateway = mGatewayList.get(0);
				if (firstGateway != null)
				{
					defaultHostName = firstGateway.getHostName();
				}
			}
		}

		return defaultHostName;
	}
}
