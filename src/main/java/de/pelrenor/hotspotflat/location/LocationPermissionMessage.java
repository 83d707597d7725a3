/*
 * Replaces the German permission prompt text with one that points to the app's location-access
 * setting.
 */
package de.pelrenor.hotspotflat.location;

import app.wifi.strings.GermanStrings;

public class LocationPermissionMessage extends GermanStrings {

    @Override
    public String askEnablePermissionsMessage() {
        return "Ortungsdienste in Einstellungen aktivieren->App->freenet Hotspot->Zugriff";
    }

}
