/*
 * Finds and deletes one saved offline region. From the full region list given by the offline
 * manager, it matches the target by the integer stored under OFFLINE_REGION_ID_KEY in each
 * region's metadata. It then removes that metadata from shared preferences and starts the deletion
 * with a RegionDeleteCallback. The fragment and target are package-visible fields so later
 * callbacks can reach the adapter and progress bar. Every path hides the progress bar except a
 * started deletion, which leaves it visible.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import android.view.View;
import android.widget.Toast;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import de.pelrenor.hotspotflat.IPassApplication;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class RegionListDeleteCallback implements
        OfflineManager.ListOfflineRegionsCallback {


    final SavedOfflineMapsFragment fragment;
    final OfflineRegion            targetRegion;

    RegionListDeleteCallback(SavedOfflineMapsFragment fragment, OfflineRegion targetRegion) {

        this.fragment = fragment;
        this.targetRegion = targetRegion;
    }

    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        for (
                OfflineRegion region : offlineRegions) {
            try {
                JSONObject offlineRegionMetadata =
                        new JSONObject(new String(region.getMetadata(), StandardCharsets.UTF_8));
                JSONObject regionMetadata = new JSONObject(new String(targetRegion.getMetadata(),
                        StandardCharsets.UTF_8));

                // getInt throws JSONException when the key is missing or not numeric, which drops
                // into the catch below.
                if (offlineRegionMetadata.getInt("OFFLINE_REGION_ID_KEY") == regionMetadata.getInt(
                        "OFFLINE_REGION_ID_KEY")) {

                    IPassApplication.getSharedPref().removeDowloadedMap(offlineRegionMetadata);

                    // if region found, delete it and return from this method
                    region.delete(new RegionDeleteCallback(this,regionMetadata));
                    return;
                }

            } catch (JSONException jsonException) {
                // A region whose metadata fails to parse is skipped: the toast shows and the loop
                // goes on with the next region.
                jsonException.printStackTrace();
                Toast.makeText(fragment.getContext(), "JSON ERROR", Toast.LENGTH_LONG).show();
                fragment.progressBar.setVisibility(View.GONE);

            }
        }
        // Reached only when no region matched, including an empty list.
        fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(String error) {
        fragment.progressBar.setVisibility(View.GONE);
        // getContext is null once the fragment is detached, so the toast is shown only while it is
        // attached.
        if (fragment.getContext() != null) {
            Toast.makeText(fragment.getContext(), error, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
