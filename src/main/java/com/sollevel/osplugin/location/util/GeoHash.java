package com.sollevel.osplugin.location.util;

/**
 * Geohash encoding and decoding: base32 characters that interleave longitude and latitude bits,
 * longitude first. A decoded hash stands for the centre of its cell.
 */
public class GeoHash {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final String mGeohash;
    private final WGS84Point mPoint;

    private GeoHash(String geohash, WGS84Point point) {
        mGeohash = geohash;
        mPoint = point;
    }

    /**
     * Decodes a geohash string. Throws IllegalArgumentException for a null or empty string or a
     * character outside the geohash alphabet.
     */
    public static GeoHash fromGeohashString(String geohash) {
        if (geohash == null || geohash.length() == 0) {
            throw new IllegalArgumentException("empty geohash");
        }
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        boolean isLon = true;
        String hash = geohash.toLowerCase();
        for (int i = 0; i < hash.length(); i++) {
            int value = BASE32.indexOf(hash.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("invalid geohash character: " + hash.charAt(i));
            }
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = isLon ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if (((value >> bit) & 1) == 1) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                isLon = !isLon;
            }
        }
        WGS84Point point = new WGS84Point((lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
        return new GeoHash(hash, point);
    }

    /**
     * Encodes a position as a geohash of the given number of characters.
     */
    public static String getGeoHashString(double latitude, double longitude, int precision) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        boolean isLon = true;
        StringBuilder sb = new StringBuilder();
        int value = 0;
        int bits = 0;
        while (sb.length() < precision) {
            double[] range = isLon ? lon : lat;
            double coordinate = isLon ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            isLon = !isLon;
            if (++bits == 5) {
                sb.append(BASE32.charAt(value));
                value = 0;
                bits = 0;
            }
        }
        return sb.toString();
    }

    public WGS84Point getPoint() {
        return mPoint;
    }

    public String toBase32() {
        return mGeohash;
    }
}
