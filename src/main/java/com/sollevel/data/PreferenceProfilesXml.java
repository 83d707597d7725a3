/*
 * Turns a preference-profiles XML document into PreferenceProfile objects. It hands them, along
 * with a default profile name and an allow-modify flag, to the callback given at construction.
 * processXml handles the event the parser is currently on and compares the position against path
 * arrays that start at the root PreferenceProfiles element. Attributes are read at start tags, and
 * integer element text at end tags. One profile at a time is built in the preferenceProfile field
 * and reported at its end tag. QoE thresholds and interface-monitoring values are collected in
 * fields first and combined when their enclosing element closes.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.InterfaceMonitoringParams;
import com.fendatro.smartconnect.ConnectionThresholds;
import com.sollevel.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * Parses preference profile xml.
 *
 */
public class PreferenceProfilesXml extends XmlConfig{

	/**
	 * Log tag passed as the first argument of every warning, info and error message written here.
	 */
	private final String TAG = "PreferenceProfilesXml";
	/**
	 * Receiver of the parse results. addPreferenceProfile is called once per completed profile, in
	 * document order; setDefaultPreferenceProfile and setAllowModifyFlag are called when the root
	 * element closes. The boolean returned by setDefaultPreferenceProfile is not checked here.
	 */
	public interface PreferenceProfilesCallBack{
		void addPreferenceProfile(PreferenceProfile preferenceProfile);
		boolean setDefaultPreferenceProfile(String name);
		void setAllowModifyFlag(boolean flag);
	}

	/**
	 * Element names used to build the path arrays below; the lower-camel constants further down
	 * are attribute names or attribute values.
	 */
	private final String PREFERENCE_PROFILES = "PreferenceProfiles";
	private final String PREFERENCE_PROFILE = "PreferenceProfile";
	private final String BLACK_LIST_PERIOD = "BlacklistPeriod";
	private final String BLACK_LIST_QOE_TOO_LOW_PERIOD = "BlacklistQoETooLowPeriod";
	private final String DEFAULT_CONNECT_LAG_TIME = "DefaultConnectLagTime";
	private final String DEFAULT_CONNECT_RSSI_THRESHOLD = "DefaultConnectRSSIThreshold";
	private final String DEFAULT_QOE_THRESHOLD = "DefaultQoEThreshold";
	private final String QOE = "QoE";
	private final String LATENCY = "Latency";
	private final String PACKET_LOSS = "PacketLoss";
	private final String DOWNLOAD_SPEED = "DownloadSpeed";
	private final String UPLOAD_SPEED = "UploadSpeed";
	private final String DEFAULT_DISCONNECT_RSSI_THRESHOLD = "DefaultDisconnectRSSIThreshold";
	private final String DEFAULT_DISCONNECT_LAG_TIME = "DefaultRSSIDisconnectLagTime";
	private final String MAX_UPDATE_INTERVAL = "MaxUpdateInterval";
	private final String QOE_CHECK_INTERVAL = "QoECheckInterval";
	private final String WIFI_INTERVAL = "WiFiInterval";
	private final String CELLULAR_INTERVAL = "CellularInterval";
	private final String WIFI = "WiFi";
	private final String CELLULAR = "Cellular";
	private final String RECONNECTION_TIMEOUT = "ReconnectionTimeout";
	private final String UPDATE_INTERVAL = "UpdateInterval";
	private final String MOTION_TRACKING = "MotionTracking";
	private final String WIFI_POI = "WiFiPOI";
	private final String GEO_FENCE_RADIUS = "GeoFenceRadius";
	private final String MAX_GEO_FENCES = "MaxGeoFences";
	private final String ACTIVE_INTERFACE_MONITORING = "ActiveInterfaceMonitoring";
	private final String OUT_BYTES_THRESHOLD = "OutBytesThreshold";
	private final String IN_BYTES_THRESHOLD = "InBytesThreshold";
	private final String MIN_CONNECT_RANKING = "MinConnectRanking";

