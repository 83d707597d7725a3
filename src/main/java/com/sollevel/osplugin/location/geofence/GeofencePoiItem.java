/*
 * Holds one geofence: a fixed id and center latitude and longitude, plus a growing list of WiFi
 * pois and lru and noe values that stay 0 until they are set.
 */
package com.sollevel.osplugin.location.geofence;

import java.util.ArrayList;
import java.util.List;

class GeofencePoiItem {
  private final String mId;
  private final double mLatitude;
  private final double mLongitude;

  private long mLruTimestamp;
  private int mNoeValue;

  /**
   * getWiFiPoiItems returns this same list, so changes made by a caller show up here;
   * createGeofence copies it before serializing.
   */
  private List<WiFiPoiItem> mWiFiPoiItems = new ArrayList<WiFiPoiItem>();

  /**
   * Constructor
   * 
   * @param aId
   * @param aLatitude
   * @param aLongitude
   */
  public GeofencePoiItem(String aId, double aLatitude, double aLongitude) {
    super();
    this.mId = aId;
    this.mLatitude = aLatitude;
    this.mLongitude = aLongitude;
  }

  /**
   * Appends every given item and keeps duplicates, since a list does not compare items.
   */
  public void addWifiPoiItem(List<WiFiPoiItem> aWiFiPoiItems) {
    this.mWiFiPoiItems.addAll(aWiFiPoiItems);
  }

  public void addWifiPoiItem(WiFiPoiItem aWiFiPoiItem) {
    this.mWiFiPoiItems.add(aWiFiPoiItem);
  }

  public String getId() {
    return mId;
  }

  public double getLatitude() {
    return mLatitude;
  }

  public double getLongitude() {
    return mLongitude;
  }

  public long getLruTimestamp() {
    return mLruTimestamp;
  }

  public int getNoeValue() {
    return mNoeValue;
  }

  public List<WiFiPoiItem> getWiFiPoiItems() {
    return mWiFiPoiItems;
  }

  public void setLruTimestamp(long aLruTimestamp) {
    this.mLruTimestamp = aLruTimestamp;
  }

  public void setNoeValue(int aNoeValue) {
    this.mNoeValue = aNoeValue;
  }

}
