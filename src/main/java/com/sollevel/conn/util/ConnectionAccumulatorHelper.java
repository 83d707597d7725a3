/*
 * Builds and tracks the "ConnectionInfo" accumulator that records one connection attempt. A single
 * shared instance holds the active accumulator. setActiveAccumulator registers it in the
 * DataAccumulator store under "ConnectionInfo". The state callbacks either activate an accumulator
 * (onConnectingState, onMdsConnectedState) or serialize the current one (onIdleState,
 * onMdsExitState). setConnectionInfo fills a caller's accumulator with identity, timing, a nested
 * connectionFlow record and a NetworkInfo record. The disconnect time methods write into the
 * active accumulator, so one must have been set before they are called.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.ConversionUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.util.Util;

import java.util.Locale;

public class ConnectionAccumulatorHelper
{
	/**
	 * States that getAccumulator distinguishes. Only AMION_RETRY, AMION_DEFERRED and
	 * MDS_CONNECTION_REQUEST produce an accumulator there; the other two states yield null.
	 */
	public static enum AccumulatorState {
		INHERITED_CONNECTION,
		CONNECTION_REQUEST,
		AMION_RETRY,
		MDS_CONNECTION_REQUEST,
		AMION_DEFERRED
	}
	
	/**
	 * Shared store in which the active accumulator is registered and through which it is
	 * serialized.
	 */
	private DataAccumulator mDataAccumulator;
	/**
	 * Accumulator that receives disconnect times. It stays null until setActiveAccumulator or a
	 * state callback sets it.
	 */
	private OMAccumulator mActiveAccumulator;
	private Context mContext;
	private static ConnectionAccumulatorHelper mInstance;
	private static final String TAG = "ConnectionAccumulatorHelper";
	
	private ConnectionAccumulatorHelper(Context context) 
	{
		mDataAccumulator = DataAccumulator.getInstance();
		mContext = context;
	}
	
	/**
	 * Returns the protocol from the network record's EAP config. It returns an empty string when
	 * the record or its EAP config is missing, which leaves any earlier accessProcedure in place
	 * in updateAuthMethodInfo.
	 */
	private String getAccessProcedure (WiFiNetwork network)
	{
		String accessProcedure = "";
		IpassNwRecord nw_rec = network.mNwRec;
		if (nw_rec != null && nw_rec.getEapConfig() != null) {
			accessProcedure = network.mNwRec.getEapConfig().getProtocol();	
		}
		return accessProcedure;
	}

	/**
	 * Creates the instance on the first call. Later calls return it and ignore their context
	 * argument.
	 */
	public static ConnectionAccumulatorHelper getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new ConnectionAccumulatorHelper(context);
		return mInstance;
	}
	
	/**
	 * Persists whatever accumulator is currently active through the shared store.
	 */
	private void serializeAccumulator()
	{
		mDataAccumulator.serializeAccumulator(mContext, mActiveAccumulator);
	}
	
	/**
	 * Maps the mode to "auto" for AUTO_CONN, "user" for USER_CONN and "other" for every other
	 * mode. It writes that value as both connectReason and source into both accumulators; for
	 * example, USER_CONN gives connectReason=user and source=user.
	 */
	private void setConnectReasonParams (EnumConnectionMode connectMode, OMAccumulator accumulator, OMAccumulator flowAccumulator)
	{
		String mode = "other";
		switch (connectMode) {
			case AUTO_CONN:
				mode = "auto";
				break;
			case USER_CONN:
				mode = "user";
				break;
		}
		// The same leaf object is added to both accumulators.
		OMLeafAccumulator param = new OMLeafAccumulator("connectReason", mode);
		accumulator.addLeafAccumulator(param);
		flowAccumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("source", mode);
		accumulator.addLeafAccumulator(param);
		flowAccumulator.addLeafAccumulator(param);
	}
	
	/**
	 * Append sessionId to connectionInfo and connectionFlow accumulators.
	 * Either accumulator may be null, in which case it is skipped.
	 */
	public void addSessionId(OMAccumulator connectionInfo, OMAccumulator connectionFlow,
			String sessionId)
	{
		OMLeafAccumulator param;
		if (connectionInfo != null) {
			param = new OMLeafAccumulator("baseSessionId", sessionId);
			connectionInfo.addLeafAccumulator(param);
		}
		if (connectionFlow != null) {
			param = new OMLeafAccumulator("baseSessionId", sessionId);
			connectionFlow.addLeafAccumulator(param);
		}
	}

	/**
	 * Create a new accumulator depending on the given state.
	 * @param state
	 * @return newAccumulator
	 */
	public OMAccumulator getAccumulator(AccumulatorState state)
	{
		Log.i(TAG, "Creating accumulator for ", state);
		OMAccumulator newAccumulator = null;
		// The outgoing accumulator is serialized first so its data is kept before a fresh one
		// replaces it, both as the active accumulator and in the store.
		if (state == AccumulatorState.AMION_RETRY || state == AccumulatorState.AMION_DEFERRED) {
			serializeAccumulator();
			newAccumulator = new OMAccumulator("ConnectionInfo");
			setActiveAccumulator(newAccumulator);
		} 
		else if (state == AccumulatorState.MDS_CONNECTION_REQUEST) {
			newAccumulator = new OMAccumulator("ConnectionInfo");
		}
		return newAccumulator;
	}
	
	public OMAccumulator getActiveAccumulator()
	{
		return mActiveAccumulator;
	}
	
	public void onConnectingState(OMAccumulator activeAccumulator) 
	{
		setActiveAccumulator(activeAccumulator);
	}
	
	public void onIdleState()
	{
		serializeAccumulator();
	}

	public void onMdsConnectedState(OMAccumulator activeAccumulator) 
	{
		setActiveAccumulator(activeAccumulator);
	}
	
	public void onMdsExitState()
	{
		serializeAccumulator();
	}
	
	/**
	 * Keeps the field and the store's "ConnectionInfo" entry pointing at the same accumulator, so
	 * later serialization writes what the store holds.
	 */
	public void setActiveAccumulator(OMAccumulator acc)
	{
		mActiveAccumulator = acc;
		mDataAccumulator.replaceAccumulator("ConnectionInfo", mActiveAccumulator);
	}
	
	/**
	 * Set connection information for the given network.
	 * @param wifi network
	 * @param connectMode
	 * @param context
	 * @param accumulator
	 * @param sessionId
	 */
	public void setConnectionInfo (WiFiNetwork wifi, EnumConnectionMode connectMode, Context context, 
			OMAccumulator accumulator, String sessionId) 
	{
		UserPref pref = UserPref.getInstance(context);
		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
		String uid = pref.getUserName();
		String domain = pref.getDomain();
		String cid = appPrefs.getClientID();
		
		// Assumes a non-null domain. A user "u1" with domain "dom" is recorded as "u1@dom".
		if (domain.length() > 0) 
			uid += ("@" + domain);
		
		// The nested connectionFlow accumulator receives a subset of the same values, some of them
		// as shared leaf objects.
		OMAccumulator connectionFlowAccumulator = new OMAccumulator("connectionFlow");
		accumulator.addAccumulator(connectionFlowAccumulator);

		OMLeafAccumulator param = new OMLeafAccumulator("DeviceTime", TimeUtil.getCurrentDeviceTime());
		accumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("ConnectionStartTime", TimeUtil.getCurrentTime());
		accumulator.addLeafAccumulator(param);
		// The start time is stored both as formatted text and as epoch milliseconds.
		param = new OMLeafAccumulator("ConnectionStartMillis", Long.toString(System.currentTimeMillis()));
		accumulator.addLeafAccumulator(param);

		// The session id is recorded only for modes other than OS_CONN and UNINITIALIZED, and only
		// when it is non-empty. A null mode passes this check.
		if (connectMode != EnumConnectionMode.OS_CONN && connectMode != EnumConnectionMode.UNINITIALIZED &&
				!StringUtil.isNullOrEmpty(sessionId))
			addSessionId(accumulator, connectionFlowAccumulator, sessionId);

		// Falls back to the client ID when there is no user name, so client ID "42" gives userId
		// "cid-42". An empty user name with a non-empty domain already became "@dom" and skips
		// this fallback.
		if (StringUtil.isNullOrEmpty(uid)) {
			uid = String.format("cid-%s", cid);
		}
		param = new OMLeafAccumulator("sdkVersion", Util.getSDKVersion());
		accumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("userId", uid);
		accumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("clientId", cid);
		accumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("timestamp", pref.getClientIDTimestamp());
		accumulator.addLeafAccumulator(param);
		// A null mode omits the Mode leaf here and the connect reason leaves at the end.
		if (connectMode != null) {
			param = new OMLeafAccumulator("Mode", connectMode.toString());
			accumulator.addLeafAccumulator(param);
		}

		OMAccumulator networkInfo = new OMAccumulator("NetworkInfo");
		
		// Get MAC info
		OMWifiInfo omInfo = ConnectionManagerSM.getInstance(mContext).getWifiConnectionInfo();
		String macAddress = null;
		if (omInfo != null) {
			macAddress = omInfo.getMacAddress();
			if (macAddress != null)
				macAddress = macAddress.toLowerCase(Locale.ENGLISH);
		}
		param = new OMLeafAccumulator("clientMacAddress", macAddress);
		networkInfo.addLeafAccumulator(param);
		
		// directoryId and ssid are shared leaves in both NetworkInfo and connectionFlow. The BSSID
		// is stored as accessPointMacAddress in NetworkInfo and as bssid in connectionFlow.
		param = new OMLeafAccumulator("directoryId", wifi.getDirID());
		networkInfo.addLeafAccumulator(param);
		connectionFlowAccumulator.addLeafAccumulator(param);
		param = new OMLeafAccumulator("ssid", wifi.mSsid);
		networkInfo.addLeafAccumulator(param);
		connectionFlowAccumulator.addLeafAccumulator(param);
		String bssid = wifi.mBssid;
		if (bssid != null) {
			bssid = bssid.toLowerCase(Locale.ENGLISH);
		}
		param = new OMLeafAccumulator("accessPointMacAddress", bssid);
		networkInfo.addLeafAccumulator(param);
		connectionFlowAccumulator.addLeafAccumulator(new OMLeafAccumulator("bssid", bssid));
		
		String encryptionMode;
		// When isIpassIdentifiedNetwork() is true, the security mode comes from the network
		// record. Otherwise it is converted from the scan's Android security value.
		if (wifi.isIpassIdentifiedNetwork()) {
			encryptionMode = wifi.mNwRec.getSecurityMode();
		} else {
			encryptionMode = WiFiNetwork.android2ipassWifiEncryption(wifi.mSecurity);
		}
		
		param = new OMLeafAccumulator("securityMode", encryptionMode);
		networkInfo.addLeafAccumulator(param);
        param = new OMLeafAccumulator("signalStrength", String.valueOf(wifi.mSignalLevel));
        networkInfo.addLeafAccumulator(param);
        
        // Both the raw signal level and its percentage conversion are recorded.
        int signalPercentage = ConversionUtil.convertWifiDbmToPercentage(wifi.mSignalLevel);
        networkInfo.addLeafAccumulator(new OMLeafAccumulator("signalPercentage", String.valueOf(signalPercentage)));

		// Auth details are added only for networks with a record that are not exclusive.
		if (wifi.mNwRec != null && !wifi.isExclusive())
			updateAuthMethodInfo(wifi, connectionFlowAccumulator, networkInfo);
		
		// NetworkInfo is attached to the parent only after it is filled.
		accumulator.addAccumulator(networkInfo);

		if (connectMode != null) 
			setConnectReasonParams(connectMode, accumulator, connectionFlowAccumulator);
	}
	
	/**
	 * Requires an active accumulator. If no DisconnectStartTime was recorded, it is set to now so
	 * every end time has a start. The end time and its milliseconds are always appended.
	 */
	public void setDisconnectEndTime()
	{
		OMLeafAccumulator args = null;
		OMAccumulator accumulator = mActiveAccumulator; 
		
		String dcStartTime = accumulator.getValue("DisconnectStartTime");
		if (StringUtil.isNullOrEmpty(dcStartTime)) {
			args = new OMLeafAccumulator("DisconnectStartTime", TimeUtil.getCurrentTime());
			accumulator.addLeafAccumulator(args);
		}
		args = new OMLeafAccumulator("DisconnectEndTime", TimeUtil.getCurrentTime());
		accumulator.addLeafAccumulator(args);
		args = new OMLeafAccumulator("DisconnectEndTimeMillis", Long.toString(System.currentTimeMillis()));
		accumulator.addLeafAccumulator(args);
	}
	
	/**
	 * Requires an active accumulator. Each call appends another DisconnectStartTime leaf.
	 */
	public void setDisconnectStartTime()
	{
		OMLeafAccumulator args = new OMLeafAccumulator("DisconnectStartTime", TimeUtil.getCurrentTime());
		mActiveAccumulator.addLeafAccumulator(args);
	}

	/**
	 *  Updates the connectionFlow and networkInfo accumulators with the network's AuthMethod,
	 *  and the networkInfo accumulator with its AccessProcedure.
	 * @param wifi network
	 * @param connectionFlow map associated with connection flow
	 * @param networkInfo map associated with networkInfo
	 */
	public void updateAuthMethodInfo(WiFiNetwork wifi, 
									 OMAccumulator connectionFlow,
									 OMAccumulator networkInfo)

	{
		// Starts from the record's values, with null turned into "". For EAP-capable networks the
		// auth method becomes "8021x" and the access procedure comes from the EAP config protocol.
		String accessProc = StringUtil.null2Empty(wifi.mNwRec.getAccessProcedure());
		String authMethod = StringUtil.null2Empty(wifi.mNwRec.getAuthMethod());
		if (wifi.supportsEap()) {
			accessProc = getAccessProcedure(wifi);
			authMethod = "8021x";
		}
		// Any earlier authMethod is removed from both accumulators before the new shared leaf is
		// added, so repeated calls replace the value.
		if (!StringUtil.isNullOrEmpty(authMethod)) {
			networkInfo.removeAccumulator("authMethod");
			connectionFlow.removeAccumulator("authMethod");
			OMLeafAccumulator param = new OMLeafAccumulator("authMethod", authMethod);
			connectionFlow.addLeafAccumulator(param);
			networkInfo.addLeafAccumulator(param);
		}
		// An empty access procedure leaves the existing entry untouched.
		if (!StringUtil.isNullOrEmpty(accessProc)) {
			networkInfo.removeAccumulator("accessProcedure");
			networkInfo.addLeafAccumulator(new OMLeafAccumulator("accessProcedure", accessProc));
		}
	}

}
