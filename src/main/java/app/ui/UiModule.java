/*
 * Builds UI objects around one DefaultResourcesProvider created in the constructor.
 * provideDefaultResourcesProvider returns that provider, and it is passed into each
 * WifiKeyDialogPresenter and BasicUiHelper. provideBasicUiHelper makes a new dialog presenter
 * through provideDialogHelper for each helper it builds.
 */
package app.ui;

import android.content.Context;

import ui.wifi.WifiKeyDialogPresenter;
import app.resources.BasicUiHelper;
import app.resources.DefaultResourcesProvider;
import app.resources.ResourcesProvider;

import javax.inject.Singleton;

/**
 * User interface related module
 */
public class UiModule {
    /**
     * Protected, so a subclass can replace it; the provide methods read the field on each call, so
     * they pick up any replacement.
     */
    protected ResourcesProvider defaultResourcesProvider;
    private final Context context;


    public UiModule(Context context) {
        this.context = context;
        defaultResourcesProvider = new DefaultResourcesProvider();
    }

    protected WifiKeyDialogPresenter provideDialogHelper() {
        return new WifiKeyDialogPresenter(defaultResourcesProvider);
    }

    @Singleton
    protected BasicUiHelper provideBasicUiHelper() {
        return new BasicUiHelper(context,defaultResourcesProvider, provideDialogHelper());
    }

    @Singleton
    protected ResourcesProvider provideDefaultResourcesProvider() {
        return defaultResourcesProvider;
    }
}
