/*
 * Finishes a region deletion. On success it removes the target region from the fragment's adapter
 * and hides the progress bar. On error it only prints the trace and hides the bar, so the list
 * stays as it was.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import android.view.View;

import io.reactivex.observers.DisposableCompletableObserver;

class DeleteCompleteObserver extends DisposableCompletableObserver {

  final RegionDeleteCallback deleteCallback;

  DeleteCompleteObserver(RegionDeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  @Override
  public void onComplete() {

    // The fragment and the region to remove are both reached through the list callback held here.
    RegionListDeleteCallback listDeleteCallback = deleteCallback.listCallback;

    listDeleteCallback.fragment.adapter.removeRegion(listDeleteCallback.targetRegion);
    listDeleteCallback.fragment.progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onError(Throwable e) {

    e.printStackTrace();
    deleteCallback.listCallback.fragment.progressBar.setVisibility(View.GONE);
  }
}
