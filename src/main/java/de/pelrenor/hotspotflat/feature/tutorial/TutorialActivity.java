/*
 * Runs a guided walkthrough over a static mock of the app's screens by chaining tooltips.
 * onDismiss receives a step number through the tooltip helper, shows the next tooltip, and hides
 * or reveals parts of the layout to imitate moving between the map, more and offline-maps screens.
 * Onboarding is marked complete as soon as the activity opens. The bottom sheet moves only when
 * the code tells it to, because any user drag is snapped back to collapsed. Step 9 moves on to the
 * main activity.
 */
package de.pelrenor.hotspotflat.feature.tutorial;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.weldezo.utils.TooltipHelper;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

public class TutorialActivity extends BaseActivity implements TooltipHelper.TooltipDismissListener {

    private BottomSheetBehavior bottomSheetBehavior;
    private TooltipHelper tooltipHelper;
    private LinearLayout headerBottomSheet;
    /**
     * Makes the network-status tooltip appear only on the first expansion of the sheet; later
     * expansions show nothing.
     */
    private boolean showInfoTooltip = true;
    private LinearLayout homeHeaderParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the layout is even shown, so leaving the tutorial at any step still
        // counts as completed onboarding.
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        setContentView(R.layout.activity_tutorial);
        // The activity is passed in as the dismiss listener, which is how onDismiss gets called
        // with each step.
        tooltipHelper = new TooltipHelper(this,this);
        View bottomSheet = findViewById(R.id.bottom_sheet_hotspots);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The expansion is requested by step 1 in onDismiss, and clearing the flag keeps
                // any later expansion from posting this tooltip again.
                if(newState == BottomSheetBehavior.STATE_EXPANDED && showInfoTooltip) {
                    View infoIcon = findViewById(R.id.currentWifi_infoIv);
                    tooltipHelper.setTooltip(infoIcon,"Weitere Informationen \n zu den Netzwerkstatus",tooltipHelper.styleTwo,Gravity.TOP);
                    showInfoTooltip = false;
                }
                // User drags are cancelled by forcing the sheet to collapse, so only the tutorial
                // steps change its state.
                if(newState == BottomSheetBehavior.STATE_DRAGGING){
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        homeHeaderParent = findViewById(R.id.home_header_parent);
        headerBottomSheet = findViewById(R.id.header_bottom_sheet);
        // This is the first tooltip of the chain, placed over the bottom-sheet header; the steps
        // handled in onDismiss continue from here.
        tooltipHelper.setTooltip(headerBottomSheet,
                "Anzeigen und Herstellen einer Verbindung \n zu Hotspots in Ihrer N\u00e4he",
                tooltipHelper.styleOne,Gravity.TOP);

    }

    @Override
    public void onDismiss(int step) {
        // The steps are tested with separate ifs, but only one value can match in a call, and any
        // value outside 1 to 9 does nothing.
        if(step == 1) {
            // Expanding the sheet triggers onStateChanged above, which shows the network-info
            // tooltip instead of a tooltip being set here.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if(step == 2) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            tooltipHelper.setTooltip(homeHeaderParent,
                    "Suche nach Hotspots \n auf der Karte",
                    tooltipHelper.styleThree,Gravity.BOTTOM);
        }

        if(step == 3) {

            tooltipHelper.setTooltip(findViewById(R.id.tutorial_pin_view),
                    "Auf einen Hotspot klicken, \n" +
                            "um Informationen anzuzeigen und \n" +
                            "Wegbeschreibung zu erhalten",
                    tooltipHelper.styleFour,Gravity.BOTTOM);
        }
        // Steps 4 and 5 both anchor on the bottom navigation bar and differ only in text and
        // style.
        if(step == 4) {

            tooltipHelper.setTooltip(findViewById(R.id.bottom_navigation),
                    "Nachrichten und Informationen \n anzeigen",
                    tooltipHelper.styleFive,Gravity.TOP);
        }

        if(step == 5) {

            tooltipHelper.setTooltip(findViewById(R.id.bottom_navigation),
                    "Offline-Karten,\n" +
                            " Geschwindigkeitstests \n" +
                            " und mehr",
                    tooltipHelper.styleSix,Gravity.TOP);
        }

        //Offline Maps Screen Tutorial

        if(step == 6) {
            // The map-screen views are hidden and the navigation selection moves to the more item,
            // then the more header and fragment are shown, so the offline-maps entry can be
            // pointed at.
            findViewById(R.id.map_view_ss).setVisibility(View.GONE);
            findViewById(R.id.bottom_dialog_parent).setVisibility(View.GONE);

            ((BottomNavigationView)findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.more_page);
            findViewById(R.id.tutorial_pin_view).setVisibility(View.GONE);
            findViewById(R.id.home_header_parent).setVisibility(View.GONE);
            findViewById(R.id.no_internet_banner).setVisibility(View.GONE);

            findViewById(R.id.more_header).setVisibility(View.VISIBLE);
            findViewById(R.id.more_fragment).setVisibility(View.VISIBLE);

            tooltipHelper.setTooltip(findViewById(R.id.offline_maps_container_ll),
                    "Karten für die Offlinenutzung herunterladen, \n" +
                            " um auch ohne mobile Datenverbindung einen \n" +
                            " Hotspot in der Nähe zu finden",
                    tooltipHelper.styleSeven,Gravity.BOTTOM);
        }

        //Select Cities Tutorial

        if(step == 7) {

            // The more screen and the navigation bar are hidden here to imitate the separate
            // offline-maps screen with its city list.
            findViewById(R.id.more_header).setVisibility(View.GONE);
            findViewById(R.id.more_fragment).setVisibility(View.GONE);
            findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
            findViewById(R.id.header_offline_maps_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.citiesListTutorial).setVisibility(View.VISIBLE);
            tooltipHelper.setTooltip(findViewById(R.id.berlin_view_tutorial),
                    "Land und Stadt auswählen, \n um" +
                            " die Hotspot Karte herunterzuladen",
                    tooltipHelper.styleEight,Gravity.BOTTOM);
        }

        //Downloaded Maps Screen Tutorial

        if(step == 8) {

            findViewById(R.id.citiesListTutorial).setVisibility(View.GONE);
            TabLayout tabLayout = findViewById(R.id.offline_maps_tab_layout);
            // Index 1 is the second tab, and selecting it imitates switching to the list of
            // downloaded maps.
            tabLayout.selectTab(tabLayout.getTabAt(1));
            findViewById(R.id.downloadedMapsTutorial).setVisibility(View.VISIBLE);
            tooltipHelper.setTooltip(findViewById(R.id.downloadedBerlinView),
                    "Heruntergeladene Karten werden\n" +
                            " unter “Meine Regionen” angezeigt. \n" +
                            "Hier können Downloads auch gelöscht werden",
                    tooltipHelper.styleNine,Gravity.BOTTOM);
        }
        if(step == 9) {
            // This activity is not finished here, so it stays on the back stack unless the intent
            // built by newIntent clears it.
            startActivity(MainActivity.newIntent(TutorialActivity.this));
        }
    }
}
