// Stands in for Mapbox's OfflineRegion (see OfflineManager): a region kept in memory with its
// definition and metadata. Its download needs one resource per map tile that the definition's
// bounds cover at each whole zoom from its minimum to its maximum; while the download state is
// active it reports a tenth of them done at a time, on the main thread, until all are. Only the
// members the app calls are here.
package com.mapbox.mapboxsdk.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private final long requiredResourceCount;
    private long completedResourceCount;
    private int downloadState = STATE_INACTIVE;
    private boolean stepping;
    private boolean deleted;
    private OfflineRegionObserver observer;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }

    OfflineRegion(OfflineManager manager, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.definition = definition;
        this.metadata = metadata;
        this.requiredResourceCount = tileCount(definition);
    }

    @NonNull
    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    @NonNull
    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(@Nullable OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_ACTIVE && !stepping) {
            stepping = true;
            manager.getHandler().post(this::step);
        }
    }

    public void getStatus(@NonNull final OfflineRegionStatusCallback callback) {
        manager.getHandler().post(() -> {
            if (deleted) {
                callback.onError("The region has been deleted");
            } else {
                callback.onStatus(status());
            }
        });
    }

    public void delete(@NonNull final OfflineRegionDeleteCallback callback) {
        manager.getHandler().post(() -> {
            if (deleted) {
                callback.onError("The region has been deleted");
                return;
            }
            deleted = true;
            downloadState = STATE_INACTIVE;
            manager.remove(this);
            callback.onDelete();
        });
    }

    public void updateMetadata(@NonNull final byte[] bytes, @NonNull final OfflineRegionUpdateMetadataCallback callback) {
        manager.getHandler().post(() -> {
            if (deleted) {
                callback.onError("The region has been deleted");
                return;
            }
            metadata = bytes;
            callback.onUpdate(bytes);
        });
    }

    /** One step of the download: a tenth of the resources more, then the status to the observer. */
    private void step() {
        if (deleted || downloadState != STATE_ACTIVE) {
            stepping = false;
            return;
        }
        completedResourceCount = Math.min(requiredResourceCount, completedResourceCount + Math.max(1, requiredResourceCount / 10));
        OfflineRegionStatus status = status();
        if (observer != null) {
            observer.onStatusChanged(status);
        }
        if (status.isComplete()) {
            stepping = false;
        } else {
            manager.getHandler().post(this::step);
        }
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(downloadState, completedResourceCount, requiredResourceCount);
    }

    /** The tiles of the bounds at each whole zoom from the minimum to the maximum. */
    private static long tileCount(OfflineRegionDefinition definition) {
        LatLngBounds bounds = definition.getBounds();
        long count = 0;
        for (int zoom = (int) Math.floor(definition.getMinZoom()); zoom <= (int) Math.floor(definition.getMaxZoom()); zoom++) {
            int tiles = 1 << zoom;
            long columns = tileX(bounds.getLonEast(), tiles) - tileX(bounds.getLonWest(), tiles) + 1;
            long rows = tileY(bounds.getLatSouth(), tiles) - tileY(bounds.getLatNorth(), tiles) + 1;
            count += columns * rows;
        }
        return Math.max(1, count);
    }

    private static int tileX(double longitude, int tiles) {
        return Math.min(tiles - 1, (int) Math.floor((longitude + 180) / 360 * tiles));
    }

    private static int tileY(double latitude, int tiles) {
        double phi = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
        return Math.min(tiles - 1, (int) Math.floor((1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * tiles));
    }
}
