/*
 * Shows a Mapbox map of hotspots, drawn from one of two sources. Online, camera moves and filter
 * changes run makeOnlineMapCalls, which hides the GeoJSON layers and requests clusters for the
 * visible bounds; handleClusterResponse then rebuilds the markers through two SymbolManagers.
 * Offline, makeOfflineMapCalls turns database rows into a clustered GeoJsonSource drawn by symbol
 * layers, which showLayers and hideLayers toggle. The map, style and symbol managers exist only
 * after onViewCreated, onMapReady and the style callback enableLocationComponent have run in that
 * order, and later calls rely on them. Place names, counts and clicked marker data go to the host
 * through OnMapFragmentEvents.
 */
package com.weldezo.flow.mapbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.resource.AppServices;
import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;
import ui.wifi.CustomAlertDialog;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldezo.flow.base.BaseFragment;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.model.Cluster;
import com.weldezo.model.Hotspot;
import com.weldezo.retrofit.ClusterResponse;
import com.weldezo.room.HotspotRoom;
import com.weldezo.utils.GPSTracker;
import com.weldezo.utils.GeoDistance;
import com.hypertrack.hyperlog.HyperLog;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

public class MapViewFragment extends BaseFragment implements OnMapReadyCallback, PermissionsListener {

    /**
     * Property that Mapbox GeoJSON clustering adds to each cluster feature; the layer filters use
     * it to tell clusters from single points, and getHotspotsInView sums it.
     */
    private static final String POINT_COUNT = "point_count";
    /**
     * Bundle key written by newInstance and read back in onViewCreated.
     */
    private static final String LOCATION_API_KEY = "LOCATION_API_KEY";
    /**
     * Given in dp and turned into pixels with Utils.dpToPx when the compass margins are set in
     * enableLocationComponent.
     */
    private static final int COMPASS_MARGIN_TOP_DP = 25;
    private static final int LOGO_MARGIN_RIGHT_DP = 25;
    /**
     * Image ids for the offline GeoJSON layers, kept apart from "NearByClustersIcon" and
     * "NearByHotspotsIcon", which the symbol managers use.
     */
    private static final String CLUSTER_HOTSPOT_CIRCULAR_ICON_ID = "CLUSTER_HOTSPOT_CIRCULAR_ICON_ID";
    private static final String SINGLE_HOTSPOT_CIRCULAR_ICON_ID = "SINGLE_HOTSPOT_CIRCULAR_ICON_ID";
    private static final int BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 1005;
    private static final int REQ_CODE_APP_SETTINGS = 1006;
    /**
     * Replaced on each onViewCreated, with this fragment as its listener, so onExplanationNeeded
     * and onPermissionResult get its callbacks.
     */
    public static PermissionsManager permissionsManager;
    private MapboxMap mapboxMap;
    private MapView mapView;
    private String locationApiKey;
    private CameraPosition cameraPosition;
    private GPSTracker gpsTracker;
    /**
     * Subscriber for getClusters results, which arrive on the main thread because of observeOn.
     */
    private Action1<ClusterResponse> mActionClusters = this::handleClusterResponse;
    /**
     * Filter string sent with each cluster request; empty until setFilters is called.
     */
    private String mFilters = "";
    private OnMapFragmentEvents callbacks;
    private Subscription mLocationSubscription;
    /**
     * Lets handleFirstCameraMove run its work only on the first camera change after the map is
     * ready.
     */
    private Boolean firstCameraMovePending = true;
    /**
     * Cluster markers from the server; hotspotsSymbolManager alone gets a click listener. Both are
     * created in enableLocationComponent and cleared in onDestroy and onDetach.
     */
    SymbolManager clusterSymbolManager;
    SymbolManager hotspotsSymbolManager;
    /**
     * Kept from the style-loaded callback so makeOfflineMapCalls can add its source and layers
     * without waiting for the style again.
     */
    private Style mapStyle;
    /**
     * One source that all offline layers draw from: unclustered-points, cluster-0 to cluster-6,
     * and count.
     */
    private static final String HOTSPOTS_SOURCE_ID = "HOTSPOTS_SOURCE_ID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.fragment_mapview, container, false);
    }

    /**
     * All setup is skipped when there is no context, and mapView is assigned only inside that
     * branch. requireNonNull on the arguments throws unless the fragment was made through
     * newInstance.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {

            permissionsManager = new PermissionsManager(this);

            locationApiKey = Objects.requireNonNull(getArguments()).getString(LOCATION_API_KEY);

            gpsTracker = new GPSTracker(getContext());
            // The city name goes out only when GPS tracking is on and callbacks was set before the
            // view was created; setCallbacks after this point misses it.
            if (gpsTracker.getIsGPSTrackingEnabled()) {
                String cityName = gpsTracker.getLocality(getContext());
                if (callbacks != null) {
                    callbacks.onCityNameReceived(cityName);
                }
            }

            // Built before the map exists, from the tracker's position at zoom 16; onMapReady
            // applies it.
            cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()))
                    .zoom(16)
                    .build();

            mapView = view.findViewById(ViewIds.mapView);
            // MapView needs onCreate before getMapAsync; onMapReady is called back later with the
            // map.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
    }

    /**
     * This and the methods that follow pass each fragment lifecycle event on to mapView, as
     * MapView needs to draw and free its resources.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Cancels any cluster request in flight, so a late response does not reach showClusters after
     * the symbol managers have been set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapboxMap = null;
        mapView.onDestroy();
        clusterSymbolManager = null;
        hotspotsSymbolManager = null;
        if (mLocationSubscription != null && !mLocationSubscription.isUnsubscribed()) {
            mLocationSubscription.unsubscribe();
            mLocationSubscription = null;
        }
    }

    /**
     * Does the same cleanup as onDestroy; the null and isUnsubscribed checks make a second pass
     * leave the subscription alone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mapboxMap = null;
        clusterSymbolManager = null;
        hotspotsSymbolManager = null;
        if (mLocationSubscription != null && !mLocationSubscription.isUnsubscribed()) {
            mLocationSubscription.unsubscribe();
            mLocationSubscription = null;
        }
    }

    /**
     * Stores the map, applies the starting camera, and loads the LIGHT style with
     * enableLocationComponent as its callback. It then adds the move, camera and click listeners
     * that drive data loading.
     */
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        if (getContext() != null) {
            MapViewFragment.this.mapboxMap = mapboxMap;
            mapboxMap.setCameraPosition(cameraPosition);
            mapboxMap.setStyle(Style.LIGHT, this::enableLocationComponent);

            mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                @Override
                public void onMoveBegin(@NonNull final MoveGestureDetector detector) {

                }

                @Override
                public void onMove(@NonNull final MoveGestureDetector detector) {

                }

                @Override
                public void onMoveEnd(@NonNull final MoveGestureDetector detector) {
                    // Gestures of 100 ms or less are ignored. A longer drag refetches clusters
                    // when online; offline it counts the features already drawn in view and
                    // reports that count.
                    if (detector.getGestureDuration() > 100) {
                        if (isNetworkConnected()) {
                            makeOnlineMapCalls();
                        } else {
                            callbacks.onHotspotsNoReceived(getHotspotsInView());
                        }
                    }
                }
            });

            // Runs on every camera change, but handleFirstCameraMove acts only the first time.
            mapboxMap.addOnCameraMoveListener(this::handleFirstCameraMove);

            mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                @Override
                public boolean onMapClick(@NonNull LatLng point) {
                    // Online markers are SymbolManager annotations handled by handleSymbolClick,
                    // so this listener acts only offline. It hit-tests the clicked screen point
                    // against the GeoJSON layer of single points.
                    if (!isNetworkConnected()) {
                        List<Feature> features = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), "unclustered-points");
                        if (features.size() > 0) {
                            Feature singleFeature = features.get(0);
                            JsonObject properties = new JsonObject();
                            if (singleFeature.properties() != null) {
                                for (Map.Entry<String, JsonElement> e : singleFeature.properties().entrySet()) {
                                    // Each value is passed on as its JSON element, so strings and
                                    // numbers keep their types.
                                    properties.add(e.getKey(), e.getValue());
                                }
                            }
                            callbacks.onSymbolClicked(properties);
                            // Returning true consumes the click; false lets any other map click
                            // listeners see it.
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Runs when the style loads and again from onPermissionResult after a grant, so each step
     * checks whether it already ran. It registers icons, creates the symbol managers once, and
     * turns on the location component or asks for permission. Then it moves the logo, attribution
     * and compass.
     */
    @SuppressLint("MissingPermission")
    private void enableLocationComponent(@NonNull Style style) {

        mapStyle = style;
        // Zero duration and delay make style changes, such as the visibility switches in
        // showLayers and hideLayers, take effect at once.
        mapStyle.setTransition(new TransitionOptions(0, 0, false));

        // getImage returns null only for an id not yet added, so a second call does not register
        // the bitmaps again.
        if (mapStyle.getImage("NearByClustersIcon") == null) {
            Bitmap icon = BitmapFactory.decodeResource(
                    getResources(), DrawableRes.ic_cluster_pin);
            mapStyle.addImage("NearByClustersIcon", icon);
        }

        if (mapStyle.getImage("NearByHotspotsIcon") == null) {
            Bitmap icon = BitmapFactory.decodeResource(
                    getResources(), DrawableRes.pin);
            mapStyle.addImage("NearByHotspotsIcon", icon);
        }
        // Both managers are made together, so checking one is enough. Only hotspot markers get a
        // click handler because only they carry data.
        if (clusterSymbolManager == null) {
            clusterSymbolManager = new SymbolManager(mapView, mapboxMap, mapStyle);
            hotspotsSymbolManager = new SymbolManager(mapView, mapboxMap, mapStyle);
            hotspotsSymbolManager.addClickListener(this::handleSymbolClick);
        }

        if (getContext() != null) {
            if (PermissionsManager.areLocationPermissionsGranted(getContext())) {

                LocationComponentOptions locationComponentOptions =
                        LocationComponentOptions.builder(getContext())
                                .build();

                LocationComponentActivationOptions.Builder activationOptionsBuilder
                        = LocationComponentActivationOptions.builder(getContext(), mapStyle);

                activationOptionsBuilder.locationComponentOptions(locationComponentOptions);

                LocationComponentActivationOptions activationOptions
                        = activationOptionsBuilder.build();

                LocationComponent locationComponent = mapboxMap.getLocationComponent();
                locationComponent.activateLocationComponent(activationOptions);
                locationComponent.setLocationComponentEnabled(true);

                // TRACKING makes the camera follow the user's location, and COMPASS draws the
                // location puck with a bearing arrow.
                locationComponent.setCameraMode(CameraMode.TRACKING);
                locationComponent.setRenderMode(RenderMode.COMPASS);

            } else {
                Context context = getContext();
                // Without permission, the dialog's action calls requestForegroundLocation. For a
                // grant through permissionsManager, onPermissionResult calls this method again.
                if (context != null)
                    new CustomAlertDialog(
                            context,
                            this::requestForegroundLocation, true).show();
            }
        }
        // Applied whether or not location permission was granted, so the map chrome sits the same
        // way in both cases.
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setLogoGravity(Gravity.TOP | Gravity.END);
        uiSettings.setLogoMargins(
                uiSettings.getLogoMarginLeft(),
                uiSettings.getLogoMarginTop(),
                (int) Utils.dpToPx(LOGO_MARGIN_RIGHT_DP),
                uiSettings.getLogoMarginBottom());

        uiSettings.setAttributionGravity(Gravity.TOP | Gravity.END);

        uiSettings.setCompassMargins(
                uiSettings.getCompassMarginLeft(),
                (int) Utils.dpToPx(COMPASS_MARGIN_TOP_DP),
                uiSettings.getCompassMarginRight(),
                uiSettings.getCompassMarginBottom());
    }

    /**
     * Goes on when either list is present; showClusters checks each list for null on its own. A
     * null response or two null lists leaves the current markers as they are.
     */
    private void handleClusterResponse(ClusterResponse response) {
        if (response != null) {
            if (response.getClusters() != null || response.getHotspots() != null) {

                // CALL TO PLOT CLUSTERS AND HOTSPOTS ON MAP
                showClusters(response.getClusters(), response.getHotspots());

            }
        }
    }

    /**
     * getData holds the JsonObject attached in addHotspotSymbols; requireNonNull throws for a
     * symbol made without data. Returning false does not consume the click.
     */
    private boolean handleSymbolClick(Symbol symbol) {
        JsonObject data = Objects.requireNonNull(symbol.getData()).getAsJsonObject();
        if (callbacks != null) {
            callbacks.onSymbolClicked(data);
        }
        return false;
    }

    /**
     * Builds the offline view. Points are clustered up to zoom 20 within a 50-pixel radius. One
     * layer draws single points, seven cluster layers split clusters into count bands, and one
     * layer draws the count labels. A JSONException is logged, and the layers are added after it
     * anyway.
     */
    private void addClusteredGeoJsonSource(Style loadedMapStyle, ArrayList<Hotspot> hotspots) {
        try {
            FeatureCollection featureCollection = getHotspotsFeatureCollection(hotspots);
            GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                    .withCluster(true)
                    .withClusterMaxZoom(20)
                    .withClusterRadius(50);
            // addSource and addLayer here use fixed ids, so this path assumes the style does not
            // already hold them.
            loadedMapStyle.addSource(new GeoJsonSource(HOTSPOTS_SOURCE_ID, featureCollection, geoJsonOptions));

        } catch (JSONException exception) {
            Timber.e("Check the JSON %s", exception.getMessage());
        }
        //adding pin icon
        loadedMapStyle.addImage(SINGLE_HOTSPOT_CIRCULAR_ICON_ID, getContext().getDrawable(DrawableRes.pin));

        //adding cluster hotspot icon
        loadedMapStyle.addImage(CLUSTER_HOTSPOT_CIRCULAR_ICON_ID, getContext().getDrawable(DrawableRes.ic_cluster_pin));

        SymbolLayer unclustered = new SymbolLayer("unclustered-points", HOTSPOTS_SOURCE_ID);
        unclustered.withProperties(PropertyFactory.iconImage(SINGLE_HOTSPOT_CIRCULAR_ICON_ID));
        // Features without point_count are single points, so this layer draws only unclustered
        // hotspots.
        unclustered.setFilter(Expression.not(Expression.has(POINT_COUNT)));
        loadedMapStyle.addLayer(unclustered);

        // Thresholds from high to low. Layer i shows clusters with a count of at least
        // layerClusters[i] and below layerClusters[i-1]. For example, cluster-1 covers 30 to 149,
        // cluster-6 covers 0 to 4, and cluster-0 covers 150 and up with no upper limit.
        int[] layerClusters = new int[]{150, 30, 20, 15, 10, 5, 0};
        for (int i = 0; i < layerClusters.length; i++) {
            //Add cluster layers
            SymbolLayer clusterLayer = new SymbolLayer("cluster-" + i, HOTSPOTS_SOURCE_ID);

            clusterLayer.setProperties(
                    PropertyFactory.iconImage(CLUSTER_HOTSPOT_CIRCULAR_ICON_ID));

            // The value is converted with toNumber so that gte and lt compare numbers.
            Expression pointCount = Expression.toNumber(Expression.get(POINT_COUNT));

            clusterLayer.setFilter(
                    (i == 0)
                            ? Expression.all(Expression.has(POINT_COUNT),
                            Expression.gte(pointCount, Expression.literal(layerClusters[i]))
                    )
                            : Expression.all(Expression.has(POINT_COUNT),
                            Expression.gte(pointCount, Expression.literal(layerClusters[i])),
                            Expression.lt(pointCount, Expression.literal(layerClusters[i - 1]))
                    )
            );
            loadedMapStyle.addLayer(clusterLayer);
        }

        //Add the count labels
        SymbolLayer count = new SymbolLayer("count", HOTSPOTS_SOURCE_ID);
        // Each label shows the cluster's point_count. With ignore-placement and allow-overlap set,
        // labels are drawn over the icons and are never dropped by collision checks.
        count.withProperties(
                PropertyFactory.textField(Expression.toString(Expression.get(POINT_COUNT))),
                PropertyFactory.textSize(12f),
                PropertyFactory.textColor(Color.WHITE),
                PropertyFactory.textIgnorePlacement(true),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textFont(new String[]{"DIN Offc Pro Italic", "Arial Unicode MS Regular"})
        );
        loadedMapStyle.addLayer(count);
    }

    /**
     * Builds each GeoJSON Feature from a JSON string. The coordinates are written longitude first,
     * then latitude, then an altitude of 0.0, which is the GeoJSON order. The properties hold what
     * the click handler and getHotspotsInView read, cityName among them. An empty list gives an
     * empty collection.
     */
    private FeatureCollection getHotspotsFeatureCollection(ArrayList<Hotspot> hotspots) throws JSONException {
        List<Feature> features = new ArrayList<>();
        for (Hotspot hotspot : hotspots) {
            JsonObject properties = new JsonObject();
            properties.addProperty("locationName", hotspot.getSiteName());
            properties.addProperty("hotspotName", hotspot.getSSID());
            properties.addProperty("address", hotspot.getAddress());
            properties.addProperty("distance", hotspot.getDistance());
            properties.addProperty("latitude", hotspot.getPosition().latitude);
            properties.addProperty("longitude", hotspot.getPosition().longitude);
            properties.addProperty("cityName", hotspot.getCity());
            properties.addProperty("type", hotspot.getType());
            String featureJson =
                    "{ \"type\": \"Feature\", \"properties\": " +
                            properties.toString() +
                            ", \"geometry\": { \"type\": \"Point\", \"coordinates\": [ " +
                            hotspot.getPosition().longitude + ", " +
                            hotspot.getPosition().latitude + ", 0.0 ] } }";

            Feature feature = Feature.fromJson(featureJson);
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    /**
     * Requests clusters for the bounds the map can see right now. getVisibleCoordinateBounds fills
     * the four slots of coords, and they are passed on in that same order.
     */
    private void getClusters() {

        try {
            if (getActivity() != null) {
                LocationService locationService =
                        ((AppServices) Objects.requireNonNull(getActivity()).getApplication())
                                .getLocationService();

                double[] coords = new double[4];
                mapboxMap.getProjection().getVisibleCoordinateBounds(coords);

                // Unsubscribes the previous request first, so only the newest viewport's response
                // reaches handleClusterResponse.
                if (mLocationSubscription != null && !mLocationSubscription.isUnsubscribed()) {
                    mLocationSubscription.unsubscribe();
                }
                mLocationSubscription =
                        locationService
                                .getClusters(locationApiKey,
                                        mFilters,
                                        coords[0],
                                        coords[1],
                                        coords[2],
                                        coords[3])
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(mActionClusters, Throwable::printStackTrace);
            }
        } catch (NullPointerException e) {
            // Catches a NullPointerException, such as one from a cleared mapboxMap or a missing
            // application service, and logs it instead of crashing the fragment.
            HyperLog.d("EXCEPTION", "null pointer exception");
            e.printStackTrace();
        }
    }

    /**
     * Turns each server cluster into one marker at its centroid, labelled with its size. Sizes
     * over 99 show "99+": 150 shows "99+" and 42 shows "42". An empty list gives an empty create
     * call.
     */
    private void addClusterSymbols(List<Cluster> clusters) {
        List<SymbolOptions> symbolList = new ArrayList<>();
        String countText;
        if (clusters.size() > 0) {

            for (Cluster cluster : clusters) {
                countText = cluster.getSize() > 99 ? "99+" : String.valueOf(cluster.getSize());
                double latitude = cluster.getCentroid().getLatitude();
                double longitude = cluster.getCentroid().getLongitude();

                SymbolOptions clusterSymbol = new SymbolOptions();
                clusterSymbol.withLatLng(new LatLng(latitude, longitude));
                clusterSymbol.withIconImage("NearByClustersIcon");
                clusterSymbol.withTextField(countText);
                clusterSymbol.withTextColor("#FFFFFF");
                clusterSymbol.withTextSize(12f);
                clusterSymbol.withTextAnchor("center");
                clusterSymbol.withTextFont(new String[]{"DIN Offc Pro Italic", "Arial Unicode MS Regular"});
                symbolList.add(clusterSymbol);
            }
        }
        clusterSymbolManager.create(symbolList);
    }

    /**
     * Adds one clickable marker per hotspot with overlap allowed, so pins close together all stay
     * visible. The user's position comes from the location component's last known fix when it is
     * active, and from gpsTracker otherwise.
     */
    private void addHotspotSymbols(List<Hotspot> hotspots) {
        hotspotsSymbolManager.setIconAllowOverlap(true);
        for (Hotspot hotspot : hotspots) {
            double hotspotLatitude, myLatitude, hotspotLongitude, myLongitude, distance;
            if(mapboxMap.getLocationComponent().isLocationComponentActivated()
                    && mapboxMap.getLocationComponent().getLastKnownLocation()!=null) {
                hotspotLatitude = hotspot.getLatitude();
                myLatitude = mapboxMap.getLocationComponent().getLastKnownLocation().getLatitude();
                hotspotLongitude = hotspot.getLongitude();
                myLongitude = mapboxMap.getLocationComponent().getLastKnownLocation().getLongitude();
            }
            else{
                myLatitude = gpsTracker.getLatitude();
                myLongitude = gpsTracker.getLongitude();
                hotspotLatitude = hotspot.getLatitude();
                hotspotLongitude = hotspot.getLongitude();
            }
            // The arguments go in as (hotspot latitude, own latitude, hotspot longitude, own
            // longitude). The result is multiplied by 5 before it is stored as "distance" in the
            // marker data.
            distance = GeoDistance.linearDistance(hotspotLatitude, myLatitude, hotspotLongitude, myLongitude);
            distance = distance * 5;
            JsonObject properties = new JsonObject();
            properties.addProperty("locationName", hotspot.getSiteName());
            properties.addProperty("hotspotName", hotspot.getSSID());
            properties.addProperty("address", hotspot.getAddress());
            properties.addProperty("distance", distance);
            properties.addProperty("latitude", hotspot.getPosition().latitude);
            properties.addProperty("longitude", hotspot.getPosition().longitude);
            properties.addProperty("type", hotspot.getType());
            SymbolOptions hotspotsSymbol = new SymbolOptions();
            hotspotsSymbol.withLatLng(new LatLng(hotspot.getPosition().latitude, hotspot.getPosition().longitude));
            hotspotsSymbol.withIconImage("NearByHotspotsIcon");
            // This data is what handleSymbolClick passes to onSymbolClicked; unlike the offline
            // features, it has no cityName.
            hotspotsSymbol.withData(properties);
            hotspotsSymbolManager.create(hotspotsSymbol);
        }
    }

    /**
     * Collects every annotation from each manager's LongSparseArray by index and deletes them, so
     * showClusters starts with an empty map.
     */
    private void deleteAnnotations() {
        List<Symbol> clustersToDelete = new ArrayList<>();
        LongSparseArray<Symbol> clusterAnnotations = clusterSymbolManager.getAnnotations();
        for (int i = 0; i < clusterAnnotations.size(); i++) {
            clustersToDelete.add(clusterAnnotations.valueAt(i));
        }
        clusterSymbolManager.delete(clustersToDelete);
        List<Symbol> hotspotsToDelete = new ArrayList<>();
        LongSparseArray<Symbol> hotspotAnnotations = hotspotsSymbolManager.getAnnotations();
        for (int i = 0; i < hotspotAnnotations.size(); i++) {
            hotspotsToDelete.add(hotspotAnnotations.valueAt(i));
        }
        hotspotsSymbolManager.delete(hotspotsToDelete);


    }

    /**
     * Counts hotspots drawn in the map view's rectangle. Each feature in the count layer adds its
     * point_count, and each single point adds one. Two clusters of 12 and 5 plus three single
     * points give 20.
     */
    private int getHotspotsInView() {
        double[] coords = new double[4];
        int hotspotCount = 0;
        mapboxMap.getProjection().getVisibleCoordinateBounds(coords);
        String cityName = "";
        RectF rectF = new RectF(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());
        List<Feature> clusterFeatures = mapboxMap.queryRenderedFeatures(rectF, "count");
        for (Feature feature : clusterFeatures) {
            hotspotCount = hotspotCount + Integer.parseInt(feature.getStringProperty(POINT_COUNT));
        }
        List<Feature> hotspotFeatures = mapboxMap.queryRenderedFeatures(rectF, "unclustered-points");
        for (Feature feature : hotspotFeatures) {
            hotspotCount = hotspotCount + 1;
            // cityName ends up as the value from the last single point in the list, or stays empty
            // when none is in view; that value is then reported.
            cityName = feature.getStringProperty("cityName");
        }
        callbacks.onCityNameReceived(cityName);
        return hotspotCount;
    }

    /**
     * On the first camera change, fetches online data and asks the host for its offline data, then
     * clears the flag.
     */
    private void handleFirstCameraMove() {
        if (firstCameraMovePending) {
            makeOnlineMapCalls();
            callbacks.getOfflineData();
            firstCameraMovePending = false;
        }
    }

    /**
     * Returns false when there is no context or no active network; otherwise returns whether the
     * active network is connected.
     */
    private boolean isNetworkConnected() {
        if (getContext() != null) {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() == null) {
                return false;
            } else {
                if (cm.getActiveNetworkInfo() != null) {
                    return cm.getActiveNetworkInfo().isConnected();
                }
            }
        }
        return false;
    }

    /**
     * Converts a Google Maps LatLng into a Mapbox camera position at zoom 14 and also keeps it in
     * the cameraPosition field.
     */
    private CameraPosition buildCameraPosition(com.google.android.gms.maps.model.LatLng location, MapboxMap mapboxMap) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        cameraPosition = builder
                .target(new LatLng(location.latitude, location.longitude))
                .zoom(14)
                .build();
        return cameraPosition;
    }

    /**
     * Hides the offline layers, requests clusters for the current view, and then reports a place
     * name for the camera target.
     */
    private void makeOnlineMapCalls() {
        hideLayers();
        getClusters();
        LatLng target = mapboxMap.getCameraPosition().target;
        double zoom = mapboxMap.getCameraPosition().zoom;
        String placeName;
        if (getContext() != null) {
            // zoomed out far: report the country, otherwise the locality
            if (zoom < 7.0) {
                placeName = gpsTracker.getCountryName(getContext(), target.getLatitude(), target.getLongitude());
            } else {
                placeName = gpsTracker.getLocality(getContext(), target.getLatitude(), target.getLongitude());
                gpsTracker.getLocality(getContext(), target.getLatitude(), target.getLongitude());
            }
        } else {
            placeName = "";
        }
        if (callbacks != null) {
            callbacks.onCityNameReceived(placeName);
        }
    }

    /**
     * The only place the API key bundle is set, and onViewCreated needs it, so the fragment should
     * be made through this method.
     */
    public static Fragment newInstance(String apiKey) {
        Fragment fragment = new MapViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_API_KEY, apiKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onExplanationNeeded(List<String> permissionsToExplain) {
        Toast.makeText(
                getContext(), StringIds.permission_explanation, Toast.LENGTH_LONG).show();
    }

    /**
     * A grant runs enableLocationComponent again with the loaded style, and that call now takes
     * the branch that turns on the location component.
     */
    @Override public void onPermissionResult(boolean granted) {
        if (granted) {
            mapboxMap.getStyle(this::enableLocationComponent);
        } else {
            Toast.makeText(
                    getContext(), StringIds.please_allow_location, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This only acts once the location component has been activated and has a last known
     * location. It recentres on the last known location at the same zoom 16 used at start.
     */
    public void setUpMyLocation() {
        if (mapboxMap.getLocationComponent().isLocationComponentActivated()
                && mapboxMap.getLocationComponent().getLastKnownLocation() != null) {

            double latitude = mapboxMap.getLocationComponent().getLastKnownLocation().getLatitude();
            double longitude = mapboxMap.getLocationComponent().getLastKnownLocation().getLongitude();

            CameraPosition.Builder builder = new CameraPosition.Builder();
            cameraPosition = builder
                    .target(new LatLng(latitude, longitude))
                    .zoom(16)
                    .build();

            // moveCamera jumps without animation; any further data loading is left to the camera
            // and move listeners.
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * The CameraUpdate builds its position only when the map applies it. Both onCancel and
     * onFinish refetch data, so the view is refreshed even when the move is interrupted.
     */
    public void setLocation(com.google.android.gms.maps.model.LatLng location) {
        CameraUpdate cameraUpdate = new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(@NonNull MapboxMap map) {
                return buildCameraPosition(location, map);
            }
        };
        mapboxMap.moveCamera(cameraUpdate, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                makeOnlineMapCalls();
            }

            @Override
            public void onFinish() {
                makeOnlineMapCalls();
            }
        });
    }

    /**
     * Refetches right away for the current viewport, so the map must already be ready.
     */
    public void setFilters(String filters) {
        this.mFilters = filters;
        getClusters();
    }

    /**
     * Background location is its own permission from API 29 (Q) on, so below that nothing is
     * requested. When a rationale is due, a dialog opens app settings instead.
     */
    private void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                showPermissionRationale();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * On API 29 and up, coarse and fine location are requested through the activity with code 150,
     * and that result goes to the activity. Below API 29, permissionsManager asks and reports back
     * through onPermissionResult.
     */
    private void requestForegroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    },
                    150);
        } else permissionsManager.requestLocationPermissions(getActivity());
    }

    private void showPermissionRationale() {
        new CustomAlertDialog(getContext(),
                this::openAppSettings).show();
    }

    /**
     * Opens this app's system settings page, where the user can change permissions by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Objects.requireNonNull(getActivity()).getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQ_CODE_APP_SETTINGS);
    }

    /**
     * Several paths call callbacks without a null check: the move-end handler, the offline click
     * handler, getHotspotsInView and handleFirstCameraMove. Set it before the map can take input.
     */
    public void setCallbacks(OnMapFragmentEvents callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Events the host gets: place names, hotspot counts, JSON data of a clicked marker, and a
     * request to load offline data.
     */
    public interface OnMapFragmentEvents {
        void onCityNameReceived(String cityName);

        void onHotspotsNoReceived(Integer hotspotCount);

        void onSymbolClicked(JsonElement jsonElement);

        void getOfflineData();
    }

    /**
     * Replaces all online markers with the new response and reports a total: the clusters' real
     * sizes plus the single hotspots. Clusters of 40 and 7 plus 3 hotspots report 50, even where a
     * label would show "99+".
     */
    private void showClusters(List<Cluster> clusters, List<Hotspot> hotspots) {
        deleteAnnotations();
        int totalHotspots = 0;
        if (clusters != null) {
            addClusterSymbols(clusters);

            for (Cluster cluster : clusters) {
                totalHotspots += cluster.getSize();
            }
        }

        if (hotspots != null) {
            addHotspotSymbols(hotspots);
            totalHotspots += hotspots.size();
        }

        if (callbacks != null) {
            callbacks.onHotspotsNoReceived(totalHotspots);
        }
    }

    /**
     * Maps database rows into Hotspot objects. A null latitude, longitude or distance is skipped
     * and keeps the Hotspot default. The list is then drawn through the style stored in
     * enableLocationComponent.
     */
    public void makeOfflineMapCalls(List<HotspotRoom> hotspotsFromDb) {
        LatLng mapCenterPoint = mapboxMap.getCameraPosition().target;


        List<Hotspot> hotspots = new ArrayList<>();
        for (HotspotRoom hotspotRoom : hotspotsFromDb) {
            Hotspot hotspot = new Hotspot();
            hotspot.setSSID(hotspotRoom.getSSID());
            hotspot.setType(hotspotRoom.getSiteType());
            hotspot.setSiteName(hotspotRoom.getSiteName());

            if (hotspotRoom.getLatitude() != null)
                hotspot.setLatitude(hotspotRoom.getLatitude());

            if (hotspotRoom.getLongitude() != null)
                hotspot.setLongitude(hotspotRoom.getLongitude());
            hotspot.setCity(hotspotRoom.getCity());
            hotspot.setAddress(hotspotRoom.getSiteAddress());
            hotspot.setCountry(hotspotRoom.getCountry());
            if (hotspotRoom.getDistance() != null)
                hotspot.setDistance(hotspotRoom.getDistance());
            hotspot.setState(hotspotRoom.getState());
            hotspots.add(hotspot);
        }
        addClusteredGeoJsonSource(mapStyle, new ArrayList<>(hotspots));
    }

    /**
     * Switches to offline display: it removes all SymbolManager markers and makes the GeoJSON
     * layers visible. Visibility is set only on layers that exist and are not already visible.
     */
    public void showLayers() {
        if (mapboxMap != null) {
            clusterSymbolManager.deleteAll();
            hotspotsSymbolManager.deleteAll();
            mapboxMap.getStyle(style -> {
                Layer unclustered = style.getLayer("unclustered-points");
                if (unclustered != null) {
                    if (!"visible".equals(unclustered.getVisibility().getValue())) {
                        unclustered.setProperties(PropertyFactory.visibility("visible"));
                    }
                }

                // Seven matches the length of layerClusters, which names cluster-0 to cluster-6.
                for (int i = 0; i < 7; i++) {
                    Layer clustered = style.getLayer("cluster-" + i);
                    if (clustered != null) {
                        if (!"visible".equals(clustered.getVisibility().getValue())) {
                            clustered.setProperties(PropertyFactory.visibility("visible"));
                        }
                    }
                }

                Layer count = style.getLayer("count");
                if (count != null) {
                    if (!"visible".equals(count.getVisibility().getValue())) {
                        count.setProperties(PropertyFactory.visibility("visible"));
                    }
                }
            });
        }
    }

    /**
     * Hides the offline GeoJSON layers before online markers are drawn. Layers that do not exist
     * yet, because makeOfflineMapCalls has not run, are skipped by the null checks.
     */
    public void hideLayers() {
        if (mapboxMap != null) {
            mapboxMap.getStyle(style -> {
                Layer unclustered = style.getLayer("unclustered-points");
                if (unclustered != null) {
                    if ("visible".equals(unclustered.getVisibility().getValue())) {
                        unclustered.setProperties(PropertyFactory.visibility("none"));
                    }
                }


                for (int i = 0; i < 7; i++) {
                    Layer clustered = style.getLayer("cluster-" + i);
                    if (clustered != null) {
                        if ("visible".equals(clustered.getVisibility().getValue())) {
                            clustered.setProperties(PropertyFactory.visibility("none"));
                        }
                    }
                }

                Layer count = style.getLayer("count");
                if (count != null) {
                    if ("visible".equals(count.getVisibility().getValue())) {
                        count.setProperties(PropertyFactory.visibility("none"));
                    }
                }
            });
        }
    }
}
