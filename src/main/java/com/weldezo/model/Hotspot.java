/*
 * Single hotspot site mapped from JSON keys such as "SSID", "SiteName" and "Latitude". It serves
 * as a map cluster item and is Serializable. Its marker title is the site name and its snippet the
 * site address. Setters allow building or changing a hotspot in code.
 */
package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

public class Hotspot implements Serializable, ClusterItem, Network {
    /**
     * Each field's JSON key is given by its SerializedName, so renaming a field does not change
     * the JSON it reads.
     */
    @SerializedName("SSID")
    private String ssid;

    @SerializedName("SiteType")
    private String siteType;

    @SerializedName("SiteName")
    private String siteName;

    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("SiteAddress")
    private String siteAddress;

    @SerializedName("City")
    private String city;

    @SerializedName("Country")
    private String country;

    @SerializedName("State")
    private String state;

    /**
     * Read from the JSON "Distance" key or set directly. Nothing in this class computes it.
     */
    @SerializedName("Distance")
    private double distance;


    public String getSSID() {
        return ssid;
    }

    public String getType() {
        return siteType;
    }

    public String getCity() {
        return city;
    }

    public String createReport() {
        // Multi-line summary, for example "SSID: Cafe\ntype: Hotel\nlat: 1.5 / lng: 2.0".
        return "SSID: " + ssid + "\ntype: " + siteType + "\nlat: " + latitude + " / lng: " + longitude;
    }
    public void setSSID(String SSID) {
        this.ssid = SSID;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setType(String type) {
        this.siteType = type;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return siteAddress;
    }

    public void setAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    @Override
    public LatLng getPosition() {

        // Unlike Cluster, a new LatLng is built on each call, so later coordinate changes through
        // the setters show up in the next call.
        return new LatLng(latitude, longitude);
    }

    @Override
    public String getTitle() {
        return siteName;
    }

    @Override
    public String getSnippet() {
        return siteAddress;
    }

}
