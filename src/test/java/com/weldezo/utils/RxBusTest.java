/*
 * Checks the shared RxBus singleton. The banner event published before anyone subscribes is not
 * replayed. Each TestObserver from listen(class) receives only events of its own class published
 * after it subscribed, and assertValue requires exactly one such value.
 */
package com.weldezo.utils;

import com.weldezo.model.RxEvent;

import io.reactivex.observers.TestObserver;

import org.junit.Test;

public class RxBusTest {

    @Test
    public void listenersGetOnlyEventsOfTheirClassPublishedAfterTheySubscribed() {
        RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(true));

        TestObserver<RxEvent.ShowNoInternetBanner> banners = RxBus.INSTANCE.listen(RxEvent.ShowNoInternetBanner.class).test();
        TestObserver<RxEvent.ShowNotification> notifications = RxBus.INSTANCE.listen(RxEvent.ShowNotification.class).test();

        RxEvent.ShowNotification notification = new RxEvent.ShowNotification("title", "content", "INFO", "1");
        RxBus.INSTANCE.publish(notification);
        RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(false));

        banners.assertValue(new RxEvent.ShowNoInternetBanner(false));
        notifications.assertValue(notification);
    }
}
