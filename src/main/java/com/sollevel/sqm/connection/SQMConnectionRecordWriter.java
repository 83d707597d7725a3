/*
 * Turns the values held in an OMAccumulator tree into SQM Wi-Fi connection records and hands them
 * to SQMDataCollector. createWifiStartRecord fills the shared mSqmWifiRecord from the top-level
 * accumulator and its NetworkInfo child, and collects DHCP, AmIOn and auth traces into
 * mDiagnosticsRecord. It then writes one record for each child of the Authentication accumulator,
 * or a single record when there is none. The stop path reuses the same mSqmWifiRecord and lays
 * stop-stage fields over whatever an earlier call left in it, while getWifiStopRecord builds a
 * fresh record and returns its formatted text instead of writing it. The ISQMDiagnosticsHelper
 * methods let other code push traces and a reply message into this shared state between writes.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.util.Base64;

import com.sollevel.R;
import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.sqm.ISQMDiagnosticsHelper;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.util.ConversionUtil;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and writes the SQM Wi-Fi connection records (start and stop stages)
 * and collects the diagnostics traces attached to them.
 */
class SQMConnectionRecordWriter implements ISQMDiagnosticsHelper
{
	private static final String TAG = "SMC.SQMConnectionRecordWriter";

	/**
	 * Used for the singletons looked up on every build (ConnectionManagerSM, Config, UserPref,
	 * ApplicationPrefs, SQMDataCollector), for the location permission check and for formatting.
	 */
	private Context mContext;
	/**
	 * The start path, the stop path and setGisReplyMessage all share this one record, and
	 * attributes stay in it until overwritten or until addCommonFields calls clear(), so the order
	 * of calls decides what each write contains.
	 */
	private SQMWifiConnectionRecord mSqmWifiRecord;
	/**
	 * Traces build up here between writes; writeWifiStartRecord empties it after each start
	 * record, so traces gathered before the authentication loop reach only the first attempt's
	 * record.
	 */
	private SQMDiagnosticsRecord mDiagnosticsRecord;

	/**
	 * Delimiters that addCDataTags puts around each chunk of the reply message.
	 */
	private static final String CDataStart = "<![CDATA[";
	private static final String CDataEnd = "]]>";	

	SQMConnectionRecordWriter(Context context)
	{
		mDiagnosticsRecord = new SQMDiagnosticsRecord();
		mSqmWifiRecord = new SQMWifiConnectionRecord();
		mContext = context;
	}
	
	/** update the SessionEvents : Acquiring an IP Address */
	private void addAcquiringIPTrace(OMAccumulator oma)
	{
		// Each DHCPInfo child gives one acquiring-IP trace; a null list or null entries are
		// skipped rather than failing the whole record.
		List<OMAccumulator> dhcpInfoList = oma.getAllAccumulators("DHCPInfo");

		if (dhcpInfoList != null)
		{		
			for (OMAccumulator d : dhcpInfoList)
			{
				if (d != null)
				{
					addAcquiringIPTrace(d.getValue("NIC"),
								d.getValue("DNS1"),
								d.getValue("DHCP"),
							    d.getValue("Gateway"));
				}
			}
		}
	}

	private void addAcquiringIPTrace(String nic, String dnsServers, String dhcpServer, String gatewayAddresses)
	{
		mDiagnosticsRecord.addAcquiringIPTrace(nic, dnsServers, dhcpServer, gatewayAddresses);
	}

	/** update the SessionEvents : Call AmIOn */
	private void addAmIOnTrace(OMAccumulator oma)
	{		
		List<OMAccumulator> list = oma.getAllAccumulators("AmIOnTrace");
		if (list != null)
		{
			for (OMAccumulator l : list)
			{
				if (l != null)
				{
					addAmIOnTrace( 	l.getValue("URL"),
									l.getValue("UserAgent"),
								    l.getValue("ResponseData"),
								    NumberUtil.getInteger(l.getValue("StatusCode")),
								    Boolean.parseBoolean(l.getValue("ProxyUsed")));
				}
			}
		}	
	}

