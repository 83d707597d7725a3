package com.sollevel.osplugin.location.geofence;

/**
 * This class constitutes all the WiFi specific POI information.
 */
public class WiFiPoiItem {

  private int mWeight = 0;
  private String mSsid;
  private boolean mSecure;

  /**
   * Not part of the JSON written by poiToJson, so the count is lost once the item is stored and
   * read back.
   */
  private int mFailedAttempts = 0;

  /**
   * Constructor
   * 
   * @param aSsid
   * @param aSecure
   * @param aWeight
   */
  public WiFiPoiItem(String aSsid, boolean aSecure, int aWeight) {
    super();
    this.mSsid = aSsid;
    this.mSecure = aSecure;
    this.mWeight = aWeight;
  }

  /**
   * Constructor
   */
  public WiFiPoiItem() {

  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object aO) {
    // Two items are equal when their ssids match; the secure flag and weight are
    // ignored.
    boolean aReturn = (aO instanceof WiFiPoiItem) && mSsid.equals(((WiFiPoiItem) aO).mSsid);
    return aReturn;
  }

  public int getFailedAttempts() {
    return mFailedAttempts;
  }

  public String getSsid() {
    return mSsid;
  }

  public int getWeight() {
    return mWeight;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // mSsid must be set before hashing or comparing, because the no-argument constructor leaves it
    // null.
    return mSsid.hashCode();
  }

  public void incrementAttempts() {
    mFailedAttempts++;
  }

  public void incrementWeight(int aWeight) {
    mWeight += aWeight;
  }

  public boolean isSecure() {
    return mSecure;
  }

  public void setSecure(boolean aSecure) {
    this.mSecure = aSecure;
  }

  public void setSsid(String aSsid) {
    this.mSsid = aSsid;
  }

  @Override
  public String toString() {
    return String.format("%s, %s, %s", mSsid, mSecure, mWeight);
  }

}
