/*
 * UI module that, after the base setup, replaces its default resources provider with a
 * CustomResources.
 */
package de.pelrenor.hotspotflat.custom;

import android.content.Context;

import app.ui.UiModule;

public class CustomResourcesModule extends UiModule {
    public CustomResourcesModule(Context context) {
        super(context);
        defaultResourcesProvider = new CustomResources();
    }
}
