/*
 * Keeps the app's persistent settings in one SharedPreferences file, with each value held by a
 * PreferenceValue that is bound to a string key and, for most keys, a default. init must run
 * first. It initializes PreferenceValue with the file and creates every wrapper, so any getter or
 * setter called before it throws NullPointerException on a null field. Getters and setters pass
 * straight through to the wrappers. The one exception is the downloaded-map list, which is stored
 * as a single JSON array string and rewritten whole on each add or remove. clear walks the set of
 * registered wrappers and deletes their stored values.
 */
package de.pelrenor.hotspotflat.data;

import android.content.Context;

import de.pelrenor.hotspotflat.util.PreferenceValue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    /**
     * Each field stays null until init assigns it a wrapper. The key string passed there, not the
     * field name, is what lands in the preferences file.
     */
    private PreferenceValue<Boolean> loggedIn;
    private PreferenceValue<Boolean> showUsageAlert;
    private PreferenceValue<Long> usageLimit;
    private PreferenceValue<Long> currentMobileUsage;
    private PreferenceValue<Long> currentWifiUsage;
    private PreferenceValue<Integer> resetDayOfMonth;
    private PreferenceValue<Boolean> alertShown;
    private PreferenceValue<String> userReferenceKey;
    private PreferenceValue<Boolean> onboardingCompleted;
    private PreferenceValue<Double> currentLocationLat, currentLocationLong;
    private PreferenceValue<String> loggedUserIpassKey, loggedUserEmail;
    private PreferenceValue<String> deviceAdId;
    private PreferenceValue<Boolean>firstOpen;
    private PreferenceValue<Boolean>useWifiOnly;
    private PreferenceValue<String> downloadedMapsData;
    private PreferenceValue<Boolean>canDownload;
    private PreferenceValue<String>mapDownloadMessage;
    private PreferenceValue<Boolean>firstMapDownloaded;
    private PreferenceValue<Boolean>autoUpdate;
    private PreferenceValue<Integer>downloadedHotspots;
    private PreferenceValue<Boolean>currentDownloading;


    /**
     * Holds every wrapper created in init, including two that have no field, so clear can reach
     * all of them.
     */
    private Set<PreferenceValue> settings;

    /**
     * Reads the whole array, appends the entry and writes it back. Nothing checks for an existing
     * entry with the same region id, so repeated adds keep duplicates, and removeDowloadedMap
     * deletes only the first of them.
     */
    public void addDowloadedMap(JSONObject map) {
        JSONArray currentMaps = getDownloadedMapsData();
        currentMaps.put(map);
        setDownloadedMapsData(currentMaps);
    }


    public void clear() {
        // onboarding and first-open flags survive a clear
        for (PreferenceValue preference : settings) {
            // Compares by key name, so every other registered value is deleted, including
            // FIRST_CONNECTED and FAILED_ATTEMPTS.
            if (!preference.getName().equals(onboardingCompleted.getName()) && !preference.getName().equals(firstOpen.getName()))
                preference.delete();
        }
    }

    public Boolean getAutoUpdate() {
        return this.autoUpdate.getValue();
    }

    public Boolean getCanDownload() {
        return this.canDownload.getValue();
    }

    public Boolean getCurrentDownloading(){return this.currentDownloading.getValue();}

    public Double getCurrentLocationLatitude() {
        return this.currentLocationLat.getValue();
    }

    public Double getCurrentLocationLongitude() {
        return this.currentLocationLong.getValue();
    }

    public String getDeviceAdId() {
        return deviceAdId.getValue();
    }

    public Long getDeviceCurrentMobileUsage() {
        return currentMobileUsage.getValue();
    }

    public Long getDeviceCurrentWifiUsage() {
        return currentWifiUsage.getValue();
    }

    public Integer getDownloadedHotspots() {
        return this.downloadedHotspots.getValue();
    }

    /**
     * Parses a new JSONArray from the stored string on every call. Changes to the returned array
     * persist only once they are passed to setDownloadedMapsData.
     */
    public JSONArray getDownloadedMapsData() {
        // A missing value is first stored as an empty array, so the first call both writes "[]" to
        // preferences and returns an empty array.
        if (this.downloadedMapsData.getValue() == null) {
            this.downloadedMapsData.setValue("[]");
        }
        try {
            return new JSONArray(this.downloadedMapsData.getValue());
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Reached only when the stored string is not valid JSON array text, in which case callers
        // get null.
        return null;

    }

    public Boolean getFirstMapDownloaded() {
        return this.firstMapDownloaded.getValue();
    }

    public String getLoggedUserIpassKey() {
        return loggedUserIpassKey.getValue();
    }

    public String getMapDownloadMessage() {
        return this.mapDownloadMessage.getValue();
    }

    public Integer getResetDayOfMonth() {
        return resetDayOfMonth.getValue();
    }

    public Long getUsageLimit() {
        return usageLimit.getValue();
    }

    public Boolean getUseWifiOnly() {
        return this.useWifiOnly.getValue();
    }

    public String getUserReferenceKey() {
        return userReferenceKey.getValue();
    }

    /**
     * Must be called before any other method. Calling it again builds a new set and new wrappers
     * against the given context's file.
     */
    public void init(Context context) {
        // Binds PreferenceValue statically to the private file named sharedPrefs before any
        // wrapper below is built.
        PreferenceValue.initialize(context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE));
        this.settings = new HashSet<>();
        settings.add(this.loggedIn = new PreferenceValue<>("loginState", false, Boolean.class));
        settings.add(this.showUsageAlert = new PreferenceValue<>("showUsageAlert", false, Boolean.class));
        settings.add(this.usageLimit = new PreferenceValue<>("usageMonthLimit", 4294967296L, Long.class));
        // Both usage counters read -1 rather than 0 until a value is set.
        settings.add(this.currentMobileUsage = new PreferenceValue<>("deviceCurrentMobileUsage", -1l, Long.class));
        settings.add(this.currentWifiUsage = new PreferenceValue<>("deviceCurrentWifiUsage", -1l, Long.class));
        settings.add(this.resetDayOfMonth = new PreferenceValue<>("resetDayOfMonth", 1, Integer.class));
        settings.add(this.alertShown = new PreferenceValue<>("alertWasShown", false, Boolean.class));
        settings.add(this.onboardingCompleted = new PreferenceValue<>("onboarding_completed", false, Boolean.class));
        settings.add(this.userReferenceKey = new PreferenceValue<>("user_reference_key", String.class));
        settings.add(this.currentLocationLat = new PreferenceValue<>("CURRENT_LOCATION_LAT",Double.class));
        settings.add(this.currentLocationLong = new PreferenceValue<>("CURRENT_LOCATION_LONG",Double.class));
        settings.add(this.loggedUserIpassKey = new PreferenceValue<>("LOGGED_USER_IPASS_KEY",String.class));
        settings.add(this.loggedUserEmail = new PreferenceValue<>("LOGGED_USER_EMAIL",String.class));
        settings.add(this.deviceAdId = new PreferenceValue<>("DEVICE_AD_ID",String.class));
        settings.add(this.firstOpen = new PreferenceValue<>("FIRST_OPEN",true,Boolean.class));
        // These two are registered only so that clear deletes them; this class has no field or
        // accessor for either key.
        settings.add(new PreferenceValue<>("FIRST_CONNECTED",true,Boolean.class));
        settings.add(new PreferenceValue<>("FAILED_ATTEMPTS",0,Integer.class));
        settings.add(this.useWifiOnly = new PreferenceValue<>("USE_WIFI_ONLY",false,Boolean.class));
        settings.add(this.downloadedMapsData = new PreferenceValue<>("DOWNLOADED_MAPS_DATA",String.class));
        settings.add(this.canDownload= new PreferenceValue<>("CAN_DOWNLOAD_MAPS",false,Boolean.class));
        settings.add(this.mapDownloadMessage= new PreferenceValue<>("MAP_DOWNLOAD_MESSAGE",String.class));
        // Like FIRST_OPEN and AUTO_UPDATE, this flag reads true until something sets it.
        settings.add(this.firstMapDownloaded = new PreferenceValue<>("FIRST_MAP_DOWNLOADED",true,Boolean.class));
        settings.add(this.autoUpdate = new PreferenceValue<>("AUTO_UPDATE",true,Boolean.class));
        settings.add(this.downloadedHotspots = new PreferenceValue<>("DOWNLOADED_HOTSPOTS",0,Integer.class));
        settings.add(this.currentDownloading = new PreferenceValue<>("CURRENT_DOWNLOADING",false,Boolean.class));
    }

    /**
     * Returns a primitive boolean by unboxing the stored Boolean, whereas the other flag getters
     * return Boolean.
     */
    public boolean isFirstOpen() {
        return firstOpen.getValue();
    }

    public Boolean isLoggedIn() {
        return loggedIn.getValue();
    }

    public Boolean isOnboardingCompleted() {
        return onboardingCompleted.getValue();
    }

    public Boolean isShowUsageAlert() {
        return showUsageAlert.getValue();
    }

    /**
     * Removes at most one entry: the first whose OFFLINE_REGION_ID_KEY matches the argument's.
     * Preferences are rewritten only when a match is found; otherwise nothing is written.
     */
    public void removeDowloadedMap(JSONObject map) throws JSONException {
        JSONArray currentMaps = getDownloadedMapsData();
        for (int i = 0; i < currentMaps.length(); i++) {
            // Both ids are compared as strings, so a number 7 and a string "7" match.
            // JSONObject.get throws JSONException when either object lacks the key, which ends the
            // removal with that exception.
            if (currentMaps.getJSONObject(i).get("OFFLINE_REGION_ID_KEY").toString().equals(map.get("OFFLINE_REGION_ID_KEY").toString())) {
                currentMaps.remove(i);
                setDownloadedMapsData(currentMaps);
                // Leaving the loop right after remove also keeps it from reading the shifted
                // array, where the next element now sits at index i.
                break;
            }
        }
    }

    public void removeUserReferenceKey() {
        userReferenceKey.setValue(null);
    }

    public void setAlertShown(boolean status) {
        alertShown.setValue(status);
    }

    public void setAutoUpdate(Boolean status) {
        this.autoUpdate.setValue(status);
    }

    public void setCanDownload(Boolean status) {
        this.canDownload.setValue(status);
    }

    public void setCurrentDownloading(Boolean status){this.currentDownloading.setValue(status);}
    public void setCurrentLocationLat(Double lat) {
        this.currentLocationLat.setValue(lat);
    }

    public void setCurrentLocationLong(Double lon) {
        this.currentLocationLong.setValue(lon);
    }

    public void setCurrentMobileUsage(Long usage) {
        currentMobileUsage.setValue(usage);
    }

    public void setCurrentWifiUsage(Long usage) {
        currentWifiUsage.setValue(usage);
    }

    public void setDeviceAdId(String id) {
        this.deviceAdId.setValue(id);
    }

    public void setDownloadedHotspots(Integer amount) {
        this.downloadedHotspots.setValue(amount);
    }

    /**
     * Serializes the whole array into one string, which getDownloadedMapsData parses back on the
     * next read.
     */
    public void setDownloadedMapsData(JSONArray maps) {
        this.downloadedMapsData.setValue(maps.toString());
    }

    public void setFirstMapDownloaded(Boolean downloaded) {
        this.firstMapDownloaded.setValue(downloaded);
    }

    public void setIsFirstOpen(Boolean open) {
        firstOpen.setValue(open);
    }

    public void setLoggedIn(boolean isIn) {
        loggedIn.setValue(isIn);
    }

    public void setLoggedUserIpassKey(String key) {
        loggedUserIpassKey.setValue(key);
    }

    public void setMapDownloadMessage(String message) {
        this.mapDownloadMessage.setValue(message);
    }

    public void setOnboardingCompleted(boolean completed) {
        onboardingCompleted.setValue(completed);
    }

    public void setResetDayOfMonth(Integer day) {
        resetDayOfMonth.setValue(day);
    }

    public void setShowUsageAlert(Boolean show) {
        showUsageAlert.setValue(show);
    }

    public void setUsageLimit(Long limit) {
        usageLimit.setValue(limit);
    }

    public void setUseWifiOnly(boolean useWifi) {
        useWifiOnly.setValue(useWifi);
    }

    public void setUserReferenceKey(String key) {
        userReferenceKey.setValue(key);
    }

    public Boolean wasAlertShown() {
        return alertShown.getValue();
    }
}
