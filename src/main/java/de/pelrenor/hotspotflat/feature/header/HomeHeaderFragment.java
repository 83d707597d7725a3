/*
 * Shows a home header with the city name, the nearby hotspot count, an offline banner, and two
 * panels that open one at a time: a place search box and four category filter toggles. Search text
 * is debounced and sent as a Places autocomplete request, and the request's task is handed to an
 * AsyncTask. The fragment picks up autocomplete and fetch results from RxBus events and feeds
 * predictions into LocationsAdapter. Choosing a prediction through invoke fetches its coordinates,
 * and the fetch event clears the search and passes the LatLng to Callbacks. setCallbacks must be
 * called before any filter tap or fetched result, because callbacks is used without a null check.
 */
package de.pelrenor.hotspotflat.feature.header;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.weldezo.model.RxEvent;
import com.weldezo.utils.RxBus;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.ui.clearbutton.EditTextClearHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Passed to LocationsAdapter as a Function1, so predictions the adapter hands back arrive in
 * invoke.
 */
public class HomeHeaderFragment extends BaseFragment implements Function1<AutocompletePrediction, Unit> {

  private TextView cityNameView;
  private TextView hotspotsNoView;
  private ImageButton searchButton;
  private ImageButton filterButton;
  private EditText searchEditText;
  private LinearLayout filterParentLayout;
  private LinearLayout searchParentLayout;
  private ConstraintLayout predictionsContainer;
  private RecyclerView locationPredictionsList;
	private TextView noInternetBanner;

  private ImageView restaurantsButton;
  private ImageView hotelsButton;
  private ImageView airportsButton;
  private ImageView otherButton;

  private LocationsAdapter adapter;
  private Callbacks callbacks;

  private PlacesClient placesClient;

  /**
   * Boxed flags that all start false. The == false and == true checks unbox them, and each click
   * handler flips its own flag.
   */
  private Boolean restaurantsSelected = false;
  private Boolean hotelsSelected =  false;
  private Boolean airportsSelected = false;
  private Boolean otherSelected = false;
  /**
   * Track which panel is visible. Opening one panel closes the other by clicking its button, so
   * after any click at most one of the two is true.
   */
  private Boolean searchOpen = false;
  private Boolean filterOpen = false;

