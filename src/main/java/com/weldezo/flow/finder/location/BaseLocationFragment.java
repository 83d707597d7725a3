/*
 * Abstract base for screens that find hotspots around a location, taken either from the device's
 * position or from a place the user searches for. The device path runs connectApiClient,
 * onConnected, checkLocationSettings (or a settings dialog), startLocationUpdates, then
 * onLocationChanged. That last step stops updates after the first fix, sets hotspotLocation, calls
 * refreshData(true) and reverse-geocodes the fix into the search bar. The search path sends typed
 * text to Places autocomplete and a picked suggestion to the geocoder, ending in onAddressReceived
 * and refreshData(true). Subclasses implement refreshData and read the shared hotspotLocation,
 * filter, lastLocation and service fields.
 */
package com.weldezo.flow.finder.location;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.resource.AppServices;
import app.resource.StringIds;
import app.resource.ViewIds;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.weldezo.flow.base.BaseFragment;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.finder.filter.FilterListener;
import com.weldezo.flow.finder.widget.ConfirmDialogFragment;
import com.weldezo.model.HotspotLocation;
import com.weldezo.utils.LocationPermissions;
import com.weldezo.utils.WifiUtils;
import com.weldezo.view.SearchView;
import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import geo.location.reactive.provider.Geocoder2;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseLocationFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.SearchListener {

    /**
     * The point refreshData works from; both a device fix and a geocoded address overwrite it
     * through set.
     */
    protected HotspotLocation hotspotLocation = new HotspotLocation();

    protected LocationService locationService;

    protected FilterListener filterListener;

    /**
     * Last device fix; reverseGeocodeCurrentLocation reads it, so it must be set first, as
     * onLocationChanged does.
     */
    protected Location lastLocation;

    /**
     * Query from the last onFiltersExecuted, null until then.
     */
    protected String filter;

    protected ProgressBar progressBar;

    protected SearchView searchView;

    /**
     * Error callback for the geocoding subscriptions below; only an UnknownHostException leads to
     * a message.
     */
    protected Action1<Throwable> errorHandler = (Throwable error) -> handleError(error);

    private GoogleApiClient apiClient;

    private FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    private Action1<List<Address>> selectedAddressHandler = (List<Address> listAddress) -> onAddressesResolved(listAddress);

    /**
     * Fills the search bar with the first line of the first reverse-geocoded address, or an empty
     * string when none came back, then signals subclasses through onLocationDetected.
     */
    private Action1<List<Address>> reverseGeocodeHandler = new Action1<List<Address>>() {
        @Override
        public void call(List<Address> addressList) {
            if (getContext() != null) {
                hideKeyboard(getView(), getContext());
            }
            searchView.setCurrentAddress(addressList != null && !addressList.isEmpty() ? addressList.get(0).getAddressLine(0) : "");
            searchView.clearInput();
            onLocationDetected();
        }
    };

    private Geocoder2 geocoder;

    /**
     * Three outcomes, checked in order: permissionNeeded true with permissionsDisabled false
     * returns and waits; permissionNeeded false with isLocationEnabled true starts updates; every
     * other case, such as location switched off, opens the settings dialog.
     */
    private void checkLocationSettings() {
        if (getContext() == null) {
            return;
        }
        boolean permissionPending = LocationPermissions.permissionNeeded(getContext())
                && !LocationPermissions.permissionsDisabled(getActivity());

        boolean locationSettingsChecked = !LocationPermissions.permissionNeeded(getContext())
                && LocationPermissions.isLocationEnabled(getContext());

        // the permission can still be granted, so nothing to do yet
        if (permissionPending) {
            return;
        }

        if (locationSettingsChecked) {
            startLocationUpdates();
        } else {
            showLocationDialog();
        }
    }

    /**
     * Each query gets a fresh session token and a new PlacesClient, and results are restricted to
     * geocode types. Only a success reaches the search bar; a failure is only logged.
     */
    private void searchPlaces(String locationName) throws SMCException {
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.GEOCODE)
                .setSessionToken(token)
                .setQuery(locationName)
                .build();

        // SolleVel.getApplicationContext can throw SMCException, which callers catch and log.
        PlacesClient placesClient = Places.createClient(SolleVel.getApplicationContext());
        placesClient.findAutocompletePredictions(request).addOnSuccessListener(
                response -> onPredictionsFound(response)).
                addOnFailureListener(exception -> {
                    HyperLog.e("OM.ThemisRestHelper", "Place not found: " + exception.getMessage());
                });
    }

    /**
     * Asks for at most one address for lastLocation, geocoding on the IO scheduler and delivering
     * the result to reverseGeocodeHandler on the main thread.
     */
    private void reverseGeocodeCurrentLocation() {
        Observable<List<Address>> observable = geocoder.getReverseGeocodeObservable(
                lastLocation.getLatitude(),
                lastLocation.getLongitude(), 1
        );

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reverseGeocodeHandler, errorHandler);
    }

    /**
     * Only an UnknownHostException, while the fragment is not detached, shows the connection_error
     * toast; all other errors are ignored.
     */
    private void handleError(Throwable error) {
        if (error instanceof UnknownHostException && !isDetached()) {
            Toast.makeText(getContext(), StringIds.connection_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the path that ends in onConnected; it is skipped when there is no context or no
     * network connection, which leaves apiClient as it was.
     */
    private void connectApiClient() {
        if (getContext() == null) {
            return;
        }
        if (!WifiUtils.isNetworkConnected(getContext())) {
            return;
        }
        // Disconnects any previous client, so that only the new one reports onConnected to this
        // fragment.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    /**
     * Turns each prediction's full text into a plain string; passing null applies no style to the
     * matched parts.
     */
    private void onPredictionsFound(FindAutocompletePredictionsResponse response) {
        List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
        List<String> data = new ArrayList<>();
        for (AutocompletePrediction prediction : predictions) {
            String address = String.valueOf(prediction.getFullText(null));
            data.add(address);
        }

        // Example: three predictions give four rows, the last being the marker that
        // AddressAdapter.getView draws as an image instead of text; no predictions give an empty
        // list with no marker.
        if (data.size() > 0) {
            data.add("footer"); // for google logo
        }

        searchView.setAddresses(data);
    }

    /**
     * Uses only the first geocoded address; a null or empty list changes nothing.
     */
    private void onAddressesResolved(List<Address> listAddress) {
        if (listAddress == null || listAddress.isEmpty()) {
            return;
        }
        onAddressReceived(listAddress.get(0));
    }

    /**
     * Called from onPause, onStop and onDestroy, so it tolerates a missing searchView or context.
     */
    protected void hide() {
        if (searchView != null) {
            searchView.clearInput();
        }
        if (getContext() != null) {
            hideKeyboard(getView(), getContext());
        }
    }

    protected void hideProgressDialog() {
        if (isDetached() || progressBar == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Overridable; the default moves hotspotLocation to the address and calls refreshData(true).
     */
    protected void onAddressReceived(Address address) {
        if (getContext() != null) {
            hideKeyboard(getView(), getContext());
        }
        searchView.clearInput();
        hotspotLocation.set(address);
        refreshData(true);
    }

    protected void onLocationDetected() {
        // used with sub-classes
    }

    /**
     * An interval of 0 asks for fixes as fast as possible at high accuracy; because
     * onLocationChanged stops updates after the first fix, this yields a single fix in practice.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * openApp selects the general settings screen with one request code; otherwise the
     * location-source screen is used with the other code.
     */
    private void openLocationSettings(boolean openApp, Intent intent, DialogInterface dialog, int which) {
        final int requestCode = openApp ? 678 : 345;
        final String action = openApp ? Settings.ACTION_SETTINGS : Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        intent.setAction(action);
        startActivityForResult(intent, requestCode);
    }

    private void showLocationDialog() {
        Intent intent = new Intent();
        // Example: permission needed and permissionsDisabled true shows enable_permission and
        // opens general settings; any other case shows turn_on_location and opens location-source
        // settings.
        boolean openAppSettings = LocationPermissions.permissionsDisabled(getActivity())
                && LocationPermissions.permissionNeeded(getContext());
        final int message = openAppSettings ? StringIds.enable_permission : StringIds.turn_on_location;

        if (getContext() == null) {
            return;
        }
        ConfirmDialogFragment.newInstance(message,
                StringIds.go_to_settings,
                (dialog, which) -> openLocationSettings(openAppSettings, intent, dialog, which))
                .show(getChildFragmentManager(), "location");
    }

    @Override
    public void onAddressSelected(String address) {
        hideKeyboard(getView(), getContext());
        searchView.clearInput();
        // Geocodes the chosen suggestion to at most one address; toSingle turns an empty stream
        // into an error for errorHandler, and the list goes on to onAddressesResolved.
        geocoder.getGeocodeObservable(address, 1).toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(selectedAddressHandler, errorHandler);
    }

    @Override
    public void onConnected(Bundle bundle) {
        checkLocationSettings();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (isDetached()) {
            return;
        }
        Toast.makeText(getContext(), StringIds.connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places is initialised once per process with the maps key; a failure to get the
        // application context is only logged.
        if (!Places.isInitialized()) {
            try {
                Places.initialize(SolleVel.getApplicationContext(), getString(StringIds.google_maps_api_key));
            } catch (SMCException e) {
                HyperLog.d("BaseHotSpotFragment", "exception on create: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopLocationUpdates();
        // stopLocationUpdates already disconnects a connected client; this covers one that is
        // still connecting.
        if (apiClient != null && apiClient.isConnecting()) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onFiltersExecuted(String filterQuery) {
        this.filter = filterQuery;
        if (hotspotLocation != null) {
            refreshData(true);
        }
    }

    /**
     * Not an override; the location callback built in onViewCreated calls it with the latest fix.
     */
    public void onLocationChanged(Location location) {
        hotspotLocation.set(location);
        lastLocation = location;
        // Stopping also disconnects apiClient, so the next onLocationNeeded reconnects from
        // scratch.
        stopLocationUpdates();
        refreshData(true);
        reverseGeocodeCurrentLocation();
    }

    @Override
    public void onLocationNeeded() {
        // Without a connected client this only connects; onConnected then runs
        // checkLocationSettings.
        if (apiClient == null || !apiClient.isConnected()) {
            connectApiClient();
            return;
        }
        checkLocationSettings();
    }

    @Override
    public void onPause() {
        hide();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to request code 123 with the first permission granted; anything else,
        // including a denial, is ignored.
        if (requestCode == 123 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        }
    }

    /**
     * Reloads hotspots for hotspotLocation and filter; every caller here passes true.
     */
    protected abstract void refreshData(boolean center);

    @Override
    public void onSearchBarResized() {
    }

    @Override
    public void onSearchByLocationExecuted(String s) {
        try {
            searchPlaces(s);
        } catch (SMCException e) {
            HyperLog.d("BaseHotspotFragment", "onSearchByLocationExecuted: " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Requires a connected client and a fragment that is not detached and has a context;
        // otherwise no updates are requested.
        if (apiClient == null || !apiClient.isConnected() || isDetached()
                || getContext() == null) {
            return;
        }

        locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null /* Looper */);
    }

    private void stopLocationUpdates() {
        if (apiClient == null || !apiClient.isConnected()) {
            return;
        }
        locationClient.removeLocationUpdates(locationCallback);
        apiClient.disconnect();
    }

    @Override
    public void onStop() {
        hide();
        super.onStop();
    }

    @Override
    public void onSwitchStateChanged(boolean on) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client and callback are built before connectApiClient below, because onConnected can
        // lead to startLocationUpdates, which uses both.
        locationClient = new FusedLocationProviderClient(getContext());
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        // The application object must implement AppServices, or this cast throws
        // ClassCastException.
        final AppServices app = (AppServices) getActivity().getApplication();
        locationService = app.getLocationService();
        filterListener = app.getGeneralResProvider();

        // The layout must contain search_view, since it is used right after without a null check;
        // progress_bar may be absent, which hideProgressDialog allows.
        progressBar = view.findViewById(ViewIds.progress_bar);
        searchView = view.findViewById(ViewIds.search_view);
        searchView.setListener(this);
        hideProgressDialog();

        geocoder = new Geocoder2(getActivity());
        searchView.collapse();
        // Connects only when searchView.isEmpty() is true; otherwise no location request starts
        // until onLocationNeeded.
        if (searchView.isEmpty()) {
            connectApiClient();
        }
    }

}
