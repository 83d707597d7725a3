// Stands in for the annotation plugin's Symbol (see SymbolManager): one symbol made from its
// options. Only the members the app calls are here.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {

    private final long id;
    private final SymbolOptions options;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.options = options;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return options.latLng;
    }

    @Nullable
    public JsonElement getData() {
        return options.data;
    }
}
