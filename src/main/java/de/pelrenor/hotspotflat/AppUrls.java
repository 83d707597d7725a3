package de.pelrenor.hotspotflat;

/**
 * Addresses of the app's back end. The root of the login, inbox and offline-maps API, to which every
 * Retrofit service path is relative, is the setting api_base_url (a string resource).
 */
public final class AppUrls {

    /**
     * The page that the reset e-mail links to; it is sent along with the reset request.
     */
    public static final String RESET_PASSWORD_URL = "https://www.hotspotflat.example/reset-password";

    private AppUrls() {
    }
}
