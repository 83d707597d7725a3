/*
 * Drives the offline maps screen under Robolectric and checks the hotspot table in the Room
 * database. Each case logs in through the app's login service, lets the main screen start, then
 * opens the screen and taps rows in its download and saved tabs. Work runs on other threads, so
 * every wait goes through await, which idles the main looper and polls a condition for up to ten
 * seconds. Dialogs are found as the first child fragment of the tab in offline_maps_container, and
 * confirm taps their downloadTv button for both downloads and deletions. deleteStoredRegions
 * removes the map engine's regions after each case.
 */
package de.pelrenor.hotspotflat.feature.offline_maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.weldezo.room.HotspotRoom;

import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.ViewIds;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.model.User;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule;
import standin.StandInRule;

/**
 * Offline maps against the stand-in back end: a city's map is saved with its hotspots, deleting the
 * map removes them, and a download the settings refuse shows the settings' message.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsActivityTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void aSavedCityKeepsItsHotspotsUntilItsMapIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OfflineMapsActivity activity = openOfflineMaps();
        // city returns null until the list exists and Berlin's row is laid out, so the click comes
        // only after this wait.
        await(() -> city(activity, 0, "Berlin, Berlin") != null);
        city(activity, 0, "Berlin, Berlin").performClick();
        confirm(activity);
        // The size must equal exactly 3; if more rows were stored, the wait never ends and times
        // out.
        await(() -> hotspots().size() == 3);
        // Berlin's hotspots carry city id 1, and Munich's carry 2, as the later cases use.
        assertTrue(hotspots().stream().allMatch(hotspot -> hotspot.getCityId() == 1));

        // This leaves the table empty, so the isEmpty check after the refused download passes only
        // if Vienna stored nothing.
        deleteSavedBerlin(activity);

        // Settings that ship with downloads off refuse them with their message
        IPassApplication.getSharedPref().setCanDownload(false);
        ((TabLayout) activity.findViewById(R.id.offline_maps_tabs)).getTabAt(0).select();
        // Vienna is looked up in group 1, the second country, and city returns null until that
        // group exists.
        await(() -> city(activity, 1, "Vienna, Vienna") != null);
        city(activity, 1, "Vienna, Vienna").performClick();
        confirm(activity);
        // The refusal comes as an AlertDialog rather than a child fragment of the tab, so it is
        // found through ShadowAlertDialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.offline_maps_download_message), shadowOf(refused).getMessage().toString());
        assertTrue(hotspots().isEmpty());
    }

    @Test
    public void aDownloadDialogLeftWithTheBackButtonLetsAnotherCityBeDownloaded() throws Exception {
        OfflineMapsActivity activity = openOfflineMaps();
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.offline_maps_container);
        await(() -> city(activity, 0, "Berlin, Berlin") != null);
        city(activity, 0, "Berlin, Berlin").performClick();
        await(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        ((DialogFragment) tab.getChildFragmentManager().getFragments().get(0)).requireDialog().onBackPressed();
        await(() -> tab.getChildFragmentManager().getFragments().isEmpty());

        city(activity, 0, "Munich, Bavaria").performClick();
        await(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        DialogFragment dialog = (DialogFragment) tab.getChildFragmentManager().getFragments().get(0);
        // The new dialog must name Munich, the city just tapped, and not Berlin from the dismissed
        // one.
        assertEquals("Munich", ((TextView) dialog.requireDialog().findViewById(ViewIds.regionNameTv)).getText().toString());
    }

    @Test
    public void aMapLeftHalfDownloadedFinishesWhenTheScreenOpensAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app was closed while Munich's map was downloading: its region is stored, incomplete and inactive
        LatLngBounds munich = new LatLngBounds.Builder().include(new LatLng(48.2482, 11.7229)).include(new LatLng(48.0616, 11.3607)).build();
        // The JSON metadata ties the region to a name and to city id 2.
        byte[] metadata = new JSONObject().put("OFFLINE_REGION_NAME_KEY", "Munich").put("OFFLINE_REGION_ID_KEY", 2)
                .toString().getBytes(StandardCharsets.UTF_8);
        // A tile pyramid over Munich's bounds, zoom 10 to 14 at pixel ratio 1. The callbacks are
        // empty because the case only needs the region stored by the time the screen opens.
        OfflineManager.getInstance(app).createOfflineRegion(new OfflineTilePyramidRegionDefinition(
                "mapbox://styles/mapbox/streets-v11", munich, 10, 14, 1), metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
            }

            @Override
            public void onError(String error) {
            }
        });
        // The flag records a download in progress when the screen next opens.
        IPassApplication.getSharedPref().setCurrentDownloading(true);
        OfflineMapsActivity activity = openOfflineMaps();

        // Both checks run on each poll, because the row can be shown before its size text turns
        // visible.
        await(() -> city(activity, 0, "Munich, Bavaria") != null
                && city(activity, 0, "Munich, Bavaria").findViewById(R.id.map_size_tv).getVisibility() == View.VISIBLE);
        // The flag must be cleared once the download has finished.
        assertFalse(IPassApplication.getSharedPref().getCurrentDownloading());
    }

    @Test
    public void aDeleteDialogOpenWhenThePhoneTurnsLeavesTheSavedMapsWorking() throws Exception {
        ActivityController<OfflineMapsActivity> screen = openOfflineMapsAndTapBerlin();
        OfflineMapsActivity first = screen.get();
        confirm(first);
        await(() -> hotspots().size() == 3);
        ((TabLayout) first.findViewById(R.id.offline_maps_tabs)).getTabAt(1).select();
        await(() -> row(first.findViewById(R.id.saved_offline_maps_rv), "Berlin") != null);
        row(first.findViewById(R.id.saved_offline_maps_rv), "Berlin").findViewById(R.id.delete_offline_map).performClick();
        // Waits until the delete dialog is attached, so the recreation below happens with it open.
        await(() -> !first.getSupportFragmentManager().findFragmentById(R.id.offline_maps_container).getChildFragmentManager().getFragments().isEmpty());

        // recreate destroys and rebuilds the activity as a configuration change would, and the
        // rebuilt instance is the one used from here.
        OfflineMapsActivity activity = screen.recreate().get();
        // The wait inside ends only when the saved list and the hotspot table are both empty
        // through the rebuilt activity.
        deleteSavedBerlin(activity);
    }

    @Test
    public void aDownloadDialogOpenWhenThePhoneTurnsLetsACityBeDownloadedAfter() throws Exception {
        ActivityController<OfflineMapsActivity> screen = openOfflineMapsAndTapBerlin();
        OfflineMapsActivity first = screen.get();
        await(() -> !first.getSupportFragmentManager().findFragmentById(R.id.offline_maps_container).getChildFragmentManager().getFragments().isEmpty());

        // The activity is recreated while Berlin's download dialog is open and unconfirmed.
        OfflineMapsActivity activity = screen.recreate().get();
        await(() -> city(activity, 0, "Munich, Bavaria") != null);
        city(activity, 0, "Munich, Bavaria").performClick();
        confirm(activity);
        // One hotspot with city id 2 is enough to show that Munich's download worked after the
        // recreation.
        await(() -> hotspots().stream().anyMatch(hotspot -> hotspot.getCityId() == 2));
    }

    /** The stand-in map engine keeps its regions for the whole run, so each case deletes those it leaves. */
    @After
    public void deleteStoredRegions() {
        // Lists every stored region and deletes each one. The callbacks ignore errors, so a failed
        // delete does not fail the case.
        OfflineManager.getInstance(RuntimeEnvironment.getApplication()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for (OfflineRegion region : offlineRegions) {
                    region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                        @Override
                        public void onDelete() {
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        // Lets the list and delete callbacks run before the next case starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the stand-in back end's user in, lets the main screen set the offline-map settings and opens the offline maps. */
    private static OfflineMapsActivity openOfflineMaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.startContentProviders(app);
        // Blocks for the first login result, so the user is saved before any screen opens.
        User user = new ApiServiceModule(app.getString(R.string.api_base_url)).provideLoginService()
                .login("anna.weber@example.com", "anna-pass-1").toBlocking().first().getResult();
        IPassApplication.getDataManager().saveCurrentUser(user);
        IPassApplication.getSharedPref().setLoggedIn(true);
        // MainActivity is set up and never finished.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(OfflineMapsActivity.class).setup().get();
    }

    private static List<HotspotRoom> hotspots() {
        // The query is subscribed on the io scheduler and blockingGet waits for it, so the caller
        // gets a plain list while the read runs off the calling thread.
        return IPassApplication.getAppDatabase().hotspotDao().getAll().subscribeOn(Schedulers.io()).blockingGet();
    }

    /** Deletes Berlin from the saved tab and waits until its row and its hotspots are gone. */
    private static void deleteSavedBerlin(OfflineMapsActivity activity) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.offline_maps_tabs)).getTabAt(1).select();
        await(() -> row(activity.findViewById(R.id.saved_offline_maps_rv), "Berlin") != null);
        // The RecyclerView is held once, so the final wait checks the same adapter each poll.
        RecyclerView saved = activity.findViewById(R.id.saved_offline_maps_rv);
        row(saved, "Berlin").findViewById(R.id.delete_offline_map).performClick();
        confirm(activity);
        // Both conditions must hold in one poll. An empty list with hotspots still stored keeps
        // the wait going.
        await(() -> saved.getAdapter().getItemCount() == 0 && hotspots().isEmpty());
    }

    /** The offline maps screen under a controller that can turn the phone, Berlin's row tapped. */
    private static ActivityController<OfflineMapsActivity> openOfflineMapsAndTapBerlin() throws Exception {
        // The first activity serves only for login and settings and is finished. A second one is
        // built under a controller that the caller can recreate.
        openOfflineMaps().finish();
        ActivityController<OfflineMapsActivity> screen = Robolectric.buildActivity(OfflineMapsActivity.class).setup();
        await(() -> city(screen.get(), 0, "Berlin, Berlin") != null);
        city(screen.get(), 0, "Berlin, Berlin").performClick();
        return screen;
    }

    /** Taps the confirming button of the dialog that the shown tab opened. */
    private static void confirm(OfflineMapsActivity activity) throws InterruptedException {
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.offline_maps_container);
        await(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        // The dialog is taken as the first child fragment, and the cast fails if another fragment
        // comes first.
        DialogFragment dialog = (DialogFragment) tab.getChildFragmentManager().getFragments().get(0);
        dialog.requireDialog().findViewById(ViewIds.downloadTv).performClick();
    }

    /** The row of a city in the download tab, its country's group expanded; null until it is shown. */
    private static View city(OfflineMapsActivity activity, int country, String city) {
        ExpandableListView cities = activity.findViewById(R.id.offline_maps_expandable_list);
        // Group indices start at 0. With one country listed, a count of 1 and country 1 give null,
        // so expandGroup is never called with an index the adapter lacks.
        if (cities == null || cities.getExpandableListAdapter().getGroupCount() <= country) {
            return null;
        }
        // The group is expanded on each call, so callers never open it themselves.
        cities.expandGroup(country);
        return row(cities, city);
    }

    private static View row(ViewGroup list, String city) {
        // Only children currently in the list are searched. A row not yet laid out or scrolled
        // away gives null, and await polls again.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.offline_maps_city_name);
            if (name != null && name.getText().toString().equals(city)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the main looper, in real time too (the calls run on other threads), until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one already true returns at once. With 20
        // ms sleeps, the ten-second limit allows about 500 polls.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
