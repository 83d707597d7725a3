// Stands in for Mapbox's UiSettings, which places the map view's logo, attribution and compass. With
// no map drawn there are none to place: it keeps the gravities and margins it is given. Only the
// members the app calls are here.
package com.mapbox.mapboxsdk.maps;

import android.view.Gravity;

public final class UiSettings {

    private int logoGravity = Gravity.BOTTOM | Gravity.START;
    private int attributionGravity = Gravity.BOTTOM | Gravity.START;
    private final int[] logoMargins = new int[4];
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setLogoGravity(int gravity) {
        logoGravity = gravity;
    }

    public void setAttributionGravity(int gravity) {
        attributionGravity = gravity;
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        set(logoMargins, left, top, right, bottom);
    }

    public int getLogoMarginLeft() {
        return logoMargins[0];
    }

    public int getLogoMarginTop() {
        return logoMargins[1];
    }

    public int getLogoMarginRight() {
        return logoMargins[2];
    }

    public int getLogoMarginBottom() {
        return logoMargins[3];
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        set(compassMargins, left, top, right, bottom);
    }

    public int getCompassMarginLeft() {
        return compassMargins[0];
    }

    public int getCompassMarginTop() {
        return compassMargins[1];
    }

    public int getCompassMarginRight() {
        return compassMargins[2];
    }

    public int getCompassMarginBottom() {
        return compassMargins[3];
    }

    private static void set(int[] margins, int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }
}
