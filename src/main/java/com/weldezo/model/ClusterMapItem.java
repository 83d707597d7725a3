package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One marker on the finder map, built from a cluster or from a single hotspot. Only an item built
 * from a hotspot carries it; an item built from a cluster takes its SSID from the cluster's first
 * hotspot, or none.
 */
public class ClusterMapItem implements ClusterItem {

    private final LatLng position;

    private final Hotspot hotspot;

    private final String ssid;

    public ClusterMapItem(Cluster cluster) {
        position = cluster.getPosition();
        hotspot = null;
        ssid = cluster.getHotspot() != null ? cluster.getHotspot().getSSID() : "";
    }

    public ClusterMapItem(Hotspot hotspot) {
        position = hotspot.getPosition();
        this.hotspot = hotspot;
        ssid = hotspot.getSSID();
    }

    public Hotspot getHotspot() {
        return hotspot;
    }

    public String getSSID() {
        return ssid;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return hotspot != null ? hotspot.getSiteName() : null;
    }

    @Override
    public String getSnippet() {
        return hotspot != null ? hotspot.getAddress() : null;
    }
}
