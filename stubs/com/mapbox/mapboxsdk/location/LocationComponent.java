// Stands in for Mapbox's LocationComponent, which draws the user's position with the native map
// engine. With nothing drawn, it keeps what it is given and follows the platform's location: once
// activated and enabled it takes the last known position of the LocationManager's providers and
// their updates while the map view is started, and in a tracking camera mode moves the map's
// camera to each new position. Only the members the app calls are here.
package com.mapbox.mapboxsdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private LocationManager locationManager;
    private boolean activated;
    private boolean enabled;
    private boolean started;
    private boolean listening;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    };

    public LocationComponent(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(@NonNull LocationComponentActivationOptions options) {
        Context context = options.context();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
        listen();
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        if (lastLocation != null) {
            follow(lastLocation);
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void onStart() {
        started = true;
        listen();
    }

    public void onStop() {
        started = false;
        listen();
    }

    /** Listens to the providers while enabled and started, and takes their newest known position on starting. */
    @SuppressLint("MissingPermission")
    private void listen() {
        boolean listen = activated && enabled && started;
        if (listen == listening) {
            return;
        }
        listening = listen;
        if (!listen) {
            locationManager.removeUpdates(listener);
            return;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                newest = known;
            }
            locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
        }
        if (newest != null) {
            update(newest);
        }
    }

    private void update(Location location) {
        lastLocation = location;
        follow(location);
    }

    private void follow(Location location) {
        if (enabled && cameraMode != CameraMode.NONE && cameraMode != CameraMode.NONE_COMPASS && cameraMode != CameraMode.NONE_GPS) {
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
        }
    }
}
