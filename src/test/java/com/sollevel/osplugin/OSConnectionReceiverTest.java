/*
 * Calls OSConnectionReceiver.onReceive directly with a connectivity-change intent twice, first
 * with mobile data as the active network and then with Wi-Fi. The opt-out flag of each
 * OMAppOptOutEvent it causes is collected in order. The connectivity manager is handed in through
 * setConnMgr, so the receiver reads the active network that the test sets on that manager's
 * shadow.
 */
package com.sollevel.osplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A connectivity change reports the app opt-out for the network the phone is on: set while it
 * is on mobile data, not while it is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OSConnectionReceiverTest {

    /**
     * Keeps each event's opt-out flag in arrival order.
     */
    static class OptOutReceiver extends OMEventReceiver<OMAppOptOutEvent> {
        final List<Boolean> got = new ArrayList<>();
        @Override public void onEvent(OMAppOptOutEvent event) { got.add(event.isOptedOut()); }
    }

    @Test
    public void optOutIsSetOnMobileDataOnly() {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        OptOutReceiver optOut = new OptOutReceiver();
        EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, optOut);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        OSConnectionReceiver receiver = new OSConnectionReceiver();
        receiver.setConnMgr(cm);

        // Mobile data is made active and connected before the first onReceive, so the first event
        // is expected to report opted out.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling after each onReceive lets any main-thread delivery finish before the active
        // network changes, which keeps the two events in order.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two events are expected: true for mobile data, then false for Wi-Fi.
        assertEquals("[true, false]", optOut.got.toString());
        // The subscription is removed because the EventCenter singleton outlives this test.
        EventCenter.getInstance().unsubscribe(optOut);
    }
}
