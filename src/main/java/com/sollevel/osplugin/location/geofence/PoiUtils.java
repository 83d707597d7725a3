package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;

import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility used by Geofence pois.
 */
/* package */class PoiUtils {

  private static final String TAG = "PoiUtils";

  static final int FENCES_REREGISTER_BOUND = 5000;
  static final int FENCE_REGISTRATION_MAX_BOUND = 10000;

  private static final String SSID = "ssid";
  private static final String SECURE = "secure";
  private static final String WEIGHT = "weight";

  /**
   * A secure network counts for more than an open one.
   */
  private static final int SECURE_WEIGHT = 5;
  private static final int OPEN_WEIGHT = 2;

  /**
   * This method is used to get the lat/long reached from a source point for a given distance
   * and bearing.
   * 
   * @param aSource
   * @param aDistance
   * @param aBearing
   */
  private static PointF calculatePosition(PointF aSource, double aDistance, double aBearing) {

    double aLatitude1 = Math.toRadians(aSource.x);
    double aLongitude1 = Math.toRadians(aSource.y);
    double aDiff = aDistance / 6378137;// Earth Radius
    double aBearingTemp = Math.toRadians(aBearing);

    double aLatitude2 =
        Math.asin(Math.sin(aLatitude1) * Math.cos(aDiff) + Math.cos(aLatitude1) * Math.sin(aDiff)
            * Math.cos(aBearingTemp));
    double aLongitude2 =
        aLongitude1
            + Math.atan2(Math.sin(aBearingTemp) * Math.sin(aDiff) * Math.cos(aLatitude1),
                Math.cos(aDiff) - Math.sin(aLatitude1) * Math.sin(aLatitude2));

    aLatitude2 = Math.toDegrees(aLatitude2);
    aLongitude2 = Math.toDegrees(aLongitude2);

    // Narrowing to float keeps about seven significant digits, which is roughly metre-level
    // resolution for coordinates of this size.
    return new PointF((float) aLatitude2, (float) aLongitude2);
  }

  /**
   * Return the boundary points at bearings 0, 90, 180 and 270 degrees.
   * 
   * @param aLatitude
   * @param aLongitude
   * @param aDistance - in meters to be added.
   * @return
   */
  /* package */static PointF[] getQueryPoints(double aLatitude, double aLongitude, double aDistance) {
    PointF aSource = new PointF();
    aSource.x = (float) aLatitude;
    aSource.y = (float) aLongitude;

    PointF aRightBound = calculatePosition(aSource, aDistance, 0);
    PointF aTopBound = calculatePosition(aSource, aDistance, 90);
    PointF aLeftBound = calculatePosition(aSource, aDistance, 180);
    PointF aBottomBound = calculatePosition(aSource, aDistance, 270);

    return new PointF[] { aRightBound, aTopBound, aLeftBound, aBottomBound };

  }

  /**
   * Return the weight given to a wifi poi depending on its security.
   * 
   * @param aIsSecure
   * @return
   */
  static int getWeight(boolean aIsSecure) {
    return aIsSecure ? SECURE_WEIGHT : OPEN_WEIGHT;
  }

  /**
   * Parse the string in json format and convert it to a list of poiItems.
   * 
   * @param aPoiJsonArray
   * @return
   */
  static HashSet<WiFiPoiItem> jsonToPoi(String aPoiJsonArray) {
    HashSet<WiFiPoiItem> aWiFiPoiItems = new HashSet<WiFiPoiItem>();
    if (!StringUtil.isNullOrEmpty(aPoiJsonArray)) {
      try {
        JSONArray aPoiArray = new JSONArray(aPoiJsonArray);
        for (int i = 0; i < aPoiArray.length(); i++) {
          JSONObject aPoiObjects = aPoiArray.getJSONObject(i);
          String aSsid = aPoiObjects.getString(SSID);
          boolean aSecure = aPoiObjects.getBoolean(SECURE);
          int aWeight = aPoiObjects.getInt(WEIGHT);
          WiFiPoiItem aWiFiPoiItem = new WiFiPoiItem(aSsid, aSecure, aWeight);
          aWiFiPoiItems.add(aWiFiPoiItem);
        }
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage());
      }
    }

    return aWiFiPoiItems;
  }

  /**
   * Convert a list of poi to json format.
   * 
   * @param aPoiItems
   * @return
   */
  static String poiToJson(List<WiFiPoiItem> aPoiItems) {
    JSONArray aPoiJSONArray = new JSONArray();
    if (aPoiItems != null) {
      for (WiFiPoiItem aPoiItem : aPoiItems) {

        JSONObject aItem = new JSONObject();
        try {
          aItem.put(SSID, aPoiItem.getSsid());
          aItem.put(SECURE, aPoiItem.isSecure());
          aItem.put(WEIGHT, aPoiItem.getWeight());
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage());
        }

        aPoiJSONArray.put(aItem);
      }
    }

    return aPoiJSONArray.toString();
  }
}
