// Stands in for Google Maps' Marker (see com.google.android.gms.maps.GoogleMap): a marker the map keeps
// and draws until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final Runnable changed;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;

    /** Joins the map's markers; changed redraws the map. */
    public Marker(MarkerOptions options, List<Marker> markers, Runnable changed) {
        this.markers = markers;
        this.changed = changed;
        // Only these five values are read from the options, so other marker settings Google Maps
        // honours, such as anchor, rotation or alpha, have no effect here.
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        visible = options.isVisible();
        markers.add(this);
        changed.run();
    }

    public final void remove() {
        markers.remove(this);
        changed.run();
    }

    public final LatLng getPosition() {
        return position;
    }

    public final void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSnippet() {
        return snippet;
    }

    public final void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** The icon the map draws. */
    public final BitmapDescriptor getIcon() {
        return icon;
    }

    public final void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    /** Info windows are not shown. */
    public final void showInfoWindow() {
    }

    public final boolean isInfoWindowShown() {
        return false;
    }
}
