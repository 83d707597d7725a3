/*
 * Owns one instance of each connection-manager policy plus a table of policy store records, loads
 * them all in initialize and again in reinit, and answers queries by handing them to the matching
 * policy. It also subscribes to connection-progress, pre-connect and pre-login events through
 * EventCenter. Pre-connect events pass through the roaming policy before a proceed-connect event
 * is broadcast, and WiFi connect and disconnect events drive WiFi session limit control and a
 * local session broadcast. Both load paths end by broadcasting OMPolicyLoadedEvent.
 */
package com.sollevel.cmpolicy;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.AutoRedirectConfig;
import com.sollevel.data.Config;
import com.sollevel.data.IpassDirectoryRecord;
import com.sollevel.data.LogUploadPolicy;
import com.sollevel.data.NonPortalCurationPolicy;
import com.sollevel.data.PolicyStoreParser;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.InflightPolicy;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for initializing several CMPolicy modules,
 * querying and returning requested CMPolicy info to Connection Manager modules.
 * The CMPolicy modules share functions such as initialize, load, reinitialize and
 * are managed by this class.
 * 
 **/

public class CMPolicyManager implements CMPolicyInterface {

	private static final String TAG = "OM.CMPolicyManager";
	private static CMPolicyManager sCMPolicyManager;
	/**
	 * Static and shared by the class. It is set by initialize and setContext, and read by reinit,
	 * the event handling and policy file loading.
	 */
	private static Context mContext;
	private ICoreCallback mCoreCallback = null;

	/**
	 * Keyed by the file name that the store parser reports, so a later record for the same file
	 * replaces the earlier one. reinit clears it before reloading.
	 */
	private Map<String, PolicyStoreInfo> mPolicyStores = new HashMap<String, PolicyStoreInfo>();
	private RoamingAlertPolicy mRoamingPolicy = new RoamingAlertPolicy();
	private TimeoutPolicy mTimeoutPolicy = new TimeoutPolicy();
	private HTTPSSecurityPolicy mTlsSecurityPolicy = new HTTPSSecurityPolicy();
	private AutoRedirectPolicy mAutoRedirectPolicy = new AutoRedirectPolicy();
	private SslErrorPolicy mSslErrorPolicy = new SslErrorPolicy();
	private InflightPolicy mInflightPolicy = new InflightPolicy();
	private LoginErrorPolicy mLoginErrorPolicy = new LoginErrorPolicy();
	/**
	 * These two are built when the object is constructed. initialize replaces both with instances
	 * made from the context it is given, and only then initializes them.
	 */
	private ProbePolicy mProbePolicy = new ProbePolicy(mContext);
	private NonPortalCurationPolicy mNonPortalCurationPolicy = new NonPortalCurationPolicy(mContext);
	private LogUploadPolicy mLogUploadPolicy = new LogUploadPolicy();
	private ConnectivityEventListener mConnectivityEventListener = new ConnectivityEventListener();
	private PreConnectEventListener mPreConnectEventListener = new PreConnectEventListener();
	private PreLoginEventListener mPreLoginEventListener = new PreLoginEventListener();

	/**
	 * The CMPolicy Manager is a singleton and therefore must only have a private constructor 
	 */
	private CMPolicyManager()
	{
		// No object initialization here. The object is initialized in "initialize()"
	}

	/**
	 * This is called to initialize the CMPolicyManager
	 * @param context The context in which to load data
	 */
	public void initialize(Context context, ICoreCallback callback)
	{
		// Save the context for later use
		mContext = context;
		// The stored callback is used later by continueProcessing, reinit and WiFi session
		// control.
		mCoreCallback=callback;

		// Initialize all policies
		mRoamingPolicy.initialize(context, callback);
		mTimeoutPolicy.initialize(context);
		mTlsSecurityPolicy.initialize(context);
		mAutoRedirectPolicy.initialize(context);
		mSslErrorPolicy.initialize(context);
		mInflightPolicy.initialize(context);
		mLoginErrorPolicy.initialize(context);
		mProbePolicy = new ProbePolicy(context);
		mNonPortalCurationPolicy = new NonPortalCurationPolicy(context);
		mProbePolicy.initialize();
		mNonPortalCurationPolicy.initialize();
		loadLogUploadPolicy(context);

		// Register event listeners
		registerListeners();

		//Initialize PolicyStoreParser. For each file in xml in policy stores, call PolicyStoreParser.readXML().
		loadPolicyFiles(mContext);

		// Once all the policies are loaded
		EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
	}

