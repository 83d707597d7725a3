/*
 * Builds one JSON snapshot of device, platform, application, optional private user data,
 * entitlements and service URLs, and writes it to deviceSnapshotLog.json in the app's private LOG
 * directory, replacing any earlier copy. createSnapshot is the entry point: it calls the section
 * builders in turn and stores each result under its own top-level key. Most builders catch their
 * own exceptions and return whatever they had filled in so far, so one failing source yields a
 * partial section rather than losing the file. setValue turns null or empty strings into JSON
 * null, and the small Build getters replace null with an empty string, or with "unknown" for the
 * board.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollevel.R;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.UserPref;
import com.sollevel.entitlements.Entitlement;
import com.sollevel.entitlements.EntitlementEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class would log the required information at the time of app start which can be
 * later used to log the required data related to any error or crash. This can be helpful
 * in debugging the issues reported by the user by these dump provided.
 */
public class DeviceSnapshotLog {

    //Constants for device information JSON attributes
    private static final String DEVICE_INFORMATION = "deviceinfo";
    /**
     * The top-level key "platform" also appears as PLATFORM inside the deviceinfo object; they sit
     * in different JSON objects, so neither overwrites the other.
     */
    private static final String PLATFORM_INFORMATION = "platform";
    private static final String APPLICATION_INFORMATION = "appinfo";
    private static final String PRIVATE_INFORMATION = "privateinfo";
    private static final String ENTITLEMENT_INFO = "entitlementinfo";

    private static final String TOTAL_INTERNAL_MEMORY = "totalinternalmemory";
    private static final String TOTAL_AVAILABLE_MEMORY = "totalavailablememory";

    private static final String DEVICE_MODEL = "model";
    private static final String DEVICE_VENDOR = "vendor";
    private static final String HARDWARE_VENDOR = "hardwarevendor";
    private static final String ARCHITECTURE = "architecture";
    private static final String SUPPORTED_ABI = "supportedabi";
    private static final String OS_VERSION = "osversion";
    private static final String DEVICE_LOCALE = "locale";
    private static final String TIMEZONE = "timezone";
    private static final String BOARD = "board";
    private static final String PRODUCT = "product";
    private static final String DISPLAY = "display";
    private static final String INDUSTRIAL_DESIGN_NAME = "industrialdesignname";
    private static final String PLATFORM = "platform";
    private static final String SERVICE_CONFIG_URL = "serviceconfigurl";

    private static final String DESCRIPTION = "description";
    private static final String TOKEN = "token";
    private static final String TITLE = "title";
    private static final String ENTITLEMENT_ID = "entitlementId";
    private static final String START_DATE = "startDate";
    private static final String EXPIRY_DATE = "expiryDate";
    private static final String NETWORK_PACK_VALUE = "networkPackValue";
    private static final String DURATION = "duration";
    private static final String VALIDITY_TYPE = "validityType";

    private static final String BRAND_NAME = "brandname";
    private static final String PACKAGE_NAME = "packagename";
    private static final String COMPANY_ID = "companyid";
    private static final String PROFILE_ID = "profileid";
    private static final String CLIENT_ID = "clientId";
    private static final String DEVICE_ID = "deviceid";
    private static final String PROFILE_VERSION = "profileversion";
    private static final String PROFILE_UPDATED_DATE = "profileupdateddate";
    private static final String IPASS_INTERNAL_VERSION = "ipassinternalversion";
    private static final String IPASS_CONFIGURATION_VERSION = "ipassconfigurationversion";
    private static final String INSTALLATION_DATE = "installationdate";
    private static final String ACTIVATION_STATUS = "activationstatus";
    private static final String SDK_VERSION = "sdkversion";
    private static final String PRODUCT_NAME = "productname";
    private static final String PRODUCT_VERSION = "productversion";
    private static final String DEVICESCAPE_UUID = "duuid";

    private static final String ANDROID_SDK = "androidsdk";
    private static final String ANDROID_ID = "androidid";
    private static final String BOOTLOADER = "bootloader";

    private static final String ACTIVATION_EMAIL = "activationemail";
    private static final String EMAIL = "email";
    private static final String USERNAME = "username";
    private static final String PREFIX = "prefix";
    private static final String DOMAIN = "domain";

    /**
     * Every createSnapshot call overwrites this one file, so only the latest snapshot is kept.
     */
    private static final String SNAPSHOT_FILE_NAME = "deviceSnapshotLog.json";

