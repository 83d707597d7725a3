/*
 * Fills a SearchResultAdapter with Hotspot objects that carry only a site name and an address,
 * then counts the items shown after each query. The filter reports completion through a listener
 * on the main looper, so the helper spins that looper until the result arrives or five seconds
 * pass. The second test reloads the list while a query is active and waits for the adapter to show
 * the new list already filtered.
 */
package app.wifi.search;

import static org.junit.Assert.assertEquals;

import com.weldezo.model.Hotspot;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchResultAdapterTest {

    private static Hotspot hotspot(String siteName, String address) {
        Hotspot hotspot = new Hotspot();
        hotspot.setSiteName(siteName);
        hotspot.setAddress(address);
        return hotspot;
    }

    /**
     * The listener flips done[0]. The loop sleeps 5 ms and then idles the main looper, so posted
     * results get delivered. On timeout it returns without error and leaves the failure to the
     * assertion that follows.
     */
    private static void filter(SearchResultAdapter adapter, String query) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        long deadline = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void filtersByNameOrAddressIgnoringCaseAndEmptyQueryShowsAll() throws Exception {
        SearchResultAdapter adapter = new SearchResultAdapter(new ArrayList<>(), RuntimeEnvironment.getApplication());
        adapter.refreshList(Arrays.asList(
                hotspot("Central Station", "1 Main St"),
                hotspot("Cafe", "12 Library Rd"),
                hotspot("Airport Lounge", "Terminal 2")));
        assertEquals(3, adapter.getItemCount());

        // "LIB" matches only the address "12 Library Rd", so this checks both that addresses are
        // searched and that case is ignored.
        filter(adapter, "LIB");
        assertEquals(1, adapter.getItemCount());

        // "station" matches only the name "Central Station".
        filter(adapter, "station");
        assertEquals(1, adapter.getItemCount());

        // An empty query brings all three hotspots back.
        filter(adapter, "");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void hotspotsLoadedWhileFilteredAreFilteredAndShown() throws Exception {
        SearchResultAdapter adapter = new SearchResultAdapter(new ArrayList<>(), RuntimeEnvironment.getApplication());
        adapter.refreshList(Arrays.asList(hotspot("Cafe", "12 Library Rd"), hotspot("Airport Lounge", "Terminal 2")));
        filter(adapter, "lib");
        assertEquals(1, adapter.getItemCount());

        // the next load, e.g. after the user moved, brings two matches
        adapter.refreshList(Arrays.asList(hotspot("City Library", "3 Park Ave"), hotspot("Cafe", "12 Library Rd"),
                hotspot("Central Station", "1 Main St")));
        // No listener is available for the filtering that follows a refresh, so the count is
        // polled until it reaches 2 or time runs out. The two matches are "City Library" by its
        // name and "Cafe" by its address.
        long deadline = System.currentTimeMillis() + 5000;
        while (adapter.getItemCount() != 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, adapter.getItemCount());
    }
}