	public List<Integer> getLogUploadPolicyErrors()
	{
		return mLogUploadPolicy.getCommonErrors();
	}

	public TimeoutPolicy.Timeout getTimeout(String ssid, TimeoutPolicy.Type type) {
		return mTimeoutPolicy.getTimeout(ssid, type);
	}

	/**
	 * Returns the ignore flag of the first config whose error type equals type. It returns false
	 * when the SSID has no configs or none match. For example, configs [typeA ignore=true] queried
	 * with typeB give false.
	 */
	public boolean shouldProcessError(String ssid, SslErrorPolicy.Type type) {
		List<SslErrorPolicy.SslConfig> configs = mSslErrorPolicy.getSslConfig(ssid);

		if (configs != null) {
			for (SslErrorPolicy.SslConfig config : configs) {
				// if the error type matches then return the config stored there
				if (config.getErrorType() == type) {
					return config.shouldIgnore();
				}
			}
		}

		return false;
	}

	/**
	 * Same first-match lookup as shouldProcessError. Because AutoRedirectPolicy appends
	 * duplicates, the entries (AM_I_ON,false),(AM_I_ON,true) give false.
	 */
	public boolean isAutoRedirectEnabled(String ssid, AutoRedirectPolicy.Type type) {
		List<AutoRedirectConfig> configs = mAutoRedirectPolicy.getAutoRedirectConfig(ssid);

		if (configs != null) {
			for (AutoRedirectConfig config : configs) {
				// if the type matches then return the config stored there
				if (type == config.getType()) {
					return config.getIsEnabled();
				}
			}
		}

		return false;
	}

    public boolean isAmIonRequired(String ssid, int error) {
        return mLoginErrorPolicy.isAmIonRequired(ssid, error);
    }

	public List<AuthService> getAuthServices(String authMethod) {
		return mInflightPolicy.getAuthServices(authMethod);
	}

	public List<ProbePolicy.Manufacturer> getProbeExcludedManufacturers() {
		return mProbePolicy.getProbeExcludedManufacturers();
	}

	public double getNonPortalCurationVicinity() {
		return mNonPortalCurationPolicy.getVicinityDistance();
	}

	/**
	 * Creates the instance lazily, without locking. The constructor does no setup, so calls that
	 * need the context or callback depend on initialize having run.
	 */
	public static CMPolicyManager getInstance() {
		if (sCMPolicyManager == null ) {
			sCMPolicyManager = new CMPolicyManager();
		}
		return sCMPolicyManager;
	}

