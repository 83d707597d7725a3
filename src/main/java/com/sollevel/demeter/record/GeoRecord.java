/*
 * Holds one location fix and converts it to and from a flat JSONObject. fromJson fills a Builder
 * from optional keys, and getJSONObject writes every field back under the same keys in a single
 * try block.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord extends Record
{
	private final static String TAG = "OM.GeoRecord";
	private double mLatitude;
	private double mLongitude;
	private float mAccuracy;
	private String mSource;
	private long mAge;
	private double mAltitude;
	private float mBearing;
	private float mSpeed;

	public GeoRecord(Builder builder) 
	{
		super(builder);
		this.mLatitude= builder.mLatitude;
		this.mLongitude = builder.mLongitude;
		this.mAccuracy = builder.mAccuracy;
		this.mSource = builder.mSource;
		this.mAge = builder.mAge;
		this.mAltitude = builder.mAltitude;
		this.mBearing = builder.mBearing;
		this.mSpeed = builder.mSpeed;
	}

	public static GeoRecord fromJson(JSONObject jsonObject)
	{
		if(jsonObject != null) {
			Builder builder = (Builder)RecordFactory.createBuilder(1);
			// A missing "lt", "lg", "a", "alt", "br" or "sp" reads as NaN through optDouble. A
			// missing "ag" or "t" reads as 0, and a missing "s" as "". The float fields are
			// narrowed from double.
			builder.addLatitude(jsonObject.optDouble("lt"))
	  			   .addLongitude(jsonObject.optDouble("lg"))
	  			   .addSource(jsonObject.optString("s"))
		           .addAccuracy((float) jsonObject.optDouble("a"))
		           .addAge(jsonObject.optLong("ag"))
		           .addAltitude(jsonObject.optDouble("alt"))
		           .addBearing((float) jsonObject.optDouble("br"))
		           .addSpeed((float) jsonObject.optDouble("sp"))
		           .addTimeStamp(jsonObject.optLong("t"));
		    return builder.build();
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		// org.json rejects NaN and infinite numbers, so such a field makes put throw. The catch
		// logs and returns the keys put so far, e.g. only "t" when latitude is NaN.
		try
		{
		    jsonObject.put("t",mTimeStamp);
			jsonObject.put("lt", mLatitude);
			jsonObject.put("lg", mLongitude);
			// The float is widened to double when written, so an accuracy of 0.1f appears as
			// 0.10000000149011612.
			jsonObject.put("a", mAccuracy);
			// A null source removes "s" instead of storing null.
			jsonObject.put("s", mSource);
			jsonObject.put("ag", mAge);
			jsonObject.put("alt",mAltitude);
			jsonObject.put("br",mBearing);
			jsonObject.put("sp",mSpeed);
		} catch (JSONException e) {
			Log.e(TAG,"JSONException:", e.getMessage());
		}
		return jsonObject;
	}
	
	public static class Builder extends Record.Builder
	{
		private double mLatitude;
		private double mLongitude;
		private float mAccuracy;
		private String mSource;
		private long mAge;
		private double mAltitude;
		private float mBearing;
		private float mSpeed;
		
		/**
		 * This takes a boxed Double, so a null argument throws NullPointerException on unboxing.
		 */
		public Builder addLatitude(Double latitude)
		{
			this.mLatitude = latitude;
			return this;
		}
		
		public Builder addLongitude(Double longitude)
		{
			this.mLongitude = longitude;
			return this;
		}
		
		public Builder addAccuracy(float accuracy)
		{
			this.mAccuracy = accuracy;
			return this;
		}
		
		public Builder addSource(String source)
		{
			this.mSource = source;
			return this;
		}
		
		public Builder addAge(long age)
		{
			this.mAge = age;
			return this;
		}
		
		public Builder addAltitude(double altitude)
		{
			this.mAltitude = altitude;
			return this;
		}
		
		public Builder addBearing(float bearing)
		{
			this.mBearing = bearing;
			return this;
		}
		
		public Builder addSpeed(float speed)
		{
			this.mSpeed = speed;
			return this;
		}
		
		@Override
		public GeoRecord build()
		{
			return new GeoRecord(this);
		}
	}
}
