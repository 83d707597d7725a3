// Stands in for Mapbox's Projection, which asks the native map engine. Here screen points and
// coordinates are worked out from the camera in Web Mercator: at zoom z the world is 512 * 2^z
// density-independent pixels wide, and the camera's target is at the middle of the map view
// (bearing and tilt stay 0, as the app never sets them). Only the members the app calls are here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    private static final double MAX_LATITUDE = 85.051128779806604;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    @NonNull
    public PointF toScreenLocation(@NonNull LatLng location) {
        double size = worldSize();
        LatLng target = mapboxMap.getCameraPosition().target;
        double dx = x(location.getLongitude(), size) - x(target.getLongitude(), size);
        // the shorter way round the world
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = y(location.getLatitude(), size) - y(target.getLatitude(), size);
        return new PointF((float) (mapView.getWidth() / 2.0 + dx), (float) (mapView.getHeight() / 2.0 + dy));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull PointF point) {
        double size = worldSize();
        LatLng target = mapboxMap.getCameraPosition().target;
        double px = x(target.getLongitude(), size) + point.x - mapView.getWidth() / 2.0;
        double py = y(target.getLatitude(), size) + point.y - mapView.getHeight() / 2.0;
        return new LatLng(latitude(py, size), longitude(px, size)).wrap();
    }

    /**
     * Fills north, east, south and west of what the map view shows, in that order. Where the view
     * is wider than the world, west and east are -180 and 180.
     */
    public void getVisibleCoordinateBounds(@NonNull double[] output) {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(mapView.getWidth(), mapView.getHeight()));
        output[0] = northWest.getLatitude();
        output[2] = southEast.getLatitude();
        if (mapView.getWidth() >= worldSize()) {
            output[1] = 180;
            output[3] = -180;
        } else {
            output[1] = southEast.getLongitude();
            output[3] = northWest.getLongitude();
        }
    }

    /** The world's width in screen pixels at the camera's zoom. */
    double worldSize() {
        return 512 * Math.pow(2, zoom()) * density();
    }

    double zoom() {
        return mapboxMap.getCameraPosition().zoom;
    }

    float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * worldSize;
    }

    static double longitude(double x, double worldSize) {
        return x / worldSize * 360 - 180;
    }

    static double latitude(double y, double worldSize) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, Math.toDegrees(Math.atan(Math.sinh(n)))));
    }

    /** Where a point feature stands. */
    static LatLng latLngOf(Feature feature) {
        Point point = (Point) feature.geometry();
        return new LatLng(point.latitude(), point.longitude());
    }
}