	private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent>
	{
		// Called when new connection changes
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			// Null events are dropped.
			if (event != null)
				onConnectionInfoAvailable(event);
		}
	}

	private class PreConnectEventListener extends OMEventReceiver<OMPreConnectEvent>
	{
		// Called when there's a preconnect event
		@Override
		public void onEvent(OMPreConnectEvent event)
		{
			if (event != null)
				handlePreconnectEvent(event);
		}
	}

	private class PreLoginEventListener extends OMEventReceiver<OMPreLoginEvent>
	{
		// Called when there's a prelogin event
		@Override
		public void onEvent(OMPreLoginEvent event)
		{
			if (event != null)
				handlePreloginEvent(event);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Unsubscribing first keeps repeated initialize calls from subscribing the same listener
	 * objects twice.
	 */
	private void registerListeners() {
		// Unregister all listeners before registering
		unRegisterListener();

		// Register listeners to receive events from Event Center
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,  mConnectivityEventListener);
		EventCenter.getInstance().subscribe(OMPreConnectEvent.class,  mPreConnectEventListener);
		EventCenter.getInstance().subscribe(OMPreLoginEvent.class,  mPreLoginEventListener);
	}

	private void unRegisterListener() {
		EventCenter.getInstance().unsubscribe(mConnectivityEventListener);
		EventCenter.getInstance().unsubscribe(mPreConnectEventListener);
		EventCenter.getInstance().unsubscribe(mPreLoginEventListener);		
	}

	public boolean isRoaming(WiFiNetwork wifiNetwork) {
		return mRoamingPolicy.isRoaming(wifiNetwork);
	}

	// Lets the core callback handle the preconnect first; proceeds with the connection otherwise
	private void continueProcessing(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
		ICoreCallback callback = mCoreCallback;
		// With no core callback, nothing is broadcast and the connection does not proceed from
		// here.
		if (callback != null && !callback.handlePreConnectEvent(wifiNetwork)) {
			EventCenter.getInstance().broadcast(new OMProceedConnectEvent(wifiNetwork, connectionMode));
		}
	}

	private void handlePreconnectEvent(OMPreConnectEvent event) {
		// The roaming policy can hold this callback and invoke it later to resume a connection it
		// held back.
		RoamingAlertPolicy.IProceedConnectionCallback proceedCallback = new RoamingAlertPolicy.IProceedConnectionCallback() {
			@Override
			public void proceedConnect(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
				continueProcessing(wifiNetwork, connectionMode);
			}
		};
		// A true result continues at once with the event's own network and mode. Otherwise,
		// continuing depends on the roaming policy calling proceedCallback.
		if (mRoamingPolicy.processPreconnectEvent(event, proceedCallback)) {
			continueProcessing(event.getWifiNetwork(), event.getConnectionMode());
		}
	}

	private void handlePreloginEvent(OMPreLoginEvent event) {
		mRoamingPolicy.processPreloginEvent(event);
	}
	
	/**
	 * This is called to reinitialize the individual policy managers
	 */
	public void reinit()
	{
		// Unlike initialize, reinit keeps the existing ProbePolicy and NonPortalCurationPolicy
		// instances and does not re-register the listeners. The store table is rebuilt before the
		// other policies reload.
		mRoamingPolicy.initialize(mContext, mCoreCallback);

		// Create a new PolicyStore to replace the existing one(s)
		mPolicyStores.clear();

		//Read these files from Policy Stores for storing only store info
		loadPolicyFiles(mContext);		

		mTlsSecurityPolicy.initialize(mContext);
		mTimeoutPolicy.initialize(mContext);
		mAutoRedirectPolicy.initialize(mContext);
		mSslErrorPolicy.initialize(mContext);
		mInflightPolicy.initialize(mContext);
		mLoginErrorPolicy.initialize(mContext);
		mProbePolicy.initialize();
		mNonPortalCurationPolicy.initialize();
		loadLogUploadPolicy(mContext);

		// When the reloaded policy turns session timeouts off while session control is running,
		// the alert is cancelled and the session intent is broadcast.
		if(!WifiSessionLimit.getInstance(mContext).isTimeoutEnabled()) {
			if(WifiSessionLimit.getInstance(mContext).isSessionControlRunning()) {
				WifiSessionLimit.getInstance(mContext).cancelAlert();
				Intent intent = new Intent("com.iPass.OpenMobile.intent.Session");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);			
			}
		}
		
		// Once all the policies re loaded.
		EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
	}
	
	/**
	 * Builds one "&policyid=" fragment per store record, in HashMap iteration order, so the order
	 * is not fixed. With no records it returns an empty string.
	 */
	public String getPolicyIds() {

		StringBuilder sb = new StringBuilder();

		if (mPolicyStores != null) {
			for (PolicyStoreInfo policy : mPolicyStores.values()) {
				String id = policy.getId();
				// The length test is on the combined id+delimiter+version string, so a record is
				// skipped only when all three are empty.
				if (id.length() > 0) {
					sb.append("&policyid=");
					sb.append(id);
				}
			}
		}

		Log.i(TAG, "Returning policyids= " + sb.toString());

		return sb.toString();
	}

    public String[] getTLSProtocols(String ssid) {
        return mTlsSecurityPolicy.getTLSProtocols(ssid);
    }


	private void onConnectionInfoAvailable(OMConnectionProgressEvent event) {

		Intent intent = null;
		// Only a WiFi DISCONNECTED event, or a CONNECTED event whose session limit is already
		// exceeded, reaches the broadcast after the switch. Every other path returns early.
		switch (event.getStatus())
		{
		case CONNECTED:
			Log.i(TAG, "connection type is ", event.getNetworkType());
			if ( event.getNetworkType() == EnumOMNetworkType.WIFI) {

				// The cast relies on the WIFI network-type check just above.
				WiFiNetwork network = (WiFiNetwork)event.getNetwork();
				String dirId = network.getDirID();
				IpassDirectoryRecord directoryRecord = Config.getInstance(mContext).getDirectoryRecord(dirId);

				boolean isForcedAutoConnectEnabled = false;

				// Forced auto-connect on the network's directory record exempts it from session
				// limits.
				if(directoryRecord != null && directoryRecord.getForcedAutoConnect())
					isForcedAutoConnectEnabled = true;

				WifiSessionLimit sessionLimitInstance = WifiSessionLimit.getInstance(mContext);

				//GIS hotspots with status code 17050
				if(network.getAccessType() == EnumAuthenticationMethod.GIS && 
						event.getStatusCode() == GisAuthNotification.GIS_CONNECTION_SUCCESS) 
				{
					if(!sessionLimitInstance.isTimeoutEnabled() || isForcedAutoConnectEnabled || network.isExclusive())
					{	
						Log.i(TAG, "Session limits is not applied");	
						return;
					}

					Log.i(TAG, "Starting wifi session control");

					// Starts control with the handler supplied by the core callback. This branch
					// passes true, while the other branch passes false when resuming for the
					// remaining time.
					sessionLimitInstance.startControl(mCoreCallback.getWifiSessionLimitHandler(), true);	

				} else if(event.getStatusCode() == 17408){

					//Do nothing if session limits for WiFi Network is disabled, Forced Auto Connect is enabled or the network is exclusive
					if(!sessionLimitInstance.isTimeoutEnabled() || isForcedAutoConnectEnabled || network.isExclusive())
					{
						Log.i(TAG, "Session limits is not applied");	
						return;
					}	

					// Once the limit is exceeded, the network is disconnected and the break falls
					// through to the broadcast with the session intent.
					if(sessionLimitInstance.isSessionLimitExceed())
					{
						Log.i(TAG, "Session Limit already exceeded, disconnecting from the network");	
						sessionLimitInstance.handleDisconnect();
						intent = new Intent("com.iPass.OpenMobile.intent.Session");
						break;
					} else {
						Log.i(TAG, "Starting wifi session control for remeaning time");			
						sessionLimitInstance.startControl(mCoreCallback.getWifiSessionLimitHandler(), false);
						return;
					}	
				}						
			}
			return;

		case DISCONNECTED:
			if ( event.getNetworkType() == EnumOMNetworkType.WIFI) {
				Log.i(TAG, "network disconnected");
				// Any WiFi disconnect cancels the pending session alert.
				WifiSessionLimit.getInstance(mContext).cancelAlert();
				intent = new Intent("com.iPass.OpenMobile.intent.Session");
			} else {
				return;
			}
			break;

		default:
			return;
		}

		//Broadcast the session intent
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

	}

	private class PolicyStoreInfo {

		private String mFile;
		private String mId;
		private String mVersion;
		private String mDelimiter;

		/**
		 * Takes version before delimiter, while the parser callback supplies delimiter before
		 * version; addStoreInfo reorders them.
		 */
		private PolicyStoreInfo(String file, String id, String version, String delimiter) {
			mFile = file;
			mId = id;
			mVersion = version;
			mDelimiter = delimiter;
		}

		/**
		 * For example, id "abc", delimiter "-" and version "3" give "abc-3".
		 */
		private String getId() {
			return mId + mDelimiter + mVersion;
		}
	}

	private void loadLogUploadPolicy(Context context) {

		Config.EnumFileLocation locations[] = {
				Config.EnumFileLocation.AppProfile
		};

		// Found with the file name that LogUploadPolicy defines, searched only in the app profile
		// location.
		File file = Config.getInstance(context).findConfigFile(locations, LogUploadPolicy.GLOBAL_CMPOLICY_XML_FILENAME);
		mLogUploadPolicy.initialize(file);
	}

	private void loadPolicyFiles(Context context) {

		// Each listed name is resolved under the profile path and parsed on its own. A failure on
		// one file is logged and the loop moves on to the next.
		for (String file: Config.getInstance(context).getPolicyFilesList()) {

			FileInputStream configFile=null;
			try {
				String strPath = Config.getProfilePath();
				File policyFile = new File(strPath, file);

				if (policyFile != null && policyFile.exists()) {

					try {
						configFile=new FileInputStream(policyFile);
						PolicyStoreParser pcsxml= new PolicyStoreParser(
								new PolicyStoreParser.ICMPolicyStore()
								{			
									@Override
									public void addStoreInfo(String file, String id, String delimiter, String version) {
										// Keyed by the file name the parser reports, not the loop
										// variable.
										mPolicyStores.put(file, new PolicyStoreInfo(file, id, version, delimiter));
									}
								}, file);

						// Let the PolicyStoreParser read the XML
						pcsxml.readXML(configFile);
					} catch (Exception ex) {
						Log.e(TAG, "Exception:", ex.getMessage());
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "Exception :", ex.getMessage());
			} finally {
				// The stream is closed in finally even when parsing threw.
				if (configFile!=null) {
					try
					{
						configFile.close();
					}
					catch (IOException ex1)
					{
						Log.e(TAG, "IOException: ", ex1.getMessage());
					}
				}
			}
		}		
	}
}
