/*
 * Base activity that binds views after the layout is set, unbinds them in onDestroy, and shows
 * in-app notifications from an event bus while it is in the foreground. onResume subscribes to
 * notification events on the main thread, and onPause clears that subscription, so banners appear
 * only while the activity is resumed. Tapping a banner opens the main activity with the event's
 * type and message ID as extras. It also offers helpers to swap in a fragment and to show the up
 * button.
 */
package de.pelrenor.hotspotflat.feature.base;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.weldezo.model.RxEvent;
import com.weldezo.utils.RxBus;
import com.tapadoo.alerter.Alerter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends RxAppCompatActivity {

    private Unbinder unbinder;

    /**
     * A CompositeDisposable that is cleared rather than disposed can take new subscriptions, which
     * lets each onResume subscribe again after onPause.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    private void showNotification(RxEvent.ShowNotification event) {

        Alerter alerter = Alerter.create(this, R.layout.alerter_layout);
        alerter.setBackgroundResource(R.drawable.alerter_bg);
        View alerterContainer = alerter.getLayoutContainer();
        // The text views are filled only when the custom layout container is present; the banner
        // is still shown and stays clickable without it.
        if (alerterContainer != null) {
            TextView title = alerterContainer.findViewById(R.id.alerterTitleTv);
            TextView description = alerterContainer.findViewById(R.id.alerterDescriptionTV);
            title.setText(event.getTitle());
            description.setText(event.getContent());
        }
        alerter.setOnClickListener(view -> onNotificationClicked(event, view));
        alerter.show();
    }

    private void onNotificationClicked(RxEvent.ShowNotification event, View view) {
        // Navigation happens only when both the type and the message ID are non-empty; otherwise
        // the tap does nothing.
        if (!event.getType().equals("") && !event.getMessageId().equals("")) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing main activity, so it comes to the
            // front instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFICATION_SCREEN_KEY", event.getType());
            intent.putExtra("NOTIFICATION_MESSAGE_KEY", event.getMessageId());
            startActivity(intent);
        }
    }

    private void subscribeNotifications() {
        // Events are moved to the main thread because the banner creates and changes views.
        subscriptions.add(RxBus.INSTANCE.listen(RxEvent.ShowNotification.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( event -> showNotification( event)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Assumes setContentView(int) ran, since that is where the unbinder is assigned.
        unbinder.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();

        subscribeNotifications();
    }

    @Override
    protected void onPause() {

        // Clearing before super.onPause stops banners as soon as the activity leaves the
        // foreground.
        subscriptions.clear();
        super.onPause();
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);

        // Binding must follow super.setContentView, because the views it looks up exist only after
        // the layout is inflated.
        unbinder = ButterKnife.bind(this);
    }

    /**
     * Helper method to place a fragment in this activity.
     *
     * @param fragment The fragment to place
     * @param containerId The container element ID where the fragment will be placed
     */
    protected void setFragment(@NonNull Fragment fragment, @IdRes int containerId) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace removes whatever fragment the container already holds, so only this one remains
        // there.
        transaction.replace(containerId, fragment);
        transaction.commit();
    }

    /**
     * Helper method to display a back button on the AppBar
     */
    protected void showBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
