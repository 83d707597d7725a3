/*
 * Holds the results of one speed test (latency, packet loss, transferred data, transfer times and
 * speeds, and test settings) along with optional mobile, network and geo sub-records, and converts
 * them to and from JSON with short keys. fromJson reads every key into a Builder obtained from
 * RecordFactory and builds the record. getJSONObject writes the fields back, leaving out
 * measurements that are not positive or not finite. As a result, a field that was never set in the
 * Builder, or was missing from the input JSON, also stays out of the output.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedRecord extends Record {

	private static final String TAG = "SpeedRecord";

	private final int mMode;
	private final double mLatency;
	private final int mPacketLoss;
	final double mDownloadMegaBytes;
	private final long mDownloadTime;
	private final double mUploadMegaBytes;
	private final long mUploadTimes;
	private final double mUploadSpeed;
	private final double mDownloadSpeed;
	private final String mMedia;
	private final String mURL;
	private final int mTestType;
	private int mStatusCode;

	/**
	 * Optional nested records, each written under its own key only when non-null.
	 */
	private MobileRecord mMobileRecord;
	private NetworkRecord mNetworkRecord;
	private GeoRecord mGeoRecord;

	/**
	 * Equals 1/1048576, so a byte count is divided by 1024 twice; 2097152 bytes become about 2.0.
	 */
	private static final double BYTES_TO_MEGABYTES = 9.53674316e-07;

	/**
	 * Copies each Builder value; base-class state is set by Record's constructor from the same
	 * builder.
	 */
	private SpeedRecord(Builder build) {
		super(build);
		mMode = build.mMode;
		mLatency = build.mLatency;
		mPacketLoss = build.mPacketLoss;
		mDownloadMegaBytes = build.mDownloadMegaBytes;
		mDownloadTime = build.mDownloadTimeTaken;
		mUploadMegaBytes = build.mUploadMegaBytes;
		mUploadTimes = build.mUploadTimeTaken;
		mUploadSpeed = build.mUploadSpeed;
	    mDownloadSpeed = build.mDownloadSpeed;
	    mMedia = build.mMedia;
	    mURL = build.mURL;
	    mTestType = build.mTestType;
	    mStatusCode = build.mStatusCode;
	    mMobileRecord = build.mMobileRecord;
	    mNetworkRecord = build.mNetworkRecord;
	    mGeoRecord = build.mGeoRecord;
	}

    /**
     * Returns null for a null object. Missing keys fall back to the org.json defaults: optDouble
     * gives NaN, optLong and optInt give 0, and optString gives an empty string. For example, a
     * missing "ups" or "l" becomes NaN here and is left out again by getJSONObject. The cast needs
     * RecordFactory to return a SpeedRecord.Builder for this type code.
     */
    public static SpeedRecord fromJson(JSONObject obj) {
		if (obj != null) {
			Builder builder = (Builder)
					RecordFactory.createBuilder(29); // JSON record type
			builder.addStartTimeStamp(obj.optLong("st"));
			builder.addEndTimeStamp(obj.optLong("et"));
			builder.addMedia(obj.optString("md"));
			builder.addMode(obj.optInt("m"));
			builder.addTestType(obj.optInt("tp"));
			builder.addStatusCode(obj.optInt("sc"));
			builder.addServerURL(obj.optString("ur"));
			builder.addLatency(obj.optDouble("l"));
			builder.addPacketLoss(obj.optInt("pl"));
			builder.addUploadDataMegaBytes(obj.optDouble("ups"));
			builder.addDownloadDataMegaBytes(obj.optDouble("dss"));
			builder.addUploadTimeTaken(obj.optLong("upt"));
			builder.addDownloadTimeTaken(obj.optLong("dst"));
			builder.addDownloadSpeed(obj.optDouble("ds"));
			builder.addUploadSpeed(obj.optDouble("up"));

		    // optJSONObject passes null when the key is absent or does not hold an object, and
		    // each sub-record parser decides what that yields.
		    builder.addMobileRecord(MobileRecord.fromJson(obj.optJSONObject("mb")));
		    builder.addNetworkRecord(NetworkRecord.fromJson(obj.optJSONObject("net")));
		    builder.addGeoRecord(GeoRecord.fromJson(obj.optJSONObject("gp")));
			return builder.build();
		}
		return null;
	}

    /**
     * Parses the elements in order into one list, and a null or empty array gives null rather than
     * an empty list. An element that is not an object reaches the single-object overload as null,
     * which returns null, so that position holds a null entry.
     */
    public static List<SpeedRecord> fromJson(JSONArray records) {
		if ((records != null) && (records.length() > 0)) {
			List<SpeedRecord> list = new ArrayList<SpeedRecord>();
			for (int i = 0; i < records.length(); i++) {
				SpeedRecord sr = fromJson(records.optJSONObject(i));
				list.add(sr);
			}
			return list;
		}
		return null;
	}

	/**
	 * Builds a new object on each call. Timestamps, media, mode, test type, status, URL and packet
	 * loss are written on every call unless a JSONException occurs. If one does, it is logged and
	 * the object built so far is returned without the later keys.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject result = new JSONObject();
		try {

			result.put("st", mStartTimeStamp);
            result.put("md", mMedia);
            result.put("m", mMode);
            result.put("tp", mTestType);
            result.put("sc", mStatusCode);
            result.put("ur", mURL);
	        if(mMobileRecord != null){
		        result.put("mb", mMobileRecord.getJSONObject());
	        }
	        if (mNetworkRecord != null) {
		        result.put("net", mNetworkRecord.getJSONObject());
	        }
	        if(mGeoRecord != null){
		        result.put("gp", mGeoRecord.getJSONObject());
	        }
	        // org.json rejects NaN and infinite doubles, so latency is skipped in those cases,
	        // which also covers a missing "l" read back as NaN.
	        if (!Double.isNaN(mLatency) && !Double.isInfinite(mLatency))
	            result.put("l", mLatency);
            result.put("pl", mPacketLoss);
			// The Builder starts these six measurements at -1, and fromJson can pass NaN or 0.
			// Every one of those fails the > 0 test, so a download time of -1 is not written while
			// 1500 is.
			if(mUploadMegaBytes > 0 )
			    result.put("ups", mUploadMegaBytes);
			if(mDownloadMegaBytes > 0)
			    result.put("dss", mDownloadMegaBytes);
			if(mUploadTimes > 0 )
			    result.put("upt", mUploadTimes);
			if(mDownloadTime > 0 )
			    result.put("dst", mDownloadTime);
			if(mDownloadSpeed > 0)
			    result.put("ds", mDownloadSpeed);
			if(mUploadSpeed > 0)
			    result.put("up", mUploadSpeed);
			result.put("et", mEndTimeStamp);

		} catch (JSONException e) {
			Log.e(TAG, "JSONException:", e.getMessage());
		}
		return result;
	}

	/**
	 * Collects values through chained add* calls. build() may be called repeatedly, and each call
	 * makes a new record from the builder's current values.
	 */
	public static class Builder extends Record.Builder {

        private static final int DOWNLOAD_TEST_COMPLETED = 1;
        private static final int UPLOAD_TEST_COMPLETED = 2;

		private int mMode;
		private double mLatency;
		private int mPacketLoss;
		/**
		 * -1 marks a measurement not taken; getJSONObject omits any non-positive value.
		 */
		private double mDownloadMegaBytes = -1;
		private long mDownloadTimeTaken = -1;
		private double mUploadMegaBytes = -1;
		private long mUploadTimeTaken = -1;
		private double mUploadSpeed = -1;
		private double mDownloadSpeed = -1;
		private String mMedia;
	    private String mURL;
		private int mTestType;
		private int mStatusCode;

		private MobileRecord mMobileRecord;
		private NetworkRecord mNetworkRecord;
		private GeoRecord mGeoRecord;

		public Builder addMode(int mMode) {
			this.mMode = mMode;
			return this;
		}

		public Builder addLatency(double mLatency) {
			this.mLatency = mLatency;
			return this;
		}

		public Builder addPacketLoss(int mPacketLoss) {
			this.mPacketLoss = mPacketLoss;
			return this;
		}

		/**
		 * Converts a raw byte count with BYTES_TO_MEGABYTES, while the MegaBytes variant stores
		 * its argument unchanged; whichever of the two is called last decides the stored value.
		 */
		public Builder addDownloadDataBytes(double mDownloadDataBytes) {
			this.mDownloadMegaBytes = mDownloadDataBytes * BYTES_TO_MEGABYTES;
			return this;
		}

		public Builder addDownloadDataMegaBytes(double mDownloadDataMegaBytes) {
			this.mDownloadMegaBytes = mDownloadDataMegaBytes;
			return this;
		}

		public Builder addDownloadTimeTaken(long mDownloadTimeTaken) {
			this.mDownloadTimeTaken = mDownloadTimeTaken;
			return this;
		}

		public Builder addUploadDataBytes(double mUploadDataBytes) {
			this.mUploadMegaBytes = mUploadDataBytes * BYTES_TO_MEGABYTES;
			return this;
		}

		public Builder addUploadDataMegaBytes(double mUploadDataMegaBytes) {
			this.mUploadMegaBytes = mUploadDataMegaBytes;
			return this;
		}

		public Builder addUploadTimeTaken(long mUploadTimeTaken) {
			this.mUploadTimeTaken = mUploadTimeTaken;
			return this;
	    }

	    public Builder addUploadSpeed(double mUploadSpeed){
	      this.mUploadSpeed = mUploadSpeed;
	      return this;
	    }

	    public Builder addDownloadSpeed(double mDownloadSpeed){
	      this.mDownloadSpeed = mDownloadSpeed;
	      return this;
	    }

		public Builder addMedia(String mMedia) {
			this.mMedia = mMedia;
			return this;
	    }

	    public Builder addServerURL(String mServerURL) {
			this.mURL = mServerURL;
			return this;
	    }

		public Builder addTestType(int mTestType) {
			this.mTestType = mTestType;
			return this;
	    }

	    public Builder addStatusCode(int mStatusCode) {
			this.mStatusCode = mStatusCode;
			return this;
	    }

	    public Builder addMobileRecord(MobileRecord mobileRecord) {
			this.mMobileRecord = mobileRecord;
			return this;
	    }

	    public Builder addNetworkRecord(NetworkRecord networkRecord) {
			this.mNetworkRecord = networkRecord;
			return this;
	    }

	    public Builder addGeoRecord(GeoRecord geoRecord) {
			this.mGeoRecord = geoRecord;
			return this;
	    }

		@Override
		public SpeedRecord build() {
			return new SpeedRecord(this);
		}
	}

}
