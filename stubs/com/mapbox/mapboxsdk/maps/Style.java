// Stands in for Mapbox's Style, whose sources, layers and images live in the native map engine.
// Here the style keeps them in memory, and works out what its symbol layers show: the features of
// each visible layer's source that pass the layer's filter and have an icon of this style or a
// text to show. Only the members the app calls are here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps everything in plain maps with no engine behind it; renderedFeatures checks each layer in
 * insertion order against the requested ids, its visibility, a GeoJSON source, the layer filter
 * and then an icon or text, and any expression operator outside its short list throws rather than
 * being evaluated.
 */
public class Style {

    public static final String LIGHT = "mapbox://styles/mapbox/light-v10";

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private TransitionOptions transition;

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    Style(String uri) {
        this.uri = uri;
    }

    /** A style is handed out only once it has loaded. */
    public boolean isFullyLoaded() {
        // Always true here, whereas Mapbox returns false once the style has been replaced or its
        // map destroyed.
        return true;
    }

    public void addImage(@NonNull String name, @NonNull Bitmap image) {
        images.put(name, image);
    }

    public void addImage(@NonNull String name, @NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            addImage(name, ((BitmapDrawable) drawable).getBitmap());
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(name, bitmap);
    }

    @Nullable
    public Bitmap getImage(@NonNull String name) {
        return images.get(name);
    }

    public void addSource(@NonNull Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    @Nullable
    public Source getSource(@NonNull String id) {
        return sources.get(id);
    }

    public void addLayer(@NonNull Layer layer) {
        if (layers.containsKey(layer.getId())) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.put(layer.getId(), layer);
    }

    @Nullable
    public Layer getLayer(@NonNull String id) {
        return layers.get(id);
    }

    /**
     * The transition is only stored and nothing here reads it, whereas Mapbox applies it to the
     * style's property changes.
     */
    public void setTransition(@NonNull TransitionOptions transition) {
        this.transition = transition;
    }

    /** What the named layers (all when none is named) show, layer by layer in the order they were added. */
    List<Feature> renderedFeatures(Projection projection, @Nullable String... layerIds) {
        List<Feature> shown = new ArrayList<>();
        for (Layer layer : layers.values()) {
            if (layerIds != null && layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) {
                continue;
            }
            if (!(layer instanceof SymbolLayer) || !"visible".equals(layer.getVisibility().getValue())) {
                continue;
            }
            SymbolLayer symbols = (SymbolLayer) layer;
            Source source = sources.get(symbols.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).renderedFeatures(projection.zoom(), projection.density())) {
                if (symbols.getFilter() != null && !Boolean.TRUE.equals(evaluate(symbols.getFilter().toArray(), feature))) {
                    continue;
                }
                Object icon = value(symbols.getProperty("icon-image"), feature);
                Object text = value(symbols.getProperty("text-field"), feature);
                // No symbol is dropped for colliding with another or for lying off screen, unlike
                // Mapbox's rendered-feature queries; only a missing image together with empty text
                // hides one.
                if ((icon != null && images.containsKey(icon.toString())) || (text != null && !text.toString().isEmpty())) {
                    shown.add(feature);
                }
            }
        }
        return shown;
    }

    private static Object value(@Nullable PropertyValue<?> property, Feature feature) {
        if (property == null) {
            return null;
        }
        return property.isExpression() ? evaluate(property.getExpression().toArray(), feature) : property.getValue();
    }

    /**
     * Works out an expression (in its array form) for a feature: the operators that filters and
     * fields of this app use (all, any, !, has, get, to-number, to-string, comparisons, literal).
     */
    private static Object evaluate(Object expression, Feature feature) {
        if (!(expression instanceof Object[])) {
            return expression;
        }
        Object[] e = (Object[]) expression;
        String operator = String.valueOf(e[0]);
        switch (operator) {
            case "literal":
                return e[1];
            case "all":
                for (int i = 1; i < e.length; i++) {
                    if (!Boolean.TRUE.equals(evaluate(e[i], feature))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 1; i < e.length; i++) {
                    if (Boolean.TRUE.equals(evaluate(e[i], feature))) {
                        return true;
                    }
                }
                return false;
            case "!":
                return !Boolean.TRUE.equals(evaluate(e[1], feature));
            case "has":
                return feature.hasNonNullValueForProperty(String.valueOf(evaluate(e[1], feature)));
            case "get": {
                String key = String.valueOf(evaluate(e[1], feature));
                if (!feature.hasNonNullValueForProperty(key)) {
                    return null;
                }
                com.google.gson.JsonElement element = feature.getProperty(key);
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    return element.getAsDouble();
                }
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                    return element.getAsBoolean();
                }
                return element.isJsonPrimitive() ? element.getAsString() : element.toString();
            }
            case "to-number": {
                Object v = evaluate(e[1], feature);
                if (v instanceof Number) {
                    return ((Number) v).doubleValue();
                }
                try {
                    // A Boolean true gives 0.0 here, since parseDouble fails on it, whereas
                    // Mapbox's to-number gives 1.
                    return v == null ? 0.0 : Double.parseDouble(v.toString());
                } catch (NumberFormatException notANumber) {
                    return 0.0;
                }
            }
            case "to-string": {
                Object v = evaluate(e[1], feature);
                if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                    return String.valueOf(((Double) v).longValue());
                }
                return v == null ? "" : v.toString();
            }
            case "==":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=": {
                Object a = evaluate(e[1], feature);
                Object b = evaluate(e[2], feature);
                int order;
                if (a instanceof Number && b instanceof Number) {
                    order = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                } else if (a != null && b != null) {
                    order = a.toString().compareTo(b.toString());
                } else {
                    return "!=".equals(operator) ? a != b : "==".equals(operator) && a == b;
                }
                switch (operator) {
                    case "==": return order == 0;
                    case "!=": return order != 0;
                    case "<": return order < 0;
                    case "<=": return order <= 0;
                    case ">": return order > 0;
                    default: return order >= 0;
                }
            }
            default:
                throw new IllegalArgumentException("The stand-in does not work out the expression " + operator);
        }
    }
}
