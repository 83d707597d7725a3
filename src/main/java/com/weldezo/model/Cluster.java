/*
 * Map marker item for a group of hotspots read from JSON, positioned at its centroid. It falls
 * back to latitude and longitude of 0 when the centroid is absent. Equality and hashing use only
 * the centroid, so the size and hotspot list are ignored when comparing. getHotspot exposes the
 * first hotspot of the group.
 */
package com.weldezo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

public class Cluster implements ClusterItem, Network {

    @SerializedName("Centroid")
    private Centroid centroid;

    @SerializedName("Size")
    private int size;

    @SerializedName("Hotspots")
    private List<Hotspot> hotspots;

    /**
     * Not mapped from JSON. It is filled on the first getPosition call and reused after that.
     */
    private LatLng position;

    @Override
    public LatLng getPosition() {
        if (position == null) {
            // A missing centroid places the marker at 0, 0.
            position = new LatLng(getLatitude(), getLongitude());
        }
        return position;
    }

    @Override
    public String getTitle() {
        // No title or snippet is given for a cluster marker.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public double getLatitude() {
        return centroid != null ? centroid.getLatitude() : 0;
    }

    public double getLongitude() {
        return centroid != null ? centroid.getLongitude() : 0;
    }

    public int getSize() {
        return size;
    }

    public Centroid getCentroid() {
        return centroid;
    }

    public Hotspot getHotspot() {
        // Returns null for a missing or empty list.
        return hotspots != null && !hotspots.isEmpty() ? hotspots.get(0) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cluster cluster = (Cluster) o;
        // Two clusters with equal centroids are equal even if their sizes or hotspots differ. Two
        // clusters without a centroid are also equal.
        return centroid != null ? centroid.equals(cluster.centroid) : cluster.centroid == null;
    }

    @Override
    public int hashCode() {
        return centroid != null ? centroid.hashCode() : 0;
    }
}
