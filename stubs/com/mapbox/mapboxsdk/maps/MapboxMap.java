// Stands in for Mapbox's MapboxMap, the map engine's interface, which is native code that does not
// load on the JVM. It keeps the camera (moved at once; each move, even to where it stands, is told
// to the camera-move listeners), the style and the listeners, and answers feature queries from the
// style's layers and sources by plain arithmetic on the camera (see Projection). Only the members
// the app calls are here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent;
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.DEFAULT;
    private Style style;

    public interface OnMoveListener {
        void onMoveBegin(@NonNull MoveGestureDetector detector);

        void onMove(@NonNull MoveGestureDetector detector);

        void onMoveEnd(@NonNull MoveGestureDetector detector);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        this.locationComponent = new LocationComponent(this);
    }

    // camera

    @NonNull
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
        moveTo(cameraPosition);
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        moveTo(update.getCameraPosition(this));
    }

    /** The callback hears of the end of the move on the main thread, after the move. */
    public void moveCamera(@NonNull CameraUpdate update, @Nullable final CancelableCallback callback) {
        moveTo(update.getCameraPosition(this));
        if (callback != null) {
            mapView.getMapHandler().post(callback::onFinish);
        }
    }

    /** Values left unset in the new position (no target, negative zoom, bearing or tilt) stay as they were. */
    private void moveTo(@Nullable CameraPosition next) {
        if (next == null) {
            return;
        }
        CameraPosition moved = new CameraPosition.Builder()
                .target(next.target != null ? next.target : cameraPosition.target)
                .zoom(next.zoom >= 0 ? Math.min(next.zoom, 25.5) : cameraPosition.zoom)
                .bearing(next.bearing >= 0 ? next.bearing : cameraPosition.bearing)
                .tilt(next.tilt >= 0 ? next.tilt : cameraPosition.tilt)
                .build();
        cameraPosition = moved;
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @NonNull
    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // style

    /** The style loads on the main thread, after the caller's own code has run, as the engine would. */
    public void setStyle(String uri, final Style.OnStyleLoaded loaded) {
        final Style next = new Style(uri);
        style = null;
        mapView.getMapHandler().post(() -> {
            style = next;
            if (loaded != null) {
                loaded.onStyleLoaded(next);
            }
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleWaiters);
            styleWaiters.clear();
            for (Style.OnStyleLoaded waiter : waiting) {
                waiter.onStyleLoaded(next);
            }
        });
    }

    /** Answers at once when the style has loaded, otherwise once it has. */
    public void getStyle(@NonNull Style.OnStyleLoaded loaded) {
        if (style != null) {
            loaded.onStyleLoaded(style);
        } else {
            styleWaiters.add(loaded);
        }
    }

    // listeners

    public void addOnMoveListener(@NonNull OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    // queries

    /** The features that the named layers show within a finger's width of the point. */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull PointF point, @Nullable String... layerIds) {
        float radius = 16 * mapView.getResources().getDisplayMetrics().density;
        return queryRenderedFeatures(new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius), layerIds);
    }

    /** The features that the named layers show within the box, in the order the layers were added. */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull RectF box, @Nullable String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style != null) {
            for (Feature feature : style.renderedFeatures(projection, layerIds)) {
                PointF at = projection.toScreenLocation(Projection.latLngOf(feature));
                if (box.contains(at.x, at.y)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    // from the map view: lifecycle and gestures

    void onStart() {
        locationComponent.onStart();
    }

    void onStop() {
        locationComponent.onStop();
    }

    void onMoveBegin(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
    }

    /** The finger moved by the distance: the camera's centre moves by as much on the screen. */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        PointF centre = new PointF(mapView.getWidth() / 2f + distanceX, mapView.getHeight() / 2f + distanceY);
        moveTo(new CameraPosition.Builder().target(projection.fromScreenLocation(centre)).build());
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
    }

    /** Listeners hear of the tap in the order they were added, until one of them takes it. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }
}
