// Stands in for Mapbox's OfflineRegionStatus, which the native engine makes: a region's download
// state and counts at one moment (see OfflineRegion). Only the members the app calls are here.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    /** No tile is fetched, so no byte is stored. */
    public long getCompletedResourceSize() {
        return 0;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    /** The count is worked out from the region's definition, not estimated. */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }
}
