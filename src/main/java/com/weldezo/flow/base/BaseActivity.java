/*
 * Shows in-app notification banners for whichever activity is in the foreground. onResume
 * subscribes to RxEvent.ShowNotification events on RxBus and hands each one, on the main thread,
 * to an Alerter banner filled with the event's title and content. onPause drops the subscription,
 * so a paused activity shows none. Subclasses also get a helper that turns on the action bar's up
 * button.
 */
package com.weldezo.flow.base;

import android.view.View;
import android.widget.TextView;

import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.weldezo.model.RxEvent;
import com.weldezo.utils.RxBus;
import com.tapadoo.alerter.Alerter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends RxAppCompatActivity {

    /**
     * Holds the bus subscription between onResume and onPause; it is cleared rather than disposed,
     * so the same container takes the next resume's subscription.
     */
    private CompositeDisposable subscriptions
            = new CompositeDisposable();

    private void showNotification(RxEvent.ShowNotification event) throws Exception {
        Alerter alert = Alerter.create(this, LayoutIds.alerter_layout);
        alert.setBackgroundResource(DrawableRes.alerter_bg);
        View layout = alert.getLayoutContainer();
        // Without a layout container the banner is still shown, just without the event's text.
        if (layout != null) {
            ((TextView) layout.findViewById(ViewIds.alerterTitleTv)).setText(event.getTitle());
            ((TextView) layout.findViewById(ViewIds.alerterDescriptionTV)).setText(event.getContent());
        }
        alert.show();
    }

    private void subscribeToNotifications() {
        subscriptions.add(RxBus.INSTANCE.listen(RxEvent.ShowNotification.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> showNotification(event)));
    }

    @Override
    protected void onPause() {
        subscriptions.clear();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeToNotifications();

    }

    protected void showBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
