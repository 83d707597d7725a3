/*
 * Handles the region listing that starts a download. It finds the first stored offline region
 * whose metadata carries the requested city id and deletes it through a RegionDeleteCallback,
 * which then requests the download. When no region matches, it requests the download itself. The
 * fragment, details and response are kept so the delete callback can reach them.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import com.weldezo.retrofit.ClusterResponse;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import de.pelrenor.hotspotflat.model.OfflineCityDetails;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class RegionLookupCallback implements OfflineManager.ListOfflineRegionsCallback {
    final OfflineMapsFragment fragment;
    final OfflineCityDetails details;
    final ClusterResponse response;

    RegionLookupCallback(OfflineMapsFragment fragment, OfflineCityDetails details, ClusterResponse response) {
        this.fragment = fragment;
        this.details = details;
        this.response = response;
    }

    @Override
    public void onList(OfflineRegion[] offlineRegions) {
        boolean requestedDownload = false;
        for(OfflineRegion r : offlineRegions) {
            try {
                JSONObject metadata = new JSONObject(new String(r.getMetadata(), StandardCharsets.UTF_8));
                int id = metadata.getInt("OFFLINE_REGION_ID_KEY");
                if (id == details.getCityId()) {
                    r.delete(new RegionDeleteCallback(this));
                    requestedDownload = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only taken when no region matched. Otherwise the delete callback makes the request, so
        // the download is requested once either way.
        if(!requestedDownload) {
            fragment.requestDownload(details, response);
        }

    }

    @Override
    public void onError(String error) {

    }
}
