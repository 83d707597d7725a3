/*
 * A filter panel with four toggle buttons (airport, hotel, restaurant, convention) and one switch
 * with miles and km labels. Its layout resource is not fixed: the application's AppServices
 * provider supplies it, and it is inflated into this view. Each toggle's checked state goes
 * through notifyFilterChanged, which sends a fixed uppercase key to the listener as a select or
 * deselect event. Switch changes are passed straight on. All events are dropped while listener is
 * null.
 */
package com.weldezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import app.resource.AppServices;
import app.resource.ViewIds;
import com.jakewharton.rxbinding.widget.RxCompoundButton;

import rx.functions.Action1;

public class FilterView extends LinearLayout {
    /**
     * Declares a source for the layout resource id used by this panel.
     */
    public interface FilterEventListener {
        int getFilterViewLayoutRes();
    }

    /**
     * Receives filter keys and switch changes; SearchView implements this.
     */
    public interface FilterListener {
        void onFilterSelected(String filterKey);

        void onFilterDeselected(String filterKey);

        void onSwitchStateChanged(boolean isChecked);
    }

    SwitchCompat switchView;
    TextView milesText;
    TextView kmText;
    ToggleButton airportButton;
    ToggleButton hotelButton;
    ToggleButton restaurantButton;
    ToggleButton conventionButton;

    /**
     * Public and assigned by the owner after construction, so any event fired before then is
     * ignored.
     */
    public FilterListener listener;

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The application context must implement AppServices or this cast throws; the provider's
        // layout decides which children exist.
        int layoutRes = ((AppServices) context.getApplicationContext())
                .getGeneralResProvider().getFilterViewLayoutRes();

        // Attaching to this view means the inflated children become direct children, so
        // findViewById in bindViews can see them.
        LayoutInflater.from(context).inflate(layoutRes, this, true);

        // Must run after inflation and before the subscriptions below, or the buttons would still
        // be null.
        bindViews();

        // RxBinding emits the current checked state when the subscription starts, but listener is
        // still null here, so that first value is dropped.
        RxCompoundButton.checkedChanges(airportButton).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean checked) {
                        notifyFilterChanged("AIRPORT", checked);
                    }
                }
        );

        RxCompoundButton.checkedChanges(restaurantButton).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean checked) {
                        notifyFilterChanged("RESTAURANT", checked);
                    }
                }
        );

        RxCompoundButton.checkedChanges(conventionButton).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean checked) {
                        notifyFilterChanged("CONVENTION", checked);
                    }
                }
        );

        RxCompoundButton.checkedChanges(hotelButton).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean checked) {
                        notifyFilterChanged("HOTEL", checked);
                    }
                }
        );

        // Unlike the toggles, the switch's state is forwarded as-is and does not go through
        // notifyFilterChanged.
        RxCompoundButton.checkedChanges(switchView).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isChecked) {
                        if (listener != null) {
                            listener.onSwitchStateChanged(isChecked);
                        }
                    }
                }
        );
    }

    private void bindViews() {
        airportButton = findViewById(ViewIds.button_airport);
        hotelButton = findViewById(ViewIds.button_hotel);
        restaurantButton = findViewById(ViewIds.button_restaurant);
        conventionButton = findViewById(ViewIds.button_convention);

        switchView = findViewById(ViewIds.switch_view);
        milesText = findViewById(ViewIds.text_view_miles);
        kmText = findViewById(ViewIds.text_view_km);
    }

    /**
     * Example: checking the hotel toggle sends onFilterSelected("HOTEL"), and unchecking it sends
     * onFilterDeselected("HOTEL").
     */
    private void notifyFilterChanged(String filterKey, boolean isSelected) {
        if (listener != null) {
            if (isSelected) {
                listener.onFilterSelected(filterKey);
            } else {
                listener.onFilterDeselected(filterKey);
            }
        }
    }

    /**
     * Hides the switch together with both unit labels; the filter toggles stay visible.
     */
    public void hideSwitch() {
        switchView.setVisibility(GONE);
        milesText.setVisibility(GONE);
        kmText.setVisibility(GONE);
    }
}
