/*
 * Represents one VPN session and converts it to and from JSON with short keys. fromJson(String)
 * parses the text and hands off to fromJson(JSONObject), which the array overload also calls for
 * each element. In both directions, zero and empty values mean absent: the parser does not pass
 * them to the Builder, and getJSONObject leaves them out. A round trip therefore keeps the same
 * set of keys for the failure reason, duration and byte counts.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Key Codes:
 * vs: 	<int>     >> Success of VPN session (1 or 0)
 * n: 	<String>  >> Name of VPN session
 * h: 	<String>  >> The host name of the VPN server
 * cs:  <String>  >> Entity that asked VPN to connect
 * pv:  <String>  >> Provider for the VPN session
 * fr: 	<String>  >> Failure reason
 * dr: 	<double>  >> Duration for the VPN session
 * rxb: <double>  >> Bytes received
 * txb: <double>  >> Bytes transmitted
 *
 */
public class VpnRecord extends Record {

	private static final String TAG = "OM.VpnRecord";
	
	private String mTunnelName;
	private String mHostName;
	private String mProvider;
	private String mConnectionSource;
	private int mConnectionSuccess;
	private String mFailureReason;
	private double mDuration;
	private double mBytesRx;
	private double mBytesTx;

	private VpnRecord(Builder builder) {
		super(builder);
		mTunnelName = builder.mTunnelName;
		mHostName = builder.mHostName;
		mProvider = builder.mProvider;
		mConnectionSource = builder.mConnectionSource;
		mConnectionSuccess = builder.mConnectionSuccess;
		mFailureReason = builder.mFailureReason;
		mDuration = builder.mDuration;
		mBytesRx = builder.mBytesRx;
		mBytesTx = builder.mBytesTx;
	}
	
	/**
	 * Logs and returns null when the text is not a valid JSON object.
	 */
	public static VpnRecord fromJson(String json) {
		try {
			return fromJson(new JSONObject(json));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * The Builder comes from RecordFactory by type code and is cast, so the factory must return a
	 * VpnRecord.Builder for that code. Missing string keys come back from optString as empty
	 * strings.
	 */
	public static VpnRecord fromJson(JSONObject obj) {
		Builder builder = (Builder)
				RecordFactory.createBuilder(34); // JSON record type
		builder.setHostName(obj.optString("h")).setTunnelName(obj.optString("n"))
				.setConnectionSource(obj.optString("cs")).setProvider(obj.optString("pv"));
		String failureReason = obj.optString("fr");
		if (!StringUtil.isNullOrEmpty(failureReason)) {
			builder.setFailureReason(failureReason);
		}
		// getDouble throws when the key is missing or not numeric, so the empty catch leaves 0,
		// matching the Builder default. For example, "dr": 12.5 sets 12.5, while "dr": "x" leaves
		// the duration at 0.
		double duration = 0;
		try {
			duration = obj.getDouble("dr");
		} catch (JSONException e) {}
		if (duration != 0) {
			builder.setDuration(duration);
		}
		double bytesRx = 0;
		try {
			bytesRx = obj.getDouble("rxb");
		} catch (JSONException e) {}
		if (bytesRx != 0) {
			builder.setBytesRx(bytesRx);
		}
		double bytesTx = 0;
		try {
			bytesTx = obj.getDouble("txb");
		} catch (JSONException e) {}
		if (bytesTx != 0) {
			builder.setBytesTx(bytesTx);
		}
		// Only the exact value 1 counts as success; a missing key, 0, or any other number is
		// stored as 0.
		builder.setConnectionSuccess(obj.optInt("vs") == 1 ? true : false);
		builder.addStartTimeStamp(obj.optLong("st"));
		builder.addEndTimeStamp(obj.optLong("et"));
		return builder.build();
	}
	
	/**
	 * Null or empty input gives null, not an empty list; elements are parsed in order.
	 */
	public static List<VpnRecord> fromJson(JSONArray records) {
		if ((records != null) && (records.length() > 0)) {
			List<VpnRecord> list = new ArrayList<VpnRecord>();
			for (int i = 0; i < records.length(); i++) {
				VpnRecord record = fromJson(records.optJSONObject(i));
				list.add(record);
			}
			return list;
		}
		return null;
	}


	/**
	 * Writes name, host, source, provider, success and timestamps on each call. Failure reason,
	 * duration and byte counts are written only when non-empty or non-zero. On a JSONException the
	 * error is logged and the object built so far is returned.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject record = new JSONObject();
		try {
			record.put("n", mTunnelName);
			record.put("h", mHostName);
			record.put("cs", mConnectionSource);
			record.put("pv", mProvider);
			record.put("vs", mConnectionSuccess);
			if (!StringUtil.isNullOrEmpty(mFailureReason)) {
				record.put("fr", mFailureReason);
			}
			if (mDuration != 0) {
				record.put("dr", mDuration);
			}
			if (mBytesRx != 0) {
				record.put("rxb", mBytesRx);
			}
			if (mBytesTx != 0) {
				record.put("txb", mBytesTx);
			}
			
			record.put("st", mStartTimeStamp);
			record.put("et", mEndTimeStamp);
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return record;
	}

	public static class Builder extends Record.Builder {

		private String mTunnelName;
		private String mHostName;
		private String mProvider;
		private String mConnectionSource;
		/**
		 * Holds 1 or 0 as set by setConnectionSuccess and is written unchanged as "vs".
		 */
		private int mConnectionSuccess;
		/**
		 * The empty string and the zeros below are the absent defaults that getJSONObject skips.
		 */
		private String mFailureReason = "";
		public double mDuration = 0;
		private double mBytesRx = 0;
		private double mBytesTx = 0;

		public Builder setTunnelName(String tunnelName) {
			mTunnelName = tunnelName;
			return this;
		}
		public Builder setHostName(String hostName) {
			mHostName = hostName;
			return this;
		}
		public Builder setProvider(String provider) {
			mProvider = provider;
			return this;
		}
		public Builder setConnectionSource(String connectionSource) {
			mConnectionSource = connectionSource;
			return this;
		}
		public Builder setConnectionSuccess(boolean connectionSuccess) {
			mConnectionSuccess = (connectionSuccess ? 1 : 0);
			return this;
		}
		public Builder setFailureReason(String failureReason) {
			mFailureReason = failureReason;
			return this;
		}
		public Builder setDuration(double duration) {
			mDuration = duration;
			return this;
		}
		public Builder setBytesRx(double bytesRx) {
			mBytesRx = bytesRx;
			return this;
		}
		public Builder setBytesTx(double bytesTx) {
			mBytesTx = bytesTx;
			return this;
		}

		@Override
		public VpnRecord build() {
			return new VpnRecord(this);
		}
	}

}
