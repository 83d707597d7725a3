/*
 * Holds device, product and profile details and converts them both ways. fromJson reads a flat
 * JSONObject into a Builder, and getJSONObject writes the same keys back. Most string keys are
 * always written. The four preference profile keys are written only when non-empty, and an empty
 * network name is replaced by "-1". Because of this, reading a record and writing it again does
 * not always reproduce the input.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecord extends Record
{
	private static String TAG = "DeviceRecord";
    private String mInstallId;
    private String mModel;
    private String mOS;
    private String mOSVersion;
    private String mProductName;
    private String mProductVersion;
    private String mLanguage;
    private String mProfileId;
    private String mProfileVersion;
    private String mManufacturerName;
    private String mNetworkName;
    private long mMobCarrierNum = -1;
    private String mSDKVersion;
    private String mApplicationId;
    private String mPreferenceProfileId;
    private String mPreferenceProfileVersion;
    private String mPreferenceProfileName;
    private String mPreferenceProfileType;
    /**
     * The constructor assigns each field from the builder, so these initializers never survive;
     * the Builder's defaults are the ones that take effect.
     */
    private int mLocationPermission = 0;
    private String mHotspotUUID = "-1";
    private int mWhiteBatteryOptimization = 0;

    private DeviceRecord(Builder builder)
    {
        super(builder);
        this.mOS = builder.os;
        this.mOSVersion = builder.osVersion;
        this.mInstallId = builder.installId;
        this.mProductName = builder.productName;
        this.mProductVersion = builder.productVersion;
        this.mLanguage = builder.language;
        this.mProfileId = builder.profileId;
        this.mProfileVersion = builder.profileVersion;
        this.mNetworkName = builder.networkName;
        this.mMobCarrierNum = builder.mobCarrierNum;
        this.mManufacturerName = builder.manufacturerName;
        this.mModel = builder.model;
        this.mSDKVersion = builder.sdkVersion;
        this.mApplicationId = builder.applicationId;
        this.mPreferenceProfileId = builder.preferenceProfileId;
        this.mPreferenceProfileName = builder.preferenceProfileName;
        this.mPreferenceProfileVersion = builder.preferenceProfileVersion;
        this.mPreferenceProfileType = builder.preferenceProfileType;
        this.mLocationPermission = builder.locationPermission;
        this.mHotspotUUID = builder.hotspotUUID;
        this.mWhiteBatteryOptimization = builder.whiteBatteryOptimization;
    }

    public static DeviceRecord fromJson(JSONObject jsonObject) {
	    // The cast relies on RecordFactory returning a DeviceRecord.Builder for argument 0; any
	    // other type throws ClassCastException here.
	    DeviceRecord.Builder builder = (DeviceRecord.Builder)RecordFactory.createBuilder(0);
        // The opt getters never throw on a missing key. Missing values become 0 for optLong and
        // optInt and an empty string for optString, so a sparse input still builds a record.
        builder.addTimeStamp(jsonObject.optLong("t"));
        builder.addInstallId(jsonObject.optString("iid"));
        builder.addManufacturerName(jsonObject.optString("mfg"));
        builder.addModelName(jsonObject.optString("ml"));
        builder.addProductName(jsonObject.optString("pn"));
        builder.addProductVersion(jsonObject.optString("pv"));
        builder.addLanguage(jsonObject.optString("lang"));
        builder.addOS(jsonObject.optString("os"));
        builder.addOSVersion(jsonObject.optString("osv"));
        builder.addProfileId(jsonObject.optString("plid"));
        builder.addProfileVersion(jsonObject.optString("plv"));
        // Add prefered Profile ids and versions for the device
        builder.addPreferenceProfileId(jsonObject.optString("ppid"));
        builder.addPreferenceProfileVersion(jsonObject.optString("ppv"));
        builder.addPreferenceProfileName(jsonObject.optString("ppn"));
        builder.addPreferenceProfileType(jsonObject.optString("ppt"));
        builder.addSdkVersion(jsonObject.optString("sdkv"));
        builder.addApplicationId(jsonObject.optString("apid"));
        builder.addNetworkName(jsonObject.optString("n"));
        // getJSONObject writes "mcn" as a number, and optString returns its text. For example, -1
        // becomes "-1" and parses back to -1. A missing key gives "" and leaves the builder's -1
        // default.
        builder.addMobileCarrierNumber(jsonObject.optString("mcn"));
        builder.addLocationPermissionInfo(jsonObject.optInt("lp"));
        builder.addWhiteBatteryInfo(jsonObject.optInt("wbo"));
        // A missing "dsuid" yields an empty string that replaces the builder's "-1" default.
        // "ppid" behaves the same way, so after fromJson it is dropped on output unless the input
        // carried a value.
        builder.addHotspotUUID(jsonObject.optString("dsuid"));
        return builder.build();
    }

	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject jsonObject = new JSONObject();
        // One catch covers every put, so should a put throw, the keys after it are skipped and the
        // partly filled object is still returned.
        try {
            jsonObject.put("t", this.mTimeStamp);
            jsonObject.put("iid", StringUtil.null2Empty(this.mInstallId));
            jsonObject.put("mfg", StringUtil.null2Empty(this.mManufacturerName));
            jsonObject.put("ml", StringUtil.null2Empty(this.mModel));
            jsonObject.put("pn", StringUtil.null2Empty(this.mProductName));
            jsonObject.put("pv", StringUtil.null2Empty(this.mProductVersion));
            jsonObject.put("lang", StringUtil.null2Empty(this.mLanguage));
            jsonObject.put("os", StringUtil.null2Empty(this.mOS));
            jsonObject.put("osv", StringUtil.null2Empty(this.mOSVersion));
            jsonObject.put("plid", StringUtil.null2Empty(this.mProfileId));
            jsonObject.put("plv", StringUtil.null2Empty(this.mProfileVersion));
            // Adding prefered profile ids and versions of device
            if (!StringUtil.isNullOrEmpty(this.mPreferenceProfileId))
                jsonObject.put("ppid", this.mPreferenceProfileId);
            // Unlike the keys above, absent preference values are left out rather than written
            // empty; fromJson reads them back as empty strings.
            if (!StringUtil.isNullOrEmpty(this.mPreferenceProfileVersion))
                jsonObject.put("ppv", this.mPreferenceProfileVersion);
            if (!StringUtil.isNullOrEmpty(this.mPreferenceProfileName))
                jsonObject.put("ppn", this.mPreferenceProfileName);
            if (!StringUtil.isNullOrEmpty(this.mPreferenceProfileType))
                jsonObject.put("ppt", this.mPreferenceProfileType);
            jsonObject.put("sdkv", StringUtil.null2Empty(this.mSDKVersion));
            jsonObject.put("apid", StringUtil.null2Empty(this.mApplicationId));
            jsonObject.put("lp", this.mLocationPermission);
            jsonObject.put("wbo", this.mWhiteBatteryOptimization);
            // A null hotspot id removes the key, because org.json's put drops the mapping for a
            // null value.
            jsonObject.put("dsuid", this.mHotspotUUID);
            // fromJson reads this "-1" back as the literal string "-1", not as null.
            jsonObject.put("n", StringUtil.isNullOrEmpty(this.mNetworkName) ? "-1" : this.mNetworkName);
            jsonObject.put("mcn", this.mMobCarrierNum);
        }  catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
	    }
        return jsonObject;
    }

	public static class Builder extends Record.Builder 
	{
	    private String manufacturerName;
	    private String installId;
	    private String model;
	    private String os;
	    private String osVersion;
	    private String productName;
	    private String productVersion;
	    private String language;
	    private String profileId;
	    private String profileVersion;
	    private String networkName;
	    /**
	     * This stays -1 unless addMobileCarrierNumber gets a string that Long.parseLong accepts.
	     * It is written to "mcn" as a number either way.
	     */
	    private long mobCarrierNum = -1;
	    private String sdkVersion;
	    private String applicationId;
	    /**
	     * Because of this "-1", a record built without addPreferenceProfileId writes "ppid":"-1".
	     * The other three preference fields stay null and are left out.
	     */
	    private String preferenceProfileId = "-1";
	    private String preferenceProfileVersion;
	    private String preferenceProfileName;
        private String preferenceProfileType;
        public int locationPermission = 0;
        public String hotspotUUID = "-1";
        public int whiteBatteryOptimization = 0;

        public Builder addApplicationId(String applicationId)
        {
            this.applicationId = applicationId;
            return this;
        }

        public Builder addHotspotUUID(String hotspotUUID)
        {
            this.hotspotUUID = hotspotUUID;
            return this;
        }

        public Builder addInstallId(String installId)
        {
            this.installId = installId;
            return this;
        }

        public Builder addLanguage(String language)
        {
            this.language = language;
            return this;
        }

        public Builder addLocationPermissionInfo(int locationPermission)
        {
            this.locationPermission = locationPermission;
            return this;
        }

        public Builder addManufacturerName(String manufacturerName)
        {
            this.manufacturerName = manufacturerName;
            return this;
        }

        /**
         * A null or empty argument keeps the current value. A non-numeric one such as "12a", or
         * one beyond the long range, is logged and also keeps it, so the field ends as the last
         * value that parsed, or -1.
         */
        public Builder addMobileCarrierNumber(String mobCarrierNum)
        {
            if (!StringUtil.isNullOrEmpty(mobCarrierNum))
            {
                try {
                    this.mobCarrierNum = Long.parseLong(mobCarrierNum);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "incorrect mcn: ", mobCarrierNum);
                }
            }
            return this;
        }

        public Builder addModelName(String model)
        {
            this.model = model;
            return this;
        }

        public Builder addNetworkName(String networkName)
        {
            this.networkName = networkName;
            return this;
        }

        public Builder addOS(String os)
        {
            this.os = os;
            return this;
        }

        public Builder addOSVersion(String osVersion)
        {
            this.osVersion = osVersion;
            return this;
        }

        public Builder addPreferenceProfileId(String preferenceProfileId)
        {
            this.preferenceProfileId = preferenceProfileId;
            return this;
        }

        public Builder addPreferenceProfileName(String preferenceProfileName)
        {
            this.preferenceProfileName = preferenceProfileName;
            return this;
        }

        public Builder addPreferenceProfileType(String preferenceProfileType)
        {
            this.preferenceProfileType = preferenceProfileType;
            return this;
        }

        public Builder addPreferenceProfileVersion(String preferenceProfileVersion)
        {
            this.preferenceProfileVersion = preferenceProfileVersion;
            return this;
        }

        public Builder addProductName(String productName)
        {
            this.productName = productName;
            return this;
        }

        public Builder addProductVersion(String productVersion)
        {
            this.productVersion = productVersion;
            return this;
        }

        public Builder addProfileId(String profileId)
        {
            this.profileId = profileId;
            return this;
        }

        public Builder addProfileVersion(String profileVersion)
        {
            this.profileVersion = profileVersion;
            return this;
        }

        public Builder addSdkVersion(String sdkVersion)
        {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder addWhiteBatteryInfo(int whiteBatteryOptimization)
        {
            this.whiteBatteryOptimization = whiteBatteryOptimization;
            return this;
        }
		
		@Override
		public DeviceRecord build()
		{
			// Each call creates a new record from the builder's current fields, so one builder can
			// yield several records.
			return new DeviceRecord(this);
		}
	}
}
