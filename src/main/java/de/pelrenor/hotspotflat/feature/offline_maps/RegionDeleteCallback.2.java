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
 * Runs after the offline region itself is deleted, and then removes the city's hotspots from the
 * database.
 */
class RegionDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback{

  final RegionListDeleteCallback listCallback;
  final JSONObject regionMetadata;

  RegionDeleteCallback(RegionListDeleteCallback listCallback, JSONObject regionMetadata){

    this.listCallback = listCallback;
    this.regionMetadata = regionMetadata;
  }

  @Override
  public void onDelete() {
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

    // If the fragment is no longer attached, no toast is shown and the spinner is left as it is.
    if (listCallback.fragment.getContext() != null) {
        Toast.makeText(listCallback.fragment.getContext(), "Interner Fehler", Toast.LENGTH_LONG).show();

        listCallback.fragment.progressBar.setVisibility(View.GONE);
    }
  }

}
