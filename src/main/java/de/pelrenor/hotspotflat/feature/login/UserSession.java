package de.pelrenor.hotspotflat.feature.login;

import de.pelrenor.hotspotflat.IPassApplication;

/**
 * The login state kept for the user between launches.
 */
final class UserSession {

    private UserSession() {
    }

    /**
     * The key from the install referrer or the link that opened the app, or null.
     */
    static String getUserReferenceKey() {
        return IPassApplication.getSharedPref().getUserReferenceKey();
    }
}
