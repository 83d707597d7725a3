// Stands in for Google Maps' Projection (see GoogleMap): screen points and the visible region worked out
// from the camera and the map view's size on the Web Mercator projection, the world 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        // Only the camera's target and zoom are read. Google Maps also turns and tilts the
        // projection by the camera's bearing and tilt.
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
        this.centreX = worldX(camera.target);
        this.centreY = worldY(camera.target);
        this.width = width;
        this.height = height;
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng latLng) {
        double latitude = Math.toRadians(latLng.latitude);
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + latitude / 2)) / (2 * Math.PI)) * worldSize;
    }

    public final Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(worldX(latLng) - centreX + width / 2.0),
                (int) Math.round(worldY(latLng) - centreY + height / 2.0));
    }

    public final LatLng fromScreenLocation(Point point) {
        double x = centreX + point.x - width / 2.0;
        double y = centreY + point.y - height / 2.0;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / worldSize) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x / worldSize * 360 - 180);
    }

    public final VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
