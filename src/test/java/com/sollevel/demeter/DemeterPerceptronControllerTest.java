/*
 * Drives DemeterPerceptronController through the event bus. The SDK singletons are initialized,
 * the battery is marked as charging and a receiver is subscribed to perceptron events. Two scans
 * are then broadcast one after the other as processed-networks events. Each perceptron event is
 * reduced to its type and the sorted SSIDs it carries, and the test expects the first scan to
 * start collection and the second to restart it with its own network rather than the earlier one.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AppParams;
import com.sollevel.util.BatteryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * While the phone charges, each processed scan starts or restarts Demeter's collection; the
 * networks the perceptron hands on with a START or RESTART are those of that scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemeterPerceptronControllerTest {

    /**
     * Records each event as its type followed by its networks' SSIDs; the TreeSet sorts them and
     * drops duplicates, so the string does not depend on the order of the event's list.
     */
    static class PerceptronReceiver extends OMEventReceiver<OMDemeterPerceptronEvent> {
        final List<String> got = new ArrayList<>();
        @Override public void onEvent(OMDemeterPerceptronEvent event) {
            TreeSet<String> ssids = new TreeSet<>();
            for (WiFiNetwork net : event.getWifiNetworkList()) {
                ssids.add(net.getSSID());
            }
            got.add(event.getEventType() + " " + ssids);
        }
    }

    /**
     * Builds a collection holding one open network with one access point; NetworkCollection's
     * constructor and add are called by reflection, so their access level in the main code does
     * not stop the test.
     */
    private static NetworkCollection scan(String ssid, String bssid) {
        WiFiNetwork net = new WiFiNetwork(ssid, bssid, "[ESS]", -50, 2412, "Open");
        net.addAccessPoint(bssid, -50, 2412);
        NetworkCollection networks = ReflectionHelpers.callConstructor(NetworkCollection.class);
        ReflectionHelpers.callInstanceMethod(networks, "add", ClassParameter.from(WiFiNetwork.class, net));
        return networks;
    }

    /**
     * Idles the main looper and sleeps in 20 ms steps until count events have arrived or 10
     * seconds have passed; it returns quietly on timeout or interrupt, leaving the final assert to
     * show what was missing.
     */
    private static void waitFor(PerceptronReceiver receiver, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (receiver.got.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    @Test
    public void startAndRestartCarryTheCurrentScan() {
        Application app = RuntimeEnvironment.getApplication();
        AppParams.setcontext(app);
        EventCenter.getInstance().initialize(app);
        CMPolicyManager.getInstance().initialize(app, null);
        // Charging is set before the controller exists, since the scans start or restart
        // collection only while the phone charges.
        BatteryUtil.getCurrentBatteryStatus().setIsCharging(true);
        PerceptronReceiver receiver = new PerceptronReceiver();
        EventCenter.getInstance().subscribe(OMDemeterPerceptronEvent.class, receiver);
        // The test keeps no reference to the controller; it is built only for its effect on the
        // event flow.
        new DemeterPerceptronController(app);

        EventCenter.getInstance().broadcast(new OMNetworksProcessedEvent(scan("Cafe-Free", "02:00:00:00:00:01"), 0));
        // Waiting for the START before the second broadcast keeps the two events in a known order.
        waitFor(receiver, 1);
        EventCenter.getInstance().broadcast(new OMNetworksProcessedEvent(scan("Airport-WiFi", "02:00:00:00:00:02"), 0));
        waitFor(receiver, 2);

        assertEquals("[START [Cafe-Free], RESTART [Airport-WiFi]]", receiver.got.toString());
        // The EventCenter singleton outlives this test, so the receiver is removed; this line is
        // not reached if the assert fails.
        EventCenter.getInstance().unsubscribe(receiver);
    }
}
