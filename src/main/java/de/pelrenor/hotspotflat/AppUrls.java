package de.pelrenor.hotspotflat;

/**
 * Addresses of the app's back end.
 */
public final class AppUrls {

    /**
     * Root of the login, inbox and offline-maps API; every Retrofit service path is relative to it.
     */
    public static final String BASE_URL = "https://api.hotspotflat.example/";

    /**
     * The page that the reset e-mail links to; it is sent along with the reset request.
     */
    public static final String RESET_PASSWORD_URL = "https://www.hotspotflat.example/reset-password";

    private AppUrls() {
    }
}
