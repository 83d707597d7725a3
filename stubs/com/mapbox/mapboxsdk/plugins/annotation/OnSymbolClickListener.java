// Stands in for the annotation plugin's OnSymbolClickListener (see SymbolManager).
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    boolean onAnnotationClick(Symbol symbol);
}
