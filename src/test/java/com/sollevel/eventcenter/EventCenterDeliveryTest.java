/*
 * Subscribes two screen receivers and one visibility receiver to the EventCenter singleton,
 * broadcasts one event of each class, then unsubscribes one screen receiver and broadcasts again.
 * Each receiver appends the boolean its event carries, so each list shows which events that
 * receiver got and in what order.
 */
package com.sollevel.eventcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * EventCenter hands a broadcast event to the receivers subscribed to its class, and to no
 * others; an unsubscribed receiver gets nothing more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventCenterDeliveryTest {

    static class ScreenReceiver extends OMEventReceiver<OMScreenEvent> {
        final List<Boolean> got = new ArrayList<>();
        @Override public void onEvent(OMScreenEvent event) { got.add(event.isScreenOn()); }
    }

    static class VisibilityReceiver extends OMEventReceiver<AppVisibilityEvent> {
        final List<Boolean> got = new ArrayList<>();
        @Override public void onEvent(AppVisibilityEvent event) { got.add(event.isInForeground()); }
    }

    @Test
    public void eventReachesOnlyReceiversOfItsClass() {
        EventCenter center = EventCenter.getInstance();
        center.initialize(RuntimeEnvironment.getApplication());
        ScreenReceiver screen1 = new ScreenReceiver();
        ScreenReceiver screen2 = new ScreenReceiver();
        VisibilityReceiver visibility = new VisibilityReceiver();
        center.subscribe(OMScreenEvent.class, screen1);
        center.subscribe(OMScreenEvent.class, screen2);
        center.subscribe(AppVisibilityEvent.class, visibility);

        // One event goes out through broadcast and the other through broadcastOnMainThread; idling
        // the main looper afterwards lets any posted delivery run before the lists are read.
        center.broadcast(new OMScreenEvent(false));
        center.broadcastOnMainThread(new AppVisibilityEvent(true));
        shadowOf(Looper.getMainLooper()).idle();

        // Both subscribers of the screen class get the event, and the visibility receiver gets
        // only its own event.
        assertEquals("[false]", screen1.got.toString());
        assertEquals("[false]", screen2.got.toString());
        assertEquals("[true]", visibility.got.toString());

        center.unsubscribe(screen2);
        center.broadcast(new OMScreenEvent(true));
        shadowOf(Looper.getMainLooper()).idle();
        // After the unsubscribe, screen1 gets the second event appended while screen2 keeps only
        // its earlier value.
        assertEquals("[false, true]", screen1.got.toString());
        assertEquals("[false]", screen2.got.toString());
        // The visibility receiver still holds one value, so no screen event reached it.
        assertTrue(visibility.got.size() == 1);
        // The remaining receivers are removed because the EventCenter singleton outlives this
        // test.
        center.unsubscribe(screen1);
        center.unsubscribe(visibility);
    }
}
