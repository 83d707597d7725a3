/*
 * Exercises a signed-in user's main activity under Robolectric: the connect guide, the toolbar
 * actions, the Wi-Fi search list and its filter, place search on the map, the More rows, and two
 * crash checks around inbox loading. Before each test, signInAndOpenTheMainScreen logs in through
 * the login service, stores the user and flags, grants location, simulates a position and builds
 * MainActivity. Tests then act on views and poll with waitFor, which advances the main looper in
 * 20 ms steps for up to ten seconds. Through @Config, PhoneGeocoder stands in for Geocoder in
 * every test of the class.
 */
package de.pelrenor.hotspotflat.feature.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.more.MoreFragment;
import app.resource.ViewIds;
import app.wifi.search.WifiSearchFragment;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weldezo.flow.inbox.InboxFragment;
import com.weldezo.flow.mapbox.MapViewFragment;
import com.weldezo.utils.GPSTracker;

import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;
import de.pelrenor.hotspotflat.feature.recentConnections.DataUsagePagerFragment;
import de.pelrenor.hotspotflat.feature.speed_test.SpeedTestActivity;
import de.pelrenor.hotspotflat.feature.support_view.SupportActivity;
import de.pelrenor.hotspotflat.model.User;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule;
import de.pelrenor.hotspotflat.ui.dialog.HotspotInfoDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInRule;

