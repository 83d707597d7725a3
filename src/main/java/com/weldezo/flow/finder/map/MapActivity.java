/*
 * Hosts HotspotMapFragment under a toolbar with a back button, passing it the API key, distance
 * multiplier and optional start address from its own intent.
 */
package com.weldezo.flow.finder.map;

import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

import com.weldezo.flow.base.BaseActivity;

public class MapActivity extends BaseActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_map);
        toolbar = findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);
        setTitle(StringIds.search);
        showBackButton();

        String locationApiKey = getIntent().getStringExtra(HotspotMapFragment.LOCATION_API_KEY_MAP);
        // The multiplier defaults to 1 when the caller sends none.
        double multiplier = getIntent().getDoubleExtra("multiplier", 1);
        // May be null; the fragment then centres on the device's first location fix instead.
        Address address = getIntent().getParcelableExtra("ADDRESS_KEY");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ViewIds.container, HotspotMapFragment.newInstance(multiplier, address,locationApiKey));
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true; only home acts, as back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }
}