	/**
	 * Attribute names read with getAttributeValue, except SMALL_WIFI and SMALL_CELLULAR, which are
	 * the two accepted values of the QoE media attribute.
	 */
	private final String ID = "id";
	private final String NAME = "name";
	private final String VERSION = "version";
	private final String DESCRIPTION = "description";
	private final String ENABLE = "enabled";
	private final String MEDIA = "media";
	private final String TYPE = "type";
	private final String FREQUENCY = "frequency";
	private final String DEFAULT = "default";
	private final String SMALL_WIFI = "wifi";
	private final String SMALL_CELLULAR = "cellular";
	private final String CACHE = "cache";
	private final String CELlUAR_LATENCY_PERCENTAGE = "CellularLatencyPercentage";
	private final String PERFORM_ON_BEARER_CHANGE = "performOnBearerChange";
	private final String ALLOW_MODIFY = "allowModify";
	private final String FLAG = "flag";

	/* XMl Tree */

	/*
	 PreferenceProfiles
		PreferenceProfile
			BlacklistPeriod
			BlacklistQoETooLowPeriod
			DefaultConnectLagTime
			DefaultConnectRSSIThreshold
			DefaultQoEThreshold
				QoE
					Latency
					PacketLoss
					DownloadSpeed
					UploadSpeed     
			DefaultDisconnectRSSIThreshold
			DefaultRSSIDisconnectLagTime
			MaxUpdateInterval
			QoECheckInterval
				WiFiInterval
				CellularInterval
			ReconnectionTimeout   
			UpdateInterval
	*/

