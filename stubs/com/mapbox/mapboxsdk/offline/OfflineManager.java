// Stands in for Mapbox's OfflineManager, whose regions live in the native map engine's database.
// Here the regions are kept in memory for the life of the process, with their definition and
// metadata: created, listed and deleted, each answer on the main thread as the engine's would come.
// A region's download has no tiles to fetch: it counts the tiles its definition covers and reports
// them done in steps (see OfflineRegion). Only the members the app calls are here.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {

    private static OfflineManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private boolean packDatabaseAutomatically = true;

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void listOfflineRegions(@NonNull final ListOfflineRegionsCallback callback) {
        handler.post(() -> callback.onList(regions.toArray(new OfflineRegion[0])));
    }

    public void createOfflineRegion(@NonNull final OfflineRegionDefinition definition, @NonNull final byte[] metadata,
                                    @NonNull final CreateOfflineRegionCallback callback) {
        handler.post(() -> {
            OfflineRegion region = new OfflineRegion(this, definition, metadata);
            regions.add(region);
            callback.onCreate(region);
        });
    }

    /** Packing frees the space of deleted regions; with nothing stored on disk there is none to free. */
    public void runPackDatabaseAutomatically(boolean autopack) {
        packDatabaseAutomatically = autopack;
    }

    Handler getHandler() {
        return handler;
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
    }
}
