/*
 * Screen that fetches hotspots near the device's GPS position and lists them with a live text
 * filter. onViewCreated reads the API key argument and wires the adapter to the fragment's own
 * results list. It also hooks the search box so that each edit reruns the adapter's filter, then
 * starts a load. loadNearbyHotspots requests hotspots off the main thread and hands them to
 * adapter.refreshList on the main thread. Only the newest request stays subscribed, and the
 * subscription is dropped when the view is destroyed.
 */
package app.wifi.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.AppServices;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.google.android.material.textfield.TextInputEditText;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.model.Hotspot;
import com.weldezo.utils.GPSTracker;
import com.hypertrack.hyperlog.HyperLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WifiSearchFragment extends Fragment {

    private RecyclerView resultsList;
    private SearchResultAdapter adapter;
    /**
     * Passed to the adapter as its master list, so refreshList fills this same object.
     */
    private ArrayList<HotspotResult> results = new ArrayList<>();
    private TextInputEditText filterInput;
    private ImageView clearButton;
    private String apiKey;
    private Subscription subscription;

    private
    Action1<? super List<Hotspot>> resultsAction = (list) -> onHotspotsReceived(list);

    private void loadNearbyHotspots() {

        try{

            if (getActivity() != null) {

                LocationService service = ((AppServices) Objects.requireNonNull(getActivity()).getApplication()).getLocationService();

                GPSTracker gpsTracker = new GPSTracker(getContext());
                // When GPS tracking is off, no request is made and the list stays as it was.
                if (gpsTracker.getIsGPSTrackingEnabled()) {

                    double lat = gpsTracker.getLatitude();
                    double lon = gpsTracker.getLongitude();

                    // Unsubscribing the previous request stops an older, slower response from
                    // overwriting newer results.
                    if (subscription != null) {
                        subscription.unsubscribe();
                    }
                    // Work runs on the io scheduler and results arrive on the main thread, where
                    // refreshList may touch the RecyclerView; errors only print a stack trace.
                    subscription = service.getNearbyHotspots(apiKey, lat, lon, 10, 20)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(resultsAction, Throwable::printStackTrace);
                }
            }

        }catch (NullPointerException e) {

            // A null pointer raised anywhere in this setup is logged, and the load is skipped.
            HyperLog.d("EXCEPTION", "null pointer exception");
            e.printStackTrace();
        }
    }

    private void clearFilter(View v) {
        // Setting empty text fires onTextChanged, and the adapter treats an empty query as the
        // full list.
        filterInput.setText("");
    }

    private void onHotspotsReceived(List<Hotspot> hotspots) {
        adapter.refreshList(hotspots);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_search_wifi, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops delivery so that no result reaches the adapter after its views are gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment must be created with an arguments bundle; otherwise getArguments() returns
        // null and this line throws.
        apiKey = getArguments().getString("LOCATION_API_KEY");

        adapter = new SearchResultAdapter(results, getContext());

        resultsList = view.findViewById(ViewIds.search_results_rv);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(adapter);

        filterInput = view.findViewById(ViewIds.search_text_input_filter);
        filterInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; a newer filter request supersedes pending ones, and
                // the published result replaces the shown list.
                WifiSearchFragment.this.adapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        clearButton = view.findViewById(ViewIds.clear_search_filter);
        clearButton.setOnClickListener(this::clearFilter);

        // Loads once per view creation; setFilters can trigger further loads.
        loadNearbyHotspots();
    }

    public void setFilters(String text) {
        // The text argument is not read; the call only reruns the location-based load.
        loadNearbyHotspots();
    }
}