	private  final String [] PREFERENCE_PROFILES_PATH = { PREFERENCE_PROFILES };
	/**
	 * Each path lists element names from the root down to the element it identifies, and a branch
	 * in processXml runs only when isCurrentPath accepts that array.
	 */
	private  final String [] PREFERENCE_PROFILE_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE };
	private  final String [] BLACK_LIST_PERIOD_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , BLACK_LIST_PERIOD };
	private  final String [] BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , BLACK_LIST_QOE_TOO_LOW_PERIOD };
	private  final String [] DEFAULT_CONNECT_LAG_TIME_PATH = {  PREFERENCE_PROFILES ,PREFERENCE_PROFILE , DEFAULT_CONNECT_LAG_TIME };
	private  final String [] DEFAULT_CONNECT_RSSI_THRESHOLD_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_CONNECT_RSSI_THRESHOLD };
	private  final String [] MIN_CONNECT_RANKING_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , MIN_CONNECT_RANKING };

	/**
	 * QoE paths sit under DefaultQoEThreshold. The four child paths feed the latency, packetLoss,
	 * downloadSpeed and uploadSpeed fields, and QOE_PATH marks where those fields are combined.
	 */
	private  final String [] QOE_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_QOE_THRESHOLD , QOE };
	private  final String [] QOE_LATENCY_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_QOE_THRESHOLD , QOE , LATENCY };
	private  final String [] QOE_PACKET_LOSS_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_QOE_THRESHOLD , QOE , PACKET_LOSS };
	private  final String [] QOE_DOWNLOAD_SPEED_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_QOE_THRESHOLD , QOE , DOWNLOAD_SPEED };
	private  final String [] QOE_UPLOAD_SPEED_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_QOE_THRESHOLD , QOE ,UPLOAD_SPEED };

	private  final String [] DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE  , DEFAULT_DISCONNECT_RSSI_THRESHOLD } ;
	private  final String [] DEFAULT_DISCONNECT_LAG_TIME_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , DEFAULT_DISCONNECT_LAG_TIME };
	private  final String [] MAX_UPDATE_INTERVAL_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , MAX_UPDATE_INTERVAL };
	/**
	 * Both QoECheckInterval children are handled at start tags only, from their attributes; no
	 * element text is read for them.
	 */
	private  final String [] QOE_CHECK_INTERVAL_WIFI_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , QOE_CHECK_INTERVAL , WIFI_INTERVAL };
	private  final String [] QOE_CHECK_INTERVAL_CELLULAR_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , QOE_CHECK_INTERVAL , CELLULAR_INTERVAL };
	private  final String [] RECONNECTION_TIMEOUT_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , RECONNECTION_TIMEOUT };
	private  final String [] UPDATE_INTERVAL_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , UPDATE_INTERVAL };
	private  final String [] MOTION_TRACKING_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , MOTION_TRACKING };
	private  final String [] WIFI_POI_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , WIFI_POI };
	private  final String [] WIFI_POI_GEO_FENCE_RADIUS_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , WIFI_POI , GEO_FENCE_RADIUS };
	private  final String [] WIFI_POI_MAX_GEO_FENCES_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , WIFI_POI , MAX_GEO_FENCES };

	/**
	 * The ActiveInterfaceMonitoring parent carries an enabled attribute, each WiFi or Cellular
	 * child carries its own enabled attribute, and the threshold grandchildren carry integer text.
	 */
	private  final String [] AIM_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING };
	private  final String [] AIM_WIFI_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , WIFI };
	private  final String [] AIM_OUT_BYTES_THRESHOLD_WIFI_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , WIFI , OUT_BYTES_THRESHOLD };
	private  final String [] AIM_IN_BYTES_THRESHOLD_WIFI_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , WIFI , IN_BYTES_THRESHOLD };
	private  final String [] AIM_CELLULAR_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , CELLULAR };
	private  final String [] AIM_OUT_BYTES_THRESHOLD_CELLULAR_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , CELLULAR , OUT_BYTES_THRESHOLD };
	private  final String [] AIM_BYTES_THRESHOLD_CELLULAR_PATH = { PREFERENCE_PROFILES , PREFERENCE_PROFILE , ACTIVE_INTERFACE_MONITORING , CELLULAR , IN_BYTES_THRESHOLD };

	/**
	 * Profile under construction. It is set at a valid PreferenceProfile start tag and cleared
	 * after hand-off at its end tag, so while it is null every child branch that checks it does
	 * nothing.
	 */
	PreferenceProfile preferenceProfile  = null;

	/**
	 * Set at each QoE child's end tag even when no profile is open, and read together at the QoE
	 * end tag. They are never reset, so a QoE element lacking PacketLoss reuses the value from the
	 * previous QoE element, or 0 for the first one.
	 */
	private int latency;
	private int packetLoss;
	private int downloadSpeed;
	private int uploadSpeed;
	/**
	 * The AIM thresholds, like isAIMEnabled, are kept in fields between the child end tags
	 * and the end tag of the enclosing WiFi or Cellular element. Neither is reset between
	 * elements.
	 */
	private int aimInBytesThreshold;
	private int aimOutBytesThreshold;

	/**
	 * Root attributes held from the PreferenceProfiles start tag until its end tag, where the
	 * callback receives them.
	 */
	private String mDefaultProfile;
	private boolean mIsAllowModify;
	/**
	 * Must be non-null: it is called without a check at each profile end tag and at the root end
	 * tag.
	 */
	private PreferenceProfilesCallBack mCallBack = null;

	/**
	 * Assigned only while a profile is open; otherwise the value from an earlier WiFi or Cellular
	 * element remains.
	 */
	private boolean isAIMEnabled;
	/**
	 * Reassigned at each QoE start tag while a profile is open; at the QoE end tag it decides
	 * whether the thresholds go to WiFi or cellular.
	 */
	private String mediaType;
	/**
	 * Version attribute of the root, passed to the constructor of every profile that follows, so
	 * all profiles in one document share it.
	 */
	private String mVersion;

	/**
	 * Stores the callback that processXml reports to.
	 */
	public PreferenceProfilesXml(PreferenceProfilesCallBack cb){
		super();
		mCallBack = cb;
	}

	/**
	 * Null or empty input gives false with a warning naming the last element of path. Otherwise
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" give
	 * false without a warning.
	 */
	private boolean getAttributeBooleanValue(String value, String[] path){
		boolean result = false;
		try {
			if ( value != null && !value.equals("") )
				result = Boolean.parseBoolean(value);
			else
				Log.w(TAG, "Attribute for ", path[path.length -1], " is null");
		} catch (NumberFormatException e) {
			Log.w(TAG, "Exception: ", e.toString());
		}

		return result;
	}

	/**
	 * Parses attribute values and, at end tags, element text as a decimal int. Null or empty input
	 * gives 0 with a warning naming the path's last element, and text Integer.parseInt rejects
	 * gives 0 with the exception logged. For example "30" gives 30, while "30s", " 30" or
	 * "2147483648" give 0.
	 */
	private int getAttributeIntegerValue(String value, String[] path){

		int result = 0;
		try {
			if ( value != null && !value.equals("") )
				result = Integer.parseInt(value);
			else
				Log.w(TAG, "Attribute for ", path[path.length -1], " is null");
		} catch (NumberFormatException e) {
			Log.w(TAG, "Exception: ", e.toString());
		}

		return result;
	}

	/**
	 * Start tags read attributes and end tags read element text through getText, which is why
	 * every element whose value is its text is matched in the END_TAG branch. The method returns
	 * true whatever the event.
	 */
	@Override
	protected boolean processXml(XmlPullParser xmlPP) throws IOException,
			XmlPullParserException {

		int eventType = xmlPP.getEventType();
		switch(eventType){

			case XmlPullParser.START_TAG:
				
				// mVersion must be read here, before any profile start tag, because each profile
				// takes it in its constructor.
				if( isCurrentPath(PREFERENCE_PROFILES_PATH) )
				{
					mDefaultProfile = xmlPP.getAttributeValue( null, DEFAULT);
					mIsAllowModify = getAttributeBooleanValue(xmlPP.getAttributeValue( null, ALLOW_MODIFY), PREFERENCE_PROFILES_PATH);
					mVersion = xmlPP.getAttributeValue( null, VERSION);
				}
				else if( isCurrentPath(PREFERENCE_PROFILE_PATH) )
				{
					// Per XmlPullParser, an absent attribute yields null, which the check below
					// relies on.
					String profileID = xmlPP.getAttributeValue( null, ID);
					String name = xmlPP.getAttributeValue( null, NAME);
					String description = xmlPP.getAttributeValue( null, DESCRIPTION);
					String profileType = xmlPP.getAttributeValue(null, TYPE);

					// All four attributes are required. If any is missing, the error is logged and
					// preferenceProfile stays null, so this profile's children are skipped and
					// nothing is reported for it.
					if(profileID != null && name != null && description != null && profileType != null) {
						preferenceProfile = new PreferenceProfile(profileID , mVersion , name , description , profileType );
					} else {
						Log.e(TAG, String.format("Preference Profile has invalid one of basic values for id :: %s , name :: %s , description :: %s, type :: %s",
								profileID , name , description , profileType) );
					}
				}
				else if( isCurrentPath(QOE_CHECK_INTERVAL_WIFI_PATH) )
				{
					// The enabled flag is stored first and read back through getIsQoECheckWiFi.
					// Type and frequency are read only when it is true, so a disabled entry leaves
					// them untouched on the profile.
					if(preferenceProfile != null) {
						preferenceProfile.setIsQoECheckWiFiEnabled( getAttributeBooleanValue( xmlPP.getAttributeValue( null, ENABLE ) , QOE_CHECK_INTERVAL_WIFI_PATH ) );
						if( preferenceProfile.getIsQoECheckWiFi() ) {
							preferenceProfile.setSpeedTestModeOnWiFi( xmlPP.getAttributeValue("", TYPE));
							preferenceProfile.setQoECheckIntervalWiFi(getAttributeIntegerValue( xmlPP.getAttributeValue( null, FREQUENCY ), QOE_CHECK_INTERVAL_WIFI_PATH ));
						}
					}
				}
				else if( isCurrentPath(QOE_CHECK_INTERVAL_CELLULAR_PATH) )
				{
					if(preferenceProfile != null) {
						// Unlike the WiFi entry, the cellular enabled flag is not stored on the
						// profile. It only gates reading performOnBearerChange, type, cache and
						// CellularLatencyPercentage.
						if(getAttributeBooleanValue( xmlPP.getAttributeValue( null, ENABLE ), QOE_CHECK_INTERVAL_CELLULAR_PATH )) {
							preferenceProfile.setPerformSpeedTestOnBearerChangeFlag( getAttributeBooleanValue(xmlPP.getAttributeValue(null, PERFORM_ON_BEARER_CHANGE), QOE_CHECK_INTERVAL_CELLULAR_PATH));
							preferenceProfile.setSpeedTestModeOnCellular( xmlPP.getAttributeValue("", TYPE) );
							preferenceProfile.setQoECacheIntervalCellular( getAttributeIntegerValue( xmlPP.getAttributeValue( null, CACHE ), QOE_CHECK_INTERVAL_CELLULAR_PATH ));
							preferenceProfile.setCellularLatencyPercentage(getAttributeIntegerValue(xmlPP.getAttributeValue(null, CELlUAR_LATENCY_PERCENTAGE ), QOE_CHECK_INTERVAL_CELLULAR_PATH) );
						}
					}
				}
				else if( isCurrentPath(MOTION_TRACKING_PATH) )
				{
					if( preferenceProfile != null ) {
						preferenceProfile.setIsMotionTrackingEnabled(getAttributeBooleanValue( xmlPP.getAttributeValue( null, ENABLE ) , MOTION_TRACKING_PATH));

						// The flag attribute is read only when enabled is true.
						if(preferenceProfile.getIsMotionTrackingEnabled()) {
							preferenceProfile.setMotionTrackingFlag(getAttributeIntegerValue( xmlPP.getAttributeValue( null, FLAG ), MOTION_TRACKING_PATH ));
						}
					}
				}
				else if( isCurrentPath(WIFI_POI_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setIsWiFiPOIEnable(getAttributeBooleanValue( xmlPP.getAttributeValue( null, ENABLE ) , WIFI_POI_PATH));
				}
				else if( isCurrentPath(AIM_PATH) )
				{
					// Top-level enabled flag for interface monitoring, kept separate from the
					// per-interface flags read in the next two branches.
					if( preferenceProfile != null )
						preferenceProfile.setIsActiveInterfaceMonitoring(getAttributeBooleanValue(xmlPP.getAttributeValue(null, ENABLE), AIM_PATH));
				}
				else if( isCurrentPath(AIM_WIFI_PATH) )
				{
					// The flag is read at the start tag and used at the matching end tag, where it
					// becomes part of InterfaceMonitoringParams.
					if( preferenceProfile != null )
						isAIMEnabled = getAttributeBooleanValue(xmlPP.getAttributeValue(null, ENABLE), AIM_WIFI_PATH);
				}
				else if( isCurrentPath(AIM_CELLULAR_PATH) )
				{
					// Same as the WiFi child: isAIMEnabled is overwritten here and used at the
					// Cellular end tag.
					if( preferenceProfile != null )
						isAIMEnabled = getAttributeBooleanValue(xmlPP.getAttributeValue(null, ENABLE), AIM_CELLULAR_PATH);
				}
				else if( isCurrentPath(UPDATE_INTERVAL_PATH) )
				{
					// UpdateInterval is read twice: its media attribute here and its integer text
					// at its end tag.
					if( preferenceProfile != null )
						preferenceProfile.setUpdateMedia(xmlPP.getAttributeValue("", MEDIA));
				}
				else if( isCurrentPath(QOE_PATH) )
				{
					// Recorded for the QoE end tag, where it decides what the four collected
					// values become.
					if( preferenceProfile != null ) {
						mediaType = xmlPP.getAttributeValue(null, MEDIA);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				
				// Each branch below parses getText as an int through getAttributeIntegerValue, so
				// missing or non-numeric text stores 0.
				if( isCurrentPath(BLACK_LIST_PERIOD_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setBlackListPeriod(getAttributeIntegerValue(getText(), BLACK_LIST_PERIOD_PATH));
				}
				else if( isCurrentPath(BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setBlacklistQoETooLowPeriod(getAttributeIntegerValue(getText(), BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH));
				}
				else if( isCurrentPath(DEFAULT_CONNECT_LAG_TIME_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setDefaultConnectLagTime(getAttributeIntegerValue(getText(), DEFAULT_CONNECT_LAG_TIME_PATH));
				}
				else if( isCurrentPath(DEFAULT_CONNECT_RSSI_THRESHOLD_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setDefaultConnectRSSIThreshold(getAttributeIntegerValue(getText(), DEFAULT_CONNECT_RSSI_THRESHOLD_PATH));
				}
				else if( isCurrentPath(MIN_CONNECT_RANKING_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setMinConnectRanking(getAttributeIntegerValue(getText(), MIN_CONNECT_RANKING_PATH));
				}
				else if( isCurrentPath(QOE_LATENCY_PATH) )
				{
					// QoE children are stored without checking preferenceProfile; they are used
					// only at the QoE end tag, which does check it.
					latency = getAttributeIntegerValue(getText(), QOE_LATENCY_PATH);
				}
				else if( isCurrentPath(QOE_PACKET_LOSS_PATH) )
				{
					packetLoss = getAttributeIntegerValue(getText(), QOE_PACKET_LOSS_PATH);
				}
				else if( isCurrentPath(QOE_DOWNLOAD_SPEED_PATH) )
				{
					downloadSpeed = getAttributeIntegerValue(getText(), QOE_DOWNLOAD_SPEED_PATH);
				}
				else if( isCurrentPath(QOE_UPLOAD_SPEED_PATH) )
				{
					uploadSpeed = getAttributeIntegerValue(getText(), QOE_UPLOAD_SPEED_PATH);
				}
				else if ( isCurrentPath(QOE_PATH) )
				{
					// Example: media "wifi" with Latency 150, PacketLoss 5, DownloadSpeed 2000 and
					// UploadSpeed 500 builds ConnectionThresholds(150, 5, 2000, 500) for WiFi.
					// Media "WiFi" matches neither value because equals is case-sensitive, so only
					// a warning is logged.
					if( preferenceProfile != null ) {
						if(mediaType != null) {
							if(mediaType.equals(SMALL_WIFI)) {
								ConnectionThresholds qoEWiFiParam = new ConnectionThresholds(latency, packetLoss, downloadSpeed, uploadSpeed);
								Log.i(TAG, "SMCQoEParams for WiFi ", qoEWiFiParam.toString());
								preferenceProfile.setQoEWiFiParam(qoEWiFiParam);
							} else if(mediaType.equals(SMALL_CELLULAR)) {
								ConnectionThresholds qoECellularParam = new ConnectionThresholds(latency, packetLoss, downloadSpeed, uploadSpeed);
								Log.i(TAG, "SMCQoEParams for Cellular ", qoECellularParam.toString());
								preferenceProfile.setQoECellularParam(qoECellularParam);
							} else {
								Log.w(TAG, "Wrong media type set for QoE ", mediaType);
							}
						} else {
							// Reached when the QoE start tag had no media attribute; the collected
							// values are then not stored anywhere.
							Log.w(TAG, "Wrong media type set for QoE ", mediaType);
						}
					}
				}
				else if( isCurrentPath(DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setDefaultDisconnectRSSIThreshold(getAttributeIntegerValue(getText(), DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH));
				}
				else if( isCurrentPath(DEFAULT_DISCONNECT_LAG_TIME_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setDefaultRSSIDisconnectLagTime(getAttributeIntegerValue(getText(), DEFAULT_DISCONNECT_LAG_TIME_PATH));
				}
				else if( isCurrentPath(MAX_UPDATE_INTERVAL_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setMaxUpdateInterval(getAttributeIntegerValue(getText(), MAX_UPDATE_INTERVAL_PATH));
				}
				else if( isCurrentPath(RECONNECTION_TIMEOUT_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setReconnectionTimeout(getAttributeIntegerValue(getText(), RECONNECTION_TIMEOUT_PATH));
				}
				else if( isCurrentPath(UPDATE_INTERVAL_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setUpdateInterval(getAttributeIntegerValue(getText(), UPDATE_INTERVAL_PATH));
				}
				else if( isCurrentPath(WIFI_POI_GEO_FENCE_RADIUS_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setPOIGeoFenceRadius(getAttributeIntegerValue(getText(), WIFI_POI_GEO_FENCE_RADIUS_PATH));
				}
				else if( isCurrentPath(WIFI_POI_MAX_GEO_FENCES_PATH) )
				{
					if( preferenceProfile != null )
						preferenceProfile.setPOIMaxGeoFences(getAttributeIntegerValue(getText(), WIFI_POI_MAX_GEO_FENCES_PATH));
				}
				else if( isCurrentPath(AIM_OUT_BYTES_THRESHOLD_WIFI_PATH) )
				{
					// WiFi thresholds wait in these shared fields until the WiFi end tag builds
					// the params from them.
					aimOutBytesThreshold = getAttributeIntegerValue(getText(), AIM_OUT_BYTES_THRESHOLD_WIFI_PATH);
				}
				else if( isCurrentPath(AIM_IN_BYTES_THRESHOLD_WIFI_PATH) )
				{
					aimInBytesThreshold = getAttributeIntegerValue(getText(), AIM_IN_BYTES_THRESHOLD_WIFI_PATH);
				}
				else if( isCurrentPath(AIM_WIFI_PATH) )
				{
					// The params object is built from whatever the fields hold now, even without
					// an open profile, but it is stored only if one exists.
					InterfaceMonitoringParams aimParameters = new InterfaceMonitoringParams(isAIMEnabled, aimOutBytesThreshold, aimInBytesThreshold);
					if( preferenceProfile != null )
						preferenceProfile.setAIMForWiFi(aimParameters);
				}
				else if( isCurrentPath(AIM_OUT_BYTES_THRESHOLD_CELLULAR_PATH) )
				{
					// Cellular thresholds reuse the same two fields, so a Cellular element with
					// only one threshold child keeps the other value from the WiFi element before
					// it.
					aimOutBytesThreshold = getAttributeIntegerValue(getText(), AIM_OUT_BYTES_THRESHOLD_CELLULAR_PATH);
				}
				else if( isCurrentPath(AIM_BYTES_THRESHOLD_CELLULAR_PATH) )
				{
					aimInBytesThreshold = getAttributeIntegerValue(getText(), AIM_BYTES_THRESHOLD_CELLULAR_PATH);
				}
				else if( isCurrentPath(AIM_CELLULAR_PATH) )
				{
					// The thresholds used here are the values last parsed from a threshold child.
					InterfaceMonitoringParams aimParameters = new InterfaceMonitoringParams(isAIMEnabled, aimOutBytesThreshold, aimInBytesThreshold);
					if( preferenceProfile != null )
						preferenceProfile.setAIMForCellular(aimParameters);
				}
				else if(isCurrentPath(PREFERENCE_PROFILE_PATH))
				{
					// Reports a new PreferenceProfile constructed from the parsed one, then clears
					// the field so settings arriving before the next valid profile start tag are
					// ignored.
					if( preferenceProfile != null ) {
						Log.i(TAG, "adding preference profile id ", preferenceProfile.getID());
						mCallBack.addPreferenceProfile(new PreferenceProfile(preferenceProfile));
						preferenceProfile = null;
					}
				}
				else if( isCurrentPath( PREFERENCE_PROFILES_PATH) )
				{
					// Runs after every profile has been reported, since the root closes last.
					// mDefaultProfile is null if the root had no default attribute, and it is
					// passed on as it is.
					Log.i(TAG, "Set the default preference profile id = ", mDefaultProfile);
					mCallBack.setDefaultPreferenceProfile(mDefaultProfile);
					mCallBack.setAllowModifyFlag(mIsAllowModify);
				}

				break;
			default:
		}
		// Returned for every event, including unmatched elements and events that fall to the
		// default case.
		return true;
	}
}
