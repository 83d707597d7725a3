// Stands in for the annotation plugin's SymbolOptions (see SymbolManager): it keeps what it is
// given. Only the members the app calls are here.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Keeps each value given; only latLng and data are read, by Symbol, so icon, text and font draw
 * nothing, unlike the plugin's.
 */
public class SymbolOptions {

    LatLng latLng;
    String iconImage;
    String textField;
    String textColor;
    Float textSize;
    String textAnchor;
    String[] textFont;
    JsonElement data;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        this.textField = textField;
        return this;
    }

    public SymbolOptions withTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public SymbolOptions withTextSize(Float textSize) {
        this.textSize = textSize;
        return this;
    }

    public SymbolOptions withTextAnchor(String textAnchor) {
        this.textAnchor = textAnchor;
        return this;
    }

    public SymbolOptions withTextFont(String[] textFont) {
        this.textFont = textFont;
        return this;
    }

    public SymbolOptions withData(JsonElement data) {
        this.data = data;
        return this;
    }
}
