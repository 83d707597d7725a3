/*
 * Reads a Geocode API XML response one pull-parser event at a time, taking the latitude, longitude
 * and status text at the end tag of each matching element. Callers read the results through the
 * getters, which return 0.0 and false for any element that was not seen.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml parser for the result returned for a Google Geocode API request.
 */
public class GeocodeResponseXml extends XmlConfig {

	private final String GEOCODE_RESPONSE 	= "GeocodeResponse";
	private final String RESULT 			= "result";
	private final String GEOMETRY 			= "geometry";
	private final String LOCATION 			= "location";
	private final String LAT 				= "lat";
	private final String LNG 				= "lng";
	private final String STATUS				= "status";
	
	/**
	 * Each path lists element names from the root down to the target, so only the location under
	 * result/geometry counts.
	 */
	private final String[] LAT_PATH 		= {GEOCODE_RESPONSE, RESULT, GEOMETRY, LOCATION, LAT};
	private final String[] LNG_PATH 		= {GEOCODE_RESPONSE, RESULT, GEOMETRY, LOCATION, LNG};
	private final String[] STATUS_PATH 		= {GEOCODE_RESPONSE, STATUS};
	
	private float mLat	= 0.0f;
	private float mLng	= 0.0f;
	private boolean mOk = false;
	
	/**
	 * @return the mLat
	 */
	public float getLat() {
		return mLat;
	}
	/**
	 * @return the LatE6 int
	 */
	public int getLatE6() {
		// Scales degrees to millionths and truncates toward zero, e.g. 1.5 gives 1500000 and -1.5
		// gives -1500000.
		return (int) (mLat*1e6f);
	}
	/**
	 * @return the mLng
	 */
	public float getLng() {
		return mLng;
	}
	/**
	 * @return the LngE6 int
	 */
	public int getLngE6() {
		return (int) (mLng*1e6f);
	}
	/**
	 * @return the mOk
	 */
	public boolean isOk() {
		return mOk;
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp)
			throws IOException, XmlPullParserException {
		switch(xpp.getEventType()) {
        case XmlPullParser.END_TAG:
        	if(isCurrentPath(LAT_PATH)) {
        		mLat = Float.parseFloat(getText());
        	} else if(isCurrentPath(LNG_PATH)) {
        		mLng = Float.parseFloat(getText());
        	} else if(isCurrentPath(STATUS_PATH)) {
        		// True only for the exact, case-sensitive text OK; any other status sets it false.
        		mOk  = getText().equals("OK");
        	}
        default: break;
		}
		return true;
	}

}
