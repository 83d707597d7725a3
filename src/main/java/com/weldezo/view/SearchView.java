/*
 * A composite search bar made of an autocomplete location field, a location button, a filter
 * button and a collapsible FilterView. It acts as FilterView's listener and as AddressAdapter's
 * selection listener, and turns those events into SearchListener callbacks. Typed text is
 * debounced before a search is requested. The currentAddress field stops the text set by a chosen
 * suggestion from starting another search. The selected filter keys are kept in a list and sent as
 * one comma-joined string each time the list changes.
 */
package com.weldezo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.resource.DrawableIds;
import app.resource.LayoutIds;
import app.resource.ViewIds;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import com.weldezo.flow.finder.widget.AddressAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SearchView extends RelativeLayout implements
        FilterView.FilterListener,
        AddressAdapter.OnAddressSelectedListener {

    /**
     * Callbacks to the owner; every call site checks for a null listener first.
     */
    public interface SearchListener {
        void onSearchByLocationExecuted(String query);
        void onAddressSelected(String address);
        void onSearchBarResized();
        void onLocationNeeded();
        void onSwitchStateChanged(boolean isChecked);
        void onFiltersExecuted(String filters);
    }

    AppCompatAutoCompleteTextView locationInput;
    Button locationButton;
    Button filterButton;
    FilterView filterView;

    /**
     * Starts false, so the filter panel is only shown after the filter button is pressed.
     */
    private boolean filterExpanded;
    /**
     * Created during field initialization with this view as its selection listener, before the
     * constructor body runs.
     */
    private AddressAdapter addressAdapter = new AddressAdapter(this);
    /**
     * Keys are kept in the order they were selected; remove drops only the first matching key.
     */
    private List<String> selectedFilters = new ArrayList<>();
    private SearchListener listener;
    /**
     * The last address picked from the suggestions; it stays null until one is chosen.
     */
    private String currentAddress;

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(LayoutIds.view_search_bar, this, true);

        bindViews();

        // Can only be set after bindViews, because filterView is null before that.
        filterView.listener = this;

        setupLocationSearch();

        locationInput.setAdapter(addressAdapter);

        // On ACTION_UP, a touch at or right of the trailing compound drawable clears the field.
        // Example: right edge 1000 and drawable width 48 means rawX 952 or more clears the text
        // and hint and consumes the event.
        locationInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drawable at index 2 is the right-hand one in Android's left, top, right,
                // bottom order.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (
                            locationInput.getRight()
                                    - locationInput.getCompoundDrawables()[2].getBounds().width())
                    ) {
                        locationInput.setText("");
                        locationInput.setHint("");
                        return true;
                    }
                }
                // Any other touch falls through to the normal text field handling.
                return false;
            }

        });

        locationInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String fromKbd = locationInput.getText().toString();
                // Text equal to the literal "footer" is emptied; the nested setText calls this
                // watcher again with "" and stops there.
                if (fromKbd.equals("footer")) {
                    locationInput.setText("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Every key is followed by a comma, so ["AIRPORT","HOTEL"] gives "AIRPORT,HOTEL," and an empty
     * list gives "".
     */
    private String joinSelectedFilters() {
        StringBuilder builder = new StringBuilder();

        for (String filterKey : selectedFilters) {
            builder.append(filterKey);
            builder.append(",");
        }

        return builder.toString();
    }

    private void bindViews() {
        filterView = findViewById(ViewIds.filter_view);
        locationInput = findViewById(ViewIds.edit_text_location);
        locationButton = findViewById(ViewIds.button_location);
        filterButton = findViewById(ViewIds.button_filter);

        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilters();
            }
        });
    }

    private void updateFilterVisibility() {
        filterView.setVisibility(filterExpanded ? VISIBLE : GONE);
    }

    private void setupLocationSearch() {
        // A search fires only after 250 ms with no new change. Because debounce delivers on
        // another scheduler, results are moved back to the main thread before the view is read. It
        // reads the field's current text, and if that matches currentAddress no search is
        // requested.
        RxTextView.textChangeEvents(locationInput)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TextViewTextChangeEvent>() {
                    @Override
                    public void call(TextViewTextChangeEvent query) {
                        String address = locationInput.getText().toString();
                        if (listener != null && !address.equals(currentAddress)) {
                            listener.onSearchByLocationExecuted(address);
                        }
                    }
                });
    }

    /**
     * Shows the plain icon when no filter is active and the selected icon once any filter is
     * chosen.
     */
    private void updateFilterButtonIcon() {
        filterButton.setBackgroundResource(selectedFilters.isEmpty() ?
                DrawableIds.ic_filter_tinted :
                DrawableIds.ic_filter_selected_tinted);
    }

    /**
     * Flips the panel state each time the filter button is pressed.
     */
    void toggleFilters() {
        filterExpanded = !filterExpanded;
        updateFilterVisibility();
    }

    /**
     * Takes focus away from the text field by giving it to the filter button; the text itself
     * stays.
     */
    public void clearInput() {
        locationInput.clearFocus();
        filterButton.requestFocus();
    }

    /**
     * Resets the state and hides the panel directly, whatever the state was before.
     */
    public void collapse() {
        filterExpanded = false;
        filterView.setVisibility(GONE);
    }

    public void dismissAutoComplete() {
        locationInput.dismissDropDown();
    }

    /**
     * Does nothing without a listener. Clearing the text afterwards sets off the debounced
     * watcher, which then sends onSearchByLocationExecuted("") unless currentAddress is also "".
     */
    void requestLocation() {
        if (listener == null) {
            return;
        }

        listener.onLocationNeeded();
        locationInput.setText("");
    }

    public String getText() {
        return locationInput.getText().toString();
    }

    public void hideSwitch() {
        filterView.hideSwitch();
    }

    /**
     * True only when the field holds no characters at all.
     */
    public boolean isEmpty() {
        return locationInput.getText().length() == 0;
    }

    /**
     * currentAddress is set before setText, so the debounced watcher finds matching text and does
     * not start a new search for the chosen suggestion.
     */
    @Override
    public void onAddressSelected(String address) {
        currentAddress = address;
        locationInput.setText(address);

        if (listener == null) {
            return;
        }

        listener.onAddressSelected(address);
    }

    /**
     * The list, callback and icon are all updated only when a listener is set; otherwise the
     * change is not recorded.
     */
    @Override
    public void onFilterDeselected(String filterKey) {
        if (listener != null) {
            selectedFilters.remove(filterKey);

            listener.onFiltersExecuted(joinSelectedFilters());
            updateFilterButtonIcon();
        }
    }

    @Override
    public void onFilterSelected(String filterKey) {
        // Example: with "AIRPORT" already selected, choosing "HOTEL" sends "AIRPORT,HOTEL,".
        if (listener != null) {
            selectedFilters.add(filterKey);

            listener.onFiltersExecuted(joinSelectedFilters());
            updateFilterButtonIcon();
        }
    }

    /**
     * Runs after every measure pass, so the owner may be told of a resize many times.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (listener == null) {
            return;
        }

        listener.onSearchBarResized();
    }

    @Override
    public void onSwitchStateChanged(boolean isChecked) {
        if (listener != null) {
            listener.onSwitchStateChanged(isChecked);
        }
    }

    /**
     * Hands the list to the adapter that backs the autocomplete dropdown.
     */
    public void setAddresses(List<String> addresses) {
        addressAdapter.setAddresses(addresses);
    }

    /**
     * Only the text is set, not currentAddress, so unless it matches that field the debounced
     * watcher requests a search for this text.
     */
    public void setCurrentAddress(String currentAddress) {
        locationInput.setText(currentAddress);
    }

    /**
     * Replaces any earlier listener; passing null turns off every callback and filter tracking.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