	@Override
	public void addAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean proxyUsed)
	{
		ConnectionManagerSM cmsm = ConnectionManagerSM.getInstance(mContext);

		// The trace is classed by the connection state at the time of this call, not by when the
		// probe ran; if Wi-Fi is neither connected, awaiting login nor logging in, the trace is
		// dropped.
		if (cmsm.isWifiConnected())
		{
			// If the Wifi is connected, it means the authentication was successful
			addPostAuthAmIOnTrace(url, userAgent, responseData, statusCode, proxyUsed);
		}
		else if (cmsm.isWifiRequiresLogin() || cmsm.isLoggingIn())
		{
			// If the Wifi requires login or is in the state of attempting
			// authentication, it is prior to authentication
			addPreAuthAmIOnTrace(url, userAgent, responseData, statusCode, proxyUsed);
		}
	}

	private void addPreAuthAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean proxyUsed)
	{
		mDiagnosticsRecord.addPreAuthAmIOnTrace(url, userAgent, responseData, statusCode, proxyUsed);
	}

	private void addPostAuthAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean proxyUsed)
	{
		mDiagnosticsRecord.addPostAuthAmIOnTrace(url, userAgent, responseData, statusCode, proxyUsed);
	}

	/** update the SessionEvents : Contact the Authentication Directory */
	private void addAuthData(OMAccumulator oma, SQMWifiConnectionRecord scr, AbstractAccumulator authAcc, String ssid)
	{
		try
		{
			// Called once per authentication attempt: it overwrites this attempt's fields on scr
			// and appends its login URL, poll, auth and error traces before the error check below
			// decides whether diagnostics are attached.
			if (authAcc != null && authAcc instanceof OMAccumulator)
			{
				OMAccumulator authenticationAccumulator = (OMAccumulator)authAcc;
				addAuthFields(scr, authenticationAccumulator, oma, ssid);
				addAuthLoginURLTrace(authenticationAccumulator);
				addAuthLoginPollTrace(authenticationAccumulator);
				addAuthTrace(authenticationAccumulator);
				addErrorTrace(authenticationAccumulator);

				// Only include diagnostics record if an error occured
				if (mDiagnosticsRecord.hasError())
				{
					String sessionEventsTrace = mDiagnosticsRecord.toString();
					if (sessionEventsTrace.length() > 0)
					{
						scr.setAttribute("connectionDiagnostics", sessionEventsTrace);
					}
				}
			}
			else
			{
				Log.e(TAG, "Invalid AuthAccumulator");
			}
		} catch (Exception e)
		{
			// Any failure is logged and swallowed, so the caller still writes the record with
			// whatever fields were set before the exception.
			Log.e(TAG, e.getMessage());
		}
	}

	/** update the SessionEvents : login URL trace */
	private void addAuthLoginURLTrace(OMAccumulator oma)
	{
		// The URLs are read, but addAuthLoginUrlTrace records nothing, so these entries never
		// reach the diagnostics record.
		List<OMAccumulator> list = oma.getAllAccumulators("AuthLoginURLTrace");
		if (list != null)
		{		
			for (OMAccumulator l : list)
			{
				if (l != null)
				{	
					addAuthLoginUrlTrace(l.getValue("URL"));
				}			
			}
		}		
	}

	@Override
	public void addAuthLoginUrlTrace(String url)
	{
		// SessionEvents is not supported currently
	}

	/** update the SessionEvents : Discovering Authentication Services */
	private void addAuthTrace(OMAccumulator oma)
	{
		// Used both on the top-level accumulator by createWifiStartRecord and on each attempt by
		// addAuthData, so AuthTrace children at either level are recorded.
		List<OMAccumulator> list = oma.getAllAccumulators("AuthTrace");
		if (list != null)
		{		
			for (OMAccumulator l : list)
			{
				if (l != null)
				{	
					addAuthenticationTrace(l.getValue("AuthMethod"),
										   l.getValue("DirID"),
										   l.getValue("UserAgent"));
				}		
			}
		}
	}

	/** update the SessionEvents : Discovering Authentication Services */
	private void addAuthenticationTrace(String authMethod, String dirId, String userAgent)
	{
		mDiagnosticsRecord.addAuthenticationTrace(authMethod, dirId, userAgent);
	}


	/** update the SessionEvents : Checking captive portal */
	@Override
	public void addAuthDiscoveryAttemptTrace(String method, String portalUrl)
	{
		mDiagnosticsRecord.addAuthDiscoveryAttemptTrace(method, portalUrl);
	}

	private void addAuthLoginPollTrace(OMAccumulator oma)
	{
		List<OMAccumulator> list = oma.getAllAccumulators("AuthLoginPollTrace");
		if (list != null)
		{
			for (OMAccumulator l : list)
			{
				if (l != null)
				{
					addAuthLoginPollTrace(l.getValue("URL"),
										  l.getValue("Resp"));
				}
			}
		}	
	}

	@Override
	public void addAuthLoginPollTrace(String url, String resp)
	{
		mDiagnosticsRecord.addAuthLoginPollTrace(url, resp);
	}

	/** update the SessionEvents : error trace */
	@Override
	public void addErrorTrace(String errCode, String errDetail)
	{
		mDiagnosticsRecord.addErrorTrace(errCode, errDetail);
	}

	private void addErrorTrace(OMAccumulator oma)
	{
		// Runs last among the trace steps in addAuthData, so this attempt's error traces are
		// already in mDiagnosticsRecord when hasError is checked there.
		List<OMAccumulator> list = oma.getAllAccumulators("ErrorTrace");
		if (list != null)
		{		
			for (OMAccumulator l : list)
			{
				if (l != null)
				{	
					addErrorTrace(l.getValue("Code"),
								  l.getValue("Detail"));
				}			
			}
    	}
	}

	private void addAuthFields(SQMWifiConnectionRecord scr, OMAccumulator authAcc, OMAccumulator baseAcc, String ssid)
	{
		// Replaces the accessProcedure, authMethod and directoryId values taken from NetworkInfo
		// with this attempt's own values.
		addNwRecordInfo(scr, authAcc);
		String connectionStatus = authAcc.getValue("connectionStatus");
		scr.setAttribute("connectionStatus", connectionStatus);

		// The result is logged with the SSID as well as stored, so the logged code matches the one
		// written.
		String connectionStatusCode = getConnectionStatusCode(authAcc, baseAcc);
		scr.setAttribute("connectionStatusCode", connectionStatusCode);
		scr.setAttribute("endTime", authAcc.getValue("ConnectionEndTime"));
		
		logSQMCode(connectionStatusCode, ssid);

		String loginUrl = authAcc.getValue("loginUrl");
		if (!StringUtil.isNullOrEmpty(loginUrl))
		{
			// The login URL is stored Base64-encoded. A null or empty value is written as an empty
			// string, so no earlier attempt's URL survives on the shared record.
			loginUrl = encodeURL(loginUrl);
			scr.setAttribute("loginUrl", loginUrl);
		}
		else
		{
			scr.setAttribute("loginUrl", "");
		}

		// Same rule as loginUrl for this field and the two below: a missing value becomes an empty
		// string, which overwrites the previous attempt's value.
		String locationId = authAcc.getValue("locationId");
		if (!StringUtil.isNullOrEmpty(locationId))
		{
			scr.setAttribute("locationId", locationId);
		}
		else
		{
			scr.setAttribute("locationId", "");
		}

		String locationDescription = authAcc.getValue("locationDescription");
		if (!StringUtil.isNullOrEmpty(locationDescription))
		{
			scr.setAttribute("locationDescription", locationDescription);
		}
		else
		{
			scr.setAttribute("locationDescription", "");
		}

		String loginString = authAcc.getValue("NAIString");
		if (!StringUtil.isNullOrEmpty(loginString))
		{
			scr.setAttribute("loginString", loginString);
		}
		else
		{
			scr.setAttribute("loginString", "");
		}

		// sessionId is copied as read, without the empty-string fallback used for the fields
		// above.
		scr.setAttribute("sessionId", authAcc.getValue("sessionId"));
	}

	private void addLocationFields(SQMWifiConnectionRecord scr, String location, String source)
	{
		scr.setAttribute("latlong", location);
		scr.setAttribute("source", source);
	}

	private void addNetworkInfoFields(SQMWifiConnectionRecord scr, OMAccumulator oma, WiFiNetwork wn)
	{
		OMAccumulator netInfoAccumulator = oma.getAccumulator("NetworkInfo");

		// Without NetworkInfo none of the network fields or the link trace are set, but
		// createWifiStartRecord still goes on to write the record.
		if (netInfoAccumulator == null)
		{
			Log.e(TAG, "NetworkInfoAccumulator is null!");
			return;
		}

		scr.setAttribute("clientMacAddress", netInfoAccumulator.getValue("clientMacAddress"));
		scr.setAttribute("accessPointMacAddress", wn.mBssid);
		scr.setAttribute("securityMode", netInfoAccumulator.getValue("securityMode"));
		String ssid = netInfoAccumulator.getValue("ssid");		
		// If NetworkInfo has no SSID, the SSID reported by the WiFiNetwork is used instead.
		if (StringUtil.isNullOrEmpty(ssid) && wn != null)
		{
			ssid = wn.getSSID();
		}

		scr.setAttribute("ssid", ssid);
		// The record gets the signal converted to a percentage by ConversionUtil, while the link
		// trace below keeps the raw level.
		scr.setAttribute("signalStrength", String.valueOf(ConversionUtil.convertWifiDbmToPercentage(wn.getSignalLevel())));

		// Add a link trace to the SessionEvents attribute
		mDiagnosticsRecord.addLinkTrace(ssid, wn.getSignalLevel(),
				netInfoAccumulator.getValue("securityMode"), wn.mBssid);

		// These three values hold only until an authentication attempt is processed, because
		// addNwRecordInfo overwrites them for each attempt.
		scr.setAttribute("accessProcedure", netInfoAccumulator.getValue("accessProcedure"));
		scr.setAttribute("authMethod", netInfoAccumulator.getValue("authMethod"));
		scr.setAttribute("directoryId", netInfoAccumulator.getValue("directoryId"));
	}

	private void addNwRecordInfo(SQMWifiConnectionRecord scr, OMAccumulator oma)
	{
		scr.setAttribute("accessProcedure", oma.getValue("accessProcedure"));
		scr.setAttribute("authMethod", oma.getValue("authMethod"));
		scr.setAttribute("directoryId", oma.getValue("directoryId"));
	}

	private void addWiFiDetailsFields(SQMWifiConnectionRecord scr, OMAccumulator oma)
	{
		scr.setAttribute("linkSpeed", oma.getValue("linkSpeed"));
		scr.setAttribute("frequency", oma.getValue("frequency"));
	}

	private void addCommonFields(SQMConnectionRecord scr, OMAccumulator oma)
	{
		// Each start record begins from clear(), because the same mSqmWifiRecord object also
		// receives stop-stage fields and the GIS reply message.
		scr.clear();
		Config config = Config.getInstance(mContext);
		scr.setAttribute("stage", "start");
		scr.setAttribute("startTime", oma.getValue("ConnectionStartTime"));
		scr.setAttribute("sdkVersion", oma.getValue("sdkVersion"));

		// Fall back to the stored client id when the accumulator has none or the default one
		String clientId = oma.getValue("clientId");
		// If the stored ID is also "00000", the accumulator value is kept as it is, which can be
		// null or "00000".
		if (clientId == null || clientId.equals("00000"))
		{
			String clientIdPref = ApplicationPrefs.getInstance(mContext).getClientID();
			if (!clientIdPref.equals("00000"))
			{
				clientId = clientIdPref;
			}
		}

		scr.setAttribute("clientId", clientId);

		// Check if userId is valid and use it instead of the default
		// We should use the userId from UserPref
		String userId = oma.getValue("userId");
		// With username "user" and domain "example" this gives "user@example"; an empty domain
		// keeps the accumulator value, which can be null or "cid-00000".
		if (userId == null || userId.equals("cid-00000"))
		{
			UserPref up = UserPref.getInstance(mContext);
			String username = up.getUserName();
			String directory = up.getDomain();
			if (directory.length() > 0)
			{
				userId = username + "@" + directory;
			}
		}
		scr.setAttribute("userId", userId);
		
		scr.setAttribute("timestamp", UserPref.getInstance(mContext).getClientIDTimestamp());
		scr.setAttribute("companyid", config.getCompanyID());
		scr.setAttribute("profileId", config.getProfileID());
	}

	private void addSessionID(OMAccumulator oma, SQMWifiConnectionRecord scr)
	{
		try
		{
			String baseSession = oma.getValue("baseSessionId");
			String sessionId = baseSession;

			// Example: with two attempts whose sessionIds are A and B, sessionId becomes B and
			// baseSessionId stays the accumulator's base value.
			OMAccumulator authAcc = oma.getAccumulator("Authentication");
			if (authAcc != null)
			{
				// Only the last authentication attempt supplies the session id. An empty list
				// keeps baseSessionId.
				AbstractAccumulator auth = authAcc.getList().isEmpty() ? null : authAcc.getList().get((authAcc.getList().size())-1);

				// If the last entry is not an OMAccumulator, sessionId keeps the baseSessionId
				// value.
				if (auth != null && auth instanceof OMAccumulator)
				{
					sessionId = ((OMAccumulator)auth).getValue("sessionId");
				}
				else
				{
					Log.e(TAG, "Invalid data inside AuthAccumulator");
				}
			}

			scr.setAttribute("sessionId", sessionId);
			scr.setAttribute("baseSessionId", baseSession);
		} catch (Exception e)
		{
			// If this throws before the setAttribute calls, neither session attribute is written
			// and the stop record keeps whatever values it held before.
			Log.e(TAG, e.getMessage());
		}
	}

	private String getConnectionStatusCode(OMAccumulator authAcc, OMAccumulator baseAcc)
	{
		String returnedCSCode = "";
		// A non-empty override on the top-level accumulator wins over each attempt's own code, so
		// every attempt record then carries the same code.
		String overridenCSCode = baseAcc.getValue("ConnectionStatusCodeOverride");

		if (!StringUtil.isNullOrEmpty(overridenCSCode))
		{
			returnedCSCode = overridenCSCode;
		}
		else
		{
			returnedCSCode = authAcc.getValue("connectionStatusCode");
		}
		return returnedCSCode;
	}

	private void writeWifiRecord(SQMWifiConnectionRecord scr)
	{
		SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
		// The record type and subtype are set on every write, so a record filled by either stage
		// is written as a Wi-Fi connection record.
		scr.setRecType("connection");
		scr.setSubRecType("wifi");
		sqmDataCollector.writeSQMRecord(scr);
	}

	private void writeWifiStartRecord(SQMWifiConnectionRecord scr)
	{
		// After writing out the wifi start record, clear the session event records
		writeWifiRecord(scr);

		// This runs after the write so that this record keeps its traces; the next attempt then
		// starts with an empty diagnostics record.
		mDiagnosticsRecord.clearRecords();
	}

	/**
	 * Writes the start record(s) of a Wi-Fi connection, one per authentication attempt.
	 */
	void createWifiStartRecord(OMAccumulator oma, WiFiNetwork wn, SQMHelper.SQMRecordType rt, String location, String sourceUpdate)
	{
		if (oma == null)
		{
			Log.e(TAG, "Accumulator is null!");
			return;
		}

		// A record is built only when a network is given and either its SSID is valid or location
		// permission is granted; otherwise nothing is written and only an info line is logged.
		if (wn != null && (WifiUtil.isValidSSID(wn.getSSID()) 
				|| LocationUtil.isLocationPermissionApproved(mContext)))
		{
			addCommonFields(mSqmWifiRecord, oma);
			addNetworkInfoFields(mSqmWifiRecord, oma, wn);
			mSqmWifiRecord.setAttribute("connectReason", oma.getValue("connectReason"));
			mSqmWifiRecord.setAttribute("locClass", oma.getValue("locClass"));

			mSqmWifiRecord.setAttribute("baseSessionId", oma.getValue("baseSessionId"));
			// The start stage uses index "0", and formatWifiStopRecord writes "1" for the stop
			// stage.
			mSqmWifiRecord.setAttribute("index", "0");

			addLocationFields(mSqmWifiRecord, location, sourceUpdate);
			addWiFiDetailsFields(mSqmWifiRecord, oma);
			// sessionId starts as baseSessionId; addAuthFields replaces it with each attempt's own
			// sessionId.
			mSqmWifiRecord.setAttribute("sessionId", oma.getValue("baseSessionId"));

			// These top-level status values are what a record without authentication attempts
			// carries; with attempts, addAuthFields overwrites them.
			String connectionStatus = oma.getValue("connectionStatus");
			mSqmWifiRecord.setAttribute("connectionStatus", connectionStatus);
			String connectionStatusCode = oma.getValue("connectionStatusCode");
			mSqmWifiRecord.setAttribute("connectionStatusCode", connectionStatusCode);
			mSqmWifiRecord.setAttribute("endTime", oma.getValue("ConnectionEndTime"));
			
			// Traces collected here, together with the link trace from addNetworkInfoFields, go
			// only into the first record written, since each write clears them.
			addAcquiringIPTrace(oma);
			addAmIOnTrace(oma);
			addAuthTrace(oma);
			String ssid = wn.getSSID();
			
			// Logs the top-level code; addAuthFields logs each attempt's code again.
			logSQMCode(connectionStatusCode, ssid);

			OMAccumulator authAcc = oma.getAccumulator("Authentication");

			if (authAcc != null)
			{
				// Write out a SQM Record for every Authentication Attempt
				Iterator<AbstractAccumulator> iterator = authAcc.getList().iterator();

				// Each attempt overwrites its own fields on the shared record before it is
				// written, so three attempts give three start records that share the common,
				// network and location fields.
				while (iterator.hasNext())
				{
					// Every entry in the Authentication list is cast to OMAccumulator before
					// addAuthData sees it.
					OMAccumulator acc = (OMAccumulator)iterator.next();
					addAuthData(oma, mSqmWifiRecord, acc, ssid);

					// For a cancelled connection only the last attempt's record gets status "0"
					// and code 23003; earlier attempts keep their own status values.
					if(rt == SQMHelper.SQMRecordType.CANCEL && !iterator.hasNext())
					{
						mSqmWifiRecord.setAttribute("connectionStatus", "0");
						mSqmWifiRecord.setAttribute("connectionStatusCode", String.valueOf(23003));
						mSqmWifiRecord.setAttribute("endTime", oma.getValue("ConnectionEndTime"));
					}

					// The following method call clears the SessionEvent records
					writeWifiStartRecord(mSqmWifiRecord);
				}
			}
			else
			{
				// Only include diagnostics record if an error occured
				if (mDiagnosticsRecord.hasError())
				{
					// With no attempts, diagnostics are added here under the same error-only rule
					// that addAuthData applies.
					String sessionEventsTrace = mDiagnosticsRecord.toString();
					if (sessionEventsTrace.length() > 0)
					{
						mSqmWifiRecord.setAttribute("connectionDiagnostics", sessionEventsTrace);
					}
				}

				// The following method call clears the SessionEvent records
				writeWifiStartRecord(mSqmWifiRecord);
			}
		}
		else
		{
			Log.i(TAG, "Not creating start record because of no location permission");
		}
	}
	
	/**
	 * True only when a context is given and its production_build boolean resource is false.
	 */
	private static boolean isDebugBuild(Context context)
	{
		return context != null && !context.getResources().getBoolean(R.bool.production_build);
	}

	private void logSQMCode(String connectionStatusCode, String ssid)
	{
		// Empty or null codes are not logged.
		if (!StringUtil.isNullOrEmpty(connectionStatusCode))
		{
			Log.i(TAG, "SQM_CODE : ", ssid, " - ", connectionStatusCode);
		}
	}

	/**
	 * Fills the given record with the stop stage fields of a Wi-Fi connection.
	 * 
	 * @param disconnectReason - the disconnect reason code
	 * @param oma - the Accumulator 
	 */
	private void formatWifiStopRecord(int disconnectReason, OMAccumulator oma, WiFiNetwork wn,
										SQMWifiConnectionRecord scr, double bytesOut, double bytesIn)
	{
		// If NetworkInfo is missing, the ssid attribute keeps whatever value the record already
		// holds.
		OMAccumulator netInfoAccumulator = oma.getAccumulator("NetworkInfo");
		if (netInfoAccumulator != null)
		{
			scr.setAttribute("ssid", netInfoAccumulator.getValue("ssid"));
		}
		// clientId is copied as read, without the stored-preference fallback that addCommonFields
		// applies.
		scr.setAttribute("clientId", oma.getValue("clientId"));
		scr.setAttribute("timestamp", UserPref.getInstance(mContext).getClientIDTimestamp());		
		scr.setAttribute("companyid", Config.getInstance(mContext).getCompanyID());
		scr.setAttribute("stage", "stop");
		scr.setAttribute("sdkVersion", oma.getValue("sdkVersion"));
		String disconnectStartTime = oma.getValue("DisconnectStartTime");
		// A missing disconnect start time falls back to the current time, and the end time below
		// does the same.
		if (StringUtil.isNullOrEmpty(disconnectStartTime))
		{
			disconnectStartTime = TimeUtil.getCurrentTime();
		}
		scr.setAttribute("startTime", disconnectStartTime);
		addSessionID(oma, scr);
		scr.setAttribute("accessPointMacAddress", wn.mBssid);
		// Example: a reason of 3 is stored as the string "3".
		scr.setAttribute("disconnectReasonCode", String.format("%d", disconnectReason));
		scr.setAttribute("signalStrength", String.valueOf(ConversionUtil.convertWifiDbmToPercentage(wn.getSignalLevel())));
		// The double counts are narrowed to int, which drops fractions (1234.9 becomes "1234") and
		// caps values above Integer.MAX_VALUE at that maximum.
		scr.setAttribute("uploadedBytes", String.valueOf((int)bytesOut));
		scr.setAttribute("downloadedBytes", String.valueOf((int)bytesIn));
		String disconnectEndTime = oma.getValue("DisconnectEndTime");
		if (StringUtil.isNullOrEmpty(disconnectEndTime))
		{
			disconnectEndTime = TimeUtil.getCurrentTime();
		}
		scr.setAttribute("endTime", disconnectEndTime);
		// Index "1" marks the stop stage, against "0" for start records.
		scr.setAttribute("index", "1");

		// Check if userId is valid and use it instead of the default
		// We should use the userId from UserPref
		String userId = oma.getValue("userId");
		// The same userId fallback as in addCommonFields: "user@example" when a domain is stored,
		// otherwise the accumulator value is kept.
		if (userId == null || userId.equals("cid-00000"))
		{
			UserPref up = UserPref.getInstance(mContext);
			String username = up.getUserName();
			String directory = up.getDomain();
			if (directory.length() > 0)
			{
				userId = username + "@" + directory;
			}
		}
		scr.setAttribute("userId", userId);
		scr.setAttribute("profileId", Config.getInstance(mContext).getProfileID());
	}

	/**
	 * Formats and writes the stop record of a Wi-Fi connection.
	 */
	void createWifiStopRecord(int disconnectReason, OMAccumulator oma, WiFiNetwork wn, double bytesOut, double bytesIn)
	{
		if (oma == null)
		{
			Log.e(TAG, "Accumulator is null!");
			return;
		}

		// The same gate as the start record, so a connection filtered out at start is also
		// filtered out at stop.
		if (wn != null && (WifiUtil.isValidSSID(wn.getSSID()) 
				|| LocationUtil.isLocationPermissionApproved(mContext)))
		{
			// Here bytesOut becomes uploadedBytes and bytesIn becomes downloadedBytes.
			formatWifiStopRecord(disconnectReason, oma, wn, mSqmWifiRecord, bytesOut, bytesIn);
			// The stop fields are laid over the shared record without clearing it, so start-stage
			// attributes such as linkSpeed and frequency are written again unless overwritten.
			writeWifiRecord(mSqmWifiRecord);
		}
		else
		{
			Log.i(TAG, "Not creating stop record because of no location permission");
		}
	}

	/**
	 * Writes the shared record as it stands, with the custom message passed to the collector; the
	 * record holds only what earlier calls put into it.
	 */
	void createWifiStopRecord(final String customMessage)
	{
		SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
		mSqmWifiRecord.setRecType("connection");
		mSqmWifiRecord.setSubRecType("wifi");
		sqmDataCollector.writeSQMRecord(mSqmWifiRecord, customMessage);
	}

	String getWifiStopRecord(int disconnectReason, OMAccumulator oma, WiFiNetwork wn, double bytesOut, double bytesIn)
	{
		// A fresh record, so building this text leaves mSqmWifiRecord untouched.
		SQMWifiConnectionRecord stopRecord = new SQMWifiConnectionRecord();

		if (oma == null)
		{
			Log.e(TAG, "Accumulator is null!");
			return null;
		}

		formatWifiStopRecord(disconnectReason, oma, wn, stopRecord, bytesOut, bytesIn);
		// Returns the formatted text instead of writing it; a null accumulator returns null.
		return stopRecord.getFormattedRecord(mContext);
	}

	private static String encodeURL(String sUrl)
	{
		String urlEncoded = "";
		// Null is encoded as the literal text "<null>", so the attribute is never empty for that
		// case.
		if (sUrl == null)
		{
			sUrl = "<null>";
		}
		
		// NO_WRAP keeps the Base64 output on one line; the bytes come from the platform default
		// charset.
		urlEncoded = Base64.encodeToString(sUrl.getBytes(), Base64.NO_WRAP);
		return urlEncoded;
	}

	@Override
	public void setGisReplyMessage(String gisReplyMessage)
	{
		// Stored on the shared record, so it goes out with the next write from that record unless
		// addCommonFields clears it first.
		String gisReplyMessageFinal = addCDataTags(gisReplyMessage);
		mSqmWifiRecord.setAttribute("gisReplyMessage", gisReplyMessageFinal);
	}

	private String addCDataTags(String gisReplyMessage)
	{
		// A null message makes the indexOf call below throw a NullPointerException; an empty
		// message returns an empty string.
		ArrayList<String> list = new ArrayList<String>();
		int i = 0;
		String tempString = gisReplyMessage;
		
		// Search for ending CDATA tags
		while ((i = tempString.indexOf(CDataEnd)) >=0)
		{
			// Splits between the two closing brackets, so the sequence never appears inside one
			// section. Example: "a]]>b" gives "<![CDATA[a]]]>" and leaves "]>b", which becomes
			// "<![CDATA[]>b]]>".
			list.add(CDataStart + tempString.substring(0,i+1) + CDataEnd);
			tempString = tempString.substring(i+1);
		}
		
		// An empty remainder adds no section, so a message that ends in "]]" yields no trailing
		// empty CDATA section.
		if (tempString.length() > 0)
		{
			list.add(CDataStart + tempString + CDataEnd);	
		}
		
		StringBuilder sb = new StringBuilder();
		for(String s : list)
		{			
			sb.append(s);
		}
		
		return sb.toString();
	}	
}
