package de.pelrenor.hotspotflat.feature.offline_maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hypertrack.hyperlog.HyperLog;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;

/**
 * Lists the downloaded offline regions and runs their deletion. A delete click opens a
 * confirmation dialog. A confirmed delete then passes through the region list callback, the region
 * delete callback and the database callback.
 */
public class SavedOfflineMapsFragment extends Fragment implements OfflineRegionsAdapter.OfflineRegionListener, DeleteOfflineMapDialog.DeleteListener {

    OfflineManager                  offlineManager;
    OfflineRegionsAdapter           adapter;
    RecyclerView                    recyclerView;
    ProgressBar                     progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_offline_maps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the adapter needs the bound RecyclerView, and loading needs both the
        // manager and the adapter, because the list callback writes straight into the adapter.
        bindViews(view);
        setupAdapter();
        initOfflineManager();
        loadOfflineRegions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so on first display it is requested twice,
        // once here and once in onViewCreated.
        loadOfflineRegions();
    }

    /**
     * Load all offline regions of the offline manager and send the result to the adapter
     * so it can show the regions in the RecyclerView.
     */
    private void loadOfflineRegions() {
        // Nothing is loaded until the manager has been created.
        if (offlineManager != null) {

            offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                @Override
                public void onList(OfflineRegion[] offlineRegions) {

                    adapter.setOfflineRegions(offlineRegions);
                }

                @Override
                public void onError(String error) {
                    HyperLog.e("TAG", "Failed to load offline maps: " + error);
                }
            });
        }
    }

    /**
     * Delete the chosen region - but find the region in the OfflineManager with get the id,
     * if the id of the chosen region is the same as the id from one of the regions in the offline
     * manager then this should be the chosen one to delete.
     */
    private void deleteRegion(final OfflineRegion targetRegion) {

        if (progressBar != null && adapter != null) {
                // Automatic packing of the offline database is turned off before the deletion
                // starts.
                offlineManager.runPackDatabaseAutomatically(false);

                // The target is looked up in a fresh region list and matched by the id in its
                // metadata, not by object identity.
                offlineManager.listOfflineRegions(new RegionListDeleteCallback(this, targetRegion));
        }
    }

    /**
     * Setup the adapter and the dataSet for the offline regions RecyclerView
     */
    private void setupAdapter() {

        if (getActivity() != null) {
            // The hosting activity must be an OfflineMapsActivity, or this cast throws.
            adapter = new OfflineRegionsAdapter(this, ((OfflineMapsActivity) getActivity()));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Bind all needed views
     */
    private void bindViews(View rootView) {
        progressBar = rootView.findViewById(R.id.progress_bar_pb);
        recyclerView = rootView.findViewById(R.id.saved_offline_maps_rv);
    }

    @Override
    public void delete(OfflineRegion region) {
        // The spinner shown here is hidden by whichever callback ends the deletion: completion, a
        // delete error or a JSON error.
        progressBar.setVisibility(View.VISIBLE);
        deleteRegion(region);
    }

    @Override
    public void onDeleteClicked(OfflineRegion region) {

        // Once the user confirms, the dialog calls back into delete() on this fragment.
        DeleteOfflineMapDialog deleteDialog = DeleteOfflineMapDialog.Companion.newInstance(this, region);
        deleteDialog.show(getChildFragmentManager(), "");

    }

    /**
     * Init the offline manager instance
     */
    public void initOfflineManager() {
        offlineManager = OfflineManager.getInstance(IPassApplication.getContext());
    }
}
