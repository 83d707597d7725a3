/*
 * Hands an OfflineMapsService to an OfflineMapsActivity by setting its package-visible field
 * directly.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import de.pelrenor.hotspotflat.retrofit.OfflineMapsService;

public final class OfflineMapsInjector {

    public static void injectMapsService(OfflineMapsActivity activity, OfflineMapsService mapsService) {
        activity.offlineMapsService = mapsService;
    }
}
