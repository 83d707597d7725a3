package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.sdk.ScanRequest;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Util class for WiFi connection.
 *
 */
public class WifiUtil {
	private static String TAG = "OM.WifiUtil";

	private static long mLastAmIOnTime;
	private static long mLastScanTime;
	private static long ONE_MINUTE_IN_MILLS = 60 * 1000;

	private Context mContext;
	private WifiManager mWifiManager;
	private static WifiUtil sInstance;
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	/**
	 * This callback will be hit from the test internet library.
	 *
	 */
	private static class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback {
		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int connStatusCode) {
			// Only results for code 2, the value testConnection passes, are broadcast; any other
			// code is ignored.
			if (connStatusCode == 2) {
				if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
        				EventCenter.getInstance().broadcastOnMainThread(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));
				else
        				EventCenter.getInstance().broadcastOnMainThread(new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi"));
			}
		}
	}

	private TestAmIOn mTestAmIOn;
	private TestAmIOnCallback mCallback;

	/**
	 * Initialises the instance.
	 */
	private WifiUtil(Context context)
	{
		this.mContext = context;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		mTestAmIOn = new TestAmIOn();
		mCallback = new TestAmIOnCallback();

		// When Wi-Fi is already connected, building the instance can start an internet test.
		isConnected();
	}

    private List<WifiConfiguration> getWifiConfigurationList() {
		try{
			return mWifiManager.getConfiguredNetworks();
		}catch (SecurityException sec){
			Log.e(TAG, "getWifiConfigurationList: ", sec.getMessage());
			// Null here means the configured list could not be read; callers must check for it.
			return null;
		}
	}

	/**
	 * Lazy instance creation.
	 * 
	 * @param context the application or service context.
	 * @return instance of the static class.
	 */
	public static WifiUtil getsInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new WifiUtil(context);
		}
		return sInstance;
	}

	public static boolean isValidSSID(String ssid){
	    // Rejects null, empty and the "<unknown ssid>" placeholder.
	    return ssid != null && !ssid.isEmpty() && !ssid.equals(UNKNOWN_SSID);
	}

	private void testConnection() {
		// At most one internet test per 15 seconds. The timestamp is static and starts at 0, so
		// the first call always tests.
		if (System.currentTimeMillis() - mLastAmIOnTime > 15000L) {
			mLastAmIOnTime = System.currentTimeMillis();
			mTestAmIOn.registerCallback(mCallback);
			Log.i(TAG, "testing internet");
			mTestAmIOn.testConnection(mContext, 2);
		}
	}

	/**
	 * Enable or disable Wi-Fi.
	 *
	 * @param enable true to enable, false to disable
	 * @return true if operation succeeds
	 */
	public boolean enableWiFi(boolean enable) {
		boolean result = mWifiManager.setWifiEnabled(enable);
		Log.i(TAG, String.format("%s Wi-Fi returned: %s", 
						(enable ? "Enable" : "Disable"),
						(result ? "success" : "failed - maybe in same state")));
		return result;
	}

	/**
	 * Gets macAddress
	 * 
	 * @return macAddress of connected network
	 */
	public String getMacAddress() {
		String macAddress = null;
		WifiInfo wi = mWifiManager.getConnectionInfo();
		if (wi != null) {
			macAddress = wi.getMacAddress();
		}
		else {
			Log.e(TAG, "No active network");
		}
		return macAddress;
	}

	/**
	 * Get scan result
	 * 
	 * @return scanresult
	 */
	public List<ScanResult> getScanResult() {
		List<ScanResult> list = new ArrayList<>();
		// Without location permission, or if the read throws, an empty list is returned rather
		// than null.
		boolean gpsOn = RuntimePermissionHelper.getInstance(mContext).hasLocationPermission();

		if (gpsOn) {
			try {
				list = mWifiManager.getScanResults();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return list;
	}

	/**
	 * Get the current Wi-Fi state enum.
	 */
	public int getWifiState() {
		return mWifiManager.getWifiState();
	}

	/**
	 * Checks whether or not a WiFi configuration exists on the device given a
	 * network (WiFiNetwork type).
	 * 
	 * @param network the WiFiNetwork object.
	 * @return a boolean whether or not configuration exists on device.
	 */
	public boolean isConfigurationExists(WiFiNetwork network)
	{
		boolean doesConfigExist = false;
		if(network != null && !StringUtil.isNullOrEmpty(network.mSsid))
		{
			List<WifiConfiguration> wifiConfigurations = getWifiConfigurationList();
			if (wifiConfigurations != null) {
				Iterator<WifiConfiguration> it = wifiConfigurations.iterator();
				while (it.hasNext())
				{
					WifiConfiguration wifiConfig = it.next();
					// android changes the SSID by adding quotes in case the
					// configuration is saved in supplicant
					String stripSSID = WiFiNetwork.stripSsidQuotes(wifiConfig.SSID);
					if (stripSSID.equals(network.mSsid))
					{
						doesConfigExist = true;
						Log.i(TAG, "configuration found: ", stripSSID);
						break;
					}
				}
			}
		}
		return doesConfigExist;
	}

	/**
	 * Checks whether the phone if connected to any wifi network.
	 * 
	 * @return a boolean of connection status.
	 */
	public boolean isConnected(){
		return isConnected(null);
	}

	/**
	 * Checks whether the phone is currently connected to a certain Wi-Fi network.
	 * @param ssid Connected Wi-Fi SSID. Used to check, if we're connected to expected SSID.
	 * @return True if phone is connected to <code>ssid</code>
	 */
	public boolean isConnected(String ssid)
	{
		boolean isWifiConnected = false;

		if (!mWifiManager.isWifiEnabled()) {
			return false;
		}

		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// With no SSID given, the connection's own SSID is used, so the SSID match always holds.
		// WifiInfo reports the SSID in quotes, so a caller's SSID must be quoted the same way,
		// e.g. "\"Home\"".
		if (ssid == null && wifiInfo != null) {
			ssid = wifiInfo.getSSID();
		}

		// Connected means a non-empty SSID, a non-zero IP address and a supplicant state of
		// ASSOCIATED or COMPLETED.
		if (wifiInfo != null && wifiInfo.getSSID() != null
				&& wifiInfo.getSSID().length() > 0
				&& wifiInfo.getSSID().equals(ssid)
				&& wifiInfo.getIpAddress() != 0
				&& (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED ||  wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)) {
			isWifiConnected = true;
		}

		// A positive result also triggers the throttled internet test as a side effect.
		if(isWifiConnected) {
			testConnection();
		}

		return isWifiConnected;
	}

    public boolean isWifiEnabled(){
		return mWifiManager.isWifiEnabled();
	}
	 /**
     * Requests a Wi-Fi scan, at most once per minute. On Android 10 and later no scan is
     * requested while Wi-Fi is connected.
     */
    public boolean startScan()
    {
    	boolean isSuccess = false;

		// From API 29, no scan is requested while connected. The isConnected call here may itself
		// start an internet test.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || !isConnected()) {
			// The static timestamp allows one request per minute across all callers. A throttled
			// call returns false, the same as a failed request.
			if (System.currentTimeMillis() - mLastScanTime > ONE_MINUTE_IN_MILLS) {
				mLastScanTime = System.currentTimeMillis();
				isSuccess = ScanRequest.makeRequest(mContext);
			}
		}

		return isSuccess;
    }
}
