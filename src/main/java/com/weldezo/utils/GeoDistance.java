/*
 * Computes the great-circle distance in miles between two points with the spherical law of
 * cosines.
 */
package com.weldezo.utils;

public class GeoDistance {

    /**
     * Both latitudes come first, then both longitudes; the clamp stops rounding error from making
     * acos return NaN.
     */
    public static double linearDistance(double latitude, double latitude1, double longitude, double longitude1) {

        double long1 = Math.toRadians(longitude);
        double long2 = Math.toRadians(longitude1);

        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(latitude1);

        // Compute the great circle distance in miles
        return 3958.8 * Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1))));

    }
}
