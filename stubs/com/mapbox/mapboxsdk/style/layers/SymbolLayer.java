// Stands in for Mapbox's SymbolLayer (see Layer): it keeps its source, properties and filter. Only
// the members the app calls are here, and the getters the stand-in's Style reads.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {

    private final String sourceId;
    private Expression filter;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    @NonNull
    public String getSourceId() {
        return sourceId;
    }

    @NonNull
    public SymbolLayer withProperties(@NonNull PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public void setFilter(@NonNull Expression filter) {
        this.filter = filter;
    }

    @Nullable
    public Expression getFilter() {
        return filter;
    }
}
