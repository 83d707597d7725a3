// Stands in for Mapbox's Source, whose data lives in the native map engine. Only the members the app
// calls are here.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
