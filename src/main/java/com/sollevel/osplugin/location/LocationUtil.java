/*
 * Static helpers for location work: great-circle distances, including to a point decoded from a
 * geohash; checks on whether a position lies within a radius of such a point; mapping of the
 * priority enum to Play-services constants; and reads of permission and provider state. The
 * provider checks share a LocationManager fetched lazily from Initializer and cached in a static
 * field. getLastLocation delegates to the LocationHelper singleton.
 */
package com.sollevel.osplugin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.osplugin.Initializer;
import com.sollevel.osplugin.location.util.GeoHash;
import com.sollevel.osplugin.location.util.WGS84Point;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;

public class LocationUtil {

    public static final String SOURCE_GPS = "GPS";
    public static final String SOURCE_OTHER = "Other";
    private static LocationManager mLocationManager;
    private static final String TAG = "SMC.LocationUtil";

    /**
     * Haversine formula on a sphere of radius 6378137 m, the WGS84 equatorial radius. Inputs are
     * degrees and the result is metres. For example, two points one degree of latitude apart on
     * the same meridian give a = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.0174533 and a distance of about
     * 111319 m.
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6378137; //meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // Taking atan2 of the two square roots keeps the central angle accurate for very small
        // separations and for points close to opposite sides of the sphere.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;

        return dist;
    }

    /**
     * There is no error handling here, so whatever GeoHash.fromGeohashString throws for a bad
     * string reaches the caller.
     */
    public static double distFrom(double currLatitude, double currLongitude, String targetGeoHash) {
        GeoHash geoHash = GeoHash.fromGeohashString(targetGeoHash);
        return LocationUtil.distFrom(currLatitude, currLongitude, geoHash.getPoint().getLatitude(), geoHash.getPoint().getLongitude());
    }

    public static Location getLastLocation(Context context) {
        return LocationHelper.getInstance(context).getLastLocation();
    }

    public static int getLocationPriority(EnumLocationPriority epriority) {
        // A null argument makes this switch throw a NullPointerException. Every enum value other
        // than the two named ones falls through to PRIORITY_NO_POWER.
        switch (epriority) {
        case PRIORITY_HIGH_ACCURACY:
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        case PRIORITY_BALANCED_POWER_ACCURACY:
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        default:
            return LocationRequest.PRIORITY_NO_POWER;
        }
    }

    public static boolean isAnyProviderEnabled(Context context) {
        // Short-circuits, so the network provider is queried only when GPS is reported off.
        return isGPSProviderEnabled(context) || isNetworkProviderEnabled(context);
    }

    /**
     * Returns the current state of background permission, value true if permission approved otherwise false
     */
    public static boolean isBackgroundLocationPermissionApproved(Context context) {
        // Background location permission exists only from Android Q, so older versions count as
        // approved.
        return DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isGPSProviderEnabled(Context context) {
        // The manager is cached after the first successful lookup. If Initializer returns null,
        // false is reported and the lookup is retried on the next call.
        if (mLocationManager == null) {
            Initializer initializer = Initializer.getInstance(context);
            mLocationManager = initializer.getLocationManagerInstance();
        }
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public static boolean isLocationPermissionApproved(Context context) {
        // Requires both fine and background approval. On versions below Q this reduces to the
        // fine-location check.
        return isPermissionAccessFineLocationApproved(context) && isBackgroundLocationPermissionApproved(context);
    }

    private static boolean isNetworkProviderEnabled(Context context) {
        if (mLocationManager == null) {
            Initializer initializer = Initializer.getInstance(context);
            mLocationManager = initializer.getLocationManagerInstance();
        }
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * Returns the current state of location permission, value true if permission approved otherwise false
     */
    public static boolean isPermissionAccessFineLocationApproved(Context context) {
        // Below Android M permissions are granted at install time, so no runtime check is made.
        return DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWithinVicinity(Location currentLocation, String geohash, double distance, double defaultLocationDistance) {
        boolean isWithinVicinity = false;
        // -1 means "use the default radius". For instance, distance -1 with a default of 500 makes
        // a point 300 m away count as within vicinity, since the comparison is inclusive.
        if (distance == -1) {
            distance = defaultLocationDistance;
        }
        // A null location, a null or empty geohash, and any exception while decoding or measuring
        // all yield false.
        try {
            if (null != currentLocation && !StringUtil.isNullOrEmpty(geohash)) {
                GeoHash ghsh = GeoHash.fromGeohashString(geohash);
                WGS84Point targetLocation = ghsh.getPoint();
                if ((LocationUtil.distFrom(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        targetLocation.getLatitude(), targetLocation.getLongitude()) <= distance)) {
                    isWithinVicinity = true;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return isWithinVicinity;
    }
}
