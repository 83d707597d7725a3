// Stands in for the annotation plugin's SymbolManager, which draws its symbols through a source and
// layer of the native map engine. Here it keeps its symbols by id, and as a listener of the map's
// clicks it hands the symbol nearest to a tap (within a finger's width) to its click listeners.
// Only the members the app calls are here.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final LongSparseArray<Symbol> symbols = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long nextId;
    private Boolean iconAllowOverlap;

    public SymbolManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        symbols.put(symbol.getId(), symbol);
        return symbol;
    }

    public List<Symbol> create(List<SymbolOptions> options) {
        List<Symbol> created = new ArrayList<>();
        for (SymbolOptions one : options) {
            created.add(create(one));
        }
        return created;
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol.getId());
    }

    public void delete(List<Symbol> symbols) {
        for (Symbol symbol : symbols) {
            delete(symbol);
        }
    }

    public void deleteAll() {
        symbols.clear();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return symbols;
    }

    public void addClickListener(@NonNull OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    private boolean onMapClick(@NonNull LatLng point) {
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        double nearest = 16 * mapView.getResources().getDisplayMetrics().density;
        Symbol clicked = null;
        for (int i = 0; i < symbols.size(); i++) {
            Symbol symbol = symbols.valueAt(i);
            PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
            double distance = Math.hypot(at.x - tap.x, at.y - tap.y);
            if (distance <= nearest) {
                nearest = distance;
                clicked = symbol;
            }
        }
        boolean taken = false;
        if (clicked != null) {
            for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                taken |= listener.onAnnotationClick(clicked);
            }
        }
        return taken;
    }
}
