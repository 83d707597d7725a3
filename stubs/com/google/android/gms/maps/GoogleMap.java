// Stands in for Google Maps' GoogleMap (play-services-maps), whose engine comes from Play services, which
// this host lacks: a camera that is read and moved, the visible region worked out from it and the view's
// size, and markers that are kept, drawn with their icons on a plain background and clicked by a tap.
// Info windows, dragging and the device's location are not shown.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final View view;

    private final List<Marker> markers = new ArrayList<>();

    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

    private OnCameraChangeListener cameraChangeListener;

    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        view = new MapSurface(context);
    }

    View getView() {
        return view;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        // The zoom is stored as given, with no clamp to a minimum or maximum zoom as Google Maps
        // applies.
        cameraPosition = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public final Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, view::invalidate);
    }

    public final void clear() {
        markers.clear();
        view.invalidate();
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Where a marker's icon sits: centred above its position, as Google Maps anchors it. */
    private Drawable placeIcon(Marker marker, Projection projection) {
        Drawable icon = marker.getIcon().getDrawable(view.getResources());
        Point point = projection.toScreenLocation(marker.getPosition());
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        icon.setBounds(point.x - width / 2, point.y - height, point.x + width - width / 2, point.y);
        return icon;
    }

    private final class MapSurface extends View {

        MapSurface(Context context) {
            super(context);
        }

        /** A new size shows another region: reported as a camera change, as Google Maps does. */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(cameraPosition);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE2));
            Projection projection = getProjection();
            for (Marker marker : markers) {
                // A marker with no icon is neither drawn nor tappable here, whereas Google Maps
                // draws its default pin.
                if (marker.isVisible() && marker.getIcon() != null) {
                    placeIcon(marker, projection).draw(canvas);
                }
            }
        }

        /** A tap on a marker's icon clicks the topmost such marker. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Projection projection = getProjection();
                for (int i = markers.size() - 1; i >= 0; i--) {
                    Marker marker = markers.get(i);
                    if (marker.isVisible() && marker.getIcon() != null
                            && placeIcon(marker, projection).getBounds().contains((int) event.getX(), (int) event.getY())) {
                        // The listener's return value is ignored. Google Maps, when the listener
                        // returns false, centres the camera on the marker and opens its info
                        // window.
                        if (markerClickListener != null) {
                            markerClickListener.onMarkerClick(marker);
                        }
                        break;
                    }
                }
                performClick();
            }
            // Every touch is consumed, but only a lifted finger acts: drags and pinches neither
            // pan nor zoom the camera, unlike Google Maps, whose gestures move it.
            return true;
        }
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
