/*
 * Hosts the two offline-map tabs and makes every back-end request for them on behalf of
 * OfflineMapsFragment, which calls back through OfflineMapsCallbacks. Each request reads the
 * access token of the stored current user, runs on the io scheduler and is observed on the main
 * thread, where the result goes back into the fragment. Any error goes to showError. Loading a
 * city chains two requests, first the bounds and then the clusters inside them, and a finished
 * download triggers the hotspot fetch for the same bounds. The download fragment is one kept
 * instance, while the saved-maps fragment is created anew on each switch.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.model.OfflineCity;
import de.pelrenor.hotspotflat.model.OfflineCityDetails;
import de.pelrenor.hotspotflat.retrofit.OfflineMapsService;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Offline maps: the first tab lists the countries and cities whose map can be saved and runs the
 * downloads, the second lists the saved maps. The lists, bounds, clusters and hotspots come from
 * the back end.
 */
public class OfflineMapsActivity extends BaseActivity implements OfflineMapsFragment.OfflineMapsCallbacks,
        OfflineRegionsAdapter.RemoveListener {

    private static final String TAG = OfflineMapsActivity.class.getSimpleName();

    // Filled by OfflineMapsInjector
    OfflineMapsService offlineMapsService;

    private OfflineMapsFragment offlineMapsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set and the service is injected on the next line, before any tab exists
        // that could ask for data.
        setContentView(R.layout.activity_offline_maps);
        ((IPassApplication) getApplication()).getApplicationComponent().inject(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar; then no action bar is set from it.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        showBackButton();

        // Created once and reused, so switching back to the first tab shows the same fragment with
        // its callbacks still set.
        offlineMapsFragment = new OfflineMapsFragment();
        offlineMapsFragment.setCallbacks(this);

        TabLayout tabs = findViewById(R.id.offline_maps_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.offline_maps_tab_download));
        tabs.addTab(tabs.newTab().setText(R.string.offline_maps_tab_saved));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener was added after the tabs, so it never saw the first tab being selected; the
        // first tab is therefore shown here.
        showTab(0);
    }

    private void showTab(int position) {
        if (position == 0) {
            setFragment(offlineMapsFragment, R.id.offline_maps_container);
        } else {
            // A fresh instance on every switch to the second tab.
            setFragment(new SavedOfflineMapsFragment(), R.id.offline_maps_container);
        }
    }

    private String getAccessToken() {
        // Each request below reads the token anew from the stored current user.
        return IPassApplication.getDataManager().getCurrentUser().getAccessToken();
    }

    @Override
    public void onLoadRegions() {
        // The countries arrive as an ArrayList and go straight into the fragment once observed on
        // the main thread.
        offlineMapsService.getCountries(getAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countries -> offlineMapsFragment.setRegions(countries), this::showError);
    }

    /**
     * Fetches the bounds of the city and the clusters inside them, then asks to confirm the
     * download.
     */
    @Override
    public void loadRegionDetails(OfflineCity city) {
        // The clusters request needs the bounds, so it runs inside flatMap once the details
        // arrive. The map step pairs details and clusters in an Object[] so both reach the
        // subscriber, which casts them back from index 0 and 1. For bounds NE 52.6/13.5 and SW
        // 52.4/13.2, the second call sends those four numbers in that order. An error in either
        // request skips onRegionLoaded and goes to showError.
        offlineMapsService.getCityDetails(getAccessToken(), city.getCityId())
                .flatMap(details -> offlineMapsService.getClusters(getAccessToken(),
                        details.getNorthEastLat(), details.getNorthEastLng(),
                        details.getSouthWestLat(), details.getSouthWestLng())
                        .map(response -> new Object[]{details, response}))
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> offlineMapsFragment.onRegionLoaded((OfflineCityDetails) result[0],
                        (com.weldezo.retrofit.ClusterResponse) result[1]), this::showError);
    }

    /**
     * Once the map of a city is saved, its hotspots are fetched and stored for offline use.
     */
    @Override
    public void onDownloadComplete(OfflineCityDetails details) {
        // The fragment starts its hotspot progress before the request is made, and the same
        // details are passed back together with the hotspots.
        offlineMapsFragment.startProgressHotspots(details);
        offlineMapsService.getHotspots(getAccessToken(),
                details.getNorthEastLat(), details.getNorthEastLng(),
                details.getSouthWestLat(), details.getSouthWestLng())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hotspots -> offlineMapsFragment.onHotspotAdded(hotspots, details), this::showError);
    }

    @Override
    public void onRemoved() {
        HyperLog.d(TAG, "Offline region removed");
    }

    /**
     * Shared error path of the three requests: it logs with the throwable and shows one short
     * toast.
     */
    private void showError(Throwable throwable) {
        HyperLog.e(TAG, "Offline maps request failed", throwable);
        Toast.makeText(this, R.string.offline_maps_load_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home item in the action bar acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