  /**
   * Holds the RxJava 2 RxBus subscriptions. The RxBinding text subscription below is an RxJava 1
   * Subscription, so it cannot be added here and is tracked separately.
   */
  private CompositeDisposable disposables = new CompositeDisposable();
  private rx.Subscription textChangesSubscription;
  /**
   * Main-thread handler, needed because debounce delivers onQueryChanged on a background
   * scheduler, where views must not be touched.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_header_home, container, false);
  }

  @Override
  public void onDestroyView() {
    // clear, unlike dispose, leaves the composite usable, so the subscriptions re-added in the
    // next onViewCreated still work.
    disposables.clear();
    if (textChangesSubscription != null) {
      textChangesSubscription.unsubscribe();
    }
    super.onDestroyView();
  }

  @Override
	public void onDestroy() {
    disposables.clear();
    // Drops pending clear or hide posts from onQueryChanged so they don't run after the fragment
    // is gone.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    cityNameView = view.findViewById(R.id.home_header_location_name_tv);
    hotspotsNoView = view.findViewById(R.id.home_header_hotspots_no_tv);
    searchButton = view.findViewById(R.id.search_button_ib);
    filterButton = view.findViewById(R.id.filter_button_ib);
    filterParentLayout = view.findViewById(R.id.filter_parent_ll);
    searchParentLayout = view.findViewById(R.id.search_parent_ll);
    searchEditText = view.findViewById(R.id.search_et);
    predictionsContainer = view.findViewById(R.id.predictions_container_cl);
    locationPredictionsList = view.findViewById(R.id.location_predictions_rv);
		noInternetBanner = view.findViewById(R.id.no_internet_banner);

    // Both fields stay blank until the host calls setCityName or setHotspotsNo.
    cityNameView.setText("");
    hotspotsNoView.setText("");

    searchButton.setOnClickListener(this::onSearchClicked);
    filterButton.setOnClickListener(this::onFilterClicked);

    EditTextClearHelper.setUpClearButtonWithActionForJava(
            searchEditText,
            0, 0, 0,
            R.drawable.ic_clear_text_input
    );

    // The RxBus listeners are registered first. setUpPlaces then creates the adapter and starts
    // the text subscription. RxTextView emits the current text on subscribe, so 500 ms later an
    // empty query clears and hides the predictions.
    subscribeEvents();
    setUpPlaces();
    bindFilterButtons(view);
    getContext();

  }

  private void bindFilterButtons(View view) {
    restaurantsButton = view.findViewById(R.id.filter_restaurants_btn);
    hotelsButton = view.findViewById(R.id.filter_hotels_btn);
    airportsButton = view.findViewById(R.id.filter_airports_btn);
    otherButton = view.findViewById(R.id.filter_other_btn);
    restaurantsButton.setOnClickListener(this::onRestaurantsFilterClick);
    hotelsButton.setOnClickListener(this::onHotelsFilterClick);
    airportsButton.setOnClickListener(this::onAirportsFilterClick);
    otherButton.setOnClickListener(this::onOtherFilterClick);
  }

  private void subscribeEvents() {
    subscribeAutocomplete();
    subscribeFetch();
  }

  private void setUpPlaces() {
    // Initializes Places with the key from resources on every view creation, using the application
    // context rather than the fragment's.
    Places.initialize(IPassApplication.getContext(), getString(R.string.google_maps_api_key));
    placesClient = Places.createClient(IPassApplication.getContext());

    // Query predictions once the search text has settled for 500 ms
    textChangesSubscription = com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchEditText)
            .debounce(500L, TimeUnit.MILLISECONDS)
            .map(CharSequence::toString)
            .subscribe(this::onQueryChanged, Throwable::printStackTrace);

    adapter = new LocationsAdapter(this);
    locationPredictionsList.setAdapter(adapter);
  }

  /**
   * The request carries only the query text. A WeakReference wraps the context so the running task
   * does not keep it alive.
   */
  private void searchPredictions(String query) {
    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
            .setQuery(query).build();
    Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(request);
    new GetAutocompleteResultAsync(
            new WeakReference<>(getContext()), task
    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void fetchPlace(String id) {
    List<Place.Field> placeFields = new ArrayList<>();
    // Only the coordinates are requested, since onFetchResponse reads nothing but getLatLng.
    placeFields.add(Place.Field.LAT_LNG);

    FetchPlaceRequest request = FetchPlaceRequest.newInstance(id, placeFields);
    Task<FetchPlaceResponse> fetchTask = placesClient.fetchPlace(request);
    new GetFetchPlaceResultAsync(
            new WeakReference<>(getContext()), fetchTask
    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void hideKeyboard(View view) {
    // Uses the view's window token to close the keyboard. A null view does nothing.
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager) IPassApplication.getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private void onAutocompleteResponse(RxEvent.AutocompleteResponse event) throws Exception {
    // A null response is ignored. Otherwise the old list is cleared before the new predictions are
    // set, and the container is made visible.
    if (event.getAutocompleteResponse() != null) {
      adapter.clearAdapter();
      predictionsContainer.setVisibility(View.VISIBLE);
      adapter.setLocationsList(event.getAutocompleteResponse().getAutocompletePredictions());
    }
  }

  private void onFetchResponse(RxEvent.FetchResponse event) throws Exception {
    if (event != null && event.getPlaceResponse() != null) {
      adapter.clearAdapter();
      predictionsContainer.setVisibility(View.GONE);
      // Emptying the text also goes through the debounced text stream, so about 500 ms later
      // onQueryChanged gets "" and clears and hides the predictions again.
      searchEditText.setText("");
      hideKeyboard(searchEditText);
      callbacks.onSearchResultClicked(event.getPlaceResponse().getPlace().getLatLng());
    }
  }

  private void clearPredictions() {
    adapter.clearAdapter();
  }

  private void hidePredictions() {
    predictionsContainer.setVisibility(View.GONE);
  }

  /**
   * Example: filter open, search closed. The search button turns green and its panel shows.
   * performClick then runs onFilterClicked's closing branch, which hides the filter and sets
   * filterOpen to false. Last, searchOpen becomes true. The closing branch clicks nothing, so this
   * cannot recurse.
   */
  private void onSearchClicked(View view) {
    if (searchOpen == false) {
      searchButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_header_green));
      searchParentLayout.setVisibility(View.VISIBLE);
      if (filterOpen == true) {
        filterButton.performClick();
      }
    } else {
      searchButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_header_dark_30opac));
      searchParentLayout.setVisibility(View.GONE);
    }

    searchOpen = !searchOpen;
  }

