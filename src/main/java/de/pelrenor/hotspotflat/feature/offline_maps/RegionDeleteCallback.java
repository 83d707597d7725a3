package de.pelrenor.hotspotflat.feature.offline_maps;

import com.mapbox.mapboxsdk.offline.OfflineRegion;

/**
 * After the old region for the city is removed, the new download is requested. This also happens
 * when the delete fails, so the user's request is never dropped.
 */
class RegionDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback {
    final RegionLookupCallback lookup;

    RegionDeleteCallback(RegionLookupCallback lookup) {
        this.lookup = lookup;
    }

    @Override
    public void onDelete() {
        lookup.fragment.refreshDownloadedRegions();
        lookup.fragment.requestDownload(lookup.details, lookup.response);
    }

    @Override
    public void onError(String error) {
        lookup.fragment.refreshDownloadedRegions();
        lookup.fragment.requestDownload(lookup.details, lookup.response);
    }


}
