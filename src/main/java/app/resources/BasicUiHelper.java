/*
 * Stores one ResourcesProvider in three fields, typed as UiSettings, UiResources and
 * ResourcesProvider. The constructor also calls the Localization singleton.
 */
package app.resources;

import android.content.Context;

import ui.wifi.WifiKeyDialogPresenter;
import app.wifi.strings.Localization;

import javax.inject.Inject;

public class BasicUiHelper {

    private UiSettings settings;
    private UiResources resources;
    private ResourcesProvider resourcesProvider;


    @Inject
    public BasicUiHelper(Context context, ResourcesProvider resourcesProvider, WifiKeyDialogPresenter dialogHelper) {
        this.settings = resourcesProvider;
        this.resources = resourcesProvider;
        this.resourcesProvider = resourcesProvider;
        // The returned Localization instance is discarded.
        Localization.getInstance();
    }

}
