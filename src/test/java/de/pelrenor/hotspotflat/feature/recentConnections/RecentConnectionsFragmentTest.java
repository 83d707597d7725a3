package de.pelrenor.hotspotflat.feature.recentConnections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.usage.UsageService;

/**
 * The recent-connections page of the usage screen: the connects that the SDK reports, as
 * UsageService records them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentConnectionsFragmentTest {

    /** The SDK reports the connect to its listeners, then the phone's connectivity changes. */
    private void connect(Application app, String ssid) throws InterruptedException {
        WiFiNetwork network = new WiFiNetwork(ssid, "aa:bb:cc:dd:ee:0" + ssid.length(), "[ESS]", -50, 2412, "Open");
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(EnumConnectionStatus.CONNECTED,
                network, EnumConnectionMode.USER_CONN, 0, null, null, null, null));
        for (int wait = 0; wait < 25; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connectivity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentConnectionsPageListsEachConnectNewestFirst() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        IPassApplication.getSharedPref().setLoggedIn(true);
        Robolectric.buildService(UsageService.class).create().startCommand(0, 1);
        connect(app, "TXL-Free");
        connect(app, "HotelAurum");
        connect(app, "TXL-Free");
        connect(app, "CafeLinde");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DataUsagePagerFragment()).commitNow();
        View screen = activity.getWindow().getDecorView();
        ((ViewPager) screen.findViewById(R.id.usage_view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recent_rv);
        List<String> names = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            names.add(((TextView) list.getChildAt(row).findViewById(R.id.conn_name)).getText().toString());
        }
        assertEquals(List.of("CafeLinde", "TXL-Free", "HotelAurum", "TXL-Free"), names);
    }
}
