package de.pelrenor.hotspotflat.feature.login;

/**
 * Implemented by the activity that hosts the login fragments.
 */
public interface LoginListener {
    void switchToLoginByEmail();
}