  /**
   * Mirrors onSearchClicked: opening the filter panel closes an open search panel through its
   * button, and the flag flips last.
   */
  private void onFilterClicked(View view) {
    if (filterOpen == false) {
      filterButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_header_green));
      filterParentLayout.setVisibility(View.VISIBLE);
      if (searchOpen == true) {
        searchButton.performClick();
      }
    } else {
      filterButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_header_dark_30opac));
      filterParentLayout.setVisibility(View.GONE);
    }

    filterOpen = !filterOpen;
  }

  /**
   * The arguments Bundle is empty. The fragment reads no arguments in this code.
   */
  public static HomeHeaderFragment newInstance() {
    Bundle args = new Bundle();
    HomeHeaderFragment fragment = new HomeHeaderFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * The icon is chosen from the value before the flip, and then all four flags are reported.
   * Example: with all flags false, a tap shows the selected icon and calls
   * filterOptionsChanged(true, false, false, false).
   */
  private void onRestaurantsFilterClick(View view) {
    if (restaurantsSelected == false) {
      restaurantsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_restaurants_selected));
    } else {
      restaurantsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_restaurants_unselected));
    }
    restaurantsSelected = !restaurantsSelected;

    callbacks.filterOptionsChanged(
        restaurantsSelected,
        hotelsSelected,
        airportsSelected,
        otherSelected
    );
  }

  /**
   * Same toggle pattern as restaurants. Every tap reports the full set of four flags, not only the
   * one that changed.
   */
  private void onHotelsFilterClick(View view) {
    if (hotelsSelected == false) {
      hotelsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_hotels_selected));
    } else {
      hotelsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_hotels_unselected));
    }
    hotelsSelected = !hotelsSelected;

    callbacks.filterOptionsChanged(
        restaurantsSelected,
        hotelsSelected,
        airportsSelected,
        otherSelected
    );
  }

  /**
   * Same toggle pattern. Example: with only hotels on, a tap here reports (false, true, true,
   * false).
   */
  private void onAirportsFilterClick(View view) {
    if (airportsSelected == false) {
      airportsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_airports_selected));
    } else {
      airportsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_airports_unselected));
    }
    airportsSelected = !airportsSelected;

    callbacks.filterOptionsChanged(
        restaurantsSelected,
        hotelsSelected,
        airportsSelected,
        otherSelected
    );
  }

  /**
   * Same toggle pattern, for the last of the four categories.
   */
  private void onOtherFilterClick(View view) {
    if (otherSelected == false) {
      otherButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_other_selected));
    } else {
      otherButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_other_unselected));
    }
    otherSelected = !otherSelected;

    callbacks.filterOptionsChanged(
        restaurantsSelected,
        hotelsSelected,
        airportsSelected,
        otherSelected
    );
  }

  /**
   * Runs on the debounce thread. For empty text, the two posts run in order on the main thread.
   * Any other text, even a single space, starts a Places request.
   */
  private void onQueryChanged(String query) {
    if (query.isEmpty()) {
      handler.post(this::clearPredictions);
      handler.post(this::hidePredictions);
    } else {
      searchPredictions(query);
    }
  }

  /**
   * The subscription is added to disposables so onDestroyView can end it along with the view.
   */
  private void subscribeAutocomplete() {
    disposables.add(
            RxBus.INSTANCE.listen(RxEvent.AutocompleteResponse.class)
          .subscribe(event -> onAutocompleteResponse(event))
    );
  }

  private void subscribeFetch() {
    disposables.add(
            RxBus.INSTANCE.listen(RxEvent.FetchResponse.class)
                    .subscribe(event -> onFetchResponse(event))
    );
  }

  /**
   * A call made before onViewCreated is dropped. The value is not kept for later.
   */
  public void setCityName(String cityName) {
    if (cityNameView != null) {
      cityNameView.setText(cityName);
    }
  }

	public void hideErrorBanner() {
		if (noInternetBanner != null) {
			noInternetBanner.setVisibility(View.GONE);
		}
  }

	public void showErrorBanner() {
		if (noInternetBanner != null) {
			noInternetBanner.setVisibility(View.VISIBLE);
    }
  }

  /**
   * String concatenation turns 12 into "12 Hotspots in der Nähe", and a null count into "null
   * Hotspots in der Nähe".
   */
  public void setHotspotsNo(Integer hotspotsNo) {
    if (hotspotsNoView != null) {
      hotspotsNoView.setText(hotspotsNo + " Hotspots in der Nähe");
    }
  }

  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  public Unit invoke(AutocompletePrediction prediction) {
    // Starts the coordinate fetch. The result arrives later as a FetchResponse event.
    fetchPlace(prediction.getPlaceId());

    // getFullText(null) returns the full prediction text with no style applied to the matched
    // parts.
    searchEditText.setHint(prediction.getFullText(null));
    return null;
  }

  /**
   * Implemented by the host. filterOptionsChanged always receives the complete current state of
   * all four filters.
   */
  public interface Callbacks {
    void onSearchResultClicked(LatLng latLng);

    void filterOptionsChanged(
        Boolean enableRestaurants, Boolean enableHotels,
        Boolean enableAirports, Boolean enableOther
    );
  }
}
