package com.weldezo.retrofit;

import com.google.gson.annotations.SerializedName;
import com.weldezo.model.Cluster;
import com.weldezo.model.Hotspot;

import java.util.List;

/**
 * Reply of the cluster look-up: the clusters of an area and the single hotspots outside them.
 * Either list may be absent.
 */
public class ClusterResponse {

    @SerializedName("Clusters")
    private List<Cluster> clusters;

    @SerializedName("Hotspots")
    private List<Hotspot> hotspots;

    public List<Cluster> getClusters() {
        return clusters;
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }
}