    private static final String TAG = "OM.DeviceSnapshotLog";

    //Date format
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * Creates the device snap log in a JSON format with the device information and config parameter
     * @param ctx Context to access the preferences
     * @param showPrivateInfo whether the user's private information is included
     */
    public static synchronized void createSnapshot(Context ctx, boolean showPrivateInfo) {
        // getDir creates the LOG directory if it does not exist yet, and MODE_PRIVATE keeps it
        // inside the app's own storage.
        File snapShotDir = ctx.getDir("LOG", Context.MODE_PRIVATE);
        File snapShotFile = new File(snapShotDir + File.separator + SNAPSHOT_FILE_NAME);

        PrintWriter out = null;
        try {
            // Passing false for append truncates the file as soon as it is opened, so if anything
            // throws before the write below, the file is left empty instead of holding the
            // previous snapshot.
            out = new PrintWriter(new FileWriter(snapShotFile, false));

            // All sections go into one object, and its text is written in a single call only after
            // every section is in place.
            JSONObject deviceInformation = new JSONObject();
            deviceInformation.put(DEVICE_INFORMATION, deviceInfo(ctx));
            deviceInformation.put(PLATFORM_INFORMATION, platformInfo(ctx));
            deviceInformation.put(APPLICATION_INFORMATION, appInfo(ctx));

            // Emails, user name, prefix and domain are included only when the caller asks for
            // them.
            if(showPrivateInfo) {
                deviceInformation.put(PRIVATE_INFORMATION, privateInfo(ctx));
            }

            // This size test reads the list of all entitlements, while entitlementInfo builds its
            // array from a separate call for the valid entitlements only.
            if(Config.getInstance(ctx).isEntitlementEnabled() && EntitlementEngine.getInstance(ctx).getAllEntitlementList().size() > 0) {
                deviceInformation.put(ENTITLEMENT_INFO, entitlementInfo(ctx));
            }
            // Adds the serviceconfigurl key only when ServiceConfig holds at least one entry; its
            // own failures are logged there and do not stop the write.
            dumpServerUrls(ctx, deviceInformation);

            out.write(deviceInformation.toString());
            out.flush();
        } catch (Exception e) {
            // Any failure, including JSON or I/O errors, is only logged; callers get no signal
            // that the snapshot was not written.
            Log.e(TAG, e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Collects the application information in a JSON format
     * @param ctx Context to access the preferences
     * @return JSONObject with the application information
     */
    private static JSONObject appInfo(Context ctx) {
        // Every read shares one try block, so a failure part way through returns an object holding
        // only the keys put before it.
        JSONObject appInfo = new JSONObject();
        try {
            Config config = Config.getInstance(ctx);
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(ctx);
            // The hashed id from DeviceInfo is cached after the first call and saved in
            // ApplicationPrefs, so it stays the same across snapshots once stored.
            String deviceId = DeviceInfo.getSecuredDeviceId(ctx);

            String ipassInternalVersion = ctx.getString(R.string.ipass_internal_version_number);
            String ipassConfigVersion = ctx.getString(R.string.ipass_configuration_version);
            String company_id = StringUtil.null2Empty(config.getCompanyID());
            String profile_id = StringUtil.null2Empty(config.getProfileID());
            // A missing profile version is written as the four-letter string "null", not as the
            // JSON null that setValue would produce.
            String profileVersion = (config.getProfileVersion() != null) ? config.getProfileVersion() : "null";
            String installationDate = null;
            // firstInstallTime is in epoch milliseconds, and mDateFormat renders it with
            // milliseconds and a numeric zone offset. If the package lookup fails, the date stays
            // null and is written as an empty string below.
            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                installationDate = mDateFormat.format(packageInfo.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
            String clientID = StringUtil.null2Empty(ApplicationPrefs.getInstance(ctx).getClientID());
            String devicescapeUUID = DsPref.getInstance(ctx).getUuid();

            String activationStatus = "";
            // Maps the stored activation state code to a label; any value outside 0 to 3 leaves
            // the label as an empty string.
            switch(appPrefs.getAppActivatedState()) {
                case 3:
                    activationStatus = "Suspended";
                    break;
                case 2:
                    activationStatus = "Activated";
                    break;
                case 1:
                    activationStatus = "Default";
                    break;
                case 0:
                    activationStatus = "Unactivated";
                    break;
            }

            appInfo.put(BRAND_NAME, ctx.getString(R.string.entity_name));
            appInfo.put(PACKAGE_NAME, ctx.getPackageName());
            appInfo.put(ACTIVATION_STATUS, activationStatus);
            appInfo.put(DEVICE_ID, deviceId);
            appInfo.put(INSTALLATION_DATE, StringUtil.null2Empty(installationDate));
            // Through setValue, an empty or absent profile update value appears as JSON null
            // rather than as an empty string.
            appInfo = setValue(appInfo, PROFILE_UPDATED_DATE, appPrefs.getProfileUpdate());
            appInfo.put(IPASS_INTERNAL_VERSION, ipassInternalVersion);
            appInfo.put(IPASS_CONFIGURATION_VERSION, ipassConfigVersion);
            appInfo.put(SDK_VERSION, Util.getSDKVersion());
            appInfo.put(PRODUCT_NAME, Util.getProductName(ctx));
            appInfo.put(PRODUCT_VERSION, Util.getProductVersion(ctx));
            appInfo.put(COMPANY_ID, company_id);
            appInfo.put(PROFILE_ID, profile_id);
            appInfo.put(PROFILE_VERSION, profileVersion);
            appInfo.put(CLIENT_ID, clientID);
            // The UUID from DsPref gets the same null handling, so an empty value is written as
            // JSON null.
            appInfo = setValue(appInfo, DEVICESCAPE_UUID, devicescapeUUID);
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return appInfo;
    }

    /**
     * Collects the device information in a JSON format
     * @param ctx Context to access the preferences
     * @return JSONObject with the device information
     */
    private static JSONObject deviceInfo(Context ctx) {
        JSONObject deviceInfo = new JSONObject();
        try {
            // A null or empty configured platform falls back to the literal "Android".
            String platform = Config.getInstance(ctx).getPlatform();
            if(StringUtil.isNullOrEmpty(platform)) {
                platform = "Android";
            }

            // The daylight-saving short name is used only when daylight time is currently in effect.
            TimeZone defaultTimeZone = TimeZone.getDefault();
            String deviceTimeZone = defaultTimeZone.getDisplayName(defaultTimeZone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.ENGLISH);
            // Both memory figures are in megabytes as returned by Util; the free amount is stored
            // under the totalavailablememory key.
            long freeInternalMemory = Util.getFreeInternalMemoryInMB();
            long totalInternalMemory = Util.totalInternalMemoryInMB();

            deviceInfo.put(PLATFORM, platform);
            deviceInfo.put(OS_VERSION, DeviceInfo.getAndroidRelease());
            deviceInfo.put(DEVICE_VENDOR, getManufacturer());
            deviceInfo.put(DEVICE_MODEL, getModel());
            deviceInfo.put(DEVICE_LOCALE, Locale.getDefault());
            deviceInfo.put(HARDWARE_VENDOR, getHardware());
			deviceInfo.put(ARCHITECTURE, getArchitecture());
            // Each ABI becomes one array element, keeping the order in which getSupportedABIs
            // returns them.
            JSONArray supportedABIJsonArray = new JSONArray();
            String[] supportedABIs = getSupportedABIs();
            for (String abi: supportedABIs) {
                supportedABIJsonArray.put(abi);
            }
            deviceInfo.put(SUPPORTED_ABI, supportedABIJsonArray);
            deviceInfo.put(BOARD, getBoard());
            deviceInfo.put(PRODUCT, getProduct());
            deviceInfo.put(DISPLAY, getDisplay());
            deviceInfo.put(INDUSTRIAL_DESIGN_NAME, getDevice());
            deviceInfo.put(TIMEZONE, deviceTimeZone);
            deviceInfo.put(TOTAL_INTERNAL_MEMORY, totalInternalMemory);
            deviceInfo.put(TOTAL_AVAILABLE_MEMORY, freeInternalMemory);
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return deviceInfo;
    }

    /**
     * Reads /proc/cpuinfo to tell a 64-bit from a 32-bit CPU
     * @return "64-bit", "32-bit" or an empty string if it could not be read
     */
    static String getArchitecture()
    {
        // This stays empty only when opening or reading the file throws; a file read to its end
        // without a match yields "32-bit".
        String architecture = "";
        BufferedReader cpuReader = null;
        try {

            cpuReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            boolean is64Bit = false;
            // Every line of cpuinfo is inspected. "aarch64" on any line means 64-bit and
            // anything else counts as 32-bit. An empty result means the file could not be read.
            while (!is64Bit && (line = cpuReader.readLine()) != null) {
                // The loop condition stops reading at the first matching line, so the rest of the
                // file is skipped once 64-bit is found.
                is64Bit = line.contains("aarch64");
            }
            architecture = is64Bit ? "64-bit" : "32-bit";
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException iex) {
            Log.e(TAG, iex.getMessage());
        } finally {
            // Closing in finally releases the file handle whether reading succeeded or threw; a
            // close failure is only logged and does not change the returned value.
            try {
                if (cpuReader != null) {
                    cpuReader.close();
                }
            } catch (IOException iex) {
                Log.e(TAG, iex.getMessage());
            }
        }
        return architecture;
    }

    /**
     * Adds the service config URLs to the given JSON object
     * @param ctx Context to access the preferences
     * @param masterJson JSONObject the URLs are added to
     */
    private static void dumpServerUrls(Context ctx, JSONObject masterJson) {
        try {
            ServiceConfig sc = ServiceConfig.getInstance(ctx);
            // getAll returns the stored entries as a map; when it is null or empty, no
            // serviceconfigurl key is written at all.
            Map<String, ?> serviceUrls = sc.getAll();
            if(serviceUrls != null && serviceUrls.size() > 0) {
                masterJson.put(SERVICE_CONFIG_URL, serviceConfigUrlInfo(serviceUrls));
            }
        }catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private static JSONArray entitlementInfo(Context ctx) {
        // Only valid entitlements are listed, and each becomes one JSON object in list order.
        List<Entitlement> entitlements = EntitlementEngine.getInstance(ctx).getValidEntitlementList();
        JSONArray entitlementJsonArray = new JSONArray();

        for(Entitlement entitlement : entitlements) {

            String startDate = entitlement.getStartedAt();
            String endDate = entitlement.getExpireOn();
            String entitlementID = entitlement.getId();
            String title = entitlement.getTitle();
            String description = entitlement.getDescription();
            String validityType = entitlement.getValidityType();
            String token = entitlement.getToken();

            //Networkpack Value and Duration is a numeric data. Converting into a String.
            String networkPackValue = Long.toString(entitlement.getNetworkPackValue());
            String duration = Long.toString(entitlement.getDuration());

            //Converting UTC format to "h:mm a MMM d, yyy" in local time zone. Ex: "4:48 PM May 11, 2017"
            SimpleDateFormat defaultOutputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);//Format in UTC
            SimpleDateFormat displayFormat= new SimpleDateFormat("h:mm a MMM d, yyy", Locale.US);//Format in user selected Time zone
            // Both dates are parsed as text in the yyyy-MM-dd'T'HH:mm:ssZ form and reformatted in
            // the device's default time zone. One try covers both, so if the start date fails to
            // parse, the end date is also left in its raw form.
            try {
                startDate = displayFormat.format(defaultOutputFormat.parse(startDate));
                endDate = displayFormat.format(defaultOutputFormat.parse(endDate));
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }

            // A JSONException part way through leaves this object with the keys put so far, and it
            // is still added to the array.
            JSONObject entitlementJsonObject = new JSONObject();
            try {
                entitlementJsonObject.put(ENTITLEMENT_ID, entitlementID);
                entitlementJsonObject.put(TOKEN, token);
                entitlementJsonObject.put(TITLE,title);
                entitlementJsonObject.put(DESCRIPTION,description);
                entitlementJsonObject.put(START_DATE,startDate);
                entitlementJsonObject.put(EXPIRY_DATE, endDate);
                entitlementJsonObject.put(NETWORK_PACK_VALUE, networkPackValue);
                entitlementJsonObject.put(DURATION, duration);
                entitlementJsonObject.put(VALIDITY_TYPE, validityType);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }
            entitlementJsonArray.put(entitlementJsonObject);
        }
        return entitlementJsonArray;
    }

    /**
     * Every value is stored in its toString form, so numbers and booleans from the config map
     * become JSON strings.
     */
    private static JSONObject serviceConfigUrlInfo(Map<String, ?> serviceUrls) {
        JSONObject serviceUrlInfo = new JSONObject();
        Set<? extends Map.Entry<String, ?>> urlSet = serviceUrls.entrySet();
        for (Map.Entry<String, ?> s : urlSet) {
            try {
                serviceUrlInfo.put(s.getKey(), s.getValue().toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return  serviceUrlInfo;
    }

    private static JSONObject platformInfo(Context ctx) {
        JSONObject platform = new JSONObject();
        try {
            int androidSDK = DeviceInfo.getAndroidSdkVersion();
            // When the system id is empty or the known fixed value, getAndroidID returns a fresh
            // random UUID on each call, so this field then differs between snapshots and from the
            // id that was hashed into the device id.
            String androidId = DeviceInfo.getAndroidID(ctx);
            String bootLoader = getBootloader();

            platform.put(ANDROID_SDK,androidSDK);
            platform.put(ANDROID_ID, androidId);
            platform.put(BOOTLOADER, bootLoader);
        } catch (JSONException e) {
            // Unlike the other builders, a JSON failure here goes to standard error through
            // printStackTrace instead of through Log.
            e.printStackTrace();
        }
        return  platform;
    }

    private static JSONObject privateInfo(Context ctx) {
        UserPref prefs = UserPref.getInstance(ctx);
        // With auto-assigned credentials, empty or null fields are written as JSON null through
        // setValue. Otherwise values are put directly, and because JSONObject.put drops a key
        // whose value is null, null fields are left out entirely while empty strings are kept.
        boolean useAutoGeneratedProfile = prefs.isAutoAssignedCredentials();

        String activationEmail = prefs.getActivationEmail();
        String email = prefs.getEmail();
        String username = prefs.getUserName();
        String prefix = prefs.getPrefix();
        String domain = prefs.getDomain();

        JSONObject privateInformation = new JSONObject();

        try {
            if(useAutoGeneratedProfile) {
                privateInformation = setValue(privateInformation, ACTIVATION_EMAIL, activationEmail);
                privateInformation = setValue(privateInformation, EMAIL, email);
                privateInformation = setValue(privateInformation, USERNAME, username);
                privateInformation = setValue(privateInformation, PREFIX, prefix);
                privateInformation = setValue(privateInformation, DOMAIN, domain);
            } else {
                privateInformation.put(ACTIVATION_EMAIL, activationEmail);
                privateInformation.put(EMAIL, email);
                privateInformation.put(USERNAME, username);
                privateInformation.put(PREFIX, prefix);
                privateInformation.put(DOMAIN, domain);
            }
        } catch(JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return privateInformation;
    }

    /**
     * Sets the value to key parameter in the JSON format
     * @param json JSONObject in which it should put the key and value
     * @param key name of the parameter to be set
     * @param value value of the parameter to be set
     * @return JSONObject in which the key value parameter is set
     */
    public static JSONObject setValue(JSONObject json, String key, String value) {
        Object valueObject;
        try {
            valueObject = value;
            // Null and empty both map to JSONObject.NULL, so the key is always present; for
            // example, a value of "" gives "key":null in the output. The same object is returned,
            // so callers reassigning it just keep the same reference.
            if(StringUtil.isNullOrEmpty(value)) {
                valueObject = JSONObject.NULL;
            }

            json.put(key, valueObject);
        }  catch(JSONException ex){
            Log.e(TAG, ex.getMessage());
        }
        return json;
    }

    static String getBoard() {
        String result = android.os.Build.BOARD;
        // Only the board falls back to "unknown"; the other Build getters below fall back to an
        // empty string.
        if (StringUtil.isNullOrEmpty(result)) {
            result = "unknown";
        }
        return result;
    }

    static String getBootloader() {
        return StringUtil.null2Empty(android.os.Build.BOOTLOADER);
    }

    public static String getDevice() {
        return StringUtil.null2Empty(android.os.Build.DEVICE);
    }

    static String getDisplay() {
        return StringUtil.null2Empty(android.os.Build.DISPLAY);
    }

    static String getHardware() {
        return StringUtil.null2Empty(android.os.Build.HARDWARE);
    }

    public static String getManufacturer() {
        return StringUtil.null2Empty(android.os.Build.MANUFACTURER);
    }

    public static String getModel() {
        return StringUtil.null2Empty(android.os.Build.MODEL);
    }

    static String getProduct() {
        return StringUtil.null2Empty(android.os.Build.PRODUCT);
    }

    static String[] getSupportedABIs() {
        // Before Lollipop only the two older ABI fields exist, so the array there always has two
        // entries, the primary one first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        } else {
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
    }
}
