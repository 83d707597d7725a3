/*
 * Has two set overloads, taking an Address or a Location; each calls the latitude and longitude
 * getters.
 */
package com.weldezo.model;

import android.location.Address;
import android.location.Location;

public class HotspotLocation {

    public void set(Address address){
        address.getLatitude();
        address.getLongitude();
    }

    public void set(Location location){
        location.getLatitude();
        location.getLongitude();
    }
}
