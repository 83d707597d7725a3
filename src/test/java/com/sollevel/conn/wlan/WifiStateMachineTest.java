/*
 * Drives a started WifiStateMachine with link events and checks the state it reaches after each
 * one, along with the events it passes to its notification callback. The send helper posts an
 * event and waits for the named state, so the steps run strictly in order. The callback records
 * the class of each event it passes on, in order, for the assertions to inspect.
 */
package com.sollevel.conn.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi link state machine on the link events OMWifiManager hands it: the state it moves to
 * and what it passes on to the connection manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiStateMachineTest {

    private WifiStateMachine sm;
    /**
     * Synchronized because the callback can add from the state machine's thread while the test
     * thread reads the list.
     */
    private final List<Class<?>> notified = Collections.synchronizedList(new ArrayList<Class<?>>());
    private final WiFiNetwork network = new WiFiNetwork("Cafe", "aa:bb:cc:dd:ee:f0", "[ESS]", -55, 2412, "Open");

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sm = new WifiStateMachine(context, new WifiStateMachine.IWifiSMNotification() {
            @Override
            public void onWifiNotification(WifiLinkEvent event) {
                notified.add(event.getClass());
            }
        });
        // The machine must be started before any event is sent, and tearDown shuts it down so it
        // does not outlive the test.
        sm.start();
    }

    @After
    public void tearDown() {
        sm.shutdown();
    }

    /**
     * Events are handled asynchronously, so this polls every 10 ms for up to 5 seconds. The final
     * assertion then reports the state actually reached if the wait timed out.
     */
    private void send(WifiLinkEvent event, String expectedState) throws InterruptedException {
        sm.onWifiLinkNotification(event);
        long end = System.currentTimeMillis() + 5000;
        while (!expectedState.equals(sm.getCurrentState().getName()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(expectedState, sm.getCurrentState().getName());
    }

    private void connect() throws InterruptedException {
        // Each step waits for its state before the next event is sent, so no event reaches a state
        // it was not meant for.
        send(new LinkInitiatedEvent(network), "LinkInitiatedState");
        send(new LinkConnectingEvent(network), "LinkConnectingState");
        send(new ObtainIPAddrEvent(network), "ObtainingIPState");
        send(new LinkConnectedEvent(network), "LinkConnectedState");
    }

    @Test
    public void connectSequenceReachesLinkConnectedAndReportsAllButInitiated() throws Exception {
        connect();
        List<Class<?>> expected = new ArrayList<Class<?>>();
        expected.add(LinkConnectingEvent.class);
        expected.add(ObtainIPAddrEvent.class);
        expected.add(LinkConnectedEvent.class);
        // Copying into an ArrayList compares the classes element by element in order. The expected
        // list leaves out LinkInitiatedEvent, because the machine does not pass it on.
        assertEquals(expected, new ArrayList<Class<?>>(notified));
    }

    @Test
    public void associationFailureEndsInIdle() throws Exception {
        send(new LinkInitiatedEvent(network), "LinkInitiatedState");
        send(new LinkConnectingEvent(network), "LinkConnectingState");
        // An association failure while connecting goes straight back to idle, and the failure is
        // still passed on.
        send(new LinkAssociationFailedEvent(network), "IdleState");
        assertTrue(notified.contains(LinkAssociationFailedEvent.class));
    }

    @Test
    public void disconnectFromConnectedGoesThroughDisconnectingBackToIdle() throws Exception {
        connect();
        // Disconnecting passes through LinkDisconnectingState before idle, and both events are
        // passed on.
        send(new LinkDisconnectingEvent(network), "LinkDisconnectingState");
        send(new LinkDisconnectedEvent(network), "IdleState");
        assertTrue(notified.contains(LinkDisconnectingEvent.class));
        assertTrue(notified.contains(LinkDisconnectedEvent.class));
    }
}
