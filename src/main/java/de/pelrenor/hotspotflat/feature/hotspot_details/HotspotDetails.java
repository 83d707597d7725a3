/*
 * Fills the details screen from intent extras (name, location, address, type, distance and
 * coordinates) and wires two buttons: back finishes the screen, and route opens a map or
 * navigation app on the hotspot's coordinates, labelled with its name.
 */
package de.pelrenor.hotspotflat.feature.hotspot_details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;

import java.util.Locale;

/**
 * Details of a hotspot tapped on the map, from the extras that MainActivity puts in the intent;
 * the route button hands the position to a navigation app.
 */
public class HotspotDetails extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_details);

        Intent intent = getIntent();
        String hotspotName = intent.getStringExtra("hotspotName");
        // A missing coordinate reads as 0, and a missing distance is passed to the format string
        // as 0.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);

        ((TextView) findViewById(R.id.hotspot_details_name)).setText(hotspotName);
        ((TextView) findViewById(R.id.hotspot_details_location)).setText(intent.getStringExtra("locationName"));
        ((TextView) findViewById(R.id.hotspot_details_address)).setText(intent.getStringExtra("address"));
        ((TextView) findViewById(R.id.hotspot_details_type)).setText(intent.getStringExtra("type"));
        ((TextView) findViewById(R.id.hotspot_details_distance)).setText(
                getString(R.string.hotspot_distance_km, intent.getDoubleExtra("distance", 0)));

        findViewById(R.id.hotspot_details_back).setOnClickListener(v -> finish());
        findViewById(R.id.hotspot_details_route).setOnClickListener(v -> openRoute(latitude, longitude, hotspotName));
    }

    private void openRoute(double latitude, double longitude, String label) {
        // Locale.US keeps a decimal point, so 52.52 becomes 52.520000 and not 52,520000 as under a
        // German locale, which would break the coordinate pair. The label is URL-encoded, and
        // geo:0,0 with a q parameter places a labelled marker.
        Uri uri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", latitude, longitude, Uri.encode(label)));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
