// Stands in for Mapbox's GeoJsonSource, whose data and clustering live in the native map engine.
// Here the source keeps its features, and with clustering on it gathers the points that lie within
// the cluster radius of one another at the map's zoom into one cluster feature (at their mean
// position, with cluster, cluster_id, point_count and point_count_abbreviated), as long as the
// zoom is not above the cluster max zoom. Only the members the app calls are here, and
// renderedFeatures, through which the stand-in's Style reads them.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private final List<Feature> features = new ArrayList<>();
    private final GeoJsonOptions options;

    public GeoJsonSource(String id, @Nullable FeatureCollection features, @Nullable GeoJsonOptions options) {
        super(id);
        if (features != null && features.features() != null) {
            this.features.addAll(features.features());
        }
        this.options = options != null ? options : new GeoJsonOptions();
    }

    /** The features shown at a zoom, for a screen of the given density. */
    @NonNull
    public List<Feature> renderedFeatures(double zoom, float density) {
        List<Feature> shown = new ArrayList<>();
        List<Feature> points = new ArrayList<>();
        for (Feature feature : features) {
            (feature.geometry() instanceof Point ? points : shown).add(feature);
        }
        boolean cluster = Boolean.TRUE.equals(options.get("cluster"));
        if (!cluster || Math.floor(zoom) > number("clusterMaxZoom", 17)) {
            shown.addAll(points);
            return shown;
        }
        double worldSize = 512 * Math.pow(2, Math.floor(zoom)) * density;
        double radius = number("clusterRadius", 50) * density;
        boolean[] taken = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            if (taken[i]) {
                continue;
            }
            Point seed = (Point) points.get(i).geometry();
            List<Point> members = new ArrayList<>();
            members.add(seed);
            for (int j = i + 1; j < points.size(); j++) {
                Point other = (Point) points.get(j).geometry();
                if (!taken[j] && Math.hypot(x(other, worldSize) - x(seed, worldSize), y(other, worldSize) - y(seed, worldSize)) <= radius) {
                    taken[j] = true;
                    members.add(other);
                }
            }
            if (members.size() == 1) {
                shown.add(points.get(i));
                continue;
            }
            double latitude = 0;
            double longitude = 0;
            for (Point member : members) {
                latitude += member.latitude() / members.size();
                longitude += member.longitude() / members.size();
            }
            JsonObject properties = new JsonObject();
            properties.addProperty("cluster", true);
            properties.addProperty("cluster_id", i);
            properties.addProperty("point_count", members.size());
            properties.addProperty("point_count_abbreviated",
                    members.size() >= 1000 ? (members.size() / 1000) + "k" : String.valueOf(members.size()));
            shown.add(Feature.fromGeometry(Point.fromLngLat(longitude, latitude), properties));
        }
        return shown;
    }

    private double number(String option, double otherwise) {
        Object value = options.get(option);
        return value instanceof Number ? ((Number) value).doubleValue() : otherwise;
    }

    private static double x(Point point, double worldSize) {
        return (point.longitude() + 180) / 360 * worldSize;
    }

    private static double y(Point point, double worldSize) {
        double phi = Math.toRadians(Math.max(-85.05, Math.min(85.05, point.latitude())));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * worldSize;
    }
}
