// Stands in for Mapbox's Layer, whose properties live in the native map engine: here the layer keeps
// the properties it is given, by name. Only the members the app calls are here, and getProperty,
// through which the stand-in's Style reads them.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setProperties(@NonNull PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    /** "visible" unless set otherwise. */
    @NonNull
    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new LayoutPropertyValue<>("visibility", Property.VISIBLE);
    }

    @Nullable
    public PropertyValue<?> getProperty(@NonNull String name) {
        return properties.get(name);
    }
}
