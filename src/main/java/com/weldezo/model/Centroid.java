/*
 * Latitude and longitude pair that Gson reads from the "Latitude" and "Longitude" JSON keys. It
 * has value equality consistent with its hash.
 */
package com.weldezo.model;

import com.google.gson.annotations.SerializedName;

public class Centroid {
    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Centroid centroid = (Centroid) o;
        // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, which
        // matches the bit-based hashCode.
        return Double.compare(centroid.latitude, latitude) == 0 &&
                Double.compare(centroid.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(latitude);
        // Standard fold of a double's bits into an int, combined with a multiplier of 31.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
