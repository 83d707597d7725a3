package com.sollevel.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is used to parse the features.json file
 * and read the activation method and feature flags
 * configured in it.
 *  
 */
public class FeaturesConfig
{
	/**
	 * Log tag for instance messages; the parse failure log in readFeaturesConfig uses its own tag
	 * instead.
	 */
	private String TAG = "OM.FeaturesConfig"; 

	private static final String FEATURES = "features"; 

	private static final String MACHINE_ID = "mid";
	private static final String HOTSPOT_FINDER = "hsf";
	private static final String SPEED_TEST = "spd";
	private static final String AUTO_SPEED_TEST = "autospd";
	private static final String USAGE = "usg";
	private static final String ROUGE_HOTSPOT_DETECT = "rogueHotspotDetect";

	private static final String ENABLE = "enabled";
	/**
	 * Name of the features.json file this class parses.
	 */
	public static final OMFilename FILENAME = new OMFilename("features", "json"); 

	private static final String ACTIVATION_METHODS = "activationMethods";
	private static final String DOMAIN = "domain";
	private static final String DEFAULT_AUTH_FALLBACK = "defaultAuthFallback";
	private static final String AUTO = "auto";

	private static final String ACTION = "action";
	
	// The domain configured for the machine id activation method
	private String mDomain;

	//Flag to indicate if the Machine Id based activation is enabled or not
	private boolean mMid = false;

	// Initialise the HSF, SPD, USG flag to true, so they stay enabled
	// when the features.json does not include these features.
	private boolean mHsf = true; 
	private boolean mSpd = true;
	/**
	 * Unlike the other feature flags, auto speed test stays off unless features.json sets it to
	 * true.
	 */
	private boolean mIsAutoSpeedTestEnabled = false; //auto speed test default disable state
	private boolean mUsg = true;  
	private boolean mAmiPassEnabled = false;
	/**
	 * Stays empty unless the rogueHotspotDetect block has an "enabled" key.
	 */
	private String mAmiPassEnabledAction = "";

	public String getDomain() {
		return mDomain;
	}

	/**
	 * Get method for ENABLE HSF flag
	 * @return boolean mHsf 
	 */
	boolean isHotspotFinderEnabled() {
		return mHsf;
	}

	/**
	 * Get method for ENABLE SPD flag
	 * @return boolean mSpd 
	 */
	boolean isSpeedTestEnabled() {
		return mSpd;
	}

	/**
	 * Get method for AUTO SPD flag
	 */
	boolean isAutoSpeedTestEnabled()
	{
		return mIsAutoSpeedTestEnabled;	
	}
	/**
	 * Get method for USG flag
	 * @return boolean mUsg
	 */
	boolean isUsageEnabled() {
		return mUsg;
	}
	
	/**
	 * Get method for rogue hotspot detection flag
	 * @return boolean mAmiPassEnabled
	 */
	public boolean ismAmiPassEnabled() {
		return mAmiPassEnabled;
	}
	
	public String getmAmiPassEnabledAction(){
		return mAmiPassEnabledAction;
	}

	/**
	 * Get method for Machine Id Activation flag
	 * @return boolean mMid  
	 */
	boolean isMachineIdActivation() {
		return mMid;
	}

	/**
	 * Parse the features.json file input stream and read/store
	 * the machine id activation and feature flags
	 * @param fis - features.json file input stream to parse
	 * 
	 */
	void readFeaturesConfig(InputStream fis)
	{
		String domain = null;

		// With a null stream nothing is read and every flag keeps its default.
		if (fis != null) {
			try{
				JsonParser parser = new JsonParser();
				InputStreamReader readFile = new InputStreamReader(fis, "UTF-8");
				// The cast throws if the top-level JSON value is not an object, and malformed JSON
				// throws from parse. Both are caught below.
				JsonObject features = (JsonObject)parser.parse(readFile);

				if (features != null)
				{
					if (features.has(ACTIVATION_METHODS))
					{
						JsonObject config = features.get(ACTIVATION_METHODS).getAsJsonObject();

						if (config != null)
						{
							if (config.has(MACHINE_ID))
							{
								JsonObject machineId = config.get(MACHINE_ID).getAsJsonObject();
	
								if (machineId != null)
								{
									if (machineId.has(DOMAIN)) 
									{
										domain = machineId.get(DOMAIN).getAsString();

										// Machine id activation turns on only with a non-empty
										// domain. An empty domain leaves mMid false and mDomain
										// unchanged.
										if (!StringUtil.isNullOrEmpty(domain)) {
											mMid = true;
											mDomain = domain;
										}
									}
								}
							}
	
						}
					}

					if (features.has(FEATURES))
					{
						JsonObject featuresFlags = features.get(FEATURES).getAsJsonObject();

						if (featuresFlags != null)
						{
							if (featuresFlags.has(HOTSPOT_FINDER))
							{
								JsonObject hsf = featuresFlags.get(HOTSPOT_FINDER).getAsJsonObject();

								if (hsf != null)
								{
									if (hsf.has(ENABLE)) {
										// A present "enabled" value overrides the default in
										// either direction, so false disables a feature that is on
										// by default.
										mHsf = hsf.get(ENABLE).getAsBoolean();
									}
								}
							}
							
							if (featuresFlags.has(SPEED_TEST))
							{
								JsonObject spd = featuresFlags.get(SPEED_TEST).getAsJsonObject();

								if (spd != null)
								{
									if (spd.has(ENABLE)) {
										mSpd = spd.get(ENABLE).getAsBoolean();
									}
								}
							}
							
							if (featuresFlags.has(USAGE))
							{
								JsonObject usg = featuresFlags.get(USAGE).getAsJsonObject();

								if (usg != null)
								{
									if (usg.has(ENABLE)) {
										mUsg = usg.get(ENABLE).getAsBoolean();
									}
								}
							}
							
							if (featuresFlags.has(AUTO_SPEED_TEST))
							{
								JsonObject autoSpd = featuresFlags.get(AUTO_SPEED_TEST).getAsJsonObject();

								if (autoSpd != null)
								{
									if (autoSpd.has(ENABLE)) {
										mIsAutoSpeedTestEnabled = autoSpd.get(ENABLE).getAsBoolean();
										Log.i(TAG,"auto speed test is:", mIsAutoSpeedTestEnabled);
									}
								}
							}
						}
					}
					// This block is read at the top level of the document, not from inside
					// "features".
					if (features.has(ROUGE_HOTSPOT_DETECT))
					{
						JsonObject featuresFlags = features.get(ROUGE_HOTSPOT_DETECT).getAsJsonObject();

						if (featuresFlags != null)
						{
							if (featuresFlags.has(ENABLE)) {
								mAmiPassEnabled = featuresFlags.get(ENABLE).getAsBoolean();
								// Read whenever "enabled" is present, even when it is false.
								mAmiPassEnabledAction = featuresFlags.get(ACTION).getAsString();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure stops parsing at that point. Values set before it are kept, and the
				// rest keep their defaults.
				Log.e("Exception:", e.getMessage());
			}finally{
				// The stream is always closed here, so callers must not read from it afterwards.
				close(fis);
			}
		}
	}
	
	/**
	 * Close the stream
	 */
	private void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			// A close failure is only logged, so it does not affect the flags already read.
			Log.e(TAG, "IOException: ", e.getMessage());
		}
	}
}
