/*
 * Shows offline-map countries and their cities in an expandable list, filters it from a search
 * field, and downloads a chosen city's map tiles through the Mapbox offline manager while saving
 * its hotspots to the local database. A download starts at initiateDownload. RegionLookupCallback
 * first deletes any stored region for the same city id, then requestDownload checks the settings
 * and startDownload creates the region and passes it to observeDownload. Each region's metadata
 * JSON holds the city id under OFFLINE_REGION_ID_KEY, and every listing callback here uses that id
 * to find a city's region. When a download completes, its size is written back into the same
 * metadata. The adapter and the offline manager are created in onViewCreated, and the other
 * methods assume both exist.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.weldezo.model.Hotspot;
import com.weldezo.retrofit.ClusterResponse;
import com.weldezo.room.AppDatabase;
import com.weldezo.room.HotspotRoom;
import com.hypertrack.hyperlog.HyperLog;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.model.DownloadProgress;
import de.pelrenor.hotspotflat.model.OfflineCity;
import de.pelrenor.hotspotflat.model.OfflineCityDetails;
import de.pelrenor.hotspotflat.model.OfflineCountry;
import de.pelrenor.hotspotflat.ui.clearbutton.EditTextClearHelper;

import io.reactivex.observers.DisposableCompletableObserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

public class OfflineMapsFragment extends Fragment implements OfflineMapsAdapter.OfflineMapsListener, DownloadOfflineMapDialog.DownloadListener {

    /**
     * Country names in display order, used as the adapter's groups. setRegions replaces this list
     * instead of changing it in place.
     */
    List<String> regionNames;
    /**
     * Maps each country name to its cities, which are the children of that country's group.
     */
    HashMap<String, List<OfflineCity>> regionsByName;
    OfflineMapsAdapter adapter;

    ExpandableListView expandableListView;
    EditText searchField;
    /**
     * Made in setupSearch and unsubscribed in onDestroyView, so the debounced filter stops
     * reaching the adapter once the view is gone.
     */
    private rx.Subscription textChangesSubscription;

    OfflineManager offlineManager;
    OfflineMapsCallbacks callbacks;

    /**
     * City id whose completion was last reported to the host. The constructor sets it to -1, so
     * the first completed download is always reported, and an observer that reports completion
     * twice for the same city reports it once.
     */
    private int completedCityId;
    /**
     * Set true by observer callbacks when a region's status is complete and false on every other
     * status, error or failed creation.
     */
    private boolean downloadComplete;
    /**
     * True while the search query is not empty. onDataSetChanged reads it to decide whether to
     * expand every group.
     */
    private boolean filtering = false;

    /**
     * Implemented by the host. onLoadRegions is called once the view exists and is answered
     * through setRegions. loadRegionDetails follows a city click and is answered through
     * onRegionLoaded. onDownloadComplete follows a finished tile download started from
     * startDownload.
     */
    public interface OfflineMapsCallbacks {
        void onLoadRegions();
        void loadRegionDetails(OfflineCity city);
        void onDownloadComplete(OfflineCityDetails details);
    }

    public OfflineMapsFragment() {
        completedCityId = -1;
    }

    /**
     * Attaches an observer that copies each status into the city's progress row and does the
     * cleanup when the download ends. A null details means the download was resumed by
     * checkExistingDownloads: completion then only clears the downloading flag and does not notify
     * the host.
     */
    private void observeDownload(OfflineRegion offlineRegion, DownloadProgress downloadProgress, final OfflineCityDetails details) {
        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                downloadComplete = false;

                // A negative required count gives 0. For example, 250 of 1000 resources gives
                // 25.0, which is shown as 25.
                double percentage = status.getRequiredResourceCount() >= 0
                        ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                        0.0;

                downloadProgress.setProgress((int) percentage);
                // onError and mapboxTileCountLimitExceeded set the row invisible, so later updates
                // for that row are not pushed to the adapter.
                if (downloadProgress.isVisible()){
                    adapter.showDownloadProgress(downloadProgress);
                }

                if (status.isComplete()) {
                    downloadComplete = true;
                    adapter.hideDownloadProgress(downloadProgress);
                    // Bytes of all completed resources, passed on in whole MB. For example,
                    // 52428800 bytes becomes 50.
                    long sizeInByte = status.getCompletedResourceSize();

                    JSONObject metadata = null;
                    try {
                        // The metadata is the JSON that startDownload wrote, so the city id read
                        // here is the one the region was created for.
                        metadata = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8));
                        int cityId = metadata.getInt("OFFLINE_REGION_ID_KEY");
                        saveRegionSize(cityId, (int)sizeInByte/(1024 * 1024)); // 1024 * 1024 -> convert byte to MB

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A resumed download has no details to report, so only the shared downloading
                    // flag is cleared.
                    if (details == null) {
                        IPassApplication.getSharedPref().setCurrentDownloading(false);
                    } else {
                        // Checks the guarded id, so the host hears about each completed city once
                        // even if complete statuses keep arriving.
                        if (completedCityId != details.getCityId()) {
                            callbacks.onDownloadComplete(details);
                        }
                        completedCityId = details.getCityId();
                    }

                } else if (status.isRequiredResourceCountPrecise()) {
                }

            }

            @Override
            public void onError(OfflineRegionError error) {

                // On a failed download the flag is cleared and the row hidden, and the region for
                // the city is deleted. The partial region then leaves the stored list and the
                // downloaded sizes are refreshed.
                downloadComplete = false;

                Toast.makeText(IPassApplication.getContext(), "Dowload fehlgeschlagen", Toast.LENGTH_SHORT).show();
                IPassApplication.getSharedPref().setCurrentDownloading(false);
                downloadProgress.setVisible(false);
                adapter.hideDownloadProgress(downloadProgress);


                JSONObject metadata = null;
                try {
                    metadata = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8));
                    int cityId = metadata.getInt("OFFLINE_REGION_ID_KEY");
                    deleteRegionForCity(cityId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {

                downloadComplete = false;

                Toast.makeText(IPassApplication.getContext(), "Sie haben das Limit der gespeicherten Offlinekarten erreicht. Löschen Sie eine Ihrer Offlinekarten und versuchen Sie es erneut.", Toast.LENGTH_SHORT).show();
                downloadProgress.setVisible(false);
                adapter.hideDownloadProgress(downloadProgress);
                IPassApplication.getSharedPref().setCurrentDownloading(false);

                JSONObject metadata = null;
                try {
                    metadata = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8));
                    int cityId = metadata.getInt("OFFLINE_REGION_ID_KEY");
                    deleteRegionForCity(cityId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // start the download
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
    }

    private void initOfflineManager() {
        // One manager instance is fetched with the application context and kept for every region
        // listing in this fragment.
        offlineManager = OfflineManager.getInstance(IPassApplication.getContext());
    }

    /**
     * The listing is asynchronous. RegionLookupCallback deletes an existing region for the city
     * before requesting the download, or requests it directly when there is none.
     */
    private void deleteAndDownload(OfflineCityDetails details, ClusterResponse response) {
        offlineManager.listOfflineRegions(new RegionLookupCallback(this, details, response));
    }

    /**
     * Counts as connected only when Wi-Fi is enabled and associated with a network, because
     * getNetworkId is -1 when it is not associated. Without a context the answer is false.
     */
    private boolean isWifiConnected() {
        if (getContext() != null) {
            WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                return wifiInfo.getNetworkId() != -1;
            }
        }
        return false;
    }

    /**
     * Deletes the first stored region whose metadata id equals cityId and removes its record from
     * the settings. Regions whose metadata does not parse are skipped, and a listing error does
     * nothing.
     */
    private void deleteRegionForCity(int cityId) {

        offlineManager.listOfflineRegions( new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for(OfflineRegion r : offlineRegions) {
                    try {
                        JSONObject metadata = new JSONObject(new String(r.getMetadata(), StandardCharsets.UTF_8));
                        int id = metadata.getInt("OFFLINE_REGION_ID_KEY");
                        if (id == cityId) {
                            // The record is removed with the metadata just read from the region,
                            // before the region itself is deleted.
                            IPassApplication.getSharedPref().removeDowloadedMap(metadata);
                            r.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                @Override
                                public void onDelete() {
                                    // The downloaded list is refreshed whether the delete succeeds
                                    // or fails, so the list reflects what is really stored.
                                    refreshDownloadedRegions();
                                }

                                @Override
                                public void onError(String error) {
                                    refreshDownloadedRegions();
                                }

                            });
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

        /**
         * Called from the debounced search stream. An empty query ends filtering, and the adapter
         * is always given the query.
         */
        private void applyFilter(String query) {
        filtering = !query.equals("");
        adapter.filterData(query);
    }

    /* Checks the stored offline regions and resumes
    *  downloads that are incomplete and not active
    * */

    private void checkExistingDownloads(){

        AppSettings settings = IPassApplication.getSharedPref();

        // Runs on every onStart. Each stored region's status is checked. A complete region clears
        // the downloading flag, and a running one is left alone. An incomplete region that is not
        // active is resumed with a visible progress row and a null details.
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for(final OfflineRegion region : offlineRegions) {
                    region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                        @Override
                        public void onStatus(OfflineRegionStatus status) {
                            if (status.isComplete()) {
                                settings.setCurrentDownloading(false);
                                HyperLog.e("REGION_STATUS", "Offline Map Data found, not downloading it again");
                            } else {
                                // Region is not completed
                                if (status.getDownloadState() != OfflineRegion.STATE_ACTIVE) {
                                    HyperLog.e("REGION_STATUS", "Map Data found but incomplete, resume download");
                                    JSONObject metadata = null;
                                    try {
                                        metadata = new JSONObject(new String(region.getMetadata(), StandardCharsets.UTF_8));
                                        int cityId = metadata.getInt("OFFLINE_REGION_ID_KEY");
                                        // A new row for the city starts at 0 percent and visible,
                                        // so the adapter shows it at once.
                                        DownloadProgress downloadProgress = new DownloadProgress(0, cityId, true);

                                        adapter.showDownloadProgress(downloadProgress);

                                        // With null details, finishing this resumed download does
                                        // not call onDownloadComplete.
                                        observeDownload(region, downloadProgress, null);

                                        downloadComplete = false;

                                        // Uses the status already read so the row shows progress
                                        // before the observer's first update. For example, 400 of
                                        // 800 resources shows 50.
                                        double percentage = status.getRequiredResourceCount() >= 0
                                                ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                                0.0;

                                        downloadProgress.setProgress((int) percentage);
                                        if (downloadProgress.isVisible()){
                                            adapter.showDownloadProgress(downloadProgress);
                                        }

                                        if (status.isComplete()) {
                                            downloadComplete = true;
                                            adapter.hideDownloadProgress(downloadProgress);
                                            long sizeInByte = status.getCompletedResourceSize();

                                            JSONObject completedMetadata = null;
                                            try {
                                                completedMetadata = new JSONObject(new String(region.getMetadata(), StandardCharsets.UTF_8));
                                                int regionId = completedMetadata.getInt("OFFLINE_REGION_ID_KEY");
                                                saveRegionSize(regionId, (int)sizeInByte/(1024 * 1024)); // 1024 * 1024 -> convert byte to MB

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            settings.setCurrentDownloading(false);

                                        } else if (status.isRequiredResourceCountPrecise()) {
                                        }

                                    } catch (JSONException e) {
                                        // If the metadata has no readable city id, the region is
                                        // not resumed and the downloading flag is cleared.
                                        settings.setCurrentDownloading(false);
                                        e.printStackTrace();
                                    }

                                } else {
                                    // Map data downloading ongoing
                                    HyperLog.e("REGION_STATUS", "Offline Map Data download still running, not downloading it twice");

                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            settings.setCurrentDownloading(false);
                        }


                    });

                }

            }

            @Override
            public void onError(String error) {
                settings.setCurrentDownloading(false);
            }
        });


    }

    /**
     * Finds the region whose metadata id equals regionId and writes size (in MB, as the callers
     * compute it) into that metadata. On success the downloaded list is refreshed, so the new size
     * is shown. A failed listing or update shows a toast.
     */
    private void saveRegionSize(int regionId, int size) {

        offlineManager.listOfflineRegions( new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for(OfflineRegion r : offlineRegions) {
                    try {
                        JSONObject metadata = new JSONObject(new String(r.getMetadata(), StandardCharsets.UTF_8));
                        int id = metadata.getInt("OFFLINE_REGION_ID_KEY");

                        if (id == regionId) {
                            // put overwrites any size already stored for the region.
                            metadata.put("OFFLINE_REGION_SIZE_KEY", size);
                            r.updateMetadata(metadata.toString().getBytes(StandardCharsets.UTF_8), new OfflineRegion.OfflineRegionUpdateMetadataCallback() {
                                @Override
                                public void onUpdate(byte[] metadata) {
                                    refreshDownloadedRegions();
                                }

                                @Override
                                public void onError(String error) {
                                    Toast.makeText(IPassApplication.getContext(), "Unable to save the size of the map", Toast.LENGTH_SHORT).show();

                                }
                            });

                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(IPassApplication.getContext(), "Unable to save the size of the map", Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds a map from city id to size in MB out of every stored region and hands it to the
     * adapter. Called on resume and after each delete or size update.
     */
    final void refreshDownloadedRegions() {
        offlineManager.listOfflineRegions( new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                HashMap<Integer, Integer> regions = new HashMap<>();
                for(OfflineRegion r : offlineRegions) {
                    try {
                        JSONObject metadata = new JSONObject(new String(r.getMetadata(), StandardCharsets.UTF_8));
                        int id = metadata.getInt("OFFLINE_REGION_ID_KEY");
                        // getInt throws when the size key is missing, so regions without a saved
                        // size are left out of the map.
                        int size = metadata.getInt("OFFLINE_REGION_SIZE_KEY");
                        regions.put(id, size);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.setDownloadedRegions(regions);

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so downloads or deletes made elsewhere show up.
        refreshDownloadedRegions();
    }

    @Override
    public void onRegionClicked(OfflineCity city) {
        // The host loads the city details and is expected to answer through onRegionLoaded.
        callbacks.loadRegionDetails(city);
    }

    /**
     * Shows the hotspot loader on the city row. onHotspotAdded turns it off when the database
     * insert ends.
     */
    public void startProgressHotspots(OfflineCityDetails details) {
        adapter.setHotspotsLoader(details.getCityId(), true);
    }

    /**
     * Stores the hotspots under the city id, with ids taken from a running counter kept in the
     * settings. For example, a saved counter of 10 and three hotspots give ids 11, 12 and 13, and
     * 13 is saved.
     */
    public void onHotspotAdded(ArrayList<Hotspot> hotspots, final OfflineCityDetails details) {
        AppDatabase db = IPassApplication.getAppDatabase();
        final AppSettings settings = IPassApplication.getSharedPref();
        int counter = settings.getDownloadedHotspots();

        List<HotspotRoom> hotspotList = new ArrayList<>();
        for (Hotspot hotspot : hotspots) {
            counter++;
            hotspotList.add(new HotspotRoom(counter, hotspot.getSSID(), hotspot.getType(), hotspot.getSiteName(), hotspot.getLatitude(), hotspot.getLongitude(), hotspot.getCity(), hotspot.getState(), hotspot.getCountry(), hotspot.getAddress(), hotspot.getDistance(), details.getCityId()));
        }

        // The insert runs on the io scheduler. The loader and the downloading flag are cleared
        // when the insert finishes, whether or not it succeeds.
        db.hotspotDao().insertAllHotspots(hotspotList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        adapter.setHotspotsLoader(details.getCityId(), false);
                        settings.setCurrentDownloading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        adapter.setHotspotsLoader(details.getCityId(), false);
                        settings.setCurrentDownloading(false);
                    }
                });

        // The counter is saved right after the insert is subscribed, not when it finishes, so the
        // next batch continues after the last id given here.
        settings.setDownloadedHotspots(counter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes stored incomplete downloads each time the fragment starts.
        checkExistingDownloads();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with empty lists, and setRegions later replaces them.
        regionNames = new ArrayList<>();
        regionsByName = new HashMap<>();

        expandableListView = view.findViewById(R.id.offline_maps_expandable_list);
        searchField = view.findViewById(R.id.search_et);
        adapter = new OfflineMapsAdapter(getContext(), regionNames, regionsByName);
        adapter.setListener(this);
        expandableListView.setAdapter(adapter);

        expandableListView.setDividerHeight(0);

        setupSearch();
        // The manager must exist before onStart and onResume, which both list regions. It also
        // must exist before the host answers onLoadRegions and starts download flows.
        initOfflineManager();
        // callbacks must already be set here, either through setCallbacks or from the host in
        // onAttach.
        callbacks.onLoadRegions();
    }

    private void setupSearch() {

        EditTextClearHelper.setUpClearButtonWithActionForJava(searchField, R.drawable.ic_search_new, 0, 0, R.drawable.ic_clear_text_input);

        // Filters once typing pauses for 300 ms, so typing a whole word quickly gives a single
        // filter. debounce emits on RxJava's computation scheduler, which is why observeOn moves
        // the result back to the main thread before the adapter is touched.
        textChangesSubscription = RxTextView.textChanges(searchField)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyFilter, Throwable::printStackTrace);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_maps, container, false);
    }

    @Override
    public void onDestroyView() {
        // The subscription is null if setupSearch never ran for this view.
        if (textChangesSubscription != null) {
            textChangesSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * The dialog gets this fragment as its DownloadListener, so its confirmation comes back
     * through initiateDownload.
     */
    public void onRegionLoaded(OfflineCityDetails details, ClusterResponse response) {
        DownloadOfflineMapDialog.Companion.newInstance(this, details, response).show(getChildFragmentManager(), null);
    }

    @Override
    public void onDataSetChanged() {
        // While a query is active, every group is expanded so the matching cities are visible
        // without tapping.
        if(filtering) {
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        }
    }


    /**
     * Countries without a name are skipped. The names are sorted, and "Deutschland" is moved to
     * the front; it is added even when no country has that name. For example, Spanien,
     * Deutschland, Belgien becomes Deutschland, Belgien, Spanien.
     */
    public void setRegions(ArrayList<OfflineCountry> countries) {
        regionNames = new ArrayList<>();
        regionsByName = new HashMap<>();
        for (OfflineCountry country : countries) {
            if (country.getName() != null) {
                regionNames.add(country.getName());
                regionsByName.put(country.getName(), country.getCities());
            }
        }
        Collections.sort(regionNames);
        regionNames.removeIf(x -> x.equals("Deutschland"));
        regionNames.add(0, "Deutschland");
        adapter.setLists(regionNames, regionsByName);
    }

    public void setCallbacks(OfflineMapsCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** A fragment the system recreates (rotation) takes its host activity as the callbacks. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A callbacks object given through setCallbacks before attaching wins over the host
        // activity.
        if (callbacks == null && context instanceof OfflineMapsCallbacks) {
            callbacks = (OfflineMapsCallbacks) context;
        }
    }


    /**
     * Shows the progress row first, then defines the tile pyramid from the city's two corners,
     * zoom range and screen density. It creates the region with JSON metadata holding the name,
     * id, clusters and hotspots, and records that metadata in the settings before the region
     * exists.
     */
    private void startDownload(OfflineCityDetails details, ClusterResponse response) {

        DownloadProgress downloadProgress = new DownloadProgress(0, details.getCityId(), true);
        adapter.showDownloadProgress(downloadProgress);

        if (offlineManager != null) {


            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            boundsBuilder.include(new LatLng(details.getNorthEastLat(), details.getNorthEastLng()));
            boundsBuilder.include(new LatLng(details.getSouthWestLat(), details.getSouthWestLng()));

            LatLngBounds latLngBounds = boundsBuilder.build();

            // The display density makes the tiles match this screen's pixel ratio.
            OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                    "mapbox://styles/mapbox/streets-v11", latLngBounds, details.getMinZoom(), details.getMaxZoom(), getResources().getDisplayMetrics().density);

            String city = details.getCity();

            byte[] metadata;
            try {
                final Gson gson = new Gson();
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("OFFLINE_REGION_NAME_KEY", city);
                jsonObject.put("OFFLINE_REGION_ID_KEY", details.getCityId());

                // Gson turns the cluster and hotspot lists into JSON strings, which are stored as
                // string values inside the metadata object.
                final String clustersJson = gson.toJson(response.getClusters());
                final String hotspotsJson = gson.toJson(response.getHotspots());


                jsonObject.put("OFFLINE_REGION_CLUSTER_RESPONSE_KEY", clustersJson);
                jsonObject.put("OFFLINE_REGION_HOTSPOT_RESPONSE_KEY", hotspotsJson);

                IPassApplication.getSharedPref().addDowloadedMap(jsonObject);
                metadata = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

            } catch (Exception exception) {
                HyperLog.e("TAG", "Failed to encode metadata: " + exception.getMessage());
                metadata = null;
            }

            // If the metadata could not be encoded, this download attempt ends here without
            // creating a region.
            if (metadata == null) {
                return;
            }
            // metadata is reassigned above, so the anonymous callback needs this final copy to
            // capture it.
            final byte[] regionMetadata = metadata;

            offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
                @Override
                public void onCreate(OfflineRegion offlineRegion) {
                    observeDownload(offlineRegion, downloadProgress, details);
                }

                @Override
                public void onError(String error) {
                    downloadComplete = false;

                    HyperLog.e("TAG", "Error: " + error);
                    Toast.makeText(IPassApplication.getContext(), "Dowload fehlgeschlagen.", Toast.LENGTH_SHORT).show();
                    downloadProgress.setVisible(false);
                    adapter.hideDownloadProgress(downloadProgress);
                    try {
                        IPassApplication.getSharedPref().removeDowloadedMap(new JSONObject(new String(regionMetadata, StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Deletes any stored region for the city and refreshes the downloaded list.
                    deleteRegionForCity(details.getCityId());
                }
            });

        }
    }

     /**
      * Starts the download only if the settings allow downloads, a context exists, and either
      * Wi-Fi-only is off or Wi-Fi is connected. If Wi-Fi is required but missing, the flag is
      * cleared and a toast explains why. If downloads are not allowed, a dialog shows the message
      * from the settings; without a context that branch does nothing.
      */
     final void requestDownload(OfflineCityDetails details, ClusterResponse response) {

        AppSettings settings = IPassApplication.getSharedPref();
        boolean canDownload = settings.getCanDownload();

        if (canDownload) {
            if ((getContext() != null && settings.getUseWifiOnly() && isWifiConnected()) || (getContext() != null && !settings.getUseWifiOnly()))
                startDownload(details, response);
            else {
                Context c = getContext();
                settings.setCurrentDownloading(false);
                if (c != null) {
                    Toast.makeText(getContext(), "Sie haben ausgewählt, Karten nur über WLAN herunterzuladen.", Toast.LENGTH_LONG).show();
                } else {
                    HyperLog.d("OFFLINE_MAPS", "context is null");
                }
            }
        } else {

            if(getContext() != null) {
                settings.setCurrentDownloading(false);
                new AlertDialog.Builder(getContext()).setTitle("").setMessage(settings.getMapDownloadMessage()).setPositiveButton("OK", (dialog, which) -> dialog.dismiss()).show();
            }

        }

    }

    @Override
    public void initiateDownload(OfflineCityDetails details, ClusterResponse response) {
        // Always goes through the lookup, so an earlier region for the same city is deleted before
        // the new one is created.
        deleteAndDownload(details, response);
    }
}