/**
 * The main screen of a user signed in at the stand-in back end, on a phone at Unter den Linden in
 * Berlin, its Wi-Fi on but not connected: the how-to-connect guide, its toolbar items, the Wi-Fi
 * search list, the location search and the More rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.PhoneGeocoder.class)
public class MainScreenTest {

    /**
     * JUnit starts this rule once before the first test of the class and stops it after the last
     * one.
     */
    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /**
     * JUnit makes a new instance for each test method, so every test gets this field set afresh.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notification test replaces this with a second activity, so content() then reads that
     * activity's fragments.
     */
    private MainActivity main;

    @Before
    public void signInAndOpenTheMainScreen() throws Exception {
        AppStartTest.startContentProviders(app);
        // Logs in through the service directly instead of through the login screen.
        // toBlocking().first() blocks until the first result arrives, so the user exists before it
        // is saved.
        User user = new ApiServiceModule(app.getString(R.string.api_base_url)).provideLoginService()
                .login("anna.weber@example.com", "anna-pass-1").toBlocking().first().getResult();
        IPassApplication.getDataManager().saveCurrentUser(user);
        AppSettings settings = IPassApplication.getSharedPref();
        // Both flags are written before the activity is built below, so it is created with these
        // values already stored.
        settings.setLoggedIn(true);
        settings.setOnboardingCompleted(true);
        // Only fine location is granted here, while MainScreenBackEndTest.setUpPhone grants coarse
        // location as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app)).setup().get();
        // A single drain after setup; anything that waits on a network answer still has to poll
        // with waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHowToConnectGuideShowsUntilTheWifiConnects() {
        View guide = main.findViewById(R.id.how_to_connect_parent);
        assertTrue(guide.isShown());
        main.findViewById(ViewIds.got_it_btn).performClick();
        // getNextStartedActivity removes the intent it returns, so later checks in the same test
        // see only newer starts.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the phone joins a Wi-Fi network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow's network info sends no notice on its own, so the connectivity
        // broadcast is sent by hand. Idling then delivers it on the main thread.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isShown());
    }

    @Test
    public void toolbarItemsOpenTheirScreens() {
        Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.speed_test).isVisible());

        // Menu actions run as a tap would. Started activities are only recorded by the shadow
        // application and never actually launched.
        menu.performIdentifierAction(R.id.speed_test, 0);
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.info, 0);
        // Both conditions must hold: the latest dialog is a HotspotInfoDialog, and it is currently
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HotspotInfoDialog && ShadowDialog.getLatestDialog().isShowing());
        menu.performIdentifierAction(R.id.hotspot_finder, 0);
        // The fragment switch completes on the main looper, so the looper is drained before
        // content() is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof WifiSearchFragment);
        menu.performIdentifierAction(R.id.usage_meter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof DataUsagePagerFragment);
    }

    @Test
    public void wifiSearchListsTheNearbyHotspotsNearestFirstAndFiltersThem() throws Exception {
        RecyclerView list = openWifiSearch();
        // Comparing whole lists checks both which hotspots are listed and their nearest-first
        // order from the position 52.5163, 13.3777.
        assertEquals(List.of("Cafe Linde", "Hotel Aurum Mitte", "Berlin Tegel Terminal A"), names(list));

        ((TextView) content().getView().findViewById(ViewIds.search_text_input_filter)).setText("hotel");
        // The lowercase query "hotel" must still match "Hotel Aurum Mitte". The list updates
        // asynchronously, hence the wait.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Hotel Aurum Mitte"), names(list));
    }

    @Test
    public void readingThePositionForTheMapAndTheSearchLeavesNoLocationUpdatesRunning() throws Exception {
        openWifiSearch();
        // Once the search has listed its results, no listener still registered with
        // LocationManager may be a GPSTracker.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().stream()
                .noneMatch(listener -> listener instanceof GPSTracker));
    }

    @Test
    public void choosingAPredictedPlaceMovesTheMap() throws Exception {
        main.findViewById(R.id.search_button_ib).performClick();
        TextView search = main.findViewById(R.id.search_et);
        RecyclerView predictions = main.findViewById(R.id.location_predictions_rv);
        search.setText("Marienplatz");
        // "Marienplatz" is a prefix of itself, so PhoneGeocoder answers with its single address
        // and exactly one prediction row appears.
        waitFor(() -> predictions.getChildCount() == 1);
        // This ViewIds comes from the app's own package, not app.resource.ViewIds, which is
        // imported above.
        predictions.getChildAt(0).findViewById(de.pelrenor.hotspotflat.ViewIds.locationNameTv).performClick();

        MapboxMap map = mapOf((MapViewFragment) content());
        // This compares doubles exactly, and the longitude check below uses zero tolerance. The
        // camera must therefore land on the geocoder's 48.1374, 11.5755 without any rounding.
        waitFor(() -> map.getCameraPosition().target.getLatitude() == 48.1374);
        assertEquals(11.5755, map.getCameraPosition().target.getLongitude(), 0);
        // "Marienpl" is still a prefix of "Marienplatz", so one prediction comes back. The empty
        // text that follows must clear the list.
        search.setText("Marienpl");
        waitFor(() -> predictions.getAdapter().getItemCount() == 1);
        search.setText("");
        waitFor(() -> predictions.getAdapter().getItemCount() == 0);
    }

    @Test
    public void eachMoreRowShowsItsWordAndOpensItsScreen() throws Exception {
        main.findViewById(R.id.more_page).performClick();
        // A height above zero shows the fragment has been laid out, so each row's own height can
        // be checked below.
        waitFor(() -> content() instanceof MoreFragment && content().getView().getHeight() > 0);
        // The three arrays are parallel: row i must show words[i] and start what opens[i] names.
        int[] rows = {ViewIds.offline_maps_container_ll, ViewIds.speed_test_btn, ViewIds.support_btn, ViewIds.terms_and_privacy, ViewIds.log_out_ll};
        String[] words = {"Offline maps", "Speed test", "Support", "Terms and privacy", "Log out"};
        String[] opens = {OfflineMapsActivity.class.getName(), SpeedTestActivity.class.getName(), SupportActivity.class.getName(),
                "https://eula-provider.example/android_eula", LoginActivity.class.getName()};
        for (int i = 0; i < rows.length; i++) {
            ViewGroup row = content().getView().findViewById(rows[i]);
            assertTrue(row.getHeight() > 0);
            assertEquals(words[i], ((TextView) row.getChildAt(0)).getText().toString());
            row.performClick();
            // peek leaves the intent in the queue for the next line to take, and the start may
            // come later than the click.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent started = shadowOf(app).getNextStartedActivity();
            // Screens started by class carry a component. The terms row starts an intent without
            // one, so its data string, the URL, is compared instead.
            assertEquals(opens[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
    }

    @Test
    public void aToolbarItemTappedWhileTheInboxReloadsLeavesTheMainScreenStandingWhenTheReloadFails() throws Exception {
        // a message tapped in a notification opens the main screen on the inbox, its toolbar items still shown
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app)
                .putExtra("NOTIFICATION_SCREEN_KEY", "INFO").putExtra("NOTIFICATION_MESSAGE_KEY", "2")).setup().get();
        RecyclerView inbox = main.findViewById(R.id.inbox_recycler);
        waitFor(() -> inbox.getAdapter().getItemCount() > 0);
        // what the phone's main thread would end the app with
        Throwable[] crash = new Throwable[1];
        // Installed on the test thread, which runs the main looper under Robolectric. crash[0]
        // stays null unless this handler receives an exception.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // the session ends at the back end, so the reload fails, after the usage meter is open
        new ApiServiceModule(app.getString(R.string.api_base_url)).provideLoginService()
                .logOut(IPassApplication.getDataManager().getCurrentUser().getAccessToken()).toBlocking().first();
        ((InboxFragment) content()).onRefresh();
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.usage_meter, 0);
        // Keeps the looper turning for two seconds of wall-clock time, so the failed reload's
        // answer can arrive after the usage meter has replaced the inbox.
        long end = System.currentTimeMillis() + 2_000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(crash[0]);
        // The switch made during the failed reload must still be in place afterwards.
        assertTrue(content() instanceof DataUsagePagerFragment);
    }

    @Test
    public void backBeforeTheInboxOpenedFromANotificationHasItsFirstPageLeavesNoCrash() throws Exception {
        // what the phone's main thread would end the app with
        Throwable[] crash = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // the newest message, on the inbox's first page; Back before that page arrives
        Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app).putExtra("NOTIFICATION_SCREEN_KEY", "INFO")
                .putExtra("NOTIFICATION_MESSAGE_KEY", "13")).create().start().resume().pause().stop().destroy();
        long end = System.currentTimeMillis() + 2_000;
        // Two seconds of looper turns give the outstanding request time to answer into the
        // destroyed activity.
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(crash[0]);
    }

    private Fragment content() {
        // Reads the fragment in main's content frame, so it follows whichever activity main
        // currently holds.
        return main.getSupportFragmentManager().findFragmentById(R.id.activityMain_content_frame);
    }

    /** Opens the Wi-Fi search from the toolbar and waits until it lists the three nearby hotspots. */
    private RecyclerView openWifiSearch() throws InterruptedException {
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.hotspot_finder, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The results list lives inside the search fragment's view, so it is found through
        // content(), not through the activity.
        RecyclerView list = content().getView().findViewById(ViewIds.search_results_rv);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    /** The title each row shows, as it is bound when scrolled into view. */
    private static List<String> names(RecyclerView list) {
        // An unchecked cast, so that createViewHolder and bindViewHolder accept a plain
        // ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a fresh holder for every position, including rows outside the
            // visible area; the list's own child views are never read.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(ViewIds.search_result_title_tv)).getText().toString());
        }
        return names;
    }

    private static MapboxMap mapOf(MapViewFragment fragment) throws Exception {
        // Reads the fragment's private mapboxMap field by reflection; getDeclaredField throws if
        // no field has that name.
        java.lang.reflect.Field field = MapViewFragment.class.getDeclaredField("mapboxMap");
        field.setAccessible(true);
        return (MapboxMap) field.get(fragment);
    }

    /** Runs the main looper, in real time too (the app's requests run on other threads), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each pass. On a miss, it asserts the ten-second deadline,
        // advances the looper clock 20 ms, then sleeps 20 ms of real time, so at most about 250
        // passes run.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper's clock also runs tasks posted with a delay of up to 20 ms,
            // which a plain idle() would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The phone's geocoding service: it knows Marienplatz in Munich by name, and no place by position. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks Geocoder.isPresent() goes on to
            // use it.
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Marienplatz, 80331 München");
            address.setLatitude(48.1374);
            address.setLongitude(11.5755);
            // Answers at once on the calling thread, and maxResults is not applied. The prefix
            // test is case-sensitive: "Marienpl" gets the address, while "marien" gets an empty
            // list.
            listener.onGeocode("Marienplatz".startsWith(name) ? List.of(address) : List.of());
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Reverse lookups return an empty list for any position, so no place name is ever
            // found from coordinates.
            return new ArrayList<>();
        }
    }
}
