/*
 * Takes a one-shot device location and turns coordinates into place names. The constructor calls
 * getLocation, which prefers the GPS provider over the network provider, reads the last known fix
 * into location and copies its coordinates into latitude and longitude; the getters and geocoder
 * lookups then read those fields. Geocoding uses an English-locale Geocoder and asks for one
 * result. Though it extends Service, it is built directly with a Context, and its binder and
 * listener callbacks do nothing.
 */
package com.weldezo.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.hypertrack.hyperlog.HyperLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSTracker extends Service implements LocationListener {

    private static String TAG = GPSTracker.class.getName();

    private final Context context;
    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGPSTrackingEnabled = false;
    Location location;
    double latitude;
    double longitude;
    /**
     * Maximum number of addresses asked of the geocoder; the callers below read only the first.
     */
    int geocoderMaxResults = 1;
    /**
     * Name of the chosen provider; it stays null when neither provider is enabled, and getLocation
     * then skips the permission branch.
     */
    private String provider;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    /**
     * Returns the country of the first geocoded address, or an empty string when the lookup fails
     * or finds nothing.
     */
    public String getCountryName(Context context, double latitude, double longitude) {
        final List<Address> addressList = getGeocoderAddress(context, latitude, longitude);

        if ((addressList != null) && (addressList.size() > 0)) {
            return addressList.get(0).getCountryName();
        }
        return "";
    }

    /**
     * Geocodes the stored latitude and longitude fields rather than location itself; it returns
     * null if there is no fix or the geocoder throws IOException.
     */
    public List<Address> getGeocoderAddress(Context context) {
        if (location != null) {
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            try {
                return geocoder.getFromLocation(latitude, longitude, geocoderMaxResults);
            } catch (IOException e) {
                HyperLog.e(TAG, "Impossible to connect to Geocoder", e);
            }
        }
        return null;
    }

    public List<Address> getGeocoderAddress(Context context, double latitude, double longitude) {
        final Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        try {
            return geocoder.getFromLocation(latitude, longitude, geocoderMaxResults);
        } catch (IOException e) {
            HyperLog.e(TAG, "Impossible to connect to Geocoder", e);
        }
        return null;
    }

    public boolean getIsGPSTrackingEnabled() {
        return this.isGPSTrackingEnabled;
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // Refreshes from location when there is one; otherwise it returns the stored value, which
        // is 0.0 until a fix is read.
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    /**
     * Unlike the coordinate overload, this returns null instead of an empty string when there is
     * no address, and it does not fall back to the sub-admin area.
     */
    public String getLocality(Context context) {
        String locality = null;
        final List<Address> addresses = getGeocoderAddress(context);

        if ((addresses != null) && (addresses.size() > 0)) {
            return addresses.get(0).getLocality();
        }

        return locality;
    }

    public String getLocality(Context context, double latitude, double longitude) {
        final List<Address> addresses = getGeocoderAddress(context, latitude, longitude);

        if ((addresses != null) && (addresses.size() > 0)) {
            // Some addresses have no locality, so the sub-admin area is used instead, which may
            // itself be null.
            if (addresses.get(0).getLocality() == null) {
                return addresses.get(0).getSubAdminArea();
            }
            return addresses.get(0).getLocality();
        }

        return "";
    }

    @SuppressLint("MissingPermission")
    public void getLocation() {
        try {
            // Any exception in this block, such as one from a null system service, is caught and
            // logged instead of reaching the constructor.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled) {
                this.isGPSTrackingEnabled = true;
                HyperLog.d(TAG, "Application use GPS Service");
                /*
                    Set provider as GPS
                 */
                provider = LocationManager.GPS_PROVIDER;
            } else if (isNetworkEnabled) {
                // This flag is also set for the network provider, so it means some provider is on,
                // not GPS specifically.
                this.isGPSTrackingEnabled = true;
                HyperLog.d(TAG, "Application use Network State to get GPS coordinates");
                /*
                    Set provider as NETWORK
                 */
                provider = LocationManager.NETWORK_PROVIDER;
            }

            //check the location permission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null && !provider.isEmpty()) {
                // Asks for updates at most every 60000 ms (60 s) and only after 10 m of movement.
                // onLocationChanged is empty, so the stored location comes only from
                // getLastKnownLocation below, and the updates are removed once it is read.
                locationManager.requestLocationUpdates(provider, 60000, 10, this);

                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(provider);
                    // If getLastKnownLocation returned null, latitude and longitude keep their
                    // previous values, which are 0.0 on first use.
                    updateGPSCoordinates();
                    locationManager.removeUpdates(this);
                }
            }

        } catch (Exception e) {
            HyperLog.e(TAG, "Impossible to connect to LocationManager", e);
        }

    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Called by getLocation after each read; it does nothing when there is no fix.
     */
    public void updateGPSCoordinates() {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }


}
