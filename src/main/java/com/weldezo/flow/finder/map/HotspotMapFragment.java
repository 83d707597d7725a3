/*
 * Shows hotspots for the visible map area, grouped into clusters. Camera changes, the map-ready
 * callback and error retries all call refreshData. refreshData reads the visible bounds through
 * getPosition, then replaces any running cluster request with one for those bounds, and also asks
 * for nearby hotspots once the device location is known. Cluster responses rebuild every marker on
 * the main thread. Failures go to errorHandler and schedule a new refresh three seconds later on
 * the shared handler. The first location fix either centres on a start address from the arguments
 * or turns the fix itself into the address returned to the host activity.
 */
package com.weldezo.flow.finder.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.finder.details.HotspotDetailsActivity;
import com.weldezo.flow.finder.location.BaseLocationFragment;
import com.weldezo.model.Cluster;
import com.weldezo.model.ClusterMapItem;
import com.weldezo.model.Hotspot;
import com.weldezo.retrofit.ClusterResponse;
import com.weldezo.utils.WifiUtils;
import com.hypertrack.hyperlog.HyperLog;

import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HotspotMapFragment extends BaseLocationFragment implements OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener,
        ClusterManager.OnClusterItemClickListener<ClusterItem>,
        ClusterManager.OnClusterClickListener<ClusterItem> {

    /**
     * Public key used both for MapActivity's intent extra and for this fragment's argument holding
     * the API key.
     */
    public static String LOCATION_API_KEY_MAP = "LOCATION_API_KEY_MAP";
    private GoogleMap map;

    /**
     * Bounds from the latest getPosition; northEast stays null until the map exists, and
     * refreshData relies on that to skip.
     */
    private LatLng northEast;
    private LatLng southWest;
    private ClusterManager<ClusterItem> clusterManager;

    /**
     * One handler serves both retry paths, so clearing its queue drops a pending retry of either
     * kind.
     */
    private Handler handler = new Handler();

    private SupportMapFragment mapFragment;

    private Subscription clusterSubscription;

    private double multiplier;
    private static String LOCATION_KEY = "LOCATION_KEY";
    private static String MULTIPLIER_KEY = "MULTIPLIER_KEY";
    private Subscription hotspotSubscription;
    private String locationApiKey;

    /**
     * Start address. onLocationDetected alternates it: the null branch builds one from the fix,
     * and the other branch uses it and then sets it back to null.
     */
    private Address address;

    /**
     * The multiplier, address and API key go into the arguments.
     */
    public static HotspotMapFragment newInstance(double multiplier, Address address,String apiKey) {
        HotspotMapFragment result = new HotspotMapFragment();
        result.multiplier = multiplier;
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_API_KEY_MAP, apiKey);
        bundle.putDouble(MULTIPLIER_KEY, multiplier);
        bundle.putParcelable(LOCATION_KEY, address);
        result.setArguments(bundle);
        return result;
    }

    private Action1<ClusterResponse> clusterCallback = this::showClusterResponse;

    private void showClusterResponse(ClusterResponse response) {
        showClusters(response.getClusters(), response.getHotspots());
    }

    private void handleHotspots(List<Hotspot> hotspotList){

    }

    private Action1<? super List<Hotspot>> hotspotsCallback = this::handleHotspotList;

    private void loadMap() {
        mapFragment.getMapAsync(this);
    }

    private void showClusters(List<Cluster> clusterList, List<Hotspot> hotspotList) {
        // The map and the manager are both cleared first, so each response replaces all markers
        // instead of adding to them.
        map.clear();
        clusterManager.clearItems();
        if (clusterList != null) {
            for (Cluster cluster : clusterList) {
                // Each server cluster adds as many items as its size, so a cluster of size 4
                // becomes four items for the manager to group.
                for (int i = 0; i < cluster.getSize(); i++) {
                    ClusterMapItem item = new ClusterMapItem(cluster);
                    clusterManager.addItem(item);
                }
            }
        }
        if(hotspotList != null) {
            for (Hotspot hotspot : hotspotList) {
                ClusterMapItem item = new ClusterMapItem(hotspot);
                clusterManager.addItem(item);
            }
        }
        // Regroups all the added items and redraws the markers.
        clusterManager.cluster();
    }

    private void handleHotspotList(List<Hotspot> hotspotList) {
        handleHotspots(hotspotList);
    }

    private void onClustersError(Throwable throwable) {
        // A detached fragment neither reports the error nor schedules a retry.
        if (getActivity() == null)
            return;
        errorHandler.call(throwable);
        handler.removeCallbacksAndMessages(null);
        // Any pending retry is dropped first, so a burst of errors leaves one refresh queued 3000
        // ms later.
        handler.postDelayed(() -> retryClusterRefresh(), 3000);
    }

    private void onHotspotsError(Throwable throwable) {
        if (getActivity() == null)
            return;
        errorHandler.call(throwable);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> retryHotspotRefresh(), 3000);
    }

    private void retryClusterRefresh() {
        refreshData(false);
    }

    private void retryHotspotRefresh() {
        refreshData(false);
    }

    private void moveCamera(double latitude, double longitude, int zoom) {
        // Camera moves before onMapReady are ignored rather than queued.
        if (map == null)
            return;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    public void getPosition() {
        if (map == null) {
            return;
        }
        // Reads the corners of the current projection's visible region; refreshData sends them as
        // the query box.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        northEast = bounds.northeast;
        southWest = bounds.southwest;
    }

    /**
     * The caller receives the address under LOCATION_KEY with result code RESULT_CANCELED.
     */
    private void returnAddressResult(Address address) {
        Intent intent = new Intent();
        intent.putExtra(LOCATION_KEY, address);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        // Also centres the map on the address at zoom 15.
        moveCamera(address.getLatitude(), address.getLongitude(), 15);
    }


    @Override
    protected void onAddressReceived(Address address) {
        super.onAddressReceived(address);
        returnAddressResult(address);
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera move, including those made by this fragment, starts a new refresh for the
        // new bounds.
        refreshData(false);
    }

    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<ClusterItem> cluster) {
        // Zooms in by ten percent on the group, e.g. zoom 12 becomes 13.2; the move itself
        // triggers another refresh.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition()
                , map.getCameraPosition().zoom * 1.1f));
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        // The cast holds because showClusters adds only ClusterMapItem. A null hotspot means the
        // item was built from a server cluster, so the camera zooms in instead of opening details.
        Hotspot hotspot = ((ClusterMapItem) clusterItem).getHotspot();
        if (hotspot == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(clusterItem.getPosition()
                    , map.getCameraPosition().zoom * 1.1f));
        } else {
            // true hides the distance row on the details screen.
            startActivity(HotspotDetailsActivity.newIntent(getContext(), hotspot, lastLocation, multiplier, true));
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = getArguments().getParcelable(LOCATION_KEY);
        // Falls back to the field, which is set only on the instance built by newInstance; a
        // recreated fragment gets the value from the arguments instead.
        multiplier = getArguments().getDouble(MULTIPLIER_KEY, multiplier);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_map_hotspots, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops results from in-flight requests from being delivered after
        // destruction.
        if (clusterSubscription != null && !clusterSubscription.isUnsubscribed()) {
            clusterSubscription.unsubscribe();
            clusterSubscription = null;
        }
        if (hotspotSubscription != null && !hotspotSubscription.isUnsubscribed()) {
            hotspotSubscription.unsubscribe();
            hotspotSubscription = null;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onLocationDetected() {
        super.onLocationDetected();
        if (address == null) {
            // With no start address, the fix itself is centred and wrapped as an address carrying
            // the search text, then returned to the host.
            moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude(), 15);
            address = new Address(Locale.getDefault());
            address.setLatitude(lastLocation.getLatitude());
            address.setLongitude(lastLocation.getLongitude());
            address.setAddressLine(0, searchView.getText());
            returnAddressResult(address);
        } else {
            String fullAddress = "";
            // Joins the lines with ", ". Lines "A" and "B" (max index 1) give "A, B"; a single
            // line at index 0 gets no separator.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                fullAddress = fullAddress.concat(address.getAddressLine(i).concat(i != address.getMaxAddressLineIndex() && address.getMaxAddressLineIndex() != 0 ? ", " : ""));
            }
            searchView.setCurrentAddress(fullAddress);
            searchView.dismissAutoComplete();
            moveCamera(address.getLatitude(), address.getLongitude(), 15);
            address = null;
        }
        // The fix can arrive before onMapReady, so the my-location layer is enabled only if the
        // map already exists.
        if (map != null)
            map.setMyLocationEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Runs after each loadMap, building a new manager and renderer for the map it is given.
        clusterManager = new ClusterManager<>(getContext(), map);
        map.setOnCameraChangeListener(this);
        // Marker taps go to the manager, which forwards them to onClusterClick or
        // onClusterItemClick.
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.setRenderer(new DefaultClusterRenderer<ClusterItem>(getContext(), map, clusterManager) {
            @Override
            protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
                // Single hotspots whose SSID passes isIPass get a green pin; all others get red.
                super.onBeforeClusterItemRendered(item, markerOptions.icon(BitmapDescriptorFactory.fromResource(
                        WifiUtils.isIPass(((ClusterMapItem) item).getSSID()) ? DrawableRes.ic_pin_green : DrawableRes.ic_pin_red
                )));
            }

            @Override
            protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<ClusterItem> cluster) {
                // Groups of one or two items are drawn as separate pins; only three or more form a
                // cluster marker.
                return cluster.getSize() > 2;
            }
        });
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);

        // Initial load; the map is set by now, so getPosition can read bounds.
        refreshData(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Without a network connection the map is not requested, so onMapReady and the first
        // refresh wait for a later resume.
        if (WifiUtils.isNetworkConnected(getContext()))
            loadMap();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView.hideSwitch();
        locationApiKey = getArguments().getString(LOCATION_API_KEY_MAP);
        // Must run before onResume, because loadMap uses mapFragment.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);
    }

    @Override
    protected void refreshData(boolean forced) {
        if (getActivity() == null)
            return;
        getPosition();
        // No bounds yet means the map is not ready, so nothing is requested.
        if(northEast==null)
            return;

        // Drops the previous request, so a slow response for old bounds cannot overwrite newer
        // markers.
        if (clusterSubscription != null)
            clusterSubscription.unsubscribe();
        // Logs only whether the key is present, using LOCATION_KEY as the tag.
        HyperLog.d(LOCATION_KEY," location api key used is: "+(locationApiKey != null ? "set" : "null"));
        clusterSubscription = locationService.getClusters(locationApiKey,filter
                , northEast.latitude, northEast.longitude
                , southWest.latitude, southWest.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clusterCallback, throwable -> onClustersError(throwable));

        // Only once the device's location is known (location may be off). Not kept in
        // clusterSubscription, which must stay the viewport's for the drop above.
        if (lastLocation != null) {
            if (hotspotSubscription != null)
                hotspotSubscription.unsubscribe();
            hotspotSubscription = locationService.getNearbyHotspots(locationApiKey,
                lastLocation.getLatitude(), lastLocation.getLongitude(), 5, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hotspotsCallback, throwable -> onHotspotsError(throwable));
        }

    }
}
