package de.pelrenor.hotspotflat.feature.offline_maps;

import android.view.View;
import android.widget.Toast;

import com.weldezo.room.AppDatabase;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import de.pelrenor.hotspotflat.IPassApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two flows. Made with a RegionLookupCallback: after the old region for the city is
 * removed, the new download is requested. This also happens when the delete fails, so the user's
 * request is never dropped. Made with a RegionListDeleteCallback: runs after the offline region
 * itself is deleted, and then removes the city's hotspots from the database.
 */
class RegionDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback {
    final RegionLookupCallback lookup;

  final RegionListDeleteCallback listCallback;
  final JSONObject regionMetadata;

    RegionDeleteCallback(RegionLookupCallback lookup) {
        this.lookup = lookup;
        this.listCallback = null;
        this.regionMetadata = null;
    }

  RegionDeleteCallback(RegionListDeleteCallback listCallback, JSONObject regionMetadata){

    this.lookup = null;
    this.listCallback = listCallback;
    this.regionMetadata = regionMetadata;
  }

    @Override
    public void onDelete() {
        if (lookup != null) {
        lookup.fragment.refreshDownloadedRegions();
        lookup.fragment.requestDownload(lookup.details, lookup.response);
        return;
        }
    // after the mapbox offline map is deleted all hotspots for this current city must be deleted as well
    AppDatabase db = IPassApplication.getAppDatabase();

    try {
      // The city id is the same "OFFLINE_REGION_ID_KEY" value used for matching. The delete runs
      // on the io scheduler and is observed on the main thread, so the observer may touch views.
      db.hotspotDao().deleteAllForCity(regionMetadata.getInt("OFFLINE_REGION_ID_KEY")).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DeleteCompleteObserver(this));
    } catch (JSONException e) {

      e.printStackTrace();

    }
    }

    @Override
    public void onError(String error) {
        if (lookup != null) {
        lookup.fragment.refreshDownloadedRegions();
        lookup.fragment.requestDownload(lookup.details, lookup.response);
        return;
        }

    // If the fragment is no longer attached, no toast is shown and the spinner is left as it is.
    if (listCallback.fragment.getContext() != null) {
        Toast.makeText(listCallback.fragment.getContext(), "Interner Fehler", Toast.LENGTH_LONG).show();

        listCallback.fragment.progressBar.setVisibility(View.GONE);
    }
    }


}
