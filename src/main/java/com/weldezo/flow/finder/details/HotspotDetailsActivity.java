/*
 * Shows one hotspot that arrives through intent extras: SSID, site name, an icon for its type,
 * address and a distance scaled by a multiplier. onCreate reads the extras before populateViews
 * runs, because populateViews needs them. Connecting is enabled only for SSIDs that
 * WifiUtils.isIPass accepts. The route button opens a map chooser. Reporting goes through
 * BaseReportActivity: once a log file is extracted, onLogExtracted either emails it at once or
 * opens ReportReasonDialog. The reason chosen there comes back through onReasonSelected, which
 * mails the stored file with the reason and the hotspot.
 */
package com.weldezo.flow.finder.details;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

import com.weldezo.flow.report.BaseReportActivity;
import com.weldezo.model.Hotspot;
import com.weldezo.utils.WifiUtils;

import java.io.File;

public class HotspotDetailsActivity extends BaseReportActivity implements ReportReasonDialog.ReasonListener {
    private static final String MULTIPLIER_PARAM = "multiplier";
    private static final String HOTSPOT_PARAM = "hotspot";
    private static final String HIDE_DISTANCE_PARAM = "hide_distance";
    private static final String EXTRA_LOCATION_DETAILS = "location";

    /**
     * Scales the hotspot's distance for display; it is 1 unless the intent supplies another value.
     */
    private double multiplier = 1;

    private Hotspot hotspot;
    /**
     * Set by onLogExtracted and kept so that onReasonSelected can attach the same file after the
     * dialog closes.
     */
    private File logFile;

    ImageButton routeButton;

    ImageButton reportButton;

    Button connectButton;

    ImageView highlightImage;

    TextView ssidView;

    TextView addressView;

    TextView placeView;

    TextView distanceView;

    ImageView iconView;

    Toolbar toolbar;

    ProgressBar progressBar;

    /**
     * Device location from the intent; it may be null, and openRouteInMaps then shows only the
     * hotspot.
     */
    private Location location;

    private ReportReasonDialog reportDialog;

    /**
     * Matches the type string exactly and case-sensitively, so "hotel" or any unlisted type gets
     * the generic icon.
     */
    private int iconForType(String type) {
        switch (type) {
            case "HOTEL":
                return DrawableRes.ic_sleep_tinted;
            case "RESTAURANT":
                return DrawableRes.ic_eat_tinted;
            case "AIRPORT":
                return DrawableRes.ic_fly_tinted;
            case "CONVENTION":
                return DrawableRes.ic_wi_fi_tinted;
            default:
                return DrawableRes.ic_other_tinted;
        }
    }

    private void bindViews() {
        routeButton = findViewById(ViewIds.button_route);
        reportButton = findViewById(ViewIds.btn_report);
        connectButton = findViewById(ViewIds.btn_connect);
        highlightImage = findViewById(ViewIds.image_highlight);
        ssidView = findViewById(ViewIds.text_view_ssid);
        addressView = findViewById(ViewIds.text_view_address);
        placeView = findViewById(ViewIds.text_view_place);
        distanceView = findViewById(ViewIds.text_view_distance);
        iconView = findViewById(ViewIds.icon);
        toolbar = findViewById(ViewIds.toolbar);
        progressBar = findViewById(ViewIds.progress_bar);

        routeButton.setOnClickListener(view -> openRouteInMaps());
        connectButton.setOnClickListener(view -> connect());
        reportButton.setOnClickListener(view -> onReportClicked());
    }

    void openRouteInMaps() {
        String geo = "http://maps.google.com/maps?";
        // Without a device location the URI only drops a pin at the hotspot. With one, it asks for
        // directions from the device to the hotspot, e.g.
        // saddr=lat,lng&daddr=hotspotLat,hotspotLng.
        if (location == null) {
            geo += "q=loc:";
        } else {
            geo += "f=d&hl=en&saddr=" + location.getLatitude() +
                    "," + location.getLongitude() + "&daddr=";
        }
        String uri = geo + hotspot.getLatitude() + ","
                + hotspot.getLongitude();

        Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The chooser lets the user pick any app that can handle the map URI.
        startActivity(Intent.createChooser(intent, getString(StringIds.select_application)));
    }

    private void populateViews() {
        ssidView.setText(hotspot.getSSID());
        placeView.setText(hotspot.getSiteName());
        iconView.setImageResource(iconForType(hotspot.getType()));
        addressView.setText(hotspot.getAddress());
        // A multiplier above 1 picks the km string and shows distance times multiplier; with
        // multiplier 1, a distance of 3 is shown unchanged with the mi string.
        distanceView.setText(getString(multiplier > 1 ? StringIds.distance_km : StringIds.distance_mi, hotspot.getDistance() * multiplier));

        // The same check drives three things: whether connect is enabled, whether the highlight
        // shows, and the button label.
        boolean valid = WifiUtils.isIPass(hotspot.getSSID());
        connectButton.setEnabled(valid);
        highlightImage.setVisibility(valid ? View.VISIBLE : View.INVISIBLE);
        connectButton.setText(valid ? StringIds.connect : StringIds.not_in_range);

        // The map screen passes true, so the distance row is removed from the layout rather than
        // just hidden.
        distanceView.setVisibility(getIntent().getBooleanExtra(HIDE_DISTANCE_PARAM, false) ? View.GONE : View.VISIBLE);

    }

    /**
     * The hotspot travels as a Serializable extra and the location as a Parcelable one, matching
     * the reads in onCreate; location may be null.
     */
    public static Intent newIntent(Context context, Hotspot hotspot, Location location, double multiplier, boolean hideDistance) {
        return new Intent(context, HotspotDetailsActivity.class)
                .putExtra(MULTIPLIER_PARAM, multiplier)
                .putExtra(HOTSPOT_PARAM, hotspot)
                .putExtra(HIDE_DISTANCE_PARAM, hideDistance)
                .putExtra(EXTRA_LOCATION_DETAILS, location);
    }

    public void connect() {
        WifiUtils.connect(this, hotspot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_hotspot_details);
        // bindViews must run before setSupportActionBar, because it is what fills the toolbar
        // field.
        bindViews();

        setSupportActionBar(toolbar);
        showBackButton();
        setTitle(StringIds.search);

        hotspot = (Hotspot) getIntent().getSerializableExtra(HOTSPOT_PARAM);
        location = getIntent().getParcelableExtra(EXTRA_LOCATION_DETAILS);
        multiplier = getIntent().getDoubleExtra(MULTIPLIER_PARAM, 1);
        populateViews();
    }

    @Override
    protected void setLoading(boolean loading) {
        // While loading, route and report taps are ignored; the connect button is left as it is.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        routeButton.setClickable(!loading);
        reportButton.setClickable(!loading);
    }


    @Override
    protected void onLogExtracted(File file) {
        logFile = file;
        if (shouldShowReportDialog()) {
            showReportDialog();
        } else {
            sendEmailWithFile(logFile);
        }
    }

    private void showReportDialog() {
        // A new dialog is created only if none exists or the old one is no longer added. A stale
        // instance is dismissed first, so repeated reports never stack two dialogs.
        if (reportDialog == null || !reportDialog.isAdded()) {
            if (reportDialog != null) {
                reportDialog.dismiss();
            }
            reportDialog = ReportReasonDialog.newInstance(this);
            reportDialog.show(getSupportFragmentManager(), "report");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only the home item does anything, acting as back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    @Override
    public void onReasonSelected(String reason) {
        // Uses the logFile stored by onLogExtracted, together with the reason text and the current
        // hotspot.
        sendEmailWithFile(this.logFile, reason, hotspot);
    }
}
