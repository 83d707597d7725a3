package app.sdk.modules.location;

import android.content.Context;

import app.location.LocationModule;

/**
 * The location module that the app's component is built with.
 */
public class LocationServiceModule extends LocationModule {
    public LocationServiceModule(Context context) {
        super(context);
    }
}
